/*
 * Holds the DravozoML tag, attribute and value names as string constants, plus one helper that
 * builds an attribute fragment for hand-written XML. Each command element has its own group of
 * attribute constants, and several constants in different groups share the same text.
 * attributeToXML is the only method; it depends on no other member and keeps no state.
 */
package de.dravozo.markup;

/**
 * Class DravozoML is a collection of static variables holding
 * all DravozoML tags and some of their known attributes and 
 * attribute values.
 * Additionally this class provides some functionality for generating
 * DravozoML code.
 */
public class DravozoML {

	//
	// Commands
	//
	public static final String BYE_CMD_ELEMENT = "Bye";
	public static final String GET_CMD_ELEMENT = "Get";
	public static final String SET_CMD_ELEMENT = "Set";
	public static final String SUBSCRIBE_CMD_ELEMENT = "Subscribe";
	public static final String UNSUBSCRIBE_CMD_ELEMENT = "Unsubscribe";
	public static final String ALIVE_CMD_ELEMENT = "Alive";
	public static final String INTERFACE_CMD_ELEMENT = "Interface";
	/**
	 * A second tag name for the same command as INTERFACE_CMD_ELEMENT, kept as its own constant so
	 * that both spellings can be told apart.
	 */
	public static final String INTERFACE_CMD_ELEMENT_DEPRECATED = "ObjectInfo";
	public static final String DIR_CMD_ELEMENT = "Dir";
	public static final String CALL_CMD_ELEMENT = "Call";
	public static final String HEARTBEAT_CMD_ELEMENT = "Heartbeat";
	public static final String CAPABILITIES_CMD_ELEMENT = "Capabilities";
	/**
	 * The same pairing as for Interface: a second tag name next to CAPABILITIES_CMD_ELEMENT.
	 */
	public static final String CAPABILITIES_CMD_ELEMENT_DEPRECATED = "ServerInfo";
	public static final String PROTOCOL_CMD_ELEMENT = "Protocol";
	public static final String AUTHENTICATE_CMD_ELEMENT = "Authenticate";
	public static final String AUTHENTICATE_CHALLENGE_ELEMENT = "Challenge";

	//
	// Commands' attributes
	//
	public static final String GET_CMD_ATTRIBUTE_URL = "url";
	/**
	 * The Get, Set, Subscribe, Unsubscribe and Call url constants all hold "url", so they compare
	 * equal and any of them matches the attribute; the separate names only tie each use to its
	 * command.
	 */
	public static final String SET_CMD_ATTRIBUTE_URL = "url";
	public static final String SUBSCRIBE_CMD_ATTRIBUTE_URL = "url";
	public static final String SUBSCRIBE_CMD_ATTRIBUTE_IVAL = "ival";
	public static final String SUBSCRIBE_CMD_ATTRIBUTE_NOTIFICATION = "notification";
	/**
	 * Allowed values of the notification attribute; the onChange entry further down is a further
	 * value with its own name.
	 */
	public static final String SUBSCRIBE_CMD_ATTRIBUTE_NOTIFICATION_ONUPDATE = "onUpdate";
	public static final String SUBSCRIBE_CMD_ATTRIBUTE_NOTIFICATION_ONCEAVAILABLE = "onceAvailable";
	public static final String SUBSCRIBE_CMD_ATTRIBUTE_NOTIFICATION_NEVER = "never";
	public static final String SUBSCRIBE_CMD_ATTRIBUTE_NOTIFICATION_ONCHANGE_DEPRECATED = "onChange";
	public static final String SUBSCRIBE_CMD_ATTRIBUTE_TIMESTAMP = "timeStamp";
	/**
	 * Only one value is named for timeStamp ("true") and for content ("false").
	 */
	public static final String SUBSCRIBE_CMD_ATTRIBUTE_TIMESTAMP_TRUE = "true";
	public static final String SUBSCRIBE_CMD_ATTRIBUTE_CONTENT = "content";
	public static final String SUBSCRIBE_CMD_ATTRIBUTE_CONTENT_FALSE = "false";
	public static final String SUBSCRIBE_CMD_ATTRIBUTE_RESOLUTION = "resolution";
	public static final String SUBSCRIBE_CMD_ATTRIBUTE_TIMESTAMP_ENABLED_DEPRECATED = "enable";
	public static final String UNSUBSCRIBE_CMD_ATTRIBUTE_URL = "url";
	/**
	 * The constant is named ACCESSFILTER, but the attribute text it holds is "typeFilter".
	 */
	public static final String DIR_CMD_ATTRIBUTE_ACCESSFILTER = "typeFilter";
	public static final String DIR_CMD_ATTRIBUTE_ACCESSFILTER_NONE = "none";
	public static final String DIR_CMD_ATTRIBUTE_FROMENTRY = "fromEntry";
	public static final String DIR_CMD_ATTRIBUTE_NUMOFENTRIES = "numOfEntries";
	public static final String DIR_CMD_ATTRIBUTE_URLPATTERN = "urlPattern";
	public static final String CALL_CMD_ATTRIBUTE_URL = "url";
	public static final String HEARTBEAT_CMD_ATTRIBUTE_IVAL = "ival";
	public static final String PROTOCOL_CMD_ATTRIBUTE_VERSION = "version";
	public static final String PROTOCOL_CMD_ATTRIBUTE_RETURN_CAPABILITIES = "returnCapabilities";
	public static final String AUTHENTICATE_CMD_ATTRIBUTE_USER = "user";
	public static final String AUTHENTICATE_CMD_ATTRIBUTE_PHASE = "phase";
	public static final String AUTHENTICATE_CMD_ATTRIBUTE_PHASE_CHALLENGE = "challenge";
	public static final String AUTHENTICATE_CMD_ATTRIBUTE_PHASE_RESPONSE = "response";
	public static final String AUTHENTICATE_CMD_ATTRIBUTE_USEHASH = "useHash";
	public static final String AUTHENTICATE_CMD_ATTRIBUTE_CNONCE = "cnonce";
	public static final String AUTHENTICATE_CMD_ATTRIBUTE_NONCE = "nonce";
	/**
	 * Hash names used as values in the Authenticate command; the Challenge element reuses the same
	 * "sha256" text under its own constant below.
	 */
	public static final String AUTHENTICATE_CMD_ATTRIBUTE_HASH_MD5 = "md5";
	public static final String AUTHENTICATE_CMD_ATTRIBUTE_HASH_SHA256 = "sha256";
	public static final String AUTHENTICATE_CMD_ATTRIBUTE_DIGEST = "digest";
	public static final String AUTHENTICATE_CHALLENGE_ATTRIBUTE_USINGHASH = "usingHash";
	public static final String AUTHENTICATE_CHALLENGE_ATTRIBUTE_NONCE = "nonce";
	public static final String AUTHENTICATE_CHALLENGE_ATTRIBUTE_HASH_SHA256 = "sha256";

	//
	// Result containers
	//

	// Reponse message container
	public static final String RSP_ELEMENT = "Rsp";

	// Request container
	public static final String REQ_ELEMENT = "Req";

	// Container attributes
	public static final String RSP_ATTRIBUTE_ID = "id";
	/**
	 * Rsp and Req containers both carry their identifier in an attribute named "id".
	 */
	public static final String REQ_ATTRIBUTE_ID = "id";
	
	// Status element in response containers
	public static final String STATUS_ELEMENT = "Status";

	// Status-Element attributes
	public static final String RSP_ATTRIBUTE_MSG = "msg";
	/**
	 * Despite the RSP_ prefix, these two name attributes of the Status element.
	 */
	public static final String RSP_ATTRIBUTE_STATUS = "status";

	// Status-Element defined values through the standard
	public static final String STATUS_MSG_OK = "ok";
	/**
	 * The constant name spells INVALIDPARAMATER, while the text it holds is "invalidParameter";
	 * code must refer to the constant by its name as it stands.
	 */
	public static final String STATUS_MSG_ERROR = "error";
	public static final String STATUS_MSG_SYNTAXERROR = "syntaxError";
	public static final String STATUS_MSG_INVALIDPARAMATER = "invalidParameter";
	public static final String STATUS_MSG_VERSIONNOTSUPPORTED= "versionNotSupported";
	public static final String STATUS_MSG_NOMATCHINGURL = "noMatchingUrl";
	public static final String STATUS_MSG_ACCESSVIOLATION = "accessViolation";
	public static final String STATUS_MSG_INTERNALERROR = "internalError";
	public static final String STATUS_MSG_NOSUBSCRIPTION = "noSubscription";
	public static final String STATUS_MSG_SUBSCRIPTIONLIMIT_REACHED = "subscriptionLimitReached";
	public static final String STATUS_MSG_NOTIMPLEMENTED = "notImplemented";
	public static final String STATUS_MSG_PROCESSING = "processing";
	public static final String STATUS_MSG_AUTHENTICATIONFAILED = "authenticationFailed";

	//
	// Dat tag
	//
	public static final String DAT_ELEMENT = "Dat";

	//
	// Call result
	//
	public static final String CALL_CMD_RESULT_ELEMENT = "Result";

	/**
	 * This method converts an DravozoML attribute into
	 * an xml string with a leading blank:
	 * ( <attribute>="<value>")
	 * @param attribute Attribute to convert
	 * @param value Value of the attribute
	 * @return xml-String
	 */
	public static String attributeToXML(String attribute, String value) {
		// 40 is only a starting capacity; the buffer grows for longer names or values. For
		// example, attributeToXML("url", "a/b") returns ` url="a/b"`.
		StringBuffer buf = new StringBuffer(40);
		// The leading blank lets the result be appended straight after an element name or a
		// previous attribute without a separator.
		buf.append(" ");
		buf.append(attribute);
		buf.append("=\"");
		// StringBuffer.append writes a null value as the text null, so a null value gives the
		// attribute the value "null" rather than failing.
		buf.append(value);
		buf.append('"');
		return buf.toString();
	}	
}
