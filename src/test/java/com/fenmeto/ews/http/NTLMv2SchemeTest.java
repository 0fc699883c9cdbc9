/*
 * Takes NTLMv2Scheme through a whole handshake: a bare challenge must give a Type 1 message, and a
 * jcifs-built Type 2 must give a Type 3 with the user, the domain and a response longer than
 * NTLMv1's.
 */
package com.fenmeto.ews.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NTCredentials;
import org.junit.Test;

public class NTLMv2SchemeTest {

	private static byte[] message(String header) {
		assertTrue(header, header.startsWith("NTLM "));
		return Base64.decode(header.substring(5));
	}

	@Test
	public void answersTheBareChallengeWithType1AndTheType2WithAnNtlmV2Type3() throws Exception {
		NTLMv2Scheme scheme = new NTLMv2Scheme();
		NTCredentials credentials = new NTCredentials("alice", "secret", "client", "EXAMPLE");

		scheme.processChallenge("NTLM");
		// Parsing the header's bytes as a Type 1 message checks what was sent; the scheme must not
		// count as complete after it.
		new Type1Message(message(scheme.authenticate(credentials, (HttpMethod) null)));
		assertFalse(scheme.isComplete());

		// A Type 2 with a fixed eight-byte challenge and no target information plays the server's
		// answer.
		Type2Message type2 = new Type2Message(Type2Message.getDefaultFlags(), new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, null);
		scheme.processChallenge("NTLM " + Base64.encode(type2.toByteArray()));
		Type3Message type3 = new Type3Message(message(scheme.authenticate(credentials, (HttpMethod) null)));
		assertEquals("alice", type3.getUser());
		assertEquals("EXAMPLE", type3.getDomain());
		// An NTLMv2 response is a 16-byte proof followed by the client's blob, longer than NTLMv1's 24 bytes.
		assertTrue(type3.getNTResponse().length > 24);
		assertTrue(scheme.isComplete());
	}
}
