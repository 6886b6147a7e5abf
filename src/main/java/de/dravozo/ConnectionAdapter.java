package de.dravozo;

/**
 * An adapter for the interface ConnectionListener.
 * This implementation of the interface does nothing. Extend this class and
 * implement some of the methods to help you out with the general usage of
 * this library.
 * 
 */

public  abstract class ConnectionAdapter  implements ConnectionListener {

	/**
	 * Notifies the client program that a connection has successfully been established.
	 * <br><br>
     * List of method calls not blocking the thread
     * <br>
	 */
	public void onConnectionSuccessful(Capabilities capabilities)
	{
	    // nothing to do in an adapter
	}
	
	/**
	 * Notifies the the client program that an established connection has been
	 * closed.
	 * 
	 * @param closedByServer
	 *           <code>true</code> if the connection has been closed by the
	 *           server.
	 *           <br><br>
     * List of method calls not blocking the thread
     * <br>
	 */
	public void onConnectionClosed(boolean closedByServer)
	{
	    // nothing to do in an adapter
	}

	/**
	 * Notifies the client program that an established connection has been
	 * closed by an exception.
	 * <br><br>
     * List of method calls not blocking the thread
     * <br>
	 */
	public void onConnectionClosedOnError(Exception e)
	{
	    // nothing to do in an adapter
	}

	/**
	 * Notifies the client program that the connection to the server could not
	 * be established.
	 * <br><br>
     * List of method calls not blocking the thread
     * <br>
	 */
	public void onConnectionFailed(Exception e)
	{
	    // nothing to do in an adapter
	}

	/**
	 * Notifies the client program that an established connection lost some
	 * incoming data. This can happen if the client program is too slow and the
	 * incoming data is sent to fast, or if the stream processing in the client
	 * library is too slow.
	 * <br><br>
     * List of method calls not blocking the thread
     * <br>
	 */
	public void onDataloss()
	{
	    // nothing to do in an adapter
	}

	/**
	 * Notifies the client that the connection to the server has been reestablished
	 * after a connection loss.
	 * <br><br>
     * List of method calls not blocking the thread
     * <br>
	 */
	public void onReconnect()
	{
	    // nothing to do in an adapter
	}
}
