/*
 * Client command for the liveness check. configure takes no arguments and only marks it
 * configured, the request is an element with no attributes, and the reply body is ignored.
 */
package de.dravozo.command;

import de.dravozo.markup.DravozoML;
import de.dravozo.xml.XMLParser;
import de.dravozo.xml.XMLWriter;

import java.io.IOException;

/**
 * &lt;Alive/&gt;: checks that the server answers.
 */
public final class AliveCommand extends ClientCommand {

	public void configure() {
		setConfigured(true);
	}

	public void extractDataFromEnvelopeBody(XMLParser xmlp) {
	}

	public void writeXML(XMLWriter writer) throws IOException {
		writer.appendOpenElement(DravozoML.ALIVE_CMD_ELEMENT);
		writer.appendCloseElement();
	}

	public String getSignature() {
		return DravozoML.ALIVE_CMD_ELEMENT;
	}
}
