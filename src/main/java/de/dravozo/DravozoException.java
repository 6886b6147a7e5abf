package de.dravozo;

/**
 * Dravozo Exception
 * 
 * This exception is used to inform the client that something went wrong during a command.
 * The cause is given by the error code.
 */
public class DravozoException extends Exception implements DravozoConstants {

	private static final long serialVersionUID = 7629324607473271191L;
	
	private final int errorCode;

	public DravozoException() {
		// This text appears as debug info in getMessage(), and the code is STATUS_ERROR.
		super("Use getErrorCode() to determ the root cause of the exception");
		this.errorCode = STATUS_ERROR;
	}

	public DravozoException(final int errorCode) {
		// With no message, getMessage() prints only the code name.
		this.errorCode = errorCode;
	}

	public DravozoException(final int errorCode, final String msg) {
		super(msg);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Translates an error code into a human readable string.
	 */
	private String getErrorCodeAsString(final int errorCode) {
		String s;
		// STATUS_OK (0) has no case, so it maps to "unknown status code" like any value outside 1
		// to 12.
		switch (errorCode) {
		case STATUS_ERROR:
			s = "error";
			break;
		case STATUS_NOTIMPLEMENTED:
			s = "notImplemented";
			break;
		case STATUS_SUBSCRIPTIONLIMIT:
			s = "subscriptionLimitReached";
			break;
		case STATUS_NOMATCHINGURL:
			s = "noMatchingUrl";
			break;
		case STATUS_PROTOCOLNOTSUPPORTED:
			s = "versionNotSupported";
			break;
		case STATUS_AUTHENTICATIONFAILED:
			s = "authenticationFailed";
			break;
		case STATUS_TIMEOUT:
			s = "timeout";
			break;
		case STATUS_SYNTAXERROR:
			s = "syntaxError";
			break;
		case STATUS_INTERNALERROR:
			s = "internalError";
			break;
		case STATUS_ACCESSVIOLATION:
			s = "accessViolation";
			break;
		case STATUS_INVALIDPARAMATER:
			s = "invalidParameter";
			break;
		case STATUS_PROCESSING:
			s = "processing";
			break;
		default:
			s = "unknown status code";
			break;
		}
		return s;
	}

	/**
	 * The message consists of the error code and, if present, the debug info
	 * given to the constructor.
	 */
	public String getMessage() {
		String returnMessage;
		
		// Example: STATUS_NOMATCHINGURL with message "x" gives "Dravozo error code: noMatchingUrl.
		// Debug info: x". A null or empty message drops the debug part.
		returnMessage = "Dravozo error code: " + getErrorCodeAsString(errorCode);
		
		if ((super.getMessage() != null) && (super.getMessage().length() > 0 ))
			returnMessage += ". Debug info: " + super.getMessage();
		
		return returnMessage;
	}
}
