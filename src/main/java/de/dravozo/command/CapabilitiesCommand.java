/*
 * Asks the server for its capabilities and parses the answer into a Capabilities object. writeXML
 * emits an empty request element. extractDataFromEnvelopeBody advances to the answer and hands it
 * to createCapabilities, which ProtocolCommand also uses for capabilities returned with a protocol
 * choice. Each Protocol child becomes one CapabilitiesOfVersion entry, and each of its flags is
 * set only when the attribute is exactly "true".
 */
package de.dravozo.command;

import de.dravozo.Capabilities;
import de.dravozo.extra.CapabilitiesOfVersion;
import de.dravozo.markup.DravozoML;
import de.dravozo.xml.XMLParser;
import de.dravozo.xml.XMLParserException;
import de.dravozo.xml.XMLWriter;

import java.io.IOException;
import java.util.Vector;

/**
 * &lt;Capabilities/&gt;: asks for the server's capabilities, answered as
 * &lt;Capabilities description service version="1.0"&gt; with one &lt;Protocol version="1.3"
 * interface authenticate timeStamp heartbeat/&gt; per protocol version.
 */
public final class CapabilitiesCommand extends ClientCommand {

	private Capabilities capabilities;

	public void configure() {
		capabilities = null;
		setConfigured(true);
	}

	public Capabilities getCapabilities() {
		return capabilities;
	}

	public void extractDataFromEnvelopeBody(XMLParser xmlp) throws XMLParserException, IOException {
		xmlp.nextTag();
		capabilities = createCapabilities(xmlp);
	}

	/**
	 * Reads &lt;Capabilities&gt; from its opening tag and leaves the parser on the closing tag.
	 */
	static Capabilities createCapabilities(XMLParser xmlp) throws XMLParserException, IOException {
		// The parser must already stand on the Capabilities opening tag; any other position throws
		// IllegalArgumentException.
		if (!xmlp.isStartTagEventAndNameEquals(DravozoML.CAPABILITIES_CMD_ELEMENT))
			throw new IllegalArgumentException("Opening tag for <" + DravozoML.CAPABILITIES_CMD_ELEMENT + "> expected");
		String description = xmlp.getAttribute("description");
		String service = xmlp.getAttribute("service");
		// The version attribute of Capabilities goes through the same parser as the protocol
		// versions, so a missing attribute yields 0.0.
		int[] version = parseVersion(xmlp.getAttribute(DravozoML.PROTOCOL_CMD_ATTRIBUTE_VERSION));
		Vector versions = new Vector();
		xmlp.nextTag();
		while (xmlp.isStartTagEventAndNameEquals(DravozoML.PROTOCOL_CMD_ELEMENT)) {
			int[] protocol = parseVersion(xmlp.getAttribute(DravozoML.PROTOCOL_CMD_ATTRIBUTE_VERSION));
			versions.addElement(new CapabilitiesOfVersion(protocol[0], protocol[1], isTrue(xmlp, "interface"),
					isTrue(xmlp, "authenticate"), isTrue(xmlp, "timeStamp"), isTrue(xmlp, "heartbeat")));
			// Two steps move past a Protocol element: one to its closing tag and one to the next
			// sibling, so each Protocol element must have no children.
			xmlp.nextTag();
			xmlp.nextTag();
		}
		if (!xmlp.isEndTagEventAndNameEquals(DravozoML.CAPABILITIES_CMD_ELEMENT))
			throw new IllegalArgumentException("Closing tag for <" + DravozoML.CAPABILITIES_CMD_ELEMENT + "> expected");
		return new Capabilities(versions, description, service, version[0], version[1], 0);
	}

	private static boolean isTrue(XMLParser xmlp, String attribute) throws XMLParserException {
		return "true".equals(xmlp.getAttribute(attribute));
	}

	/** "1.3" gives {1, 3}; a missing value gives {0, 0}. */
	private static int[] parseVersion(String version) {
		if (version == null)
			return new int[] {0, 0};
		int dot = version.indexOf('.');
		try {
			if (dot < 0)
				return new int[] {Integer.parseInt(version), 0};
			// For "1.3" the dot sits at index 1, giving parseInt("1") and parseInt("3"). "2" with
			// no dot gives {2, 0}. "1.x" turns the NumberFormatException into an
			// IllegalArgumentException.
			return new int[] {Integer.parseInt(version.substring(0, dot)), Integer.parseInt(version.substring(dot + 1))};
		}
		catch (NumberFormatException e) {
			throw new IllegalArgumentException("Illegal version: " + version);
		}
	}

	public void writeXML(XMLWriter writer) throws IOException {
		writer.appendOpenElement(DravozoML.CAPABILITIES_CMD_ELEMENT);
		writer.appendCloseElement();
	}

	public String getSignature() {
		return DravozoML.CAPABILITIES_CMD_ELEMENT;
	}
}
