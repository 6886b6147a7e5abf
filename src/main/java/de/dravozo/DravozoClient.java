package de.dravozo;

import de.dravozo.command.AliveCommand;
import de.dravozo.command.AuthCommand;
import de.dravozo.command.CallCommand;
import de.dravozo.command.CommandProcessor;
import de.dravozo.command.DirCommand;
import de.dravozo.command.GetCommand;
import de.dravozo.command.InterfaceCommand;
import de.dravozo.command.SubscribeCommand;
import de.dravozo.command.UnsubscribeCommand;

import java.io.IOException;

/**
 * This class implements the Dravozo Client API
 * 
 * Describes the basic operations that are needed to communicate with a Dravozo
 * server-implementation. Supported operations are:
 * 
 * ALIVE AUTH DIR GET SUBSCRIBE UNSUBSCRIBE CALL INTERFACE
 * 
 */

public class DravozoClient {
	
	/**
	 * Shared message for the guard in every operation. The guard fires once shutdown() has set
	 * cmdProc to null.
	 */
	static protected final String CALL_AFTER_SHUTDOWN = "It is not allowed to call this method after calling shutdown() or when using the default constructor without prior connection.";

	/**
	 * Synchronous processor (flag false). DravozoClientAsync assigns its own processor in each of
	 * its constructors, so this one is replaced before the subclass sets any configuration.
	 */
	protected CommandProcessor cmdProc = new CommandProcessor(false);

	/**
	 * Leaves the processor without a connection configuration; one can be supplied through
	 * connect(ConnectionConfiguration).
	 */
	public DravozoClient() {
	}

	public DravozoClient(final String address) {
		// Wraps the address in a new ConnectionConfiguration, which the processor keeps for
		// connect().
		cmdProc.setConnectionConfiguration(new ConnectionConfiguration(address));
	}

	public DravozoClient(final ConnectionConfiguration connectionConfiguration) {
		cmdProc.setConnectionConfiguration(connectionConfiguration);
	}

	/**
	 * Connect to a Dravozo server using the connection configuration supplied
	 * to the constructor.
	 * 
	 * @throws IllegalStateException
	 *             if called after shutdown()
	 */
	public synchronized void connect() {
		// A null processor means shutdown() has already run. Every public operation except
		// isConnected() and shutdown() repeats this check and throws.
		if (cmdProc == null)
			throw new IllegalStateException(CALL_AFTER_SHUTDOWN);

		cmdProc.connect();
	}

	/**
	 * Connect to the Specified Server
	 * 
	 * @param connectionConfiguration
	 *            Object containing all configuration parameters
	 * @throws IllegalStateException
	 *             if called after shutdown()
	 */
	public synchronized void connect(final ConnectionConfiguration connectionConfiguration) {
		if (cmdProc == null)
			throw new IllegalStateException(CALL_AFTER_SHUTDOWN);

		cmdProc.connect(connectionConfiguration);
	}

	/**
	 * Check if the client is still connected to the server
	 * 
	 * @return true, if the client is still connected to the server
	 */
	public boolean isConnected() {
		// After shutdown this reports false instead of throwing, so it can be called at any point
		// in the client's lifecycle.
		return (cmdProc != null ? cmdProc.isConnected() : false);
	}

	/**
	 * Will disconnect the Client from the server.
	 * 
	 * @throws IllegalStateException
	 *             if called after shutdown()
	 */
	public synchronized void disconnect() {
		if (cmdProc == null)
			throw new IllegalStateException(CALL_AFTER_SHUTDOWN);

		cmdProc.disconnect();
	}

	/**
	 * Shuts down the underlying command processor. In opposite to disconnect
	 * there is no way to go back to connected status on this client.
	 * 
	 */
	public synchronized void shutdown() {
		// Calling shutdown twice is harmless because the second call finds null and does nothing.
		// After this, connect() cannot revive the client and a new instance is needed.
		if (cmdProc != null) {
			cmdProc.shutdown();
			// Clearing the field makes later calls fail fast with IllegalStateException instead of
			// reaching a shut-down processor.
			cmdProc = null;
		}
	}

	/**
	 * Add a ConnectionListener to the client
	 * 
	 */
	public void addConnectionListener(final ConnectionListener connectionListener) {
		// Unlike connect, disconnect and shutdown, listener registration is not synchronized on
		// this client. The listener is handed straight to the processor.
		if (cmdProc == null)
			throw new IllegalStateException(CALL_AFTER_SHUTDOWN);

		cmdProc.addConnectionListener(connectionListener);
	}

	/**
	 * Removes a given ConnectionListener
	 * 
	 */
	public void removeConnectionListener(final ConnectionListener connectionListener) {
		if (cmdProc == null)
			throw new IllegalStateException(CALL_AFTER_SHUTDOWN);

		cmdProc.removeConnectionListener(connectionListener);
	}

	/**
	 * Add a DataListener for subscriptions to the client
	 * 
	 */
	public void addDataListener(final DataListener dataListener) {
		if (cmdProc == null)
			throw new IllegalStateException(CALL_AFTER_SHUTDOWN);

		cmdProc.addDataListener(dataListener);
	}

	/**
	 * Add a DataListener for subscriptions to the client, registered for the
	 * given URL.
	 * 
	 */
	public void addDataListenerForUrl(final String url, final DataListener dataListener) {
		if (cmdProc == null)
			throw new IllegalStateException(CALL_AFTER_SHUTDOWN);

		cmdProc.addDataListenerForUrl(url, dataListener);
	}

	/**
	 * Removes a given DataListener
	 * 
	 */
	public void removeDataListener(final DataListener dataListener) {
		if (cmdProc == null)
			throw new IllegalStateException(CALL_AFTER_SHUTDOWN);

		cmdProc.removeDataListener(dataListener);
	}

	/**
	 * Removes a DataListener for a given url
	 * 
	 */
	public void removeDataListenerForUrl(final String url, final DataListener dataListener) {
		if (cmdProc == null)
			throw new IllegalStateException(CALL_AFTER_SHUTDOWN);

		cmdProc.removeDataListenerForUrl(url, dataListener);
	}

	/**
	 * The ALIVE command can be used to check the connection state between the
	 * client and the server.
	 * 
	 * @throws IOException
	 *             if there is an error on the connection
	 * @throws DravozoException
	 *             if the server returns an error for that operation
	 */
	public void alive() throws IOException, DravozoException {
		final CommandProcessor proc = cmdProc;
		if (proc == null)
			throw new IllegalStateException(CALL_AFTER_SHUTDOWN);

		// Each call builds its own command object, so concurrent calls share no command state. The
		// command is configured first and then executed on the shared processor.
		AliveCommand threadSaveCmd = new AliveCommand();
		threadSaveCmd.configure();
		threadSaveCmd.executeSync(proc);
	}

	/**
	 * This operation authenticates the client at the server. If parameter
	 * 'force authenticate using SHA256' is set in the connection configuration,
	 * the SHA-256 authentication method is used.
	 * 
	 * @param username
	 *            the username
	 * @param password
	 *            the password
	 * @throws IOException
	 *             if there is an error on the connection
	 * @throws DravozoException
	 *             if the server returns an error for that operation
	 */
	public void authenticate(final String username, final String password) throws IllegalArgumentException,
			IOException, DravozoException {
		if (cmdProc == null)
			throw new IllegalStateException(CALL_AFTER_SHUTDOWN);

		// The authentication method is chosen on every call from the processor's current
		// configuration rather than cached.
		AuthCommand threadSaveCmd = new AuthCommand();
		
		// method 2 selects SHA-256 authentication
		if (cmdProc.getConnectionConfiguration().isForceAuthenticateUsingSHA256())
			threadSaveCmd.configure(username, password, 2);
		else
			threadSaveCmd.configure(username, password);
		
		threadSaveCmd.executeSync(cmdProc);
	}

	/**
	 * This operation returns all registered URLs which match the pattern.
	 * 
	 * @param urlPattern
	 *            String representing the url to retrieve. The string can also
	 *            contain wildcards, which will result in a directory of
	 *            matching url objects.
	 * @throws IllegalArgumentException
	 *             if the params are invalid
	 * @throws IOException
	 *             if there is an error on the connection
	 * @throws DravozoException
	 *             if the server returns an error for that operation
	 */
	public UrlList getDir(final String urlPattern) throws IllegalArgumentException, IOException, DravozoException {
		if (cmdProc == null)
			throw new IllegalStateException(CALL_AFTER_SHUTDOWN);

		DirCommand threadSaveCmd = new DirCommand();
		threadSaveCmd.configure(urlPattern);
		threadSaveCmd.executeSync(cmdProc);
		// The result is read from the command only after executeSync has returned.
		return threadSaveCmd.getUrlList();
	}

	/**
	 * This operation returns the registered URLs which match the pattern,
	 * restricted to a range of entries.
	 * 
	 * @param urlPattern
	 *            String representing the url to retrieve. The string can also
	 *            contain wildcards, which will result in a directory of
	 *            matching url objects.
	 * @param from
	 *            first entry of the range to retrieve
	 * @param numberOfEntries
	 *            number of entries to retrieve
	 * @throws IllegalArgumentException
	 *             if the params are invalid
	 * @throws IOException
	 *             if there is an error on the connection
	 * @throws DravozoException
	 *             if the server returns an error for that operation
	 */
	public UrlList getDir(final String urlPattern, final int from, final int numberOfEntries)
			throws IllegalArgumentException, IOException, DravozoException {
		if (cmdProc == null)
			throw new IllegalStateException(CALL_AFTER_SHUTDOWN);

		DirCommand threadSaveCmd = new DirCommand();
		// This class does not check from or numberOfEntries; both go to DirCommand unchanged.
		threadSaveCmd.configure(urlPattern, from, numberOfEntries);
		threadSaveCmd.executeSync(cmdProc);
		return threadSaveCmd.getUrlList();
	}

	/**
	 * Subscribes the supplied URL on the server.
	 * 
	 * @param urlPattern
	 *            The url to subscribe to
	 * @param intervalInMillis
	 *            [Iv] Interval in milliseconds
	 * @param sendContent
	 *            [Sc] Send Content
	 * @param sendTimeStamp
	 *            [Ts] Use time stamp
	 * @throws IllegalArgumentException
	 *             if the params are invalid
	 * @throws IOException
	 *             if there is an error on the connection
	 * @throws DravozoException
	 *             if the server returns an error for that operation
	 */
	public void subscribeObject(final String urlPattern, final int intervalInMillis, final boolean sendContent,
			final boolean sendTimeStamp) throws IllegalArgumentException, IOException, DravozoException {
		if (cmdProc == null)
			throw new IllegalStateException(CALL_AFTER_SHUTDOWN);

		SubscribeCommand threadSaveCmd = new SubscribeCommand();
		threadSaveCmd.configure(urlPattern, intervalInMillis, sendContent, sendTimeStamp);
		threadSaveCmd.executeSync(cmdProc);
	}

	/**
	 * Defaults: content is sent and no time stamp is used.
	 */
	public void subscribeObject(final String urlPattern, final int intervalInMillis)
			throws IllegalArgumentException, IOException, DravozoException {
		if (cmdProc == null)
			throw new IllegalStateException(CALL_AFTER_SHUTDOWN);

		SubscribeCommand threadSaveCmd = new SubscribeCommand();
		threadSaveCmd.configure(urlPattern, intervalInMillis, true, false);
		threadSaveCmd.executeSync(cmdProc);
	}

	public void subscribeObject(final String urlPattern) throws IllegalArgumentException, IOException, DravozoException {
		if (cmdProc == null)
			throw new IllegalStateException(CALL_AFTER_SHUTDOWN);

		SubscribeCommand threadSaveCmd = new SubscribeCommand();
		// Same defaults as the two-argument overload, with an interval of 0.
		threadSaveCmd.configure(urlPattern, 0, true, false);
		threadSaveCmd.executeSync(cmdProc);
	}

	/**
	 * This operation unsubscribes the supplied URL on the server.
	 * 
	 * @param urlPattern
	 *            The url to unsubscribed from the server
	 * @throws IllegalArgumentException
	 *             if the params are invalid
	 * @throws IOException
	 *             if there is an error on the connection
	 * @throws DravozoException
	 *             if the server returns an error for that operation
	 */
	public void unsubscribeObject(final String urlPattern) throws IllegalArgumentException, IOException,
			DravozoException {
		if (cmdProc == null)
			throw new IllegalStateException(CALL_AFTER_SHUTDOWN);

		UnsubscribeCommand threadSaveCmd = new UnsubscribeCommand();
		threadSaveCmd.configure(urlPattern);
		threadSaveCmd.executeSync(cmdProc);
	}

	/**
	 * This operation calls the function supplied by the URL with the supplied
	 * call parameter and returns the result.
	 * 
	 * @param urlPattern
	 *            The url to call
	 * @param callParameter
	 *            DataObject which represents the parameters for the target
	 *            interface.
	 * @throws IllegalArgumentException
	 *             if the params are invalid
	 * @throws IOException
	 *             if there is an error on the connection
	 * @throws DravozoException
	 *             if the server returns an error for that operation
	 */
	public DataObject callFunction(final String urlPattern, final DataObject callParameter)
			throws IllegalArgumentException, IOException, DravozoException {
		if (cmdProc == null)
			throw new IllegalStateException(CALL_AFTER_SHUTDOWN);

		CallCommand threadSaveCmd = new CallCommand();
		threadSaveCmd.configure(urlPattern, callParameter);
		threadSaveCmd.executeSync(cmdProc);
		// The returned DataObject is the command's result, read after execution. callParameter is
		// handed to the command as given.
		return threadSaveCmd.getDataObject();
	}

	/**
	 * This operation returns the object associated with the supplied URL.
	 * 
	 * @param url
	 *            The URL of the object to return from the server
	 * @throws IllegalArgumentException
	 *             if the params are invalid
	 * @throws IOException
	 *             if there is an error on the connection
	 * @throws DravozoException
	 *             if the server returns an error for that operation
	 */
	public DataObject getObject(final String url) throws IllegalArgumentException, IOException, DravozoException {
		if (cmdProc == null)
			throw new IllegalStateException(CALL_AFTER_SHUTDOWN);

		GetCommand threadSaveCmd = new GetCommand();
		threadSaveCmd.configure(url);
		threadSaveCmd.executeSync(cmdProc);
		return threadSaveCmd.getDataObject();
	}

	/**
	 * This operation will return the interface of the given URL to the client
	 * 
	 * @param url
	 *            The URL of the interface to return from the server
	 * @throws IllegalArgumentException
	 *             if the params are invalid
	 * @throws IOException
	 *             if there is an error on the connection
	 * @throws DravozoException
	 *             if the server returns an error for that operation
	 */
	public AbstractInterface getInterface(final String url)
			throws IllegalArgumentException, IOException, DravozoException {
		if (cmdProc == null)
			throw new IllegalStateException(CALL_AFTER_SHUTDOWN);

		InterfaceCommand threadSaveCmd = new InterfaceCommand();
		threadSaveCmd.configure(url);
		threadSaveCmd.executeSync(cmdProc);
		return threadSaveCmd.getInterface();
	}

	/**
	 * This operation returns the content (or file) associated with the
	 * supplied URL, fetched through the transport of the connection.
	 * 
	 * @param url
	 *            The URL associated with the file-content to transfered
	 * @param allowStream
	 *            passed on to the transport
	 * @throws IOException
	 *             if there is an error on the connection
	 * @throws IllegalStateException
	 *             if called after shutdown() or when not connected
	 */
	public ContentStream getContentStream(final String url, final boolean allowStream) throws IOException,
			IllegalArgumentException {
		if (cmdProc == null)
			throw new IllegalStateException(CALL_AFTER_SHUTDOWN);
	
		// Content transfer uses no command object and goes directly through the processor's
		// transport. A null transport is reported as not connected.
		if (cmdProc.getTransport() != null)
			return (cmdProc.getTransport().getFile(url, allowStream));
		else
			throw new IllegalStateException("There client is not connected to the server.");
	}

	/**
	 * This operation sends, using the existing connection context, a file to
	 * the server and associates it with the supplied URL.
	 * 
	 * @param url
	 *            The URL associated with the file-content to transfered
	 * @param content 
	 *            The content of the file being transmitted 
	 * @throws IOException
	 *             if there is an error on the connection
	 * @throws IllegalStateException
	 *             if called after shutdown() or when not connected
	 */
	public void putContentStream(final String url, final ContentStream content) throws IOException,
			IllegalArgumentException {
		if (cmdProc == null)
			throw new IllegalStateException(CALL_AFTER_SHUTDOWN);

		if (cmdProc.getTransport() != null)
			cmdProc.getTransport().putFile(url, content);
		else
			throw new IllegalStateException("There client is not connected to the server.");
	}

	/**
	 * This task is used to close any threads associated with this object if the
	 * user hasn't already done so.
	 */
	@Override
	protected void finalize() throws Throwable {
		// Runs shutdown() if the user has not already done so. Since shutdown() is idempotent, an
		// earlier explicit shutdown makes this a no-op. The finally block keeps super.finalize()
		// running even if shutdown() throws.
		try {
			shutdown();
		} finally {
			super.finalize();
		}
	}
}
