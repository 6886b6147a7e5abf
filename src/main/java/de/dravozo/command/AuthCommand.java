/*
 * Client command that authenticates by challenge and response. configure stores the user, password
 * and hash method. executeSync sends the command twice: first in challenge phase to get a nonce,
 * then in response phase with a random cnonce and the digest. The responsePhase flag decides both
 * what writeXML sends and whether extractDataFromEnvelopeBody reads the reply.
 */
package de.dravozo.command;

import de.dravozo.DravozoException;
import de.dravozo.extra.MD5;
import de.dravozo.extra.SHA256;
import de.dravozo.markup.DravozoML;
import de.dravozo.xml.Base64;
import de.dravozo.xml.XMLParser;
import de.dravozo.xml.XMLParserException;
import de.dravozo.xml.XMLWriter;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * &lt;Authenticate&gt; in two phases: the client asks for a challenge (user, phase="challenge",
 * useHash) and gets &lt;Challenge usingHash nonce/&gt;; it then sends phase="response" with the
 * nonce, its own cnonce and the digest over user, password and both nonces (all Base64). Method
 * 1 uses MD5, method 2 SHA-256.
 */
public final class AuthCommand extends ClientCommand {

	private static final SecureRandom RANDOM = new SecureRandom();

	private String user;
	private String password;
	private int method;
	private boolean responsePhase;
	private byte[] nonce;
	private byte[] cnonce;
	private byte[] digest;

	public void configure(String user, String password) throws IllegalArgumentException {
		// Defaults to method 1 (MD5); the server's challenge may still switch it to 2.
		configure(user, password, 1);
	}

	public void configure(String user, String password, int method) throws IllegalArgumentException {
		if (user == null || password == null)
			throw new IllegalArgumentException("User and password must not be null!");
		if (method != 1 && method != 2)
			throw new IllegalArgumentException("Unknown authentication method: " + method);
		this.user = user;
		this.password = password;
		this.method = method;
		setConfigured(true);
	}

	/**
	 * Runs both phases; a refused authentication ends in an DravozoException.
	 */
	public void executeSync(CommandProcessor commandProcessor) throws IOException, DravozoException {
		// Resetting both fields lets the same command run again, and a nonce from an earlier run
		// cannot skip the challenge.
		responsePhase = false;
		nonce = null;
		super.executeSync(commandProcessor);
		if (nonce == null)
			throw new DravozoException(DravozoException.STATUS_ERROR, "No challenge received");
		// Each run draws 16 fresh random bytes from the shared SecureRandom.
		cnonce = new byte[16];
		RANDOM.nextBytes(cnonce);
		// method is read after the challenge, which may have changed it.
		digest = (method == 2) ? SHA256.calculateDigest(user, password, nonce, cnonce) : MD5.calculateDigest(user, password, nonce, cnonce);
		responsePhase = true;
		super.executeSync(commandProcessor);
	}

	public void extractDataFromEnvelopeBody(XMLParser xmlp) throws XMLParserException, IOException {
		if (!responsePhase && xmlp.nextTag() == XMLParser.START_TAG && xmlp.getName().equals(DravozoML.AUTHENTICATE_CHALLENGE_ELEMENT)) {
			// A SHA-256 challenge switches to method 2. If the client asked for 2 and the server
			// offers anything else, the method returns without a nonce, so executeSync throws. For
			// example, configure(u, p, 2) answered with MD5 fails, while configure(u, p) answered
			// with SHA-256 goes on with SHA-256.
			if (DravozoML.AUTHENTICATE_CHALLENGE_ATTRIBUTE_HASH_SHA256.equals(xmlp.getAttribute(DravozoML.AUTHENTICATE_CHALLENGE_ATTRIBUTE_USINGHASH)))
				method = 2;
			else if (method == 2)
				return;
			else
				method = 1;
			nonce = xmlp.getAttributeAsByteArray(DravozoML.AUTHENTICATE_CHALLENGE_ATTRIBUTE_NONCE);
		}
	}

	public void writeXML(XMLWriter writer) throws IOException {
		writer.appendOpenElement(DravozoML.AUTHENTICATE_CMD_ELEMENT);
		// The user is sent in both phases; the other attributes depend on responsePhase.
		writer.appendAttributeProtected(DravozoML.AUTHENTICATE_CMD_ATTRIBUTE_USER, user);
		if (!responsePhase) {
			writer.appendAttribute(DravozoML.AUTHENTICATE_CMD_ATTRIBUTE_PHASE, DravozoML.AUTHENTICATE_CMD_ATTRIBUTE_PHASE_CHALLENGE);
			writer.appendAttribute(DravozoML.AUTHENTICATE_CMD_ATTRIBUTE_USEHASH,
					(method == 2) ? DravozoML.AUTHENTICATE_CMD_ATTRIBUTE_HASH_SHA256 : DravozoML.AUTHENTICATE_CMD_ATTRIBUTE_HASH_MD5);
		}
		else {
			writer.appendAttribute(DravozoML.AUTHENTICATE_CMD_ATTRIBUTE_PHASE, DravozoML.AUTHENTICATE_CMD_ATTRIBUTE_PHASE_RESPONSE);
			// All three byte arrays are sent Base64 encoded, and the nonce goes back as it was
			// received.
			writer.appendAttribute(DravozoML.AUTHENTICATE_CMD_ATTRIBUTE_NONCE, Base64.byteArrayToBase64(nonce));
			writer.appendAttribute(DravozoML.AUTHENTICATE_CMD_ATTRIBUTE_CNONCE, Base64.byteArrayToBase64(cnonce));
			writer.appendAttribute(DravozoML.AUTHENTICATE_CMD_ATTRIBUTE_DIGEST, Base64.byteArrayToBase64(digest));
		}
		writer.appendCloseElement();
	}

	public String getSignature() {
		return DravozoML.AUTHENTICATE_CMD_ELEMENT;
	}
}
