/*
 * Runs a client for an XML request/response protocol over a transport connection. connect() opens
 * the transport, starts an inbound worker thread (run), waits for the server's initial status and
 * then negotiates protocol capabilities. Outgoing commands get a unique ID and are kept in
 * commandTable until run() matches a <Rsp/> with the same ID, wakes the blocked sync caller or
 * fires the async callback. Connection events always go through a queue to the
 * ConnectionEventDispatcherThread, and data objects reach listeners either directly from the
 * worker or through a DataDispatcherThread. A ConnectionMonitorThread, registered as a connection
 * listener, handles non-blocking connects, async timeouts, delayed reconnects and the heartbeat
 * watchdog. setConnectionConfiguration (or connect with a configuration) must come first because
 * it creates the helper threads; shutdown stops them all.
 */
package de.dravozo.command;

import de.dravozo.Capabilities;
import de.dravozo.ConnectionConfiguration;
import de.dravozo.ConnectionListener;
import de.dravozo.DataListener;
import de.dravozo.DataObject;
import de.dravozo.DravozoException;
import de.dravozo.markup.DataObjectFactory;
import de.dravozo.markup.StatusFactory;
import de.dravozo.transport.TransportConnection;
import de.dravozo.transport.TransportConnector;
import de.dravozo.transport.TransportManager;
import de.dravozo.transport.impl.TransportConnectionStream;
import de.dravozo.util.TimeUtil;
import de.dravozo.xml.XMLParser;
import de.dravozo.xml.XMLParserException;
import de.dravozo.xml.XMLWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements Runnable because run() is the body of the inbound worker thread. The volatile
 * terminateThread field is the shared stop signal: run() clears it when reading starts, and
 * terminateConnection() sets it so that the reader, sync waiters and initConnection all see the
 * connection as gone.
 */
public final class CommandProcessor implements Runnable {

	/**
	 * Shared by every instance and only advanced through the class-synchronized getUniqueID(), so
	 * IDs in one JVM never repeat until the int wraps; the first ID handed out is 1.
	 */
	private static int uniqueIDCounter = 0;
	/**
	 * Event codes queued by notifyConnectionListeners and mapped to listener methods in
	 * ConnectionEventDispatcherThread.run(); they only need to be distinct and match the switch
	 * cases there.
	 */
	private static final int CONNECTION_SUCESSFUL = 0;
	private static final int CONNECTION_CLOSED = 1;
	private static final int CONNECTION_CLOSED_BYE = 2;
	private static final int CONNECTION_CLOSEDONERROR = 3;
	private static final int CONNECTION_FAILED = 4;
	private static final int CONNECTION_ONRECONNECT = 5;
	private static final int CONNECTION_DATALOSS = 8;
	private static final int CMD_TIMEOUT_MS = 10000;
	/**
	 * 10000 ms times 1000000L gives 10,000,000,000 ns; the long literal keeps the product out of
	 * int range, where it would overflow.
	 */
	private static final long CMD_TIMEOUT_NS = CMD_TIMEOUT_MS * 1000000L;

	private Thread inboundWorkerThread = null;
	private ConnectionMonitorThread monitorThread = null;
	private XMLWriter xmlWriter = null;
	private XMLParser xmlReader = null;
	private TransportConnection transportConnection = null;
	private TransportConnector transportConnector = null;
	private ConnectionConfiguration connectionConfiguration = null;
	/**
	 * Set by the worker when a Status with value 1 arrives and polled by initConnection while it
	 * waits for the server to start the session.
	 */
	private boolean gotInitFromServer;
	/**
	 * isInConnectedMode records that the user asked to be connected, while isConnected becomes
	 * true only after capability negotiation succeeds; the monitor reconnects only when the first
	 * is true and the second false.
	 */
	private boolean isInConnectedMode = false;
	private boolean isConnected = false;
	/**
	 * Starts true so that execute*CommandRequest refuses to send anything before a reader thread
	 * is running.
	 */
	private volatile boolean terminateThread = true;
	/**
	 * When false, executeAsyncCommandRequest throws and the monitor skips its scan for expired
	 * async commands.
	 */
	private final boolean supportAsyncCommands;
	/**
	 * Set before a Bye is sent or when one is received; while true the event dispatcher drops
	 * CONNECTION_CLOSEDONERROR, so an expected close is not reported as an error.
	 */
	private boolean byeCommandSendOrReceived;

	/**
	 * Maps an Integer command ID to the ClientCommand awaiting its response. Whoever removes an
	 * entry first completes that command: the worker on a <Rsp/>, the sync caller on timeout, or
	 * the monitor for an expired async command.
	 */
	private final Hashtable commandTable;
	private final Vector dataListeners;
	/**
	 * Maps a URL string to a Vector of listeners. Unlike dataListeners, the same listener can be
	 * added twice here and is then called twice.
	 */
	private final Hashtable dataListenersForUrl;
	private final Vector connectionListeners;

	private DataDispatcherThread dataDispatcherThread;
	private ConnectionEventDispatcherThread connectionEventDispatcherThread;

	public CommandProcessor(boolean supportAsyncCommands) {
		this.supportAsyncCommands = supportAsyncCommands;
		this.byeCommandSendOrReceived = false;
		this.commandTable = new Hashtable();
		this.dataListeners = new Vector();
		this.dataListenersForUrl = new Hashtable();
		this.connectionListeners = new Vector();
		monitorThread = null;
		dataDispatcherThread = null;
	}

	/**
	 * Each call replaces every helper thread, because the monitor registers itself as a connection
	 * listener and the dispatchers name their threads after the configured address. The new
	 * configuration is assigned first since those constructors read it; with a null configuration
	 * the monitor constructor fails with a NullPointerException. Throws while in connected mode,
	 * so disconnect first.
	 */
	public synchronized void setConnectionConfiguration(ConnectionConfiguration connectionConfiguration) throws IllegalStateException {
		if (isInConnectedMode()) throw new IllegalStateException("Must be disconnected to set new connection configuration.");
		this.connectionConfiguration = connectionConfiguration;
		if (monitorThread != null) {
			monitorThread.close();
			monitorThread = null;
		}
		monitorThread = new ConnectionMonitorThread(this, supportAsyncCommands);

		if (dataDispatcherThread != null) {
			dataDispatcherThread.close();
			dataDispatcherThread = null;
		}
		// A data dispatcher exists only for asynchronous data delivery; with a null dispatcher,
		// run() calls the data listeners on the worker thread itself.
		if (this.connectionConfiguration.isAsyncOnData()) {
			dataDispatcherThread = new DataDispatcherThread(this);
		}

		if (connectionEventDispatcherThread != null) {
			connectionEventDispatcherThread.close();
			connectionEventDispatcherThread = null;
		}
		this.connectionEventDispatcherThread = new ConnectionEventDispatcherThread(this);
	}

	public ConnectionConfiguration getConnectionConfiguration() {
		return connectionConfiguration;
	}

	/**
	 * isInConnectedMode is set before the connection is attempted, so a failure reported during
	 * the attempt can still lead the monitor to schedule a reconnect. A blocking connect runs
	 * initConnection on the caller's thread while holding this object's lock.
	 */
	public synchronized void connect() throws IllegalStateException {
		if (connectionConfiguration == null) throw new IllegalStateException("No connection configuration set");
		if (isInConnectedMode()) {
			disconnect();
		}

		isInConnectedMode = true;
		if (connectionConfiguration.isBlockingConnect()) {
			initConnection();
		}
		else {
			// The monitor runs initConnection on its own thread at its next wake-up, which
			// connect() triggers at once, so this call returns without waiting for the outcome.
			monitorThread.connect(); // attempt connection through monitoring thread
		}
	}

	/**
	 * Disconnects first because setConnectionConfiguration refuses to run while in connected mode.
	 */
	public synchronized void connect(ConnectionConfiguration connectionConfiguration) {
		if (isInConnectedMode()) {
			disconnect();
		}
		setConnectionConfiguration(connectionConfiguration);

		isInConnectedMode = true;
		if (connectionConfiguration.isBlockingConnect()) {
			initConnection();
		}
		else {
			monitorThread.connect(); // attempt connection through monitoring thread
		}
	}

	/**
	 * Clearing isInConnectedMode first stops the monitor from reconnecting after the close. The
	 * flag for Bye is set before sending so that any error close caused by the exchange is not
	 * reported as an error event. Any failure of the Bye is ignored, and the connection is always
	 * torn down.
	 */
	public synchronized void disconnect() {
		isInConnectedMode = false;
		if (isConnected()) {
			ByeCommand byeCmd = new ByeCommand();
			byeCmd.configure(); 
			try {
				byeCommandSendOrReceived = true;
				byeCmd.executeSync(this);
			}
			catch (Exception e) {
				// ignore
			}
			finally {
				terminateConnection();
				notifyConnectionListeners(CONNECTION_CLOSED, null);
			}
		}
		else {
			terminateConnection();
		}

		// wait until the inbound worker thread terminates
		if (inboundWorkerThread != null) {
			try {
				// terminateConnection has already closed the transport, which ends the worker's
				// blocking read; the interrupt and join make sure the thread has finished before
				// the field is cleared, so a later connect never has two readers on one processor.
				inboundWorkerThread.interrupt();
				inboundWorkerThread.join();
				inboundWorkerThread = null;
			}
			catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Listeners are removed and the event dispatcher is closed before disconnect(), so the close
	 * event that disconnect queues is dropped because notifyConnectionListeners finds no
	 * dispatcher. The monitor is closed first so that it cannot start a reconnect.
	 */
	public synchronized void shutdown() {
		removeAllDataListeners();
		removeAllConnectionListeners();
		if (monitorThread != null) {
			monitorThread.close();
			monitorThread = null;
		}
		if (dataDispatcherThread != null) {
			dataDispatcherThread.close();
			dataDispatcherThread = null;
		}
		if (connectionEventDispatcherThread != null) {
			connectionEventDispatcherThread.close();
			connectionEventDispatcherThread = null;
		}
		disconnect();
	}

	public boolean isConnected() {
		return isConnected;
	}

	private boolean isInConnectedMode() {
		return isInConnectedMode;
	}

	/**
	 * Runs either on the thread calling connect() or on the monitor thread. Steps: open the
	 * transport, build the parser and writer, start the worker, wait for Status 1, run the Prot
	 * exchange, and if that returns no capabilities, run a Capabilities exchange. A failed step
	 * tears down what was built and queues CONNECTION_FAILED, which the monitor can turn into a
	 * delayed reconnect.
	 */
	private void initConnection() {
		boolean sucessful = true;
		gotInitFromServer = false;
		byeCommandSendOrReceived = false;

		// connect transport and start inbound worker
		try {
			// The "stream" address uses the configured input and output streams directly
			if (connectionConfiguration.getAddress().equals("stream")) {
				transportConnection = new TransportConnectionStream(connectionConfiguration.getInputStream(), connectionConfiguration.getOutputStream());
			}
			else {
				// The protocol scheme taken from the address selects the connector, and open()
				// gets the configured connect timeout.
				transportConnector = TransportManager.getTransportConnector(TransportManager.extractProtocolScheme(this.connectionConfiguration.getAddress()));
				transportConnection = transportConnector.open(connectionConfiguration.getAddress(), connectionConfiguration.getConnectTimeout());
			}
		}
		catch (Exception e) {
			sucessful = false;
			notifyConnectionListeners(CONNECTION_FAILED, e);
		}

		if (sucessful) {
			try {
				// The worker is started only after reader and writer exist, because run() reads
				// xmlReader at once and only the worker can set gotInitFromServer for the wait
				// below.
				xmlReader = new XMLParser();
				xmlReader.setInput(transportConnection.getInputStream());

				xmlWriter = new XMLWriter(transportConnection, XMLWriter.ENVELOPE_PLAIN);
				// Start worker thread
				inboundWorkerThread = new Thread(this, "de.dravozo.command.CommandProcessor: Inbound worker thread for: " + connectionConfiguration.getAddress());
				inboundWorkerThread.start();
			}
			catch (Exception e) {
				sucessful = false;
				terminateConnection();
				notifyConnectionListeners(CONNECTION_FAILED, e);
			}
		}

		if (sucessful) {
			// Wait for Status <Init/> from the server
			int waitInitCnt = 0;
			// 100 rounds of 100 ms sleep give about 10 seconds before the Init wait gives up.
			while (!gotInitFromServer && waitInitCnt < 100) { // wait up to 10 seconds, then timeout
				waitInitCnt++;
				try {
					Thread.sleep(100); // wait for a time to allow Status <Init/> transmission
				}
				catch (InterruptedException ie) {
					// ignore exception
				}

				// connection abort
				if ((waitInitCnt > 10) && terminateThread) {
					// After more than 10 rounds (about 1.1 s), a still-set terminateThread means
					// the worker either has not begun its loop or the connection has already been
					// terminated, so the wait ends early; no CONNECTION_FAILED is queued for this
					// case.
					sucessful = false;
					break;
				}
			}

			if (!gotInitFromServer) {
				if (!terminateThread) {
					sucessful = false;
					terminateConnection();
					notifyConnectionListeners(CONNECTION_FAILED, new IOException("Got no status <Init/> within timeout."));
				}
			}
			else {
				// perform <Prot/> call
				ProtocolCommand protCmd = new ProtocolCommand();
				// Runs through the same executeSync path as user commands, so the worker must
				// already be running to deliver the response.
				protCmd.configure(1, true);
				try {
					protCmd.executeSync(this);
				}
				catch (DravozoException ee) {
					if (!terminateThread) {
						terminateConnection();
						notifyConnectionListeners(CONNECTION_FAILED, ee);
					}
					sucessful = false;
				}
				catch (IOException ioe) {
					if (!terminateThread) {
						terminateConnection();
						notifyConnectionListeners(CONNECTION_FAILED, ioe);
					}
					sucessful = false;
				}
				// isConnected is set and the writer's protocol version is adopted before the
				// success event is queued, so a listener reacting to success finds the connection
				// usable.
				if (!terminateThread) {
					if (protCmd.getCapabilities() != null) {
						isConnected = true;
						xmlWriter.setProtocolMajorVersion(protCmd.getCapabilities().getProtocolMajorVersion());
						xmlWriter.setProtocolMinorVersion(protCmd.getCapabilities().getProtocolMinorVersion());
						notifyConnectionListeners(CONNECTION_SUCESSFUL, protCmd.getCapabilities());
					}
					else {
						// No capabilities from <Prot/>, request them separately
						CapabilitiesCommand capsCmd = new CapabilitiesCommand();
						capsCmd.configure();
						try {
							capsCmd.executeSync(this);
							isConnected = true;
							xmlWriter.setProtocolMajorVersion(capsCmd.getCapabilities().getProtocolMajorVersion());
							xmlWriter.setProtocolMinorVersion(capsCmd.getCapabilities().getProtocolMinorVersion());
							notifyConnectionListeners(CONNECTION_SUCESSFUL, capsCmd.getCapabilities());
						}
						catch (DravozoException ee) {
							if (!terminateThread) {
								sucessful = false;
								terminateConnection();
								notifyConnectionListeners(CONNECTION_FAILED, ee);
							}
						}
						catch (IOException ioe) {
							if (!terminateThread) {
								terminateConnection();
								notifyConnectionListeners(CONNECTION_FAILED, ioe);
							}
							sucessful = false;
						}
					}
				} // if !terminated
			} // if gotInit
		} // if sucessful
	}

	/**
	 * Sets terminateThread before closing anything, so the worker, which then fails or ends its
	 * read, sees the flag and exits without queuing a second close event. Sync waiters are woken
	 * first and then report a timeout caused by termination. A field is cleared only if its close
	 * succeeded, and null checks let repeated calls pass.
	 */
	private void terminateConnection() {
		isConnected = false;
		terminateThread = true;
		notifyAllCommandsInQueue();
		if (xmlWriter != null) {
			try {
				xmlWriter.close();
				xmlWriter = null;
			}
			catch (Exception e) {
				// ignore
			}
		}
		if (transportConnection != null) {
			try {
				transportConnection.close();
				transportConnection = null;
			}
			catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Increment and read happen under the class lock, so two processors never get the same ID.
	 */
	private static synchronized int getUniqueID() {
		uniqueIDCounter++;
		return uniqueIDCounter;
	}

	public TransportConnector getTransport() {
		// Set only for non-"stream" addresses by initConnection; it is null before the first
		// connect and for stream connections.
		return transportConnector; // warning: transport==null is possible
	}

	public void addConnectionListener(ConnectionListener connectionListener) {
		synchronized (connectionListeners) {
			// Removing before adding keeps one registration per listener and moves a re-added
			// listener to the end of the notification order.
			connectionListeners.removeElement(connectionListener);
			connectionListeners.addElement(connectionListener);
		}
	}

	public void removeConnectionListener(ConnectionListener connectionListener) {
		synchronized (connectionListeners) {
			connectionListeners.removeElement(connectionListener);
		}
	}

	private void removeAllConnectionListeners() {
		synchronized (connectionListeners) {
			if (!connectionListeners.isEmpty()) {
				connectionListeners.removeAllElements();
			}
		}
	}

	/**
	 * Events are only queued for the dispatcher thread and never delivered on the calling thread;
	 * they are dropped when no dispatcher exists, such as before configuration or after shutdown.
	 */
	private void notifyConnectionListeners(int eventType, Object eventObject) {
		if (connectionEventDispatcherThread != null) {
			connectionEventDispatcherThread.addEvent(eventType, eventObject);
		}
	}

	public void addDataListenerForUrl(String url, DataListener dataListener) {
		synchronized (dataListenersForUrl) {
			Vector listeners;
			if (dataListenersForUrl.containsKey(url)) {
				listeners = (Vector)dataListenersForUrl.get(url);
			}
			else {
				// A new Vector is created the first time a URL is used; removing listeners later
				// leaves the possibly empty Vector in the table.
				listeners = new Vector();
				dataListenersForUrl.put(url, listeners);
			}
			listeners.addElement(dataListener);
		}
	}

	public void addDataListener(DataListener dataListener) {
		synchronized (dataListeners) {
			dataListeners.removeElement(dataListener); // avoid duplicate registration
			dataListeners.addElement(dataListener);
		}

	}

	public void removeDataListener(DataListener dataListener) {
		synchronized (dataListeners) {
			dataListeners.removeElement(dataListener);
		}
	}

	public void removeDataListenerForUrl(String url, DataListener dataListener) {
		synchronized (dataListenersForUrl) {
			if (dataListenersForUrl.containsKey(url)) {
				((Vector)dataListenersForUrl.get(url)).removeElement(dataListener);
			}
		}
	}

	private void removeAllDataListeners() {
		synchronized (dataListeners) {
			if (!dataListeners.isEmpty()) {
				dataListeners.removeAllElements();
			}
		}
		synchronized (dataListenersForUrl) {
			if (!dataListenersForUrl.isEmpty()) {
				dataListenersForUrl.clear();
			}
		}
	}

	/**
	 * URL-specific listeners run first, then the global ones, so a listener registered both ways
	 * gets the same object twice. An exception from one listener is printed and the others still
	 * run. Each Vector's lock is held during the callbacks, so add and remove calls from other
	 * threads wait until the listeners return.
	 */
	private void notifyDataListeners(DataObject dataObject) {
        // Notify DataListeners that listen for a specific URL
        if (!dataListenersForUrl.isEmpty() && dataListenersForUrl.containsKey(dataObject.getUrl())) {
            synchronized (dataListenersForUrl){
                Vector listeners = (Vector)dataListenersForUrl.get(dataObject.getUrl());
                // The containsKey check above runs without the lock, so the entry is fetched again
                // under the lock and checked for null.
                if (listeners != null) {
                    for (int cnt=0; cnt < listeners.size(); cnt++) {
                        try {
                            ((DataListener)listeners.elementAt(cnt)).onData(dataObject);
                        }
                        catch (Exception e) {
                            System.err.println("de.dravozo.command.CommandProcessor: Got back exception from DataListener.onData(). Root cause: " + e.getMessage() + ", url: " + dataObject.getUrl());
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // Notify DataListeners that listen for everything
        synchronized (dataListeners) {
            for (int cnt=0; cnt < dataListeners.size(); cnt++) {
                try {
                    ((DataListener)dataListeners.elementAt(cnt)).onData(dataObject);
                }
                catch (Exception e) {
                    System.err.println("de.dravozo.command.CommandProcessor: Got back exception from DataListener.onData(). Root cause: " + e.getMessage() + ", url: " + dataObject.getUrl());
                    e.printStackTrace();
                }
            }
        }
    }

	private void addCommandToQueue(ClientCommand cmd) {
		synchronized (commandTable) {
			// Only async commands get a send timestamp, which the monitor compares with
			// CMD_TIMEOUT_NS; when a pending command is re-queued after status PROCESSING, the
			// timestamp is refreshed and its timeout starts over.
			if (cmd.isAsync()) {
				cmd.setTimeSend(TimeUtil.nanoTime());
			}
			commandTable.put(cmd.getID(), cmd);
		}
	}

	private ClientCommand takeCommandFromQueue(Integer id) {
		synchronized (commandTable) {
			// Returns null when the ID has already been taken by another path, which is how the
			// response, timeout and monitor paths avoid completing one command twice.
			return (ClientCommand)commandTable.remove(id);
		}
	}

	/**
	 * Only sync commands are woken; async entries stay in the table until the monitor's age check
	 * removes them, up to the command timeout plus one monitor tick after sending.
	 */
	private void notifyAllCommandsInQueue() {
		// used for terminating the connection
		synchronized (commandTable) {
			Enumeration cmdEnum = commandTable.elements();
			while (cmdEnum.hasMoreElements()) {
				ClientCommand cmd = (ClientCommand)cmdEnum.nextElement();
				try {
					if (cmd.isAsync()) {
						// Will be handled by ConnectionMonitorThread
					}
					else {
						synchronized (cmd) {
							cmd.notify();
						}
					}
				}
				catch (Exception e) {
					// ignore
				}
			}
		}
	}

	private void sendCommandRequest(ClientCommand cmd) throws IOException {
		// Nothing is written once the connection is terminated. When the flag is already set, the
		// caller learns the outcome only from the queue or the timeout.
		if (!terminateThread) {
			// The field is copied to a local because terminateConnection may set it to null from
			// another thread between the check and the writes.
			XMLWriter writer = xmlWriter;
			if (writer == null) throw new IOException("Connection to the server already terminated.");
			try {
				// Locking the writer keeps the <Req id="N"> element of concurrent senders from
				// interleaving on the stream.
				synchronized (writer) {
					writer.appendOpenElement("Req");
					writer.appendAttribute("id", cmd.getID().toString());
					cmd.writeXML(writer);
					writer.appendCloseElement();
					writer.flush();
				}
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				// When the failure happens during initConnection, isConnected is still false, so
				// the caller there handles the teardown and the failure event.
				if (isConnected()) {
					terminateConnection();
					notifyConnectionListeners(CONNECTION_CLOSEDONERROR, new IOException ("IO error while sending protocol data. Root cause: " + ioe.getMessage()));
				}
				throw ioe;
			}
		}
	}

	/**
	 * The ID is assigned and the command queued and sent while the command's monitor is held; the
	 * worker must take the same monitor to notify, so a fast response cannot be signalled before
	 * wait() releases it and be missed. An interrupt or spurious wake-up is harmless, because the
	 * table lookup below decides the outcome.
	 */
	public void executeSyncCommandRequest(ClientCommand cmd) throws IOException, DravozoException {
		if (terminateThread) throw new IOException("Connection to the server already terminated");
		cmd.setID(new Integer(getUniqueID()));

		synchronized (cmd) {
			addCommandToQueue(cmd);
			sendCommandRequest(cmd);
			try {
				// Wait for notification on response, terminateConnection() or timeout.
				cmd.wait(CMD_TIMEOUT_MS);
			}
			catch (Exception e) {
				// ignore
			}
		}

		// handle pending commands automatically
		while (cmd.getStatus() == DravozoException.STATUS_PROCESSING) {
			// The reader re-queues a status-12 command and notifies. If nothing else arrives within
			// the timeout, or the connection ends, the loop ends and the still-queued entry is
			// treated as a timeout below.
			long waitStart = TimeUtil.nanoTime();
			synchronized (cmd) {
				if (cmd.getStatus() == DravozoException.STATUS_PROCESSING) {
					try {
						cmd.wait(CMD_TIMEOUT_MS);
					}
					catch (InterruptedException e) {
						// ignore
					}
				}
			}
			// A notify while the status is still PROCESSING, after the worker re-queued the
			// command, keeps the loop going; it ends only when the connection is terminated or a
			// full 10 s passes without a final response, for example 10,000,000,000 ns or more
			// since waitStart.
			if ((cmd.getStatus() == DravozoException.STATUS_PROCESSING) && (terminateThread || (TimeUtil.nanoTime() - waitStart >= CMD_TIMEOUT_NS))) {
				break;
			}
		}

		// timeout result
		if (takeCommandFromQueue(cmd.getID()) != null) {
			if (terminateThread) {
				cmd.setMsg("Timeout due to termination of the connection (cmd: " + cmd.getSignature() + ", id: " + cmd.getID() + ")");
			} else {
				cmd.setMsg("No response within command timeout received (cmd: " + cmd.getSignature() + ", id: " + cmd.getID() + ")");
			}
			cmd.setStatus(DravozoException.STATUS_TIMEOUT);
		}

		// Status 0 is the only value that returns normally; every other status becomes an
		// DravozoException, with the message only when one is present.
		if (cmd.getStatus() != DravozoException.STATUS_OK) {
			if ((cmd.getMsg() == null) || (cmd.getMsg().length() == 0))
				throw new DravozoException(cmd.getStatus());
			else
				throw new DravozoException(cmd.getStatus(), cmd.getMsg());
		}

		return;
	}

	/**
	 * Returns the ID that the callback later receives. The outcome comes only through
	 * notifyAsyncCommandListener, either from the worker on a final response or from the monitor
	 * on timeout.
	 */
	public int executeAsyncCommandRequest(ClientCommand cmd) throws IOException {
		if (!supportAsyncCommands) throw new RuntimeException("Async command support not enabled while instanciation of this class.");
		if (terminateThread) throw new IOException("Connection to the server already terminated.");
		cmd.setID(new Integer(getUniqueID()));

		synchronized (cmd) {
			addCommandToQueue(cmd);
			sendCommandRequest(cmd);
		}
		return cmd.getID().intValue();
	}

	/**
	 * Called from the worker and from the monitor thread. On success the payload depends on the
	 * command class: Subscribe and Unsubscribe pass null, and a successful command of any class
	 * not listed here gets no callback. Any failure status becomes a DravozoException, with the
	 * message only when one is present. Exceptions thrown by the callback are printed and
	 * swallowed.
	 */
	private void notifyAsyncCommandListener(ClientCommand cmd) {
		try {
			if (cmd.getCallback() != null) {
				if (cmd.getStatus() == DravozoException.STATUS_OK) {
					if (cmd instanceof SubscribeCommand) {
						cmd.getCallback().onSuccess(cmd.getID(), null);
					}
					else if (cmd instanceof UnsubscribeCommand) {
						cmd.getCallback().onSuccess(cmd.getID(), null);
					}
					else if (cmd instanceof CallCommand) {
						cmd.getCallback().onSuccess(cmd.getID(), ((CallCommand)cmd).getDataObject());
					}
					else if (cmd instanceof DirCommand) {
						cmd.getCallback().onSuccess(cmd.getID(), ((DirCommand)cmd).getUrlList());
					}
					else if (cmd instanceof GetCommand) {
						cmd.getCallback().onSuccess(cmd.getID(), ((GetCommand)cmd).getDataObject());
					}
					else if (cmd instanceof InterfaceCommand) {
						cmd.getCallback().onSuccess(cmd.getID(), ((InterfaceCommand)cmd).getInterface());
					}
				}
				else {
					Throwable t;
					if ((cmd.getMsg() == null) || (cmd.getMsg().length() == 0)) {
						t = new DravozoException(cmd.getStatus());
					}
					else {
						t = new DravozoException(cmd.getStatus(), cmd.getMsg());
					}
					cmd.getCallback().onFailure(cmd.getID(), t);
				}
			}
		}
		catch (Exception e) {
			// ignore
			System.err.println("de.dravozo.command.CommandProcessor: " +
			"Got back Exception from listener (async command notification). " +
			"Root cause: "+ e.getMessage());
			e.printStackTrace();
		}
	}

	/*************************************************
	 * Runs as the inbound worker thread.
	 */
	public void run() {
		String elementName;
		int rspID;
		String rspStatus;
		String rspMsg;
		ClientCommand cmd;
		DataObject newDat;
		Status status;
		// Cleared as soon as the reader starts, which lets initConnection's Init wait and
		// executeSync proceed. Each round handles one parser event, and only start tags named Dat,
		// Rsp or Status are acted on.
		terminateThread = false;
		while (!terminateThread) {
			try {
				// END_DOCUMENT means the peer closed the stream; terminateConnection sets
				// terminateThread, so this loop ends after the round.
				if (xmlReader.next() == XMLParser.END_DOCUMENT) {
					// Connection is closed unexpectedly (without "Bye")
					if (!terminateThread) {
						terminateConnection();
						notifyConnectionListeners(CONNECTION_CLOSEDONERROR, new IOException("Unexpected END_DOCUMENT event in protocol input stream."));
					}
				}

				else if (xmlReader.isStartTagEvent()) {
					elementName = xmlReader.getName();

					// <Dat/>
					if (elementName.equals("Dat")) {
						// The factory consumes the element from the parser. Locking the object
						// when configured lets the same instance be handed to listeners on other
						// threads.
						newDat = DataObjectFactory.createDataObject(xmlReader);
						if (connectionConfiguration.isImmutableOnData()) {
							newDat.lock();
						}

						if (dataDispatcherThread != null) {
							dataDispatcherThread.addDataObject(newDat);
						}
						else {
							notifyDataListeners(newDat);
						}
					}

					// <Rsp/>
					else if (elementName.equals("Rsp")) {
						try {
							// An id that does not parse becomes -1, which no queued command has
							// because IDs start at 1; for example id="x" gives -1, the lookup
							// returns null and the response is ignored.
							rspID = Integer.parseInt(xmlReader.getAttribute("id"));
						}
						catch (NumberFormatException nfe) {
							rspID = -1;
						}
						rspStatus = xmlReader.getAttribute("status");
						rspMsg = xmlReader.getAttribute("msg");

						cmd = takeCommandFromQueue(new Integer(rspID));

						if (cmd != null) { // command must have been sent previously
                            // The server message is set before the status is parsed, so an unknown
                            // status value overwrites it with the local explanation.
                            cmd.setMsg(rspMsg);
							try {
								cmd.setResponseStatus(rspStatus);
							}
							catch (IllegalArgumentException iae) {
								cmd.setStatus(DravozoException.STATUS_ERROR);
								cmd.setMsg("Unknown status attribute value in protocol response: " + rspStatus);
							}

							// The body is parsed only for successful responses; parsing failures
							// turn the result into STATUS_ERROR with a message naming the cause.
							if (cmd.getStatus() == DravozoException.STATUS_OK) {
								try {
									cmd.extractDataFromEnvelopeBody(xmlReader);
								}
								catch (IllegalArgumentException iae) {
									cmd.setStatus(DravozoException.STATUS_ERROR);
									cmd.setMsg("Illegal values, arguments or protocol structure in response. Root cause " + iae.getMessage());
								}
								catch (XMLParserException xmle) {
									cmd.setStatus(DravozoException.STATUS_ERROR);
									cmd.setMsg("XML parsing error on connection. Root cause: " + xmle.getMessage());
								}
							}

							// wait for the answer of a pending command
							if (cmd.getStatus() == DravozoException.STATUS_PROCESSING) {
								addCommandToQueue(cmd);
							}

							// Sync callers are only woken, because they read the result
							// themselves. Async callbacks run only for a final status and run here
							// on the worker thread while holding the command's lock.
							try {
								synchronized (cmd) {
									if (!cmd.isAsync()) {
										cmd.notify(); // notify blocked call (sync call)
									}
									else if (cmd.getStatus() != DravozoException.STATUS_PROCESSING) {
										notifyAsyncCommandListener(cmd);
									}
								}
							}
							catch (Exception e) {
								// ignore
							}

							// In strict mode any STATUS_ERROR result, whether sent by the server
							// or caused by parsing the response, closes the whole connection.
							if (connectionConfiguration.isForceStrictXML()) {
								if ((cmd.getStatus() == DravozoException.STATUS_ERROR) && (!terminateThread)) {
									terminateConnection(); // will notify all calls if failed
								}
							}

							// Every error result is also reported to connection listeners as data
							// loss, with the command's message when it has one.
							if (cmd.getStatus() == DravozoException.STATUS_ERROR) {
								if ((cmd.getMsg() == null) || (cmd.getMsg().length() == 0))
									notifyConnectionListeners(CONNECTION_DATALOSS, new DravozoException(DravozoException.STATUS_ERROR));
								else
									notifyConnectionListeners(CONNECTION_DATALOSS, new DravozoException(DravozoException.STATUS_ERROR, cmd.getMsg()));
							}
						}
					}

					else if (elementName.equals("Status")) {
						status = StatusFactory.createStatus(xmlReader);
						// Value 1 releases the Init wait, 2 queues a data-loss event, 3 refreshes
						// the monitor's heartbeat time, 4 marks a Bye and closes with
						// CONNECTION_CLOSED_BYE if connected; other values are ignored.
						switch (status.getStatus()) {
							// Init command from the server
							case 1: {
								gotInitFromServer = true;
								break;
							}
							case 2 : {
								notifyConnectionListeners(CONNECTION_DATALOSS, null);
								break;
							}
							case 4 : {
								byeCommandSendOrReceived = true;
								if (isConnected()) {
									terminateConnection();
									notifyConnectionListeners(CONNECTION_CLOSED_BYE, null);
								}
								break;
							}
							case 3 : {
								if (monitorThread != null) {
									monitorThread.onHeartbeat();
								}
								break;
							}
						}
					}
				}
			}
			catch (IOException e) {
				// Connection is closed unexpectedly (without <Bye/>)
				if (!terminateThread) {
					// IO error while reading the stream, thus the stream is
					// damaged and we have to terminate the connection
					terminateConnection();
					// Queued only when the connection was not already being terminated, so a close
					// started by disconnect or the monitor does not produce a second error event.
					notifyConnectionListeners(CONNECTION_CLOSEDONERROR,
					new IOException("Connection termination without <Bye/>. Root cause: " + e.getMessage()));
				}
			}
			catch (XMLParserException e) {
				// In strict mode every parser error closes the connection. Otherwise a message
				// containing "IOException" after its first character is treated as a broken stream
				// and closed with an error event, and any other parse error is reported as data
				// loss while reading continues.
				if (connectionConfiguration.isForceStrictXML() && !terminateThread) {
					terminateConnection();
				}
				if (e.getMessage().indexOf("IOException") > 0) {
					// IO error while reading the stream, thus the stream is
					// damaged and we have to terminate the connection
					terminateConnection();
					notifyConnectionListeners(CONNECTION_CLOSEDONERROR, new DravozoException(DravozoException.STATUS_ERROR, "XML parsing error on the connection. Root cause: " + e.getMessage()));
				} else {
					notifyConnectionListeners(CONNECTION_DATALOSS, new DravozoException(DravozoException.STATUS_ERROR, "XML parsing error on the connection. Root cause: " + e.getMessage()));
				}
			}
			catch (IllegalArgumentException e) {
				// Bad values in the data only cost data loss; the loop keeps reading unless strict
				// mode closed the connection.
				if (connectionConfiguration.isForceStrictXML() && !terminateThread) {
					terminateConnection(); // will notify all calls if failed
				}
				notifyConnectionListeners(CONNECTION_DATALOSS, new IllegalArgumentException("Illegal values in protocol data received. Root cause: " + e.getMessage()));
			}
			catch (Exception e) {
				if (!terminateThread) { // Connection is closed unexpectedly (without Bye)
					terminateConnection();
					notifyConnectionListeners(CONNECTION_CLOSEDONERROR, new DravozoException(DravozoException.STATUS_ERROR, "Got unexpected Exception in main worker thread. Root cause: " + e.getMessage()));
				}
				// ignoring exception, Connection was already closed
			}
		}
	} // run

	private void writeToDravozoLog(Object eventObject) {
		// Appends exceptions and PedalForce data objects to a daily log file
		if (eventObject != null && 
				(eventObject instanceof Exception ||
						(eventObject instanceof DataObject &&
								((DataObject) eventObject).getUrl().contains("PedalForce")))) {

				Exception exception;
				DataObject dataObject;
				String logLevel;
				StringBuffer message;
				String dateString;
				DateFormat dateFormat, timeFormat;
				Date date;

				dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

				date = new Date();
				dateString = dateFormat.format(date);

				File logFile = new File("/mnt/sdcard/", "dravozo_" + dateString + ".log");

				try
				{
					if (!logFile.exists()) {
						logFile.createNewFile();
					}

					FileWriter logFileWriter = new FileWriter(logFile, true);

					logLevel = "D";
					message = new StringBuffer();

					if (eventObject instanceof Exception) {
						exception = ((Exception) eventObject);
						logLevel = "E";
						message.append(exception.getMessage());
						StringWriter stringWriter = new StringWriter();
						PrintWriter printWriter = new PrintWriter(stringWriter);
						exception.printStackTrace(printWriter);
						message.append("\n");
						message.append(stringWriter.toString());
					}

					if (eventObject instanceof DataObject) {
						dataObject = ((DataObject) eventObject);
						logLevel = "I";
						message.append(dataObject.toString());
					}

					logFileWriter.append(timeFormat.format(
							new Date(System.currentTimeMillis())))
							.append("     ")
							.append(logLevel)
							.append("/")
							.append("DRAVOZO")
							.append(": ")
							.append(message)
							.append("\n");

					logFileWriter.flush();
				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
				}
		}
	}

	/**
	 * Calls connection listeners on a separate thread, so a listener may run a sync command, as
	 * the monitor does with its heartbeat, without blocking the worker that must read that
	 * command's response. It also decouples listener code from the threads that raise events.
	 */
	private class ConnectionEventDispatcherThread implements Runnable {

		private class EventObject {
			public int eventType;
			public Object eventObject;
		}

		private final CommandProcessor commandProcessor;
		private Thread workerThread;
		/**
		 * addEvent appends without notifying, so the consumer finds new events through its 100 ms
		 * timed wait; delivery can lag by up to about that long.
		 */
		private Vector eventQueue;
		private boolean terminateThread = false;

		public ConnectionEventDispatcherThread(CommandProcessor commandProcessor) {
			this.commandProcessor = commandProcessor;
			this.eventQueue = new Vector();
			workerThread = new Thread(this, "de.dravozo.command.CommandProcessor.ConnectionEventDispatcherThread: temporary connection event dispatcher thread for: " + connectionConfiguration.getAddress());
			workerThread.start();
		}

		public void addEvent(int eventType, Object eventObject) {
			EventObject event = new EventObject(); 
			event.eventObject = eventObject;
			event.eventType = eventType;
			eventQueue.add(event);
		}

		public void run() {
			EventObject eventObject = null;
			try {
				while (!terminateThread) {
					try {
						synchronized (eventQueue) {
							eventQueue.wait(100);
						}
					}
					catch (InterruptedException ie) {
						// ignore
					}
					// Events are delivered in arrival order. The listener list is copied per
					// event, so listeners added or removed during a callback do not disturb the
					// loop. Events still queued when close() runs are dropped.
					while (!terminateThread && !eventQueue.isEmpty()) {
						eventObject = (EventObject)eventQueue.elementAt(0);
						eventQueue.removeElementAt(0);

						// call listener
						Object[] listeners = commandProcessor.connectionListeners.toArray();
						for (int cnt=0; cnt < listeners.length; cnt++) {
							ConnectionListener connectionListener = (ConnectionListener)listeners[cnt];
							if (connectionListener != null) {
								try {
									switch (eventObject.eventType) {
										case CONNECTION_SUCESSFUL :
											connectionListener.onConnectionSuccessful((Capabilities)eventObject.eventObject);
											break;
										case CONNECTION_CLOSED :
											connectionListener.onConnectionClosed(false);
											break;
										case CONNECTION_CLOSED_BYE :
											connectionListener.onConnectionClosed(true);
											break;
										case CONNECTION_CLOSEDONERROR :
											// An error close that follows a sent or received Bye
											// is not passed on.
											if (!commandProcessor.byeCommandSendOrReceived) {
												connectionListener.onConnectionClosedOnError((Exception)eventObject.eventObject);
											}
											break;
										case CONNECTION_FAILED :
											connectionListener.onConnectionFailed((Exception)eventObject.eventObject);
											break;
										case CONNECTION_ONRECONNECT :
											connectionListener.onReconnect();
											break;
										case CONNECTION_DATALOSS :
											connectionListener.onDataloss();
											break;
									}
								}
								catch (Exception e) {
									System.err.println("de.dravozo.command.CommandProcessor.ConnectionEventDispatcherThread.run: Got back exception from ConnectionListener.on....(). Event number: " + eventObject.eventType + ". Root cause: " + e.getMessage());
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
			catch (Exception e) {
				System.err.println("de.dravozo.command.CommandProcessor.ConnectionEventDataDispatcherThread.run: Got back exception from ConnectionListener.on....(). Event number: " + eventObject.eventType + ". Root cause: " + e.getMessage());
				e.printStackTrace();
			}
		}

		/**
		 * Setting the flag, notifying and interrupting all break the timed wait; join then waits
		 * until the current event's callbacks have returned.
		 */
		public synchronized void close() {
			if (!this.terminateThread) {
				this.terminateThread = true;
				try {
					synchronized (eventQueue) {
						eventQueue.notify();
					}
					workerThread.interrupt();
					workerThread.join();
					workerThread = null;
				}
				catch (Exception e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Delivers data objects in arrival order on its own thread, so the worker keeps reading the
	 * stream while data listeners run.
	 */
	private class DataDispatcherThread implements Runnable {

		private final CommandProcessor commandProcessor;
		private Thread workerThread;
		private final Vector dataQueue;
		private volatile boolean terminateThread;

		public DataDispatcherThread(CommandProcessor commandProcessor) {
			this.commandProcessor = commandProcessor;
			this.terminateThread = false;
			this.dataQueue = new Vector();
			workerThread = new Thread(this, "de.dravozo.command.CommandProcessor.DataDispatcherThread: data dispatcher thread for: " + connectionConfiguration.getAddress());
			workerThread.start();
		}

		/**
		 * Remaining queued objects are dropped once the flag is set; join waits for the listener
		 * call in progress to return.
		 */
		public synchronized void close() {
			if (!this.terminateThread) {
				synchronized (this.dataQueue) {
					dataQueue.notify();
				}
				this.terminateThread = true;
				try {
					synchronized (dataQueue) {
						dataQueue.notify();
					}
					workerThread.interrupt();
					workerThread.join();
					workerThread = null;
				}
				catch (Exception e) {
					// ignore
				}
			}
		}

		public void run() {
			DataObject dataObject = null;
			while (!this.terminateThread) {
				try {
					try {
						synchronized (dataQueue) {
							dataQueue.wait(100);
						}
					}
					catch (InterruptedException ie) {
						// ignore (could be from close())
					}
					// notifyDataListeners catches listener exceptions itself; the outer catch only
					// keeps this loop alive if something else fails.
					while (!terminateThread && !dataQueue.isEmpty()) {
						dataObject = (DataObject)dataQueue.elementAt(0);
						dataQueue.removeElementAt(0);
						commandProcessor.notifyDataListeners(dataObject);
					}
				}
				catch (Exception e) {
					System.err.println("de.dravozo.command.CommandProcessor.DataDispatcherThread: Got unexpected exception in run(). Root cause: " + e.getMessage());
				}
			}
		}

		public void addDataObject(DataObject dataObject) {
			synchronized (this.dataQueue) {
				// The notify wakes the consumer at once instead of after its 100 ms timed wait.
				dataQueue.addElement(dataObject);
				dataQueue.notify();
			}
		}
	}

	/**
	 * Wakes about once a second to time out async commands, perform connects requested through
	 * connect(), run delayed reconnects and watch the heartbeat. Its listener methods, called on
	 * the event dispatcher thread, schedule reconnects and start the heartbeat.
	 */
	private class ConnectionMonitorThread implements Runnable, ConnectionListener {

		/**
		 * One reconnect-delay second is 1,000,000,000 ns.
		 */
		private static final long RECONNECT_SEC_IVAL_DELAY_MULTIPLICATOR_TO_NS = 1000L*1000*1000;
		/**
		 * Two billion ns per heartbeat-interval second makes the watchdog allow twice the
		 * interval; for an interval of 5, silence longer than 10,000,000,000 ns closes the
		 * connection.
		 */
		private static final long HEARTBEAT_SEC_IVAL_TIMEOUT_MULTIPLICATOR_TO_NS = 2000L*1000*1000;

		private final CommandProcessor owner;
		private final CommandProcessor commandProcessor;
		private final Object waiter;
		private Thread workerThread;
		private volatile boolean terminateThread;
		private boolean connectNow;
		private final boolean monitorAsyncTimeouts;
		private boolean reconnectActive;
		private long reconnectTime;
		private long lastHeartbeatTime;
		private boolean ignoreHeartbeat;

		public ConnectionMonitorThread(CommandProcessor commandProcessor, boolean monitorAsyncTimeouts) {
			this.owner = CommandProcessor.this;
			this.commandProcessor = commandProcessor;
			// Registering here means every replaced monitor must be closed, which removes it
			// again, or it would keep reacting to events.
			this.commandProcessor.addConnectionListener(this);
			this.monitorAsyncTimeouts = monitorAsyncTimeouts;
			this.reconnectActive = false;
			this.reconnectTime = 0;
			// Starting the clock at creation gives the first heartbeat a full window.
			this.lastHeartbeatTime = TimeUtil.nanoTime();
			this.ignoreHeartbeat = false;
			this.terminateThread = false;
			this.connectNow = false;
			this.waiter = new Object();
			workerThread = new Thread(this, "de.dravozo.command.CommandProcessor.ConnectionMonitorThread: Connection monitor thread for: " + connectionConfiguration.getAddress());
			workerThread.start();
		}

		public synchronized void close() {
			commandProcessor.removeConnectionListener(this);
			if (!this.terminateThread) {
				this.terminateThread = true;
				try {
					synchronized (this.waiter) {
						this.waiter.notify();
					}
					workerThread.interrupt();
					workerThread.join();
					workerThread = null;
				}
				catch (Exception e) {
					// ignore
				}
			}
		}

		public void run() {
			long currentTime;
			Vector cmdNotifyList = new Vector();
			while (!terminateThread) {
				try {
					try {
						synchronized (waiter) {
							// The one-second wait sets how often all checks run; connect() and
							// close() notify the waiter to wake it early.
							waiter.wait(1000);
						}
					}
					catch (InterruptedException ie) {
						// ignore
					}

					if (!terminateThread) {

						currentTime = TimeUtil.nanoTime();

						// Checking for expired asynchronous commands
						if (monitorAsyncTimeouts) {
							// Expired commands are collected under the table lock, and their
							// callbacks run after it is released, so callback code does not block
							// senders or the worker. With a 1 s tick, a command sent at time t is
							// reported between about 10 and 11 seconds after t.
							synchronized (owner.commandTable) {
								cmdNotifyList.removeAllElements();
								Enumeration cmdEnum = owner.commandTable.elements();
								// Inside this class, terminateThread is the monitor's own flag,
								// not the processor's.
								while (cmdEnum.hasMoreElements() && !terminateThread) {
									ClientCommand cmd = (ClientCommand)cmdEnum.nextElement();
									if (cmd.isAsync() && (terminateThread || (cmd.getTimeSend() + CMD_TIMEOUT_NS < currentTime))) {
										owner.commandTable.remove(cmd.getID());
										if (terminateThread) {
											cmd.setMsg("Timeout due to termination of the connection");
										} else {
											cmd.setMsg("No response within command timeout received");
										}
										cmd.setStatus(DravozoException.STATUS_TIMEOUT);
										cmdNotifyList.addElement(cmd);
									}
								}
							}
							for (int cnt=0; cnt < cmdNotifyList.size(); cnt++) {
								owner.notifyAsyncCommandListener((ClientCommand)cmdNotifyList.elementAt(cnt));
							}
						}

						// The flag is consumed before connecting, and initConnection then blocks
						// this loop, including its wait of up to 10 s for Init, so no other checks
						// run meanwhile.
						if (connectNow) {
							connectNow = false;
							commandProcessor.initConnection();
						}

						// Checking for automatic reconnect delay
						if (reconnectActive && (currentTime > reconnectTime)) {
							reconnectActive = false;
							if (commandProcessor.isInConnectedMode() && !commandProcessor.isConnected()) {
								owner.notifyConnectionListeners(CONNECTION_ONRECONNECT, null);
								commandProcessor.initConnection();
							}
						}

						// Checking for Heartbeat timeout
						if (owner.connectionConfiguration.isUseHeartbeat()) {
							// ignoreHeartbeat is set when a reconnect is scheduled and cleared
							// only after a heartbeat command succeeds, so the watchdog does not
							// act during a reconnect. A timeout queues an error close, which can
							// in turn schedule a reconnect.
							if (commandProcessor.isConnected() && !ignoreHeartbeat) {
								if (currentTime > (lastHeartbeatTime + owner.connectionConfiguration.getHeartbeatInterval() * HEARTBEAT_SEC_IVAL_TIMEOUT_MULTIPLICATOR_TO_NS)) {
									commandProcessor.terminateConnection();
									commandProcessor.notifyConnectionListeners(CONNECTION_CLOSEDONERROR,
									new DravozoException(DravozoException.STATUS_ERROR, "Did not receive an <Status/> heartbeat within the double timeout."));
								}
							}
						}
					}
				}
				catch (Exception e) { // never should happen
					System.err.println("de.dravozo.command.CommandProcessor.ConnectionMonitorThread: Got unexpected exception in run(). Root cause: " + e.getMessage());
				}
			}
		}

		public void connect() {
			// Sets the request and wakes the loop, which then runs initConnection on this thread.
			this.connectNow = true;
			synchronized (waiter) {
				waiter.notify();
			}
		}

		private void triggerReconnect() {
			// The delay is configured in seconds; a delay of 3 sets the target to now plus
			// 3,000,000,000 ns, and the first tick after that starts the attempt.
			reconnectTime = TimeUtil.nanoTime() + owner.connectionConfiguration.getReconnectDelay() * RECONNECT_SEC_IVAL_DELAY_MULTIPLICATOR_TO_NS;
			reconnectActive = true;
			ignoreHeartbeat = true;
		}

		public void onConnectionFailed(Exception e) {
			if (owner.connectionConfiguration.isReconnectOnConnectionFailure()) {
				triggerReconnect();
			}
		}

		/**
		 * Runs on the event dispatcher thread, so the sync heartbeat command can get its response
		 * from the worker. If the command fails, heartbeat use is switched off in the shared
		 * configuration, which affects this and later connections.
		 */
		public void onConnectionSuccessful(Capabilities capabilities) {
			// activate HeartBeat
			if (owner.connectionConfiguration.isUseHeartbeat()) {
				HeartbeatCommand heartbeatCmd = new HeartbeatCommand();
				heartbeatCmd.configure(owner.connectionConfiguration.getHeartbeatInterval());
				try {
					heartbeatCmd.executeSync(this.commandProcessor);
					this.lastHeartbeatTime = TimeUtil.nanoTime();
					this.ignoreHeartbeat = false;
				}
				catch (Exception e) {
					owner.connectionConfiguration.setUseHeartbeat(false);
				}
			}
		}

		public void onConnectionClosed(boolean closedByServer) {
			// closedByServer is true only for a close caused by a received Bye; a close started by
			// disconnect() passes false and never leads to a reconnect.
			if (closedByServer && owner.connectionConfiguration.isReconnectOnCloseByBye()) {
				triggerReconnect();
			}
		}

		public void onConnectionClosedOnError(Exception e) {
			if (owner.connectionConfiguration.isReconnectOnCloseByError()) {
				triggerReconnect();
			}
		}

		public void onReconnect() {
		}

		public void onDataloss() {
		}

		/**
		 * Called by the worker for Status 3; the next watchdog check measures the allowed silence
		 * from this time.
		 */
		public void onHeartbeat() {
			lastHeartbeatTime = TimeUtil.nanoTime();
		}

	}
}
