package de.dravozo;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds connection settings for one of two modes: a target address, or a caller-supplied stream
 * pair. In stream mode the address is the literal "stream", and the three reconnect setters ignore
 * their argument.
 */
public class ConnectionConfiguration {

	/**
	 * Both streams are null in address mode, and the address is "stream" in stream mode. These
	 * fields are final, so the mode cannot change after construction.
	 */
	private final InputStream inputStream;
	private final OutputStream outputStream;
	private final String address;
	/**
	 * reconnectOnCloseByError == true means that a reconnecting occurs only if
	 * a connection has been closed on error. A normal close does not result in
	 * a reconnection.
	 */
	private boolean reconnectOnCloseByError;

	/**
	 * reconnectDelay is the time delay in seconds between a connection drop and
	 * a reconnect.
	 */
	private int reconnectDelay;

	/**
	 * reconnectOnCloseByBye == true means that a connection is automatically reestablished
	 * also if the other connection partner sends a BYE command. A reconnection is only possible
	 * if the ConnectionConfiguration has been changed so that the address of the ConnectionConfiguration 
	 * specifies a valid target address and if not ConnectionConfiguration has been created with a 
	 * ConnectionConfiguration(InputStream, OutputStream).
	 * Default value is false.
	 */
	private boolean reconnectOnCloseByBye;

	/**
	 * reconnectOnConnectionFailure == true means that a connection attempt will be repeated
	 * after a failed connect. If this data member is set to true, the dravoZo API will
	 * make connection attempts forever. It will not notify about connection failures.
	 * Only a available TCP address can establish repeated connection attempt. Otherwise,
	 * if the socket connection has already established once and then breaks down,
	 * no further connection attempt will be made!
	 */
	private boolean reconnectOnConnectionFailure; 

	/**
	 * useHeartbeat == true means that a the connection supervision is switched on.
	 * Is a heart beat is not answered within a given time, the connection partner
	 * is assumed to be down and the connection will be terminates. If the
     * reconnectOnCloseByError, reconnectOnCloseByBye or reconnectOnConnectionFailure is set
     * to true, after a short delay, the socket-connection and the dravoZo-protocol
     * will be reestablished.
	 */
	private boolean useHeartbeat;

	/**
	 * heartbeatInterval is the time interval in which a UDP packet with an dravoZo data
	 * package is sent to the dravoZo service server. If this interval is exceeded
	 * for two subsequent time intervals, the connection is assumed to be down.
	 */
	private int heartbeatInterval;


	/**
	 * This timeout setting applies to the 'Connect' phase of the socket connection attempt.
	 * The listen process at the server computer should usually not exceed some time. If you wish
	 * to limit this time, then set this property as needed.
	 * If you set this value to 0, then the time settings of the operating system are used.
	 * Default value is 0 (use the OS timeout). Minimum value is 0 milliseconds. Maximum value is <i>Integer.MAX_VALUE</i> milliseconds.
	 */
	private int connectTimeout; 

	/**
	 * blockingConnect == false means that the client program obtains a non-blocking control thread
	 * after the client library returns from the 'connect' method of the ConnectionAgent.
	 * If set to true, the actual socket connection attempt is performs synchronously, and the 
	 * client program will be blocked during that (potentially very long) time. However, 
	 * events such as a failed connect attempt or an existing connection being closed can
	 * be handled in the same clients thread.
	 */
	private boolean blockingConnect;
	
	/**
	 * true means that a listener thread is used to handle the data which has been received
	 * from the connected dravozo service server. This thread will notify the
	 * listeners which were added to the server. The data packets
	 * are either sent to the listener in succession without waiting for the
	 * processing of the previous data packet or the user is prompted to answer
	 * to each incoming data packet.
	 * If this option is set to false, then the listener thread sends also the incoming
	 * data record but waits for an answer of the user and informs the dravozo service server 
	 * if it uses the current data record or discards it.
	 * 
	 * default value = true
	 */
	private boolean asyncOnData;

	/**
	 * true means that a data package has to be copied before it is send to the listener.
	 * This guarantees that data are unchanged. If it is true, string's in the data records
	 * will not change after calling the appropriate onData-method.
	 * 
	 * default value = false     => Performance
	 */
	private boolean immutableOnData;

	/**
	 * If forceAuthenticateUsingSHA256 is set to true, then the authentication to the DravoZo
	 * service server is only tried using the secure SHA-256 algorithm.
	 * If set to true, the operation 'DravoZoClient.connect' will throw an exception
	 * if no authentication is required after sending the 'dravozo' command or
	 * if the user name or the password an illegal or empty value.
	 * 
	 * default value = false
	 */
	private boolean forceAuthenticateUsingSHA256;

    /**
     * If forceStrictXML is set to true, then the client will always perform a strict XML parsing
     * of the SRV command (XML scheme validation). This should always be the case in the context of a real DravoZo
     * transfer application. Only if some other XML element is received (which is unlikely), the
     * content can be transferred to the client by fireOnCommand. If this value is set to false,
     * all unknown XML elements are directly transferred to the client.
     * 
     * default value = true
     */
    private boolean forceStrictXML;

	/**
	 * @param address from which the connection is established
	 */
	public ConnectionConfiguration(String address) {
		// init runs first, so both constructors start from the same defaults before the mode
		// fields are set. A null address is stored as is, and the reconnect setters then throw
		// NullPointerException from address.equals.
		init();
		this.address = address;
        this.inputStream = null;
        this.outputStream = null;
	}

	/**
	 * @param inputStream which is used to receive data packets from somewhere
	 * @param outputStream which is used to send data towards somewhere
	 */
	public ConnectionConfiguration(InputStream inputStream, OutputStream outputStream) {
		init();
		// The "stream" marker is what the reconnect setters test. An address constructor given the
		// string "stream" is treated the same way, and its reconnect flags stay false.
		this.address = "stream";
		this.inputStream = inputStream;
		this.outputStream = outputStream;
	}

	/**
	 * This internal method initializes all values to the default values
	 * 
	 */
	private void init(){
		// default value
		reconnectOnCloseByError = false;

		// default value
		reconnectDelay = 10;

		// default value
		this.reconnectOnCloseByBye = false;
		
		// default value: false. If this value is true, strange connection drops with
		// dravoZo also will be recognized as connection problems. 
		this.reconnectOnConnectionFailure = false;
		
		// default value: false = do not use Heartbeat
		useHeartbeat = false;
		
		// default value = 10 seconds
		heartbeatInterval = 10;
		
		// default value = true  => Simplicity		
		blockingConnect = true;

		// default value: unlimited connect time o.k. for normal use.
		this.connectTimeout = 0; 

		// default value = true  => good for most users
		asyncOnData = true;
		
		// default value = false => Performance
		immutableOnData = false;
		
		// default value = false => Compatibility
		forceAuthenticateUsingSHA256 = false;
	
		// default value = true => avoid problems with external XML writers
		forceStrictXML = true;
       
	}

	/**
     * If forceStrictXML is set to true, then the client will always perform a strict XML parsing
     * of the SRV command (XML scheme validation). This should always be the case in the context of a real DravoZo
     * transfer application. Only if some other XML element is received (which is unlikely), the
     * content can be transferred to the client by fireOnCommand. If this value is set to false,
     * all unknown XML elements are directly transferred to the client.
     * 
	 * @return the forceStrictXML
	 */
	public boolean isForceStrictXML() {
		return forceStrictXML;
	}

	/**
     * If forceStrictXML is set to true, then the client will always perform a strict XML parsing
     * of the SRV command (XML scheme validation). This should always be the case in the context of a real DravoZo
     * transfer application. Only if some other XML element is received (which is unlikely), the
     * content can be transferred to the client by fireOnCommand. If this value is set to false,
     * all unknown XML elements are directly transferred to the client.
     * 
	 * @param forceStrictXML the forceStrictXML to set
	 * <br><br>
     * List of method calls not blocking the thread
     * <br>
	 */
	public void setForceStrictXML(boolean forceStrictXML) {
		this.forceStrictXML = forceStrictXML;
	}
	
	/**
	 * @return the inputStream
	 */
	public InputStream getInputStream() {
		// Null when the configuration was built from an address.
		return inputStream;
	}

	/**
	 * @return the outputStream
	 */
	public OutputStream getOutputStream() {
		return outputStream;
	}

	/**
	 * @return the forceAuthenticateUsingSHA256
	 */
	public boolean isForceAuthenticateUsingSHA256() {
		return forceAuthenticateUsingSHA256;
	}

	/**
	 * If forceAuthenticateUsingSHA256 is set to true, then the authentication to the DravoZo
	 * service server is only tried using the secure SHA-256 algorithm.
	 * If set to true, the operation 'DravoZoClient.connect' will throw an exception
	 * if no authentication is required after sending the 'dravozo' command or
	 * if the user name or the password an illegal or empty value.
	 * <br><br>
     * List of method calls not blocking the thread
     * <br>
	 */
	public void setForceAuthenticateUsingSHA256(boolean isForceAuthenticateUsingSHA256) {
		this.forceAuthenticateUsingSHA256 = isForceAuthenticateUsingSHA256;
	}


	/**
	 * @return the timeout in milliseconds for TCP connections to external hostnames. 
	 * Check before use if (System.getProperty("os.name").toLowerCase().indexOf("windows")!=-1).
	 * if it is absolutely necessary to get a fast feedback about a broken connection.
	 * <br><br>
     * List of method calls not blocking the thread
     * <br>
	 */
	public int getConnectTimeout() {
		return connectTimeout;
	}

	/**
	 * @param connectTimeout the timeout in milliseconds for TCP connections to external hostnames.
	 * Change this value only if it is absolutely necessary to get a fast feedback 
	 * about a broken connection. 
     * Use under Windows is recommendable. With other operating systems, it should not be
     * too important, because missing heartbeat signals are the best knock-out criterion of a TCP connection.
     * The TCP timeout applies only during the connect attempt.
    * 
	 * <br><br>
     * List of method calls not blocking the thread
     * <br>
	 */
	public void setConnectTimeout(int connectTimeout) {
		// No range check: a negative value is stored as given.
		this.connectTimeout = connectTimeout;
	}
	
	/**
	 * @return the use of immutable data 
	 * i. e. force the copy of the incomming data for the listener <br>
	 * <br><br>
     * List of method calls not blocking the thread
     * <br>
	 */
	public boolean isImmutableOnData() {
		return immutableOnData;
	}

	/**
	 * @param immutableOnData force the copy of the incomming data for the listener <br>
	 * <br><br>
     * List of method calls not blocking the thread
     * <br>
	 */
	public void setImmutableOnData(boolean immutableOnData) {
		this.immutableOnData = immutableOnData;
	}

	/**
	 * @return the blockingConnect
	 * <br><br>
     * List of method calls not blocking the thread
     * <br>
	 */
	public boolean isBlockingConnect() {
		return blockingConnect;
	}

	/**
	 * @param blockingConnect the blockingConnect to set
	 * <br><br>
     * List of method calls not blocking the thread
     * <br>
	 */
	public void setBlockingConnect(boolean blockingConnect) {
		this.blockingConnect = blockingConnect;
	}

	/**
	 * @return the address to connect to
	 * <br><br>
     * List of method calls not blocking the thread
     * <br>
	 */
	public String getAddress() {
		// Returns "stream" for a configuration built from a stream pair.
		return address;
	}

	/**
	 * @return reconnectOnCloseByError:
	 * reconnectOnCloseByError == true means that a reconnecting occurs only if
	 * a connection has been closed on error. A normal close does not result in
	 * a reconnection.
	 * Reconnection requires that the ConnectionAgent was not connected with a
	 * ConnectionConfiguration(InputStream, OutputStream). Default value is false.
	 * <br><br>
     * List of method calls not blocking the thread
     * <br>
	 */
	public boolean isReconnectOnCloseByError() {
		return reconnectOnCloseByError;
	}

	/**
	 * @param reconnectOnCloseByError:
	 * reconnectOnCloseByError == true means that a reconnecting occurs only if
	 * a connection has been closed on error. A normal close does not result in
	 * a reconnection.
	 * Reconnection is only possible if the ConnectionConfiguration has been
	 * specified with an address. It is not possible for ConnectionConfiguration
	 * objects created with (InputStream, OutputStream).
	 * <br><br>
     * List of method calls not blocking the thread
     * <br>
	*/
	public void setReconnectOnCloseByError(boolean reconnectOnCloseByError) {
		// The comparison is by string value. For a "stream" address the call changes nothing, and
		// the flag keeps its default of false without any error.
		if(!address.equals("stream"))
			this.reconnectOnCloseByError = reconnectOnCloseByError;
	}

	/**
	 * @return delay in seconds after the connection import export library
	 * tries to reestablish the connection.
	 * <br><br>
     * List of method calls not blocking the thread
     * <br>
	 */
	public int getReconnectDelay() {
		return reconnectDelay;
	}

	/**
	 * Set the delay in seconds after the connection import export library
	 * tries to reestablish the connection.
	 *
	 * @param reconnectDelay <br><br>
     * List of method calls not blocking the thread
     * <br>
	 */
	public void setReconnectDelay(int reconnectDelay) {
		// Stored without validation, so zero or negative delays pass through unchanged.
		this.reconnectDelay = reconnectDelay;
	}

	/**
	 * @return true if repeated connection attempts to service stations shall be made.<br><br>
     * List of method calls not blocking the thread
     * <br>
	 */
	public boolean isReconnectOnCloseByBye() {
		return reconnectOnCloseByBye;
	}

	/**
	 * If ConnectionAgent uses the interface ., then every received
	 * CloseConnection event (on Bye or on error) will be acknowledged.
	 * If this is not the desired behavior, repeated connection attempts can be disabled by this method.
	 * Setting this parameter as well as isReconnectOnCloseByError may be useful if the
     * library is used in combination with the DravoZo service broker (indirect mode).
    *
	 * @param reconnectOnBye: reconnectOnCloseByBye == true means that a connection
	 * is automatically reestablished also if the other connection partner sends
	 * a BYE command.
	 * A reconnection is only possible if the ConnectionConfiguration has been changed
	 * so that the address of the ConnectionConfiguration specifies a valid target
	 * address and if not ConnectionConfiguration has been created with a
	 * ConnectionConfiguration(InputStream, OutputStream). It is not possible for ConnectionConfiguration
	 * objects created with (InputStream, OutputStream). Default value is false.
	 * <br><br>
     * List of method calls not blocking the thread
     * <br>
	 */
	public void setReconnectOnCloseByBye(boolean reconnectOnBye) {
		// Same stream check as setReconnectOnCloseByError: ignored silently when the address is
		// "stream".
		if(!address.equals("stream"))
			this.reconnectOnCloseByBye = reconnectOnBye;
	}

	/**
	 * @return true if heartbeat supervision is activated.
	 * <br><br>
     * List of method calls not blocking the thread
     * <br>
	 */
	public boolean isUseHeartbeat() {
		return useHeartbeat;
	}

	/**
	 * @param useHeartbeat useHeartbeat == true means that a the connection supervision is
	 * switched on. Is a heart beat is not answered within a given time, the
	 * connection partner is assumed to be down and the connection will be
	 * terminates. If the useHeartBeat data member is set to true, after a short
	 * delay the connection and the dravoZo-protocol will be reestablished.
	 * Default value = false.
	 * @see #heartbeatInterval
	 * @see #reconnectDelay <br><br>
     * List of method calls not blocking the thread
     * <br>
	 */
	public void setUseHeartbeat(boolean useHeartbeat) {
		this.useHeartbeat = useHeartbeat;
	}

	/**
	 * @return heartbeatInterval is the time interval in which a UDP packet with
	 * an dravoZo data package is sent to the dravoZo service server. If this
	 * interval is exceeded for two subsequent time intervals, the connection is
	 * assumed to be down.
	 * <br><br>
     * List of method calls not blocking the thread
     * <br>
	 */
	public int getHeartbeatInterval() {
		return heartbeatInterval;
	}

	/**
	 * @param heartbeatInterval is the time interval in which a UDP packet with
	 * an dravoZo data package is sent to the dravoZo service server. If
	 * this interval is exceeded for two subsequent time intervals, the
	 * connection is assumed to be down. The default value is;  heartbeatInterval  = 10 seconds.
	 * <br><br>
     * List of method calls not blocking the thread
     * <br>
	 */
	public void setHeartbeatInterval(int heartbeatInterval) {
		// Stored without validation, so zero or negative intervals pass through unchanged.
		this.heartbeatInterval = heartbeatInterval;
	}

	/**
	 * Returns true if the ConnectionAgent repeats the connection attempts in short time interval if
	 * it cannot find the target address. Requires isReconnectOnCloseByError() == true.
	 * <br><br>
     * List of method calls not blocking the thread
     * <br>
	 */
	public boolean isReconnectOnConnectionFailure() {
		return reconnectOnConnectionFailure;
	}

	/**
	 * If set to true, the ConnectionAgent repeats the connection attempts in short time interval if
	 * it cannot find the target address. Requires isReconnectOnCloseByError() == true.
    * @param reconnectOnConnectionFailure true means that repeated connection attempts about
    * a short time interval are done. Default value is false.
    * <br><br>
    * List of method calls not blocking the thread
    * <br>
	 */
	public void setReconnectOnConnectionFailure(boolean reconnectOnConnectionFailure) {
		// Ignored silently in stream mode. The flag is stored on its own; this setter does not
		// look at reconnectOnCloseByError.
		if(!address.equals("stream"))
			this.reconnectOnConnectionFailure = reconnectOnConnectionFailure;
	}

	/**
	 * If the user wants to send an answer directly from the onCommand method of a DravoZoClient,
	 * the interface connection must obey to the order: read 1 (onCommand), write 1 ... .
	 * If ConnectionConfiguration.setAsyncOnData(false) is set, any onCommand calls
	 * of the client program suspends the TCP read-out until the onCommand function returns.
	 * 
	 * @return true if a dedicated thread is used to report received data to the client.
	 * <br><br>
     * List of method calls not blocking the thread
     * <br>
	 */
	public boolean isAsyncOnData() {
		return asyncOnData;
	}

	/**
	 * If the user wants to send an answer directly from the onCommand method of a DravoZoClient,
     * the interface connection must obey to the order: read 1 (onCommand), write 1 ... .
     * If ConnectionConfiguration.setAsyncOnData(false) is set, any onCommand calls
     * of the client program suspends the TCP read-out until the onCommand function returns.
	 * 
	 * @param asyncOnData = true means that a dedicated thread is used to report received data to the client.
	 * <br><br>
     * List of method calls not blocking the thread
     * <br>
	 */
	public void setAsyncOnData(boolean asyncOnData) {
		this.asyncOnData = asyncOnData;
	}

	/**
	 * Returns a string representation of the ConnectionConfiguration.
	 * 
	 * @return a string representation of the ConnectionConfiguration.
	 * <br><br>
     * List of method calls not blocking the thread
     * <br>
	 */
	public String toString() {
		// Only these six settings appear; the reconnect flags, asyncOnData, immutableOnData,
		// SHA-256 and strict XML options are not printed.
		StringBuffer buf = new StringBuffer();
		buf.append("[ConnectionConfiguration to address: "+this.address+"\n");
		buf.append("reconnectDelay: "+this.getReconnectDelay()+"\n");
		buf.append("heartbeatInterval"+this.getHeartbeatInterval()+"\n");
		buf.append("connectTimeout"+this.getConnectTimeout()+"\n");
		buf.append("blockingConnect"+this.isBlockingConnect()+"\n");
		buf.append("UseHeartbeat"+this.isUseHeartbeat()+"]");
		return buf.toString();
	}

}
