package com.fenmeto.ews.http;

import java.io.IOException;

import jcifs.ntlmssp.NtlmMessage;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.auth.AuthChallengeParser;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.AuthenticationException;
import org.apache.commons.httpclient.auth.InvalidCredentialsException;
import org.apache.commons.httpclient.auth.MalformedChallengeException;

/**
 * NTLM authentication for HttpClient that answers the server's challenge with NTLMv2 and LMv2
 * responses. HttpClient creates one instance for each NTLM challenge of the server: the bare
 * "NTLM" challenge is answered with a Type 1 message, the server's Type 2 message with a Type 3
 * message computed from the NTCredentials (user, password, domain, and host as workstation).
 * The messages are built and read by jcifs.
 */
public class NTLMv2Scheme implements AuthScheme {

	private static final int UNINITIATED = 0;
	private static final int INITIATED = 1;
	private static final int TYPE1_MSG_GENERATED = 2;
	private static final int CHALLENGE_RECEIVED = 3;
	private static final int TYPE3_MSG_GENERATED = 4;
	private static final int FAILED = 5;

	private int state = UNINITIATED;

	/** The Base64 Type 2 message of the last challenge, null before one is received. */
	private String type2Message = null;

	public void processChallenge(String challenge) throws MalformedChallengeException {
		String scheme = AuthChallengeParser.extractScheme(challenge);
		if (!scheme.equalsIgnoreCase(getSchemeName())) {
			throw new MalformedChallengeException("Invalid NTLM challenge: " + challenge);
		}
		int space = challenge.indexOf(' ');
		if (space != -1) {
			type2Message = challenge.substring(space).trim();
			state = CHALLENGE_RECEIVED;
		} else {
			// A bare challenge starts the exchange; after a Type 3 it means the login was refused.
			type2Message = null;
			state = (state == UNINITIATED) ? INITIATED : FAILED;
		}
	}

	public String getSchemeName() {
		return "ntlm";
	}

	public String getParameter(String name) {
		return null;
	}

	public String getRealm() {
		return null;
	}

	/** @deprecated as in AuthScheme */
	public String getID() {
		return type2Message;
	}

	public boolean isConnectionBased() {
		return true;
	}

	public boolean isComplete() {
		return state == TYPE3_MSG_GENERATED || state == FAILED;
	}

	/** @deprecated as in AuthScheme */
	public String authenticate(Credentials credentials, String method, String uri) throws AuthenticationException {
		return authenticate(credentials, (HttpMethod) null);
	}

	public String authenticate(Credentials credentials, HttpMethod method) throws AuthenticationException {
		if (state == UNINITIATED) {
			throw new IllegalStateException("NTLM authentication process has not been initiated");
		}
		if (!(credentials instanceof NTCredentials)) {
			throw new InvalidCredentialsException("NTLM authentication needs NTCredentials, not "
					+ (credentials == null ? null : credentials.getClass().getName()));
		}
		NTCredentials ntCredentials = (NTCredentials) credentials;
		NtlmMessage message;
		if (state == CHALLENGE_RECEIVED) {
			Type2Message type2;
			try {
				type2 = new Type2Message(Base64.decode(type2Message));
			} catch (IOException e) {
				throw new AuthenticationException("Invalid NTLM Type 2 message", e);
			}
			// jcifs answers with NTLMv2 and LMv2 responses at its default LM compatibility level.
			message = new Type3Message(type2, ntCredentials.getPassword(), ntCredentials.getDomain(),
					ntCredentials.getUserName(), ntCredentials.getHost(), Type3Message.getDefaultFlags(type2));
			state = TYPE3_MSG_GENERATED;
		} else {
			message = new Type1Message(Type1Message.getDefaultFlags(), ntCredentials.getDomain(), ntCredentials.getHost());
			state = TYPE1_MSG_GENERATED;
		}
		return "NTLM " + Base64.encode(message.toByteArray());
	}
}
