/*
 * Requests a listing of the urls matching a pattern, optionally only a window of it, and parses
 * the answer into a UrlList. All configure overloads end in the three-argument form, which clears
 * the previous result and callback before storing the pattern and range. The one-argument form
 * passes -1 for both range values, so neither attribute is written.
 */
package de.dravozo.command;

import de.dravozo.AsyncCallback;
import de.dravozo.UrlList;
import de.dravozo.markup.DravozoML;
import de.dravozo.markup.UrlListFactory;
import de.dravozo.xml.XMLParser;
import de.dravozo.xml.XMLParserException;
import de.dravozo.xml.XMLWriter;

import java.io.IOException;

/**
 * &lt;Dir urlPattern="*" fromEntry numOfEntries/&gt;: lists the urls matching a pattern,
 * answered with a &lt;UrlList&gt; of &lt;Match&gt; entries.
 */
public final class DirCommand extends ClientCommand {

	private String urlPattern;
	private int fromEntry;
	private int numOfEntries;
	private UrlList urlList;
	private AsyncCallback resultListener;

	public void configure(String urlPattern, AsyncCallback resultListener) throws IllegalArgumentException {
		// The listener is set after the chained configure, which clears it.
		configure(urlPattern);
		this.resultListener = resultListener;
	}

	public void configure(String urlPattern) throws IllegalArgumentException {
		configure(urlPattern, -1, -1);
	}

	/**
	 * A negative fromEntry or numOfEntries leaves the attribute out.
	 */
	public void configure(String urlPattern, int fromEntry, int numOfEntries) throws IllegalArgumentException {
		resultListener = null;
		urlList = null;
		this.urlPattern = urlPattern;
		this.fromEntry = fromEntry;
		this.numOfEntries = numOfEntries;
		// The pattern is checked like a url: null or empty throws.
		checkUrl(urlPattern);
		setConfigured(true);
	}

	public UrlList getUrlList() {
		return urlList;
	}

	public void extractDataFromEnvelopeBody(XMLParser xmlp) throws XMLParserException, IOException {
		xmlp.nextTag();
		urlList = UrlListFactory.createUrlList(xmlp);
	}

	public void writeXML(XMLWriter writer) throws IOException {
		writer.appendOpenElement(DravozoML.DIR_CMD_ELEMENT);
		writer.appendAttributeProtected(DravozoML.DIR_CMD_ATTRIBUTE_URLPATTERN, urlPattern);
		// Zero is still written, so fromEntry=0 and numOfEntries=10 produce both attributes; only
		// negative values are left out.
		if (fromEntry >= 0)
			writer.appendAttribute(DravozoML.DIR_CMD_ATTRIBUTE_FROMENTRY, Integer.toString(fromEntry));
		if (numOfEntries >= 0)
			writer.appendAttribute(DravozoML.DIR_CMD_ATTRIBUTE_NUMOFENTRIES, Integer.toString(numOfEntries));
		writer.appendCloseElement();
	}

	public AsyncCallback getCallback() {
		return resultListener;
	}

	public String getSignature() {
		return DravozoML.DIR_CMD_ELEMENT;
	}
}
