package de.dravozo.transport;

/**
 * Utility functions for usage with transports
 *
 */
public class TransportUtil {

    /**
     * Checks if the given address may be used to connect. Attributes of address
     * are allowed to be invalid.
     *
     * @param address address to test
     * @param forScheme null: any scheme is ok, if not null the scheme the
     * address has to start with
     * @param requiresPortOrServiceUUID if the there has to be any port or
     * service uuid definition
     * @throws IllegalArgumentException if address is invalid for the given
     * scheme and port/uuid-attribute requirement
     */
    public static void validateAddress(final String address,
        String forScheme,
        final boolean requiresPortOrServiceUUID)
        throws IllegalArgumentException {

        // A given scheme is checked against these four before the address is checked, so an
        // unknown scheme throws even for a null address.
        if (forScheme != null) {

            if ((forScheme.equals("btspp"))
                || (forScheme.equals("ws"))
                || (forScheme.equals("socket"))
                || (forScheme.equals("stream"))) {

            } else {
                throw new IllegalArgumentException("Illegal scheme: " + forScheme);
            }

        }

        if (address == null) {
            throw new IllegalArgumentException("Address can't be null");
        }

        // A scheme taken from the address is not checked against the four allowed ones. After
        // this, the check below cannot fail for it.
        if (forScheme == null) {

            int startPos = address.indexOf("://");

            if (startPos < 0) {
                throw new IllegalArgumentException(
                    "Separator between scheme and host is missing in address ('://'). Address was: " + address);
            }

            forScheme = address.substring(0, startPos);
        }

        if (forScheme != null) {

            if (!address.startsWith(forScheme + "://")) {
                throw new IllegalArgumentException(
                    "Address must start with scheme: '" + forScheme + "', but is: " + address);
            }
        }

        if (requiresPortOrServiceUUID == true) {

            int colonPosition = address.lastIndexOf(":");

            if (colonPosition <= forScheme.length() + 2) {
                throw new IllegalArgumentException(
                    "Address has no port oder service UUID information ('<scheme>://<host>:<port/service-uuid> "
                    + "expected). The address given was: " + address);
            }
        }
    }

    /**
     * Returns the uuid from address. The address must either end with :UUID or
     * something like :1200/blablabla
     *
     * @param address the address
     * @return the service uuid string
     * @throws IllegalArgumentException if the address is invalid
     */
    public static String getUUIDFromAddress(String address)
        throws IllegalArgumentException {

        try {

            int startIndex = address.lastIndexOf("://");
            int colonIndex = address.lastIndexOf(":");
            int ipV6BracketIndex = address.lastIndexOf("]");

            if ((colonIndex > startIndex) && (colonIndex > ipV6BracketIndex)) {

                // A trailing colon yields an empty string, not an exception.
                String uuid = address.substring(colonIndex + 1);
                int slashIndex = uuid.indexOf("/");

                if (slashIndex >= 0) {

                    // 1200/abcdefg
                    uuid = uuid.substring(0, slashIndex);
                }

                return uuid;
            }

        } catch (Exception ex0) {
            // here we go to the exception creation...
        }

        throw new IllegalArgumentException(
            "Address has no port/uuid information (':<port/service-uuid>' at end of address expected)."
            + " The address given was: " + address);
    }

    /**
     * Returns the port from a address
     *
     * @param address the address
     * @return the port
     * @throws IllegalArgumentException if the address is invalid
     */
    public static int getPortFromAddress(String address)
        throws IllegalArgumentException {

        try {
            // Non-numeric values throw. There is no range check, so "99999" or "-1" is returned as
            // is.
            return Integer.parseInt(TransportUtil.getUUIDFromAddress(address));
        } catch (Exception ex) {

        }

        throw new IllegalArgumentException(
            "Address has no port/uuid information (':<port/service-uuid>' at end of address expected)."
            + " The address given was: " + address);
    }

    /**
     * Returns the host from a address
     *
     * @param address the address
     * @throws IllegalArgumentException if the address is invalid
     */
    public static String getHostFromAddress(String address)
        throws IllegalArgumentException {

        try {

            int startIndex = address.indexOf("://");

            // This requires a non-empty scheme before "://".
            if (startIndex > 0) {

                int colonIndex = address.lastIndexOf(":");
                int ipV6BracketIndex = address.lastIndexOf("]");

                if (colonIndex <= startIndex) {
                    colonIndex = address.length();    // takes all for none :port
                } // end if

                if ((ipV6BracketIndex > startIndex) && (colonIndex < ipV6BracketIndex)) {
                    colonIndex = ipV6BracketIndex + 1;    // skip the colons in IPv6 addresses
                } // end if

                return address.substring(startIndex + 3, colonIndex);
            } // end if
        } catch (Exception ex0) {
            // here we go to the exception creation...
        }

        throw new IllegalArgumentException(
            "Address has no host information. The address given was: " + address);
    }
}
