/*
 * Requests one data object by url and reads the answering Dat element into a DataObject. configure
 * clears any earlier result and callback before checking the url, and the two-argument form sets
 * the callback afterwards.
 */
package de.dravozo.command;

import de.dravozo.AsyncCallback;
import de.dravozo.DataObject;
import de.dravozo.markup.DataObjectFactory;
import de.dravozo.markup.DravozoML;
import de.dravozo.xml.XMLParser;
import de.dravozo.xml.XMLParserException;
import de.dravozo.xml.XMLWriter;

import java.io.IOException;

/**
 * &lt;Get url="..."/&gt;: reads one data object, answered with a &lt;Dat&gt;.
 */
public final class GetCommand extends ClientCommand {

	private String url;
	private DataObject dataObject;
	private AsyncCallback resultListener;

	public void configure(String url, AsyncCallback resultListener) throws IllegalArgumentException {
		configure(url);
		// Set after configure(url), which resets it to null.
		this.resultListener = resultListener;
	}

	public void configure(String url) throws IllegalArgumentException {
		resultListener = null;
		dataObject = null;
		this.url = url;
		checkUrl(url);
		setConfigured(true);
	}

	public DataObject getDataObject() {
		return dataObject;
	}

	public void extractDataFromEnvelopeBody(XMLParser xmlp) throws XMLParserException, IOException {
		// A missing start tag is not tolerated here: whatever follows the response opening must be
		// a Dat start tag, or IllegalArgumentException is thrown.
		xmlp.nextTag();
		if (!xmlp.isStartTagEventAndNameEquals(DravozoML.DAT_ELEMENT))
			throw new IllegalArgumentException("Opening tag for <" + DravozoML.DAT_ELEMENT + "> expected");
		dataObject = DataObjectFactory.createDataObject(xmlp);
	}

	public void writeXML(XMLWriter writer) throws IOException {
		writer.appendOpenElement(DravozoML.GET_CMD_ELEMENT);
		writer.appendAttributeProtected(DravozoML.GET_CMD_ATTRIBUTE_URL, url);
		writer.appendCloseElement();
	}

	public AsyncCallback getCallback() {
		return resultListener;
	}

	public String getSignature() {
		return DravozoML.GET_CMD_ELEMENT;
	}
}
