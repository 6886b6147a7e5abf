package de.dravozo.transport;

import de.dravozo.ContentStream;
import de.dravozo.discovery.DiscoveryListener;

import java.io.IOException;

/**
 * Interface that transport adapter implementations must implement on the client
 * side.
 *
 */
public interface TransportConnector {

    // standard options:
    public static final String OPTION_IPV6_DISCOVERY_ENABLED = "ipv6.discovery.enabled";
    /**
     * These keys are passed to setOption as strings. A connector that does not support a key or
     * its value throws IllegalArgumentException.
     */
    public static final String OPTION_IPV4_DISCOVERY_ENABLED = "ipv4.discovery.enabled";
    /**
     * The value is one of the four OPTION_VALUE_IPV6_SCOPE_* strings below.
     */
    public static final String OPTION_IPV6_DISCOVERY_SCOPE = "ipv6.discovery.scope";

    /**
     * Each scope value matches the scope nibble of one multicast group below: link is ff02, site
     * is ff05, org is ff08 and global is ff0E. All use group id ::145 and port 28500. The
     * addresses are bracketed because an IPv6 literal must be bracketed in a URL host.
     */
    public static final String OPTION_VALUE_IPV6_SCOPE_LINK = "link";
    public static final String OPTION_VALUE_IPV6_SCOPE_SITE = "site";
    public static final String OPTION_VALUE_IPV6_SCOPE_ORG = "org";
    /**
     * Unlike link or site scope, datagrams to the global group ff0E::145 may be routed beyond the
     * local site.
     */
    public static final String OPTION_VALUE_IPV6_SCOPE_GLOBAL = "global";

    public static final String OPTION_IPV4_DISCOVERY_BROADCAST_ENABLED = "ipv4.discovery.broadcast.enabled";
    
    /**
     * Scheme IPv4 UDP advertise address
     */
    public static final String SCHEME_SOCKET_DISCOVERY_IPV4_MCAST_ADDRESS = "239.255.255.145";
    
    /**
     * Scheme IPv6 UDP advertise address (link local)
     */
    public static final String SCHEME_SOCKET_DISCOVERY_IPV6_MCAST_LINK_LOCAL_ADDRESS = "[ff02::145]";
    
    /**
     * Scheme IPv6 UDP advertise address (site local)
     */
    public static final String SCHEME_SOCKET_DISCOVERY_IPV6_MCAST_SITE_LOCAL_ADDRESS = "[ff05::145]";
    
    /**
     * Scheme IPv6 UDP advertise address (organisation)
     */
    public static final String SCHEME_SOCKET_DISCOVERY_IPV6_MCAST_ORG_LOCAL_ADDRESS = "[ff08::145]";
    
    /**
     * Scheme IPv6 UDP advertise address (global)
     */
    public static final String SCHEME_SOCKET_DISCOVERY_IPV6_MCAST_GLOBAL_ADDRESS = "[ff0E::145]";
    
    /**
     * Scheme UDP advertise port
     */
    public static final int SCHEME_SOCKET_DISCOVERY_PORT = 28500;

    /**
     * Returns the transports protocol scheme, which may be subsequently used by
     * the transport manager to instantiate connectors with appropriate
     * addresses.
     *
     * @return the protocol scheme as it will be used in the address
     */
    public String getProtocolScheme();

    /**
     * Opens a transport connection which conforms this transports protocol
     * scheme to the specified address, which must have a compatible protocol
     * scheme:
     *
     * <pre>
     *  (1) this.getProtocolScheme "socket" -&gt; address "socket://host.example:2000"
     * </pre>
     *
     * <b>Notes for developers</b>
     * <ul>
     * <li>The users of this method should check for the adapters protocol
     * scheme first before making an attempt to call this method.
     * <li>Implementors of this method should try to connect <b>once</b> in the
     * time given in milliseconds and should not try again in an internal timer
     * loop. Users of this method should instead do this if necessary.
     * </ul>
     *
     * @param protocolSchemeAndAddress the address according to the adapters protocol scheme
     * @param connectionTryTimeoutInMillis the time in milliseconds to wait for the connect
     * @return the transport connection of this adapter to the specified
     * protocol scheme and address
     * @throws IllegalArgumentException when the address does not conform to
     * this adapters protocol scheme or is not even a valid address.
     * @throws java.io.IOException if no connection is possible in the given
     * timeout value
     */
    public TransportConnection open(final String protocolSchemeAndAddress,
        final int connectionTryTimeoutInMillis) throws IOException,
        IllegalArgumentException;

    /**
     * Sets an implementation specific option.
     *
     * @param key The option key
     * @param value the options value
     * @throws IllegalArgumentException When the value or the option is
     * unsupported by this transport
     */
    public void setOption(String key, String value)
        throws IllegalArgumentException;

    /**
     * Returns true if <b>in general</b> this TransportConnector implements a
     * discovery mechanism in the transports protocol scheme.
     *
     * @return true if discovery is supported
     */
    public boolean isDiscoverySupported();

    /**
     * Discovers services on the transport which conforms to the transports
     * protocol scheme, starting a search at the given address, or at all
     * devices if no address is given. Resulting services are reported to the
     * given DiscoveryListener.
     *
     * @param discoveryListener the listener receiving discovered services
     * @param protocolSchemeAndAddress the protocol and address at which to
     * start the search, or null
     * @param requiredAttributes attributes that must be defined for discovered
     * services, or null
     * @param maxResultWaitTimeInSec the maximum time to wait for results
     * @param asynchronous whether or not the discovery call blocks until it is
     * finished
     * @throws IOException When the discovery is not possible on this system or
     * an error occurs during discovery
     */
    public void discoverServices(final DiscoveryListener discoveryListener,
        final String protocolSchemeAndAddress,
        final String requiredAttributes,
        final Integer maxResultWaitTimeInSec,
        final boolean asynchronous) throws IOException;

    /**
     * Cancels a running discoverServices call.
     */
    public void cancelDiscovery() throws IOException;

    /**
     * Returns true if <b>in general</b> this TransportConnector implements a
     * mechanism to send and receive a whole ContentStream in the transports
     * protocol scheme.
     *
     * @return true if content stream transport is supported
     */
    public boolean isContentStreamTransportSupported();

    /**
     * Reads a ContentStream from the given address.
     *
     * @param protocolSchemeAndAddress the protocol and address to read a file
     * from, for example "bluetooth://00112233445566778899AABBCCDDEEFF.".
     * @param fullContent whether the full content is requested
     * @throws java.io.IOException When reading is not possible
     * @throws java.lang.IllegalArgumentException when the address does not
     * conform to this adapters protocol scheme or is not even a valid address.
     */
    public ContentStream getFile(final String protocolSchemeAndAddress,
        final boolean fullContent) throws IOException,
        IllegalArgumentException;

    /**
     * Sends the given ContentStream to the given address.
     *
     * @param protocolSchemeAndAddress the protocol and address to write a file
     * to, for example "bluetooth://00112233445566778899AABBCCDDEEFF.".
     * @param contentStream the content to send
     * @throws java.io.IOException When writing is not possible
     * @throws java.lang.IllegalArgumentException when the address does not
     * conform to this adapters protocol scheme or is not even a valid address.
     */
    public void putFile(final String protocolSchemeAndAddress,
        final ContentStream contentStream) throws IOException,
        IllegalArgumentException;

} // end interface
