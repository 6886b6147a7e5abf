/*
 * Builds a function call request and reads its answer. configure stores the url, the call
 * parameters and an optional callback, and marks the command ready; writeXML emits the call
 * element with the parameters as children; extractDataFromEnvelopeBody turns the answering Result
 * element into the result data object. Each configure drops the previous result and callback, so
 * one instance can be reused for another call.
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
 * &lt;Call url="..."&gt; with the call parameters as members: calls a function, answered with a
 * &lt;Result&gt; holding the output members.
 */
public final class CallCommand extends ClientCommand {

	private String url;
	private DataObject callParameter;
	private DataObject result;
	private AsyncCallback resultListener;

	/**
	 * Sets the listener after the two-argument configure, because that overload resets
	 * resultListener to null.
	 */
	public void configure(String url, DataObject callParameter, AsyncCallback resultListener) throws IllegalArgumentException {
		configure(url, callParameter);
		this.resultListener = resultListener;
	}

	public void configure(String url, DataObject callParameter) throws IllegalArgumentException {
		resultListener = null;
		result = null;
		this.url = url;
		this.callParameter = callParameter;
		// A null or empty url throws here, before the command is marked configured.
		checkUrl(url);
		setConfigured(true);
	}

	public DataObject getDataObject() {
		return result;
	}

	public void extractDataFromEnvelopeBody(XMLParser xmlp) throws XMLParserException, IOException {
		// If the body holds no start tag, result stays null; a start tag other than Result throws.
		if (xmlp.nextTag() == XMLParser.START_TAG) {
			if (!xmlp.getName().equals(DravozoML.CALL_CMD_RESULT_ELEMENT))
				throw new IllegalArgumentException("Opening tag for <" + DravozoML.CALL_CMD_RESULT_ELEMENT + "> expected");
			result = DataObjectFactory.createDataObject(xmlp);
		}
	}

	public void writeXML(XMLWriter writer) throws IOException {
		writer.appendOpenElement(DravozoML.CALL_CMD_ELEMENT);
		writer.appendAttributeProtected(DravozoML.CALL_CMD_ATTRIBUTE_URL, url);
		if (callParameter != null)
			DataObjectFactory.writeXML(writer, callParameter);
		writer.appendCloseElement();
	}

	public AsyncCallback getCallback() {
		return resultListener;
	}

	public String getSignature() {
		return DravozoML.CALL_CMD_ELEMENT;
	}
}
