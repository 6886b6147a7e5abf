package de.dravozo.transport;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class keeps track of the protocol schemes supported by the
 * TransportConnector implementations in de.dravozo.transport.impl for
 * instanciation.
 *
 */
public class TransportManager {

    /**
     * Class names of the TransportConnector implementations that are tried to
     * be loaded.
     */
    private final static String[] listOfTransports = new String[]{
        "de.dravozo.transport.impl.TransportConnectorJSR82",
        "de.dravozo.transport.impl.TransportConnectorMESocket", // Java Sockets
        "de.dravozo.transport.impl.TransportConnectorJ2SESocket", // Java Sockets
        "de.dravozo.transport.impl.TransportConnectorPush",
        "de.dravozo.transport.impl.TransportConnectorAndroidBluetooth",
        "de.dravozo.transport.impl.TransportConnectorWebSocketSE"
    };

    /**
     * Created lazily on the first static call. volatile makes the fully built table visible to
     * other threads.
     */
    private static volatile TransportManager instance = null;

    /**
     * The hash table that holds available adapters. As keys the protocol
     * schemes, as the values the classes that implement the
     * TransportConnector interface for the transport of this scheme are stored
     * here.
     */
    private final Hashtable transports;

    /**
     * Creates an instance of the TransportManager which registers all
     * TransportConnector implementations that are instanciable.
     */
    private TransportManager() {

        // The table is filled only here and never changed afterwards, so lookups and the two
        // passes in getSupportedProtocolSchemes see the same contents.
        transports = new Hashtable();

        // Order matters: if two connectors report the same scheme, put keeps the class listed
        // later.
        for (int i = 0; i < listOfTransports.length; i++) {

            // Catching Error is required. Class.forName on a platform without a connector's APIs
            // throws NoClassDefFoundError, and such connectors must be skipped rather than abort
            // startup. A null scheme makes Hashtable.put throw, and that connector is skipped too.
            try {

                // load the adapter's class
                Class classReference = Class.forName(listOfTransports[i]);

                // instantiate an instance of it to get the protocol scheme
                TransportConnector instance = (TransportConnector) classReference.newInstance();

                // finally store the class with the protocol scheme as key
                transports.put(instance.getProtocolScheme(), classReference);

            } catch (Error | Exception ex) {

                // do nothing, this adapter may be skipped
            }
        } // end for
    }

    private Hashtable getTransportsTable() {

        return transports;
    }

    /**
     * Returns the instance object of the protocol scheme specific adapter's
     * manager.
     *
     * @return the static instance of the TransportManager.
     */
    private static TransportManager getInstance() {

        if (instance == null) {
            instance = new TransportManager();
        } // end if

        return (instance);

    } // end method

    /**
     * Returns the protocol scheme without the ':' separator and the rest of
     * the address. Example:
     *
     * tcp://192.168.1.5 will return tcp.
     *
     * @param address the address to retrieve the protocol scheme from
     * @return the scheme part of the given address, without the separator
     * @throws java.lang.IllegalArgumentException if the scheme part could not be
     * extracted.
     */
    public static String extractProtocolScheme(final String address)
        throws IllegalArgumentException {

        if ((address != null) && (address.length() > 5)) {

            // extract the protocol scheme from the address: e.g.
            // tcp://192.168.1.5 will return tcp
            int collonIndex = address.indexOf(':');

            if (collonIndex > 0) {

                return (address.substring(0, collonIndex));

            } // end if
        } // end if

        throw new IllegalArgumentException("Invalid address - protocol scheme could not be extracted.");

    } // end method

    /**
     * Gets a new TransportConnector instance for the protocol scheme given
     * as argument.
     *
     * @param protocolScheme the transports protocol scheme
     * @return a reference to an instance of TransportConnector for the given
     * protocol scheme
     * @throws IOException if the protocol scheme is unknown or unsupported, or
     * if the instantiation fails.
     */
    public static TransportConnector getTransportConnector(final String protocolScheme)
        throws IOException {

        // look up the table of transports for an appropriate protocol scheme
        if (getInstance().getTransportsTable().containsKey(protocolScheme)) {

            // instantiate the stored class reference of the appropriate
            // protocol scheme
            try {

                // Each call returns a new connector, so the class needs a public no-argument
                // constructor. Any instantiation failure is reported only by its message inside an
                // IOException.
                return ((TransportConnector) ((Class) getInstance().getTransportsTable().get(protocolScheme)).newInstance());

            } catch (Exception ex) {

                throw new IOException("Error while instanciating transport adapter for scheme: "
                    + protocolScheme + ". Root error:" + ex.getMessage());

            } // end try


        } else {

            throw new IOException("Protocol scheme: " + protocolScheme
                + " not supported by current configuration or platform. Please "
                + "make shure that you have the appropriate jexlap-client-socket-* "
                + "or other jexlap-client-* packages in your classpath.");

        } // end if

    } // end method getTransportConnector()

    /**
     * Returns true if the protocol scheme is known and supported by the class
     * TransportManager.
     *
     * @param protocolScheme the protocol scheme to look for
     * @return true if the protocol scheme is supported
     */
    public static boolean isProtocolSchemeSupported(String protocolScheme) {

        return (getInstance().getTransportsTable().containsKey(protocolScheme));

    } // end method

    /**
     * Returns an array of all protocol schemes supported by the installed
     * adapters in the TransportManager class.
     *
     * @return an array of all known protocol schemes which real adapters exist
     */
    public static String[] getSupportedProtocolSchemes() {

        // count the url schemes
        Enumeration urlSchemes = getInstance().getTransportsTable().elements();

        // The first pass counts values and the second copies keys. The counts agree because every
        // key has exactly one value. The result follows Hashtable order, not listOfTransports.
        int urlCnt = 0;

        while (urlSchemes.hasMoreElements()) {

            urlSchemes.nextElement();
            urlCnt++;

        } // end while

        String[] result = new String[urlCnt];
        urlSchemes = getInstance().getTransportsTable().keys();

        urlCnt = 0;

        while (urlSchemes.hasMoreElements()) {
            result[urlCnt] = (String) urlSchemes.nextElement();
            urlCnt++;
        } // end while

        return (result);
    }
} // end class
