package de.dravozo.discovery;

import de.dravozo.discovery.impl.DiscoveryUtil;
import de.dravozo.transport.TransportConnector;
import de.dravozo.transport.TransportManager;

import java.io.IOException;

/**
 * This class provides a central access interface for a discovery via different transport protocols to a DravoZo service provider. The manager
 * selects the desired protocol from a given protocol scheme and uses the corresponding implementation.
 * <p>
 * For socket based queries, use {@link #SCHEME_SOCKET} as protocol scheme upon instantiating the class.
 * <p>
 * For queries with Bluetooth, use {@link #SCHEME_BTSPP}.
 * 
 */
public class DiscoveryManager
{

	/** RFCOMM protocol scheme to be used with the protocol scheme param in the constructor. */
	public static final String SCHEME_BTSPP = "btspp";
	/** Socket protocol scheme to be used with the protocol scheme param in the constructor. */
	public static final String SCHEME_SOCKET = "socket";

	/**
	 * Resolved once in the constructor and used by every instance method, so another scheme needs
	 * another manager.
	 */
	private final TransportConnector transport;

	/**
	 * Instantiates a DiscoveryManager for usage with the entered protocol scheme.
	 * 
	 * @param protocolScheme The protocol scheme of the underlying connector implementation, e.g. {@link #SCHEME_BTSPP}
	 * @throws IOException if no transport connector can be obtained for the scheme
	 */
	public DiscoveryManager(String protocolScheme) throws IOException
	{
		transport = TransportManager.getTransportConnector(protocolScheme);
	}

	/**
	 * Checks if the entered protocol scheme is supported by this library.
	 * 
	 * @param protocolScheme the protocol scheme to be checked.
	 * @return TRUE if the entered scheme is supported, FALSE otherwise.
	 */
	public static boolean isProtocolSchemeSupported(String protocolScheme)
	{
		// Static, so support can be checked before a constructor call that would throw IOException
		// for the scheme.
		return TransportManager.isProtocolSchemeSupported(protocolScheme);
	}

	/**
	 * Returns an array with the names of all supported protocol schemes.
	 * 
	 * @return an array of Strings with the supported schemes.
	 */
	public static String[] getSupportedProtocolSchemes()
	{
		return TransportManager.getSupportedProtocolSchemes();
	}

	/**
	 * Performs a simple discovery via the entered protocol scheme and returns the discovered remote ServiceDescriptions as array.
	 * 
	 * @param protocol the desired transport which is supported by this library
	 * @param name service name which you want to inquire or null if you are interested in all
	 * @param id service ID which you like to search for or null if you don't care about the ID
	 * @param version service version which you want to discover or null if you don't care about the version
	 * 
	 * @return an Array with all ServiceDescription which has responded to the inquiry
	 * @throws IOException if no transport connector can be obtained for the scheme
	 */
	public static ServiceDescription[] doSimpleDiscovery(String protocol, final String name, final String id, final Integer version)
			throws IOException
	{
		// A new DiscoveryUtil is created per call, and the connector is resolved from the scheme
		// each time rather than taken from a manager instance.
		final DiscoveryUtil disco = new DiscoveryUtil();
		return disco.doSimpleDiscovery(TransportManager.getTransportConnector(protocol), name, id, version);
	}

	/**
	 * Initiates discovery process for services so that delivered results can be used to display found services on UI.
	 * <p>
	 * The found services are forwarded to the given {@link DiscoveryListener}. The send/receive behavior depends on the transport protocol.
	 * 
	 * @param listener the result listener which will be notified with {@link ServiceDescription}s
	 * @param serviceName service name which you want to inquire or null if you are interested in all
	 * @param serviceID service ID which you like to search for or null if you don't care about the ID
	 * @param majorVersion service version which you want to discover or null if you don't care about the version
	 * @param oneTime whether the discovery shall run only once
	 * 
	 * @throws IOException if a BT/network error occurs. Based on the transport protocol.
	 */
	public void discoverServices(final DiscoveryListener listener, final String serviceName, final String serviceID,
			final Integer majorVersion, final boolean oneTime) throws IOException
	{

		// Listener and filters are handed on unchanged; how null filters and the oneTime flag are
		// handled is left to the transport.
		transport.discoverServices(listener, serviceName, serviceID, majorVersion, oneTime);
	}

	/**
	 * Cancels running discovery processes, if available.
	 * 
	 * @throws IOException if the underlying transport layer throws an exception during the stopping stage.
	 */
	public void cancelDiscovery() throws IOException
	{
		// Delegated to the transport; what happens when no discovery is running depends on its
		// implementation.
		transport.cancelDiscovery();
	}

	/**
	 * Checks whether the transport of this manager supports discovery.
	 * 
	 * @param protocolScheme not used
	 * @return true if the transport supports discovery, false otherwise.
	 * @throws IOException
	 */
	public boolean isDiscoverySupported(final String protocolScheme) throws IOException
	{
		// The argument is ignored; the answer always refers to the scheme given to the
		// constructor.
		return transport.isDiscoverySupported();
	}

	/**
	 * Sets a discovery option for the underlying transport layer with a given value.
	 * 
	 * @param optionKey name of the options
	 * @param value the option stringified value
	 * @throws IllegalArgumentException if the transport rejects the option
	 */
	public void setOption(final String optionKey, final String value) throws IllegalArgumentException
	{
		// The option goes to this manager's connector; a rejected key or value surfaces as
		// IllegalArgumentException from the transport.
		transport.setOption(optionKey, value);
	}

}
