/*
 * Selects the protocol's major version and can ask for the server's capabilities in the same
 * answer, parsing them with CapabilitiesCommand.createCapabilities.
 */
package de.dravozo.command;

import de.dravozo.Capabilities;
import de.dravozo.markup.DravozoML;
import de.dravozo.xml.XMLParser;
import de.dravozo.xml.XMLParserException;
import de.dravozo.xml.XMLWriter;

import java.io.IOException;

/**
 * &lt;Protocol version="1" returnCapabilities="true"/&gt;: chooses the protocol's major version
 * and, if asked, gets the server's capabilities with the answer.
 */
public final class ProtocolCommand extends ClientCommand {

	private int majorVersion;
	private boolean returnCapabilities;
	private Capabilities capabilities;

	public void configure(int majorVersion, boolean returnCapabilities) {
		this.majorVersion = majorVersion;
		this.returnCapabilities = returnCapabilities;
		// Clears capabilities from an earlier run, so getCapabilities returns null until an answer
		// containing them is read.
		this.capabilities = null;
		setConfigured(true);
	}

	public Capabilities getCapabilities() {
		return capabilities;
	}

	public void extractDataFromEnvelopeBody(XMLParser xmlp) throws XMLParserException, IOException {
		// When capabilities were not requested, the body is not read at all; when they were
		// requested but the next tag is not a start tag, capabilities stay null.
		if (returnCapabilities && xmlp.nextTag() == XMLParser.START_TAG)
			capabilities = CapabilitiesCommand.createCapabilities(xmlp);
	}

	public void writeXML(XMLWriter writer) throws IOException {
		writer.appendOpenElement(DravozoML.PROTOCOL_CMD_ELEMENT);
		writer.appendAttribute(DravozoML.PROTOCOL_CMD_ATTRIBUTE_VERSION, Integer.toString(majorVersion));
		if (returnCapabilities)
			writer.appendAttribute(DravozoML.PROTOCOL_CMD_ATTRIBUTE_RETURN_CAPABILITIES, "true");
		writer.appendCloseElement();
	}

	public String getSignature() {
		return DravozoML.PROTOCOL_CMD_ELEMENT;
	}
}
