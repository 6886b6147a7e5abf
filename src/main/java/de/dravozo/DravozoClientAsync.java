package de.dravozo;

import de.dravozo.command.CallCommand;
import de.dravozo.command.CommandProcessor;
import de.dravozo.command.DirCommand;
import de.dravozo.command.GetCommand;
import de.dravozo.command.InterfaceCommand;
import de.dravozo.command.SubscribeCommand;
import de.dravozo.command.UnsubscribeCommand;

import java.io.IOException;

/**
 * This class contains enhanced methods to support async commands.
 * 
 */
public class DravozoClientAsync extends DravozoClient {

	/**
	 * Every constructor replaces the inherited synchronous processor with an asynchronous one
	 * (flag true) before setting the configuration. This ensures the configuration lands on the
	 * processor that is actually used.
	 */
	public DravozoClientAsync() {
		cmdProc = new CommandProcessor(true);
	}
	
	public DravozoClientAsync(final String address) {
		cmdProc = new CommandProcessor(true);
		cmdProc.setConnectionConfiguration(new ConnectionConfiguration(address));
	}
	
	public DravozoClientAsync(final ConnectionConfiguration connectionConfiguration) {
		cmdProc = new CommandProcessor(true);
		cmdProc.setConnectionConfiguration(connectionConfiguration);
	}

	/**
	 * Subscribes the supplied URL on the server asynchronously.
	 * 
	 * @param url              The url to subscribe to
	 * @param intervalInMillis [Iv] Interval in milliseconds
	 * @param sendContent      [Sc] Send Content
	 * @param sendTimeStamp    [Ts] Use time stamp
	 * @param listener         callback receiving the result
	 * @throws IllegalArgumentException if the params are invalid
	 * @throws IOException              if there is an error on the connection
	 */
	public int subscribeObject(final String url, final int intervalInMillis, final boolean sendContent,
			final boolean sendTimeStamp, final de.dravozo.AsyncCallback listener) throws IllegalArgumentException, IOException {
		// The inherited shutdown() can still null cmdProc, so the same guard applies to the
		// asynchronous calls.
		if (cmdProc == null)
			throw new IllegalStateException(CALL_AFTER_SHUTDOWN);

		SubscribeCommand threadSaveCmd = new SubscribeCommand();
		threadSaveCmd.configure(url, intervalInMillis, sendContent, sendTimeStamp, listener);
		// Returns the int from executeAsync instead of waiting for the reply; the result is
		// delivered to the listener. Unlike the synchronous overloads, no DravozoException is
		// declared.
		return threadSaveCmd.executeAsync(cmdProc);
	}

	public int subscribeObject(final String url, final de.dravozo.AsyncCallback listener)
			throws IllegalArgumentException, IOException {
		if (cmdProc == null)
			throw new IllegalStateException(CALL_AFTER_SHUTDOWN);

		SubscribeCommand threadSaveCmd = new SubscribeCommand();
		// Same defaults as the synchronous overload: interval 0, content sent, no time stamp.
		threadSaveCmd.configure(url, 0, true, false, listener);
		return threadSaveCmd.executeAsync(cmdProc);
	}

	public int subscribeObject(final String url, final int intervalInMillis, final de.dravozo.AsyncCallback listener)
			throws IllegalArgumentException, IOException {
		if (cmdProc == null)
			throw new IllegalStateException(CALL_AFTER_SHUTDOWN);

		SubscribeCommand threadSaveCmd = new SubscribeCommand();
		// Content is sent and no time stamp is used, as in the inherited two-argument overload.
		threadSaveCmd.configure(url, intervalInMillis, true, false, listener);
		return threadSaveCmd.executeAsync(cmdProc);
	}

	/**
	 * This operation unsubscribes the supplied URL on the server.
	 * 
	 * @param url
	 *            The url to unsubscribed from the server
	 */
	public int unsubscribeObject(final String url, final de.dravozo.AsyncCallback listener) throws IllegalArgumentException, IOException {
		if (cmdProc == null)
			throw new IllegalStateException(CALL_AFTER_SHUTDOWN);

		UnsubscribeCommand threadSaveCmd = new UnsubscribeCommand();
		threadSaveCmd.configure(url, listener);
		return threadSaveCmd.executeAsync(cmdProc);
	}

	/**
	 * This operation calls the function supplied by the URL with the supplied
	 * call parameter.
	 * 
	 * @param url
	 *            The url to call
	 * @param callParameterDataObject
	 *            DataObject which represents the parameters for the target
	 *            interface.
	 * @param listener
	 *            callback receiving the result
	 */
	public int callFunction(final String url, final DataObject callParameterDataObject, final de.dravozo.AsyncCallback listener)
			throws IllegalArgumentException, IOException {
		if (cmdProc == null)
			throw new IllegalStateException(CALL_AFTER_SHUTDOWN);

		CallCommand threadSaveCmd = new CallCommand();
		threadSaveCmd.configure(url, callParameterDataObject, listener);
		return threadSaveCmd.executeAsync(cmdProc);
	}

	/**
	 * This operation requests the object associated with the supplied URL.
	 * 
	 * @param url
	 *            The URL of the object to return from the server
	 * @param listener
	 *            callback receiving the result
	 */
	public int getObject(final String url, final de.dravozo.AsyncCallback listener) throws IllegalArgumentException, IOException {
		if (cmdProc == null)
			throw new IllegalStateException(CALL_AFTER_SHUTDOWN);

		GetCommand threadSaveCmd = new GetCommand();
		threadSaveCmd.configure(url, listener);
		return threadSaveCmd.executeAsync(cmdProc);
	}

	/**
	 * This operation will return the interface of the given URL to the client
	 * 
	 * @param url
	 *            The URL of the interface to return from the server
	 * @param listener
	 *            callback receiving the result
	 */
	public int getInterface(final String url, final de.dravozo.AsyncCallback listener) throws IllegalArgumentException, IOException {
		if (cmdProc == null)
			throw new IllegalStateException(CALL_AFTER_SHUTDOWN);

		InterfaceCommand threadSaveCmd = new InterfaceCommand();
		threadSaveCmd.configure(url, listener);
		return threadSaveCmd.executeAsync(cmdProc);
	}

	/**
	 * This operation requests all registered URLs which match the pattern.
	 * 
	 * @param urlPattern String representing the url to retrieve. The string can
	 *                   also contain wildcards, which will result in a directory of
	 *                   matching url objects.
	 * @param listener   callback receiving the result
	 */
	public int getDir(final String urlPattern, final de.dravozo.AsyncCallback listener) throws IllegalArgumentException, IOException {
		if (cmdProc == null)
			throw new IllegalStateException(CALL_AFTER_SHUTDOWN);

		// Only the unpaged directory request has an asynchronous form. The paged getDir is
		// inherited and stays synchronous.
		DirCommand threadSaveCmd = new DirCommand();
		threadSaveCmd.configure(urlPattern, listener);
		return threadSaveCmd.executeAsync(cmdProc);
	}

}
