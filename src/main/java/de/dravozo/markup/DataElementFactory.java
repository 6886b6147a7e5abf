/*
 * Converts between data elements and their XML form. createDataElement maps the element name to a
 * type number. It then either hands nested content to another factory (lists to
 * DataObjectListFactory, objects to DataObjectFactory) or reads the value attribute into a typed
 * Java value and requires an immediate closing tag. writeXML reverses this: type 5 goes wholly to
 * the list writer, and types 2 and 6 are written with their members as children.
 */
package de.dravozo.markup;

import de.dravozo.DataElement;
import de.dravozo.xml.XMLParser;
import de.dravozo.xml.XMLParserException;
import de.dravozo.xml.XMLWriter;

import java.io.IOException;

/**
 * Reads and writes data elements. The element is named after its DRAVOZO type (lists use
 * &lt;List&gt;) and carries name, value and optional msg attributes; an element without value
 * has no data, or state="error". Object entities and alternatives hold their members as
 * children.
 */
public class DataElementFactory {

	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_VALUE = "value";
	private static final String ATTRIBUTE_MSG = "msg";
	private static final String ATTRIBUTE_URL = "url";
	private static final String ATTRIBUTE_STATE = "state";
	private static final String STATE_ERROR = "error";
	private static final String LIST_ELEMENT = "List";

	public static final DataElement createDataElement(XMLParser xmlp) throws IllegalArgumentException, XMLParserException, IOException {
		String elementName = xmlp.getName();
		int type = -1;
		// All ten type names are compared; a later match overwrites an earlier one, and the
		// element name List forces type 5 afterwards.
		for (int cnt = 0; cnt < 10; cnt++) {
			if (DravozoElementFactory.getDravozoTypeAsString(cnt).equals(elementName))
				type = cnt;
		}
		if (LIST_ELEMENT.equals(elementName))
			type = 5;
		if (type < 0)
			throw new IllegalArgumentException("Illegal data element <" + elementName + ">. Position: " + xmlp.getPositionDescription());
		String name = xmlp.getAttribute(ATTRIBUTE_NAME);
		if (name == null)
			throw new IllegalArgumentException("Attribute \"" + ATTRIBUTE_NAME + "\" for <" + elementName + "> expected. Position: " + xmlp.getPositionDescription());
		String msg = xmlp.getAttribute(ATTRIBUTE_MSG);

		// Lists and objects return at once, with their children read by the list or object
		// factory.
		if (type == 5)
			return new DataElement(name, DataObjectListFactory.createObjectList(xmlp), type, DataElement.STATE_OK, msg);
		if (type == 2 || type == 6)
			return new DataElement(name, DataObjectFactory.createDataObject(xmlp), type, DataElement.STATE_OK, msg);

		Object value = null;
		if (xmlp.isAttributeThere(ATTRIBUTE_VALUE)) {
			switch (type) {
				case 0:
					try {
						// Type 0 is tried as a whole number first. Text such as "2.5" makes
						// parseLong throw, and the catch falls through to case 7, so the value is
						// read as a Double.
						value = wholeNumber(xmlp.getAttribute(ATTRIBUTE_VALUE));
						break;
					}
					catch (NumberFormatException notWhole) {
						// read as Double below
					}
				case 7: value = xmlp.getAttributeAsDouble(ATTRIBUTE_VALUE); break;
				case 1: value = Boolean.valueOf(xmlp.getAttributeAsBool(ATTRIBUTE_VALUE)); break;
				case 3: value = xmlp.getAttributeAsByteArray(ATTRIBUTE_VALUE); break;
				case 9: value = xmlp.getAttributeAsDateTZ(ATTRIBUTE_VALUE); break;
				default: value = xmlp.getAttribute(ATTRIBUTE_VALUE);
			}
		}
		// A present value means OK. Otherwise state="error" gives STATE_ERROR, and anything else,
		// including no state attribute, gives STATE_NODATA.
		int state = (value != null) ? DataElement.STATE_OK
				: (STATE_ERROR.equals(xmlp.getAttribute(ATTRIBUTE_STATE)) ? DataElement.STATE_ERROR : DataElement.STATE_NODATA);
		// Simple elements must be empty, so the very next tag has to be their own closing tag.
		xmlp.nextTag();
		if (!xmlp.isEndTagEventAndNameEquals(elementName))
			throw new IllegalArgumentException("Closing tag for <" + elementName + "> expected. Position: " + xmlp.getPositionDescription());
		return new DataElement(name, value, type, state, msg);
	}

	/**
	 * An Absolute value written without fraction or exponent: an Integer, or a Long where it does
	 * not fit. Throws NumberFormatException for any other text.
	 */
	public static final Object wholeNumber(String value) throws NumberFormatException {
		long whole = Long.parseLong(value);
		// Casting to int and comparing keeps the value exact: 7 gives Integer 7, while 3000000000
		// differs from its int cast and becomes a Long.
		return (whole == (int) whole) ? (Object) Integer.valueOf((int) whole) : Long.valueOf(whole);
	}

	public static final void writeXML(XMLWriter writer, DataElement dataElement) throws IOException {
		int type = dataElement.getType();
		if (type == 5) {
			// Lists delegate the whole element, including its name, and pass null when the element
			// holds no value.
			DataObjectListFactory.writeXML(writer, dataElement.hasValue() ? dataElement.getValueAsDataObjectList() : null, dataElement.getName());
			return;
		}
		writer.appendOpenElement(DravozoElementFactory.getDravozoTypeAsString(type));
		writer.appendAttributeProtected(ATTRIBUTE_NAME, dataElement.getName());
		if (dataElement.getMsg() != null)
			writer.appendAttributeProtected(ATTRIBUTE_MSG, dataElement.getMsg());
		if (type == 2 || type == 6) {
			if (dataElement.hasValue()) {
				if (dataElement.getValueAsDataObject().getUrl() != null)
					writer.appendAttributeProtected(ATTRIBUTE_URL, dataElement.getValueAsDataObject().getUrl());
				DataObjectFactory.writeXML(writer, dataElement.getValueAsDataObject());
			}
		}
		else if (dataElement.hasValue())
			writer.appendAttributeProtected(ATTRIBUTE_VALUE, dataElement.getValueAsString());
		else if (dataElement.getState() == DataElement.STATE_ERROR)
			writer.appendAttribute(ATTRIBUTE_STATE, STATE_ERROR);
		writer.appendCloseElement();
	}
}
