/*
 * Asks the server to send heartbeat status messages at a fixed interval of whole seconds; the
 * answer has no body to parse.
 */
package de.dravozo.command;

import de.dravozo.markup.DravozoML;
import de.dravozo.xml.XMLParser;
import de.dravozo.xml.XMLWriter;

import java.io.IOException;

/**
 * &lt;Heartbeat ival="s"/&gt;: asks the server for a &lt;Status&gt;&lt;Heartbeat/&gt; every ival
 * seconds.
 */
public final class HeartbeatCommand extends ClientCommand {

	private int ival;

	public void configure(int intervalInSec) throws IllegalArgumentException {
		// Zero and negative intervals throw before the command is marked configured.
		if (intervalInSec < 1)
			throw new IllegalArgumentException("The heartbeat interval must be at least 1 second!");
		this.ival = intervalInSec;
		setConfigured(true);
	}

	/**
	 * The response body is ignored, so nothing is read past the response opening.
	 */
	public void extractDataFromEnvelopeBody(XMLParser xmlp) {
	}

	public void writeXML(XMLWriter writer) throws IOException {
		writer.appendOpenElement(DravozoML.HEARTBEAT_CMD_ELEMENT);
		writer.appendAttribute(DravozoML.HEARTBEAT_CMD_ATTRIBUTE_IVAL, Integer.toString(ival));
		writer.appendCloseElement();
	}

	public String getSignature() {
		return DravozoML.HEARTBEAT_CMD_ELEMENT;
	}
}
