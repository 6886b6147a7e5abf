/*
 * Collects shared constants: version numbers, default values, UUID strings and the enums for
 * connect mode, connection type and device lifecycle and error messages.
 */
package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager;

/**
 * This class contains application configuration constants.
 */
public class Constants {
    public final static int VERSION_MAJOR = 1;
    public final static int VERSION_MINOR = 0;
    public final static int VERSION_BUILD = 2;
    /**
     * Not final, so any code can change this default at run time.
     */
    public static int DEFAULT_UPDATE_INTERVAL = 100;
    public static String URLTYPE_CCLDTA = "CCL";

    /**
     * The array reference is final, but any caller can still reassign its elements.
     */
    public final static String[] uuids = {"a0d10210-2056-5746-4f52-534348554e47", "00001101-0000-1000-8000-00805F9B34FB"};

    public enum ConnectMode {AUTO_CONNECT, MANUAL}

    public enum ConnectionType {INVALID, INTERNAL, BLUETOOTH, WLAN, EAACCESSORY}

    /**
     * Device starts in STATE_PREINIT and publishes STATE_INITIALIZING, STATE_INITIALIZED and
     * STATE_DESTROYED through its message path.
     */
    public enum DeviceMessage {
        NONE, STATE_PREINIT, STATE_INITIALIZING, STATE_INITIALIZED, STATE_CONNECTING, STATE_CONNECTED, STATE_DISCONNECTING,
        STATE_DISCONNECTED, STATE_RECONNECTING, STATE_DESTROYED,
        ERROR_GENERICERROR,
        ERROR_CONNERROR,
        ERROR_REFUSED,
        ERROR_PROTVERSION,
        ERROR_CONNRESET,
        ERROR_HEARTBEATTIMEOUT,
        ERROR_SUBSCRIBEURL,
        ERROR_UNSUBSCRIBEURL,
        ERROR_DEVICESPECIFIC,
        ERROR_URLNOTSUPPORTED, ERROR_CORRUPT_DATA, ERROR_NO_DATA,
        UNSPECIFIED
    }
}
