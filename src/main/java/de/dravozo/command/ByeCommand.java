/*
 * Client command that tells the server the client is leaving. It needs no configuration data,
 * writes a bare element and reads nothing from the reply body.
 */
package de.dravozo.command;

import de.dravozo.markup.DravozoML;
import de.dravozo.xml.XMLParser;
import de.dravozo.xml.XMLWriter;

import java.io.IOException;

/**
 * &lt;Bye/&gt;: announces that the client closes the connection.
 */
public final class ByeCommand extends ClientCommand {

	public void configure() {
		setConfigured(true);
	}

	public void extractDataFromEnvelopeBody(XMLParser xmlp) {
	}

	public void writeXML(XMLWriter writer) throws IOException {
		writer.appendOpenElement(DravozoML.BYE_CMD_ELEMENT);
		writer.appendCloseElement();
	}

	public String getSignature() {
		return DravozoML.BYE_CMD_ELEMENT;
	}
}
