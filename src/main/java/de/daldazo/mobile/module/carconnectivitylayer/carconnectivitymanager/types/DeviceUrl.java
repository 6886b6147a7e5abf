/*
 * Parses a device connection string into handler, connection type, address and port inside
 * validate, which BaseUrl's constructor runs. The four-argument constructor then replaces type,
 * handler and port with its arguments and keeps the parsed address. A URL rejected before parsing
 * leaves the fields null or zero.
 */
package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types;

import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.Constants;

/**
 * Device URL.
 * forms: "handler://address:port" or "handler://macAddress" or
 * "handler://accessory" or a single name without '/'
 */
public class DeviceUrl extends BaseUrl {
    /**
     * These fields must stay without initializers. validate assigns them during the super
     * constructor, and an initializer would run afterwards and overwrite those values.
     */
    private Constants.ConnectionType connectionType;
    private static int ADDRESS = 2;
    private String handler;
    private String address;
    private int port;

    /**
     * Constructor.
     *
     * @param url connection parameters.
     */
    public DeviceUrl(String url) {
        super(url);
    }

    /**
     * Constructor.
     *
     * @param url     connection parameters.
     */
    public DeviceUrl(Constants.ConnectionType type, String handler, int port, String url) {
        super(url);
        this.connectionType = type;
        this.handler = handler;
        this.port = port;
    }

    public Constants.ConnectionType getConnectionType() {
        return connectionType;
    }

    public String getHandler() {
        return handler;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean validate() {
        boolean result = true;
        if (this.urlString == null) {
            result = false;
        } else {
            String[] urlParts = this.urlString.split("/");
            if (urlParts.length != 1 && urlParts.length != 3) {
                result = false;
            } else if (urlParts.length == 3) {
                if (urlParts[EMPTY].length() != 0) {
                    result = false;
                } else if (urlParts[TYPE].startsWith(Constants.URLTYPE_CCLDTA)) {
                    result = false;
                }
            }
            if (result) {
                // Only a scheme part ending in ':' loses that ':' ("gps://" splits to the single
                // part "gps:" and gives "gps"); a plain name such as "abc" or "" is kept whole.
                this.handler = urlParts[TYPE].endsWith(":") ? getUrlPart(TYPE) : urlParts[TYPE];
                this.connectionType = Constants.ConnectionType.INVALID;
                this.address = null;
                this.port = 0;
                if (urlParts.length == 1) {
                    this.connectionType = Constants.ConnectionType.INTERNAL;
                    // For example, "drive.sim-v3" gives handler sim and address
                    // "/sdcard/drive.sim-v3".
                    if (this.urlString.endsWith(".sim-v3")) {
                        this.handler = "sim";
                        this.address = "/sdcard/" + this.urlString;
                    }
                } else {
                    // the connection type follows from the number of ':' separated parts
                    String spec = getUrlPart(ADDRESS);
                    String[] parts = spec.split(":");
                    if (parts.length == 1) {
                        this.connectionType = Constants.ConnectionType.EAACCESSORY;
                        this.address = parts[0];
                    } else if (parts.length == 2) {
                        this.connectionType = Constants.ConnectionType.WLAN;
                        this.address = parts[0];
                        // A non-numeric port makes the URL invalid.
                        try {
                            this.port = Integer.parseInt(parts[1]);
                        } catch (NumberFormatException e) {
                            this.connectionType = Constants.ConnectionType.INVALID;
                        }
                    } else if (parts.length == 6) {
                        this.connectionType = Constants.ConnectionType.BLUETOOTH;
                        this.address = spec;
                    }
                }
                if (this.connectionType == Constants.ConnectionType.INVALID) {
                    result = false;
                }
            }
        }
        return result;

    }

    /**
     * Compares ignoring case, unlike the exact equals that SubscriptionHandler applies to
     * getHandler().
     */
    public boolean equalsHandler(String handler) {
        return this.handler.equalsIgnoreCase(handler);
    }

    /**
     * False whenever no address was parsed, as for a plain internal name.
     */
    public boolean equalsAddress(String address) {
        return this.address != null && this.address.equals(address);
    }

    public boolean equalsPort(int port) {
        return this.port == port;
    }
}
