package de.dravozo.command;

import de.dravozo.AsyncCallback;
import de.dravozo.xml.XMLParser;
import de.dravozo.xml.XMLParserException;
import de.dravozo.xml.XMLWriter;

import java.io.IOException;

/**
 * The SubscribeCommand class represents a certain XML Command within the DravoZo communication.
 * <p>
 * The output method {@link #writeXML(XMLWriter)} generates the XML representation of this command.
 * 
 */
public final class SubscribeCommand extends ClientCommand
{

	// input attributes
	private String url;
	private int ival;
	private boolean timeStamp;
	private boolean content;

	// callback listener
	private AsyncCallback resultListener;

	/**
	 * The listener is assigned after the four-argument configure, because that call resets it to
	 * null; swapping the two steps would drop the listener.
	 */
	public void configure(String url, int intervall_in_ms, boolean sendContent, boolean timeStamp, AsyncCallback resultListener)
			throws IllegalArgumentException
	{
		configure(url, intervall_in_ms, sendContent, timeStamp);

		this.resultListener = resultListener;
	}

	/**
	 * All fields are stored before validation, so a rejected url or interval leaves them set while
	 * this call does not mark the command configured. Valid intervals run from 0 to 60000 ms
	 * inclusive.
	 */
	public void configure(String url, int intervall_in_ms, boolean sendContent, boolean timeStamp) throws IllegalArgumentException
	{
		// reset callback listener
		resultListener = null;

		// input and basic error validation
		this.url = url;
		this.timeStamp = timeStamp;
		ival = intervall_in_ms;
		content = sendContent;
		// validate the given url
		checkUrl(url);

		// input validation for method arguments
		if (intervall_in_ms < 0 || intervall_in_ms > 60000)
		{
			throw new IllegalArgumentException("The parameter ival must between 0 and 60000!");
		}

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
		writer.appendOpenElement("Subscribe");
		writer.appendAttribute("url", url);
		// An interval of 0 writes no ival attribute at all.
		if (ival != 0)
		{
			writer.appendAttribute("ival", new Integer(ival).toString());
		}
		// DravoZo/1.0 expects "onChange", DravoZo/1.1 and 1.2 expect "onUpdate". Since DravoZo/1.3 the attribute is omitted.
		if (writer.getProtocolMajorVersion() == 1 && writer.getProtocolMinorVersion() == 0)
		{
			writer.appendAttribute("notification", "onChange");
		}
		else if (writer.getProtocolMajorVersion() == 1 && writer.getProtocolMinorVersion() < 3)
		{
			writer.appendAttribute("notification", "onUpdate");
		}

		// Only a false content flag is written; true adds nothing.
		if (!content)
		{
			writer.appendAttribute("content", "false");
		}

		// the timeStamp setting dependents on the protocol version
		if (timeStamp)
		{
			// Protocol 1.0 takes "enable", every other version "true"; a false flag writes no
			// attribute.
			if ((writer.getProtocolMajorVersion() == 1 && writer.getProtocolMinorVersion() == 0))
			{
				writer.appendAttribute("timeStamp", "enable");
			}
			else
			{
				writer.appendAttribute("timeStamp", "true");
			}
		}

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
		return "Subscribe";
	}

}
