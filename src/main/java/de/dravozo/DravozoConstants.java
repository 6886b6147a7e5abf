package de.dravozo;

/**
 * This class describes dravozo defined constants
 *
 */
public interface DravozoConstants {

    /** There was no error on the data transfer */
    public static final int STATUS_OK = 0;

    /** There is an unspecified error on the data transfer */
    public static final int STATUS_ERROR = 1;

    /**
     * The operation requested is not implemented by the server.
     */
    public static final int STATUS_NOTIMPLEMENTED = 2;

    /**
     * The number of maximum allowed subscriptions has been reached.
     */
    public static final int STATUS_SUBSCRIPTIONLIMIT = 3;

    /**
     * The operation requested was applied to an unknown URL.
     */
    public static final int STATUS_NOMATCHINGURL = 4;

    /**
     * The requested version of the Dravozo-protocol is not supported by the server.
     */
    public static final int STATUS_PROTOCOLNOTSUPPORTED = 5;

    /**
     * The authentication of the current user failed.
     */
    public static final int STATUS_AUTHENTICATIONFAILED = 6;

    /**
     * The operation requested on the supplied URL caused an timeout while
     * executing.
     */
    public static final int STATUS_TIMEOUT = 7;

    /** An operation called by the client was not correct. */
    public static final int STATUS_SYNTAXERROR = 8;

    /**
     * The server encountered an internal error.
     */
    public static final int STATUS_INTERNALERROR = 9;

    /**
     * An operation of an object with unsufficent access rights was called.
     */
    public static final int STATUS_ACCESSVIOLATION = 10;

    /**
     * A parameter passed to the operation invalid.
     */
    public static final int STATUS_INVALIDPARAMATER = 11;

    /**
     * Processing a request is still in progress.
     */
    public static final int STATUS_PROCESSING = 12;

}
