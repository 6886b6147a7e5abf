package de.dravozo.discovery.impl;

import de.dravozo.discovery.ServiceInquiry;
import de.dravozo.markup.DravozoML;

/**
 * This class is responsible for generating a ServiceInquiry XML string.
 *
 * Example ServiceInquiry XML String:
 * <pre>
 * &lt;ServiceInquiry service="CrusherControl" version="2"/&gt;
 * </pre>
 */
public class ServiceInquiryFactory {

	/** Service Discovery: Service Inquiry XML Element Name. */
	public static final String DISCO_ELEM_SERVICEINQUIRY = "ServiceInquiry";
	
	/** Service Discovery, Attribute: Service Identification (optional, may be omitted). */
	public static final String DISCO_ATTR_ID = "id";
	/** Service Discovery, Attribute: Service Name. */
	public static final String DISCO_ATTR_SERVICE = "service";
	/** Service Discovery, Attribute: Major Protocol Version Number. */
	public static final String DISCO_ATTR_VERSION = "version";

	/**
	 * Returns a new String containing the XML representation of
	 * the given <code>ServiceInquiry</code> instance.
	 * <p> 
	 * The attributes in the result are lexicographically ordered. 
	 */
	public static final String toXML(ServiceInquiry serviceInquiry) {
		 
		// 200 is only the initial capacity; the buffer grows for longer values.
		StringBuffer buf = new StringBuffer(200);
		buf.append("<");
		buf.append(DISCO_ELEM_SERVICEINQUIRY);
		// Each attribute is written only when its value is non-null. The order id, service,
		// version keeps the output lexicographically sorted as documented; keep that order when
		// adding attributes.
		if (serviceInquiry.getServiceID() != null) { 
			buf.append(DravozoML.attributeToXML(DISCO_ATTR_ID, serviceInquiry.getServiceID()));
		}
		if (serviceInquiry.getServiceName() != null) {
			buf.append(DravozoML.attributeToXML(DISCO_ATTR_SERVICE, serviceInquiry.getServiceName()));
		}
		if (serviceInquiry.getMajorVersion() != null) {
			buf.append(DravozoML.attributeToXML(DISCO_ATTR_VERSION, serviceInquiry.getMajorVersion().toString()));
		}
		// The element is always self-closing; with all three values null the result is just the
		// element name in a self-closing tag.
		buf.append("/>");
		
		return buf.toString();
	}
}
