/*
 * Requests the interface description of a url and parses it through InterfaceFactory into an
 * object or function interface. configure clears the previous interface and callback, checks the
 * url and marks the command ready.
 */
package de.dravozo.command;

import de.dravozo.AbstractInterface;
import de.dravozo.AsyncCallback;
import de.dravozo.markup.DravozoML;
import de.dravozo.markup.InterfaceFactory;
import de.dravozo.xml.XMLParser;
import de.dravozo.xml.XMLParserException;
import de.dravozo.xml.XMLWriter;

import java.io.IOException;

/**
 * &lt;Interface url="..."/&gt;: reads the interface of an object or function.
 */
public final class InterfaceCommand extends ClientCommand {

	private String url;
	private AbstractInterface iface;
	private AsyncCallback resultListener;

	public void configure(String url, AsyncCallback resultListener) throws IllegalArgumentException {
		configure(url);
		this.resultListener = resultListener;
	}

	public void configure(String url) throws IllegalArgumentException {
		resultListener = null;
		iface = null;
		this.url = url;
		checkUrl(url);
		setConfigured(true);
	}

	public AbstractInterface getInterface() {
		return iface;
	}

	public void extractDataFromEnvelopeBody(XMLParser xmlp) throws XMLParserException, IOException {
		xmlp.nextTag();
		// createInterface expects the parser on the Object or Function opening tag, which the
		// preceding nextTag reaches; any other element name throws.
		iface = InterfaceFactory.createInterface(xmlp);
	}

	public void writeXML(XMLWriter writer) throws IOException {
		writer.appendOpenElement(DravozoML.INTERFACE_CMD_ELEMENT);
		// The url attribute name is the one the get request uses.
		writer.appendAttributeProtected(DravozoML.GET_CMD_ATTRIBUTE_URL, url);
		writer.appendCloseElement();
	}

	public AsyncCallback getCallback() {
		return resultListener;
	}

	public String getSignature() {
		return DravozoML.INTERFACE_CMD_ELEMENT;
	}
}
