/*
 * Base class for client requests. Subclasses supply the XML request body, the parsing of a
 * successful body and a signature. This class holds the per-request state a CommandProcessor reads
 * and sets: id, status, message, send time and whether the call is async. executeSync and
 * executeAsync refuse unconfigured commands, reset the status to error and the message to null,
 * and then hand the command to the processor; setResponseStatus maps the response's status text
 * onto a status index.
 */
package de.dravozo.command;

import de.dravozo.AsyncCallback;
import de.dravozo.DravozoException;
import de.dravozo.markup.DravozoML;
import de.dravozo.xml.XMLParser;
import de.dravozo.xml.XMLParserException;
import de.dravozo.xml.XMLWriter;

import java.io.IOException;

/**
 * A request the client sends inside &lt;Req id="..."&gt; and whose &lt;Rsp&gt; it reads. A
 * command is configured first and then executed on a CommandProcessor, synchronously or
 * asynchronously.
 */
public abstract class ClientCommand {

	/**
	 * Response status values, indexed by the status codes of DravozoConstants.
	 */
	private static final String[] STATUS_VALUES = {DravozoML.STATUS_MSG_OK, DravozoML.STATUS_MSG_ERROR,
		DravozoML.STATUS_MSG_NOTIMPLEMENTED, DravozoML.STATUS_MSG_SUBSCRIPTIONLIMIT_REACHED, DravozoML.STATUS_MSG_NOMATCHINGURL,
		DravozoML.STATUS_MSG_VERSIONNOTSUPPORTED, DravozoML.STATUS_MSG_AUTHENTICATIONFAILED, "timeout",
		DravozoML.STATUS_MSG_SYNTAXERROR, DravozoML.STATUS_MSG_INTERNALERROR, DravozoML.STATUS_MSG_ACCESSVIOLATION,
		DravozoML.STATUS_MSG_INVALIDPARAMATER, DravozoML.STATUS_MSG_PROCESSING};

	private Integer id;
	/**
	 * Starts as STATUS_ERROR and is reset to it before each execution, so a response that never
	 * sets a status leaves the command in error.
	 */
	private int status = DravozoException.STATUS_ERROR;
	private String msg;
	private boolean async;
	private boolean configured;
	private long timeSend;

	public abstract void writeXML(XMLWriter writer) throws IOException;

	/**
	 * Reads the body of a successful response; the parser stands on the opening &lt;Rsp&gt;.
	 */
	public abstract void extractDataFromEnvelopeBody(XMLParser xmlp) throws XMLParserException, IOException;

	public abstract String getSignature();

	public AsyncCallback getCallback() {
		return null;
	}

	public void executeSync(CommandProcessor commandProcessor) throws IOException, DravozoException {
		prepare(false);
		commandProcessor.executeSyncCommandRequest(this);
	}

	public int executeAsync(CommandProcessor commandProcessor) throws IOException {
		prepare(true);
		return commandProcessor.executeAsyncCommandRequest(this);
	}

	/**
	 * The configured check runs before any state is touched, so a rejected call keeps the previous
	 * status and message.
	 */
	private void prepare(boolean async) {
		if (!configured)
			throw new IllegalStateException("The command " + getSignature() + " is not configured.");
		this.async = async;
		this.status = DravozoException.STATUS_ERROR;
		this.msg = null;
	}

	protected void setConfigured(boolean configured) {
		this.configured = configured;
	}

	protected static void checkUrl(String url) throws IllegalArgumentException {
		if (url == null || url.length() == 0)
			throw new IllegalArgumentException("The url must not be null or empty!");
	}

	/**
	 * Sets the status from the status attribute of the response.
	 */
	public void setResponseStatus(String responseStatus) throws IllegalArgumentException {
		// The index of the matching entry in STATUS_VALUES becomes the status; for example, a
		// match on the third entry gives status 2.
		for (int cnt = 0; cnt < STATUS_VALUES.length; cnt++) {
			if (STATUS_VALUES[cnt].equals(responseStatus)) {
				status = cnt;
				return;
			}
		}
		// The no-subscription text is not in the table and maps to STATUS_ERROR; any other unknown
		// text throws.
		if (DravozoML.STATUS_MSG_NOSUBSCRIPTION.equals(responseStatus)) {
			status = DravozoException.STATUS_ERROR;
			return;
		}
		throw new IllegalArgumentException("Unknown status: " + responseStatus);
	}

	public boolean isAsync() {
		return async;
	}

	public Integer getID() {
		return id;
	}

	public void setID(Integer id) {
		this.id = id;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public long getTimeSend() {
		return timeSend;
	}

	public void setTimeSend(long timeSend) {
		this.timeSend = timeSend;
	}
}
