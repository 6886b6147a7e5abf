/*
 * Parses a Status element into a Status whose number is the index of its child's name in
 * STATUS_CHILD_ELEMENT.
 */
package de.dravozo.markup;

import de.dravozo.command.Status;
import de.dravozo.xml.XMLParser;
import de.dravozo.xml.XMLParserException;

import java.io.IOException;

/**
 * Reads a server status message: &lt;Status&gt;&lt;Init/&gt;&lt;/Status&gt;, with Init,
 * DataLoss, Heartbeat or Bye as the child (status 1 to 4).
 */
public class StatusFactory {

	public static final String[] STATUS_CHILD_ELEMENT = {null, "Init", "DataLoss", "Heartbeat", "Bye"};

	public static final Status createStatus(XMLParser xmlp) throws XMLParserException, IOException, IllegalArgumentException {
		// Stays 0 for an empty Status or for a child name not in the table.
		int status = 0;
		xmlp.nextTag();
		if (xmlp.isStartTagEvent()) {
			for (int cnt = 1; cnt < STATUS_CHILD_ELEMENT.length; cnt++) {
				if (STATUS_CHILD_ELEMENT[cnt].equals(xmlp.getName()))
					status = cnt;
			}
			// Two steps pass the child's closing tag and reach the Status closing tag, so the
			// child must have no content.
			xmlp.nextTag();
			xmlp.nextTag();
		}
		if (!xmlp.isEndTagEventAndNameEquals(DravozoML.STATUS_ELEMENT))
			throw new IllegalArgumentException("Closing tag for <" + DravozoML.STATUS_ELEMENT + "> expected. Position: " + xmlp.getPositionDescription());
		return new Status(status);
	}
}
