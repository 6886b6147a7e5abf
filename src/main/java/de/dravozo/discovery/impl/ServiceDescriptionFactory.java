package de.dravozo.discovery.impl;

import de.dravozo.discovery.ServiceDescription;
import de.dravozo.xml.XMLParser;
import de.dravozo.xml.XMLParserException;

import java.io.IOException;

/**
 * This class basically knows, how to create a <code>ServiceDescription</code>
 * out of a given XML input stream.
 *
 * Example:
 * <pre>
 * &lt;SlapService version="2.0"
 * 		address="HTTPS:192.168.1.100:10832"
 *		service="CrusherControl"
 *		description="My Crusher Server"
 * 		status="active"
 *		remoteManagementAddress="HTTPS:192.168.1.100:8010"
 * 		id="Fabrik01" /&gt;
 * </pre>
 */
public class ServiceDescriptionFactory {
	
	/** Service Discovery: ServiceBeacon XML Element Name. */
	public static final String DISCO_ELEM_SERVICEBEACON				= "ServiceBeacon";

	/** Service Discovery: SlapServer XML Element Name. */
	/** @deprecated */
	public static final String DISCO_ELEM_SLAPSERVER_DEPRECATED		= "SlapServer";
	/** Service Discovery: SlapService XML Element Name. */
	/** @deprecated */
	public static final String DISCO_ELEM_SLAPSERVICE_DEPRECATED		= "SlapService";
	
	/** Service Discovery, Attribute: Service Address. */
	public static final String DISCO_ATTR_ADDRESS					= "address";
	/** Service Discovery, Attribute: Service Description (optional, may be omitted). */
	public static final String DISCO_ATTR_DESCRIPTION				= "description";
	/** Service Discovery, Attribute: Service Identification (optional, may be omitted). */
	public static final String DISCO_ATTR_ID							= "id";
	/** Service Discovery, Attribute: Service Status */
	public static final String DISCO_ATTR_STATUS						= "status";
	public static final String DISCO_ATTR_STATUS_ACTIVE				= "active";
	public static final String DISCO_ATTR_STATUS_UNAVAILABLE			= "unavailable";
	public static final String DISCO_ATTR_STATUS_OFFLINE				= "offline";
	/** Service Discovery, Attribute: Service Name. */
	public static final String DISCO_ATTR_SERVICE					= "service";
	/** Service Discovery, Attribute: Service Version. */
	public static final String DISCO_ATTR_VERSION					= "version";
	/** Service Discovery, Attribute: Service Remote Management Port. */
	/** @deprecated */
	public static final String DISCO_ATTR_REMOTE_MANAGEMENT_PORT_DEPRECATED	= "remoteManagementPort";
	/** Service Discovery, Attribute: Service Remote Management Address */
	public static final String DISCO_ATTR_REMOTE_MANAGEMENT_ADDRESS	= "remoteManagementAddress";
	/** @deprecated */
	public static final String DISCO_ATTR_URL_DEPRECATED				= "url";

	/**
	 * Returns a new <code>ServiceDescription</code> created out of the information
	 * of the given XML parser stream.
	 * <p>
	 * Possible conditions that may occur:<br>
	 * Current tag in parser is not a service discovery tag (SlapService,
	 * SlapServer, ServiceBeacon) > IllegalArgumentException<br>
	 * Address attribute value is uncomplete (must be at least 10 characters)
	 * > IllegalArgumentException<br>
	 * Status attribute value is not on the list (= active, unavailable, offline)
	 * > IllegalArgumentException<br>
	 * Version attribute value is uncomplete or badly formed: MAJOR.MINOR
	 * > IllegalArgumentException
	 *
	 * @return Filled with the xml information <code>ServiceDescription</code>.
	 */
	public static ServiceDescription createServiceRecord(XMLParser xmlp)
							throws IllegalArgumentException, IOException,
							XMLParserException {
		
		String description    = null;
		String id             = null;
		String service        = null;
		// Defaults used when the attributes are absent: status 1 (active) and version 1.0.
		int    status         = ServiceDescription.STATUS_ACTIVE;
		String address        = null;
		int    versionMajor   = 1;
		int    versionMinor   = 0;
		String remoteManagementAddress = null;
		
		// Any of the three element names is accepted, including the two deprecated ones.
		if (!(xmlp.isStartTagEventAndNameEquals(DISCO_ELEM_SLAPSERVICE_DEPRECATED)
			|| xmlp.isStartTagEventAndNameEquals(DISCO_ELEM_SERVICEBEACON)
			|| xmlp.isStartTagEventAndNameEquals(DISCO_ELEM_SLAPSERVER_DEPRECATED))) {
			
			throw new IllegalArgumentException(
				"Got Invalid starting tag '"+xmlp.getName()+"', expected: <"
				+ DISCO_ELEM_SLAPSERVER_DEPRECATED
				+ "> or <"+DISCO_ELEM_SLAPSERVICE_DEPRECATED+">.");
		}
		
		// Kept so the closing tag can be checked against the same element name.
		String startElem = xmlp.getName();
			
		// parse attributes
		//-----------------

		// 1. address
		address = xmlp.getAttribute(DISCO_ATTR_ADDRESS);
		if (address == null) {
			// Falls back to the deprecated url attribute when address is absent.
			address = xmlp.getAttribute(DISCO_ATTR_URL_DEPRECATED);
		}
		// Addresses shorter than 10 characters are rejected, whichever of the two attributes they
		// came from.
		if ((address == null) || (address.length() < 10)) {
			throw new IllegalArgumentException("Invalid or no data for attribute:"+DISCO_ATTR_URL_DEPRECATED);
		}

		// 2. description
		description = xmlp.getAttribute(DISCO_ATTR_DESCRIPTION);
		// Absent description, service and id become empty strings, so the record never holds null
		// for them.
		if (description == null) {
			description = "";
		}
		
		// 3. service
		service = xmlp.getAttribute(DISCO_ATTR_SERVICE);
		if (service == null) {
			service = "";
		}
		
		// 4. status: 1 = available, 2 = unavailable, 0 = offline
		String stat = xmlp.getAttribute(DISCO_ATTR_STATUS);
		// Absent or "active" gives 1, "unavailable" gives 2, "offline" gives 0; any other value
		// throws.
		if (stat == null) {
			status = ServiceDescription.STATUS_ACTIVE;
		} else if (stat.equals(DISCO_ATTR_STATUS_ACTIVE)) {
			status = ServiceDescription.STATUS_ACTIVE;
		} else if (stat.equals(DISCO_ATTR_STATUS_UNAVAILABLE)) {
			status = ServiceDescription.STATUS_UNAVAILABLE;
		} else if (stat.equals(DISCO_ATTR_STATUS_OFFLINE)) {
			status = ServiceDescription.STATUS_OFFLINE;
		} else {
			throw new IllegalArgumentException("Invalid argument for status attribute: "+stat);
		}
		
		// 5. remoteManagmentAddress
		remoteManagementAddress = xmlp.getAttribute(DISCO_ATTR_REMOTE_MANAGEMENT_ADDRESS);
		if (remoteManagementAddress == null) {
			// Used only when remoteManagementAddress is absent: the deprecated port replaces the
			// part after the last colon of address, e.g. "HTTPS:host:10832" with port "8010" gives
			// "HTTPS:host:8010".
			String port = xmlp.getAttribute(DISCO_ATTR_REMOTE_MANAGEMENT_PORT_DEPRECATED);
			if (port != null) {
				remoteManagementAddress = address.substring(0, address.lastIndexOf(":")) + ":" + port;
			}
		}
		
		// 6. id
		id = xmlp.getAttribute(DISCO_ATTR_ID);
		if (id == null) {
			id = "";
		}
		
		// 7. version
		String version = xmlp.getAttribute(DISCO_ATTR_VERSION);
		// Values shorter than three characters, such as "2", are skipped and keep the default 1.0.
		if ((version != null) && (version.length() >= 3)) {
			try {
				// "2.4" gives major 2 and minor 4. A missing dot or a non-numeric part throws
				// inside the try and is rethrown as IllegalArgumentException.
				versionMajor = Integer.valueOf(version.substring(0, version.indexOf('.')));
				versionMinor = Integer.valueOf(version.substring(version.indexOf('.')+1));
			} catch (Exception e) {
				throw new IllegalArgumentException("Invalid argument in version attribute: "+version);
			}
		}
			
		// parse end tag
		//--------------
		xmlp.next();
		// The event right after the start tag must close the same element, so the element may
		// carry no child content.
		if (!xmlp.isEndTagEvent() || (!xmlp.getName().equals(startElem))) {
			throw new XMLParserException("Expected: Closing "+startElem+" element.");
		}
		
		return new ServiceDescription(address, id, description,
						service, status, versionMajor, versionMinor,
						remoteManagementAddress);
	}
}
