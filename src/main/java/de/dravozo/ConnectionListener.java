package de.dravozo;

/**
 * To be notified of the state of a connection the client library fires an
 * events and calls a method of the ConnectionListener interface.
 */
public interface ConnectionListener {

	/**
	 * 
	 * Called up if the connection has been established.
	 * In between every connect() process should be succeeded by onConnectionSuccessful() or 
	 * onConnectionFailed(). 
	 * @param capabilities
	 * 
	 */
	public void onConnectionSuccessful(Capabilities capabilities);
	
	
	/**
	 * Normal disconnect using a simple exchange of BYE commands. 
	 * This methode is called also if connect() has been called after a normal disconnect.
	 * It has a negated parameter "clientWantToCloseConnection".
	 * @param closedByServer <br>
	 * <b>false</b> = closed by client <br>
	 * <b>true</b> = closed by server
	 */
	public void onConnectionClosed(boolean closedByServer);

	/**
	 * Callup if the connection was closed with an error or connect() after not known error.
	 * The connection can set up later (faster then normal reconnectDelay).
	 * Log-Level 1
	 * @param reason error message
	 */
	public void onConnectionClosedOnError(Exception reason);

	/**
	 * This method is called after returning after connect().
	 * The connection can set up later (normal reconnectDelay).
	 * Log-Level 1
	 * @param reason error message
	 */
	public void onConnectionFailed(Exception reason);
	

	/**
	 * Called up if the client lost data. 
	 * Never called if the ConnectionConfiguration parameter isImmutableOnData() == true.
	 * Log-Level 2
	 */
	public void onDataloss();

	/**
	 * Called up if the connection was established again.
	 * You can enter the data transmission mode again.
	 * Log-Level 2
	 */
	public void onReconnect();
	
}
