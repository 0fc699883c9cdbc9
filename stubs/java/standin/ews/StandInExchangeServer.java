/*
 * Stand-in for an Exchange server's EWS endpoint, for the library's tests and example only. It
 * listens on the loopback address, logs callers in with NTLM (NTLMv2 responses, checked against
 * the configured account) and answers the six EWS operations that the library sends from a copy of
 * a folder of sample mailboxes. It is not Exchange and not part of the library.
 */
package standin.ews;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.util.Base64;
import jcifs.util.HMACT64;

import org.apache.commons.io.FileUtils;
import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.microsoft.schemas.exchange.services._2006.types.ExchangeImpersonationDocument;

public class StandInExchangeServer implements HttpHandler {

	public static final String EWS_PATH = "/EWS/Exchange.asmx";
	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String TYPES_NS = "http://schemas.microsoft.com/exchange/services/2006/types";

	private final HttpServer server;
	private final File mailboxes;
	private final String user;
	private final String password;
	private final String domain;
	private final String ownAddress;
	private final SecureRandom random = new SecureRandom();
	/** The challenge of the Type 2 message last sent on each connection, keyed by the client's address. */
	private final Map<InetSocketAddress, byte[]> challenges = new ConcurrentHashMap<InetSocketAddress, byte[]>();

	/**
	 * Copies the mailboxes folder (one sub-folder per SMTP address) and starts listening on the
	 * loopback address at the given port, 0 for a free one.
	 */
	public StandInExchangeServer(int port, File mailboxes, String user, String password, String domain, String ownAddress) throws IOException {
		this.mailboxes = Files.createTempDirectory("ews-mailboxes").toFile();
		FileUtils.copyDirectory(mailboxes, this.mailboxes);
		this.user = user;
		this.password = password;
		this.domain = domain;
		this.ownAddress = ownAddress;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(EWS_PATH, this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Stops listening and removes the copy of the mailboxes. */
	public void stop() {
		server.stop(0);
		FileUtils.deleteQuietly(mailboxes);
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			if (authenticated(exchange)) {
				byte[] answer = answer(exchange);
				exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
				exchange.sendResponseHeaders(200, answer.length);
				OutputStream out = exchange.getResponseBody();
				out.write(answer);
			}
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	/**
	 * NTLM login: no credentials or a refused Type 3 get the bare NTLM challenge, a Type 1 gets a
	 * Type 2 with a fresh challenge, and a Type 3 passes when it names the configured user and domain
	 * and its NTLMv2 response is the one that the configured password gives for that challenge.
	 */
	private boolean authenticated(HttpExchange exchange) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String challenge = "NTLM";
		if (authorization != null && authorization.startsWith("NTLM ")) {
			byte[] token = Base64.decode(authorization.substring(5).trim());
			// The message type is the little-endian number after the 8-byte "NTLMSSP" signature.
			if (token.length > 8 && token[8] == 1) {
				byte[] nonce = new byte[8];
				random.nextBytes(nonce);
				challenges.put(exchange.getRemoteAddress(), nonce);
				challenge = "NTLM " + Base64.encode(new Type2Message(new Type1Message(token), nonce, null).toByteArray());
			} else if (accepts(new Type3Message(token), challenges.remove(exchange.getRemoteAddress()))) {
				return true;
			}
		}
		exchange.getResponseHeaders().set("WWW-Authenticate", challenge);
		exchange.sendResponseHeaders(401, -1);
		return false;
	}

	private boolean accepts(Type3Message type3, byte[] nonce) {
		byte[] ntResponse = type3.getNTResponse();
		if (nonce == null || ntResponse == null || ntResponse.length <= 16
				|| !user.equalsIgnoreCase(type3.getUser()) || !domain.equalsIgnoreCase(type3.getDomain())) {
			return false;
		}
		// NTLMv2: the first 16 bytes are the HMAC of the challenge and the client's blob that follows,
		// keyed with the hash of the password, user and domain.
		HMACT64 proof = new HMACT64(NtlmPasswordAuthentication.nTOWFv2(type3.getDomain(), type3.getUser(), password));
		proof.update(nonce);
		proof.update(ntResponse, 16, ntResponse.length - 16);
		return Arrays.equals(proof.digest(), Arrays.copyOf(ntResponse, 16));
	}

	/** Reads the SOAP request, picks the mailbox from the impersonation header and answers the body's operation. */
	private byte[] answer(HttpExchange exchange) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document envelope = factory.newDocumentBuilder().parse(exchange.getRequestBody());

		String address = ownAddress;
		NodeList impersonation = envelope.getElementsByTagNameNS(TYPES_NS, "ExchangeImpersonation");
		if (impersonation.getLength() > 0) {
			address = ExchangeImpersonationDocument.Factory.parse(impersonation.item(0))
					.getExchangeImpersonation().getConnectingSID().getPrimarySmtpAddress();
		}
		Node request = envelope.getElementsByTagNameNS(SOAP_NS, "Body").item(0).getFirstChild();
		while (request.getNodeType() != Node.ELEMENT_NODE) {
			request = request.getNextSibling();
		}
		XmlObject response = new EwsOperations(new File(mailboxes, address)).answer(XmlObject.Factory.parse(request));
		return ("<soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body>" + response.xmlText()
				+ "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Arguments: port (0: a free one), mailboxes folder, user, password, NT domain, the account's own
	 * SMTP address. Prints the port it listens on.
	 */
	public static void main(String[] args) throws Exception {
		final StandInExchangeServer server = new StandInExchangeServer(Integer.parseInt(args[0]), new File(args[1]),
				args[2], args[3], args[4], args[5]);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				server.stop();
			}
		});
		System.out.println("Listening on 127.0.0.1:" + server.getPort() + EWS_PATH);
	}
}
