package de.dravozo.command;

import de.dravozo.AsyncCallback;
import de.dravozo.xml.XMLParser;
import de.dravozo.xml.XMLParserException;
import de.dravozo.xml.XMLWriter;

import java.io.IOException;

/**
 * The UnsubscribeCommand class represents a certain XML Command within the DravoZo communication.
 * <p>
 * The output method {@link #writeXML(XMLWriter)} generates the XML representation of this command.
 * 
 */
public final class UnsubscribeCommand extends ClientCommand
{

	// input attributes
	private String url;

	// callback listener
	private AsyncCallback resultListener;

	/**
	 * The listener is set after configure(url), which resets it to null; the reverse order would
	 * lose it.
	 */
	public void configure(String url, AsyncCallback resultListener) throws IllegalArgumentException
	{
		configure(url);
		this.resultListener = resultListener;
	}

	/**
	 * The url is stored before checkUrl, so a rejected url stays stored while this call does not
	 * mark the command configured.
	 */
	public void configure(String url) throws IllegalArgumentException
	{
		// reset callback listener
		resultListener = null;

		// input and basic error validation
		this.url = url;

		// validate the given url
		checkUrl(url);

		// command is now configured
		setConfigured(true);
	}

	/**
	 * This Command does not contain data within the body of the envelope element. Therefore we can simply "overwrite" this method
	 */
	@Override
	public void extractDataFromEnvelopeBody(XMLParser xmlp) throws XMLParserException
	{

	}

	@Override
	public void writeXML(XMLWriter writer) throws IOException
	{
		writer.appendOpenElement("Unsubscribe");
		writer.appendAttribute("url", url);
		writer.appendCloseElement();
	}

	@Override
	public AsyncCallback getCallback()
	{
		return resultListener;
	}

	@Override
	public String getSignature()
	{
		return "Unsubscribe";
	}

}
