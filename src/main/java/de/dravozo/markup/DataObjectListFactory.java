package de.dravozo.markup;

import de.dravozo.DataObjectList;
import de.dravozo.xml.XMLParser;
import de.dravozo.xml.XMLParserException;
import de.dravozo.xml.XMLWriter;

import java.util.Vector;

/**
 * Utility class to generate DataObjects from
 * XML or write DataObjects to XML
 */
public class DataObjectListFactory {
	
	// List element
	private static final String LIST_ELEMENT = "List";
	
	// List element's attributes
	private static final String LIST_ATTRIBUTE_NAME = "name";
	
	// Elem
	private static final String ELEM_ELEMENT = "Elem";
	

/**
 * Creates a list of DataObjects from XML
 * @param xmlp Parser which currently points to a List tag
 */
public static final DataObjectList createObjectList(XMLParser xmlp) throws IllegalArgumentException, XMLParserException, java.io.IOException {
	
	Vector listElements = new Vector();

	// Must point to a List tag event
	if (!xmlp.isStartTagEventAndNameEquals(LIST_ELEMENT)) 
		throw new IllegalArgumentException("Opening tag for <"+LIST_ELEMENT+"> expected");
	
	// Get mandatory attributes
	String dummyAttr = xmlp.getAttribute(LIST_ATTRIBUTE_NAME);
	// The name attribute must be present, but its value is not stored in the resulting list.
	if (dummyAttr==null)
		throw new IllegalArgumentException("Mandatory attribute "+LIST_ATTRIBUTE_NAME+" not existing");

	// Next tag ..
	xmlp.nextTag();
	
	// Counts visited Elem tags (not evaluated)
	int elemCnt = 1;
	
	// One or more elements?
	if (xmlp.isStartTagEventAndNameEquals(ELEM_ELEMENT)) {
		// Both start and end Elem events keep the loop going, so a run of consecutive Elem
		// elements is consumed; only start events produce a list entry. If there is no Elem at
		// all, the parser is already on the next tag and goes straight to the List closing check.
		while (xmlp.isStartTagEventAndNameEquals(ELEM_ELEMENT) || xmlp.isEndTagEventAndNameEquals(ELEM_ELEMENT)) {
			// Create element from Elem tag
			if (xmlp.isStartTagEvent()) {
				// The parser is on the Elem start tag when the element factory is called.
				listElements.addElement(DataObjectFactory.createDataObject(xmlp));
			}
			// Next tag
			xmlp.nextTag();
			elemCnt++;
		}
	}

	// Must point to a List closing tag
	if (!xmlp.isEndTagEventAndNameEquals(LIST_ELEMENT)) 
		throw new IllegalArgumentException("Closing tag for <"+LIST_ELEMENT+"> expected");
	
	return new DataObjectList(listElements);
}


/**
 * Writes a list of DataObjects as a List element
 * @param writer XMLWriter to write the list into
 * @param dataObjectList list holding the elements to write (may be null)
 * @param memberName value of the name attribute
 */
public static final void writeXML(XMLWriter writer, DataObjectList dataObjectList, String memberName) throws java.io.IOException {

	writer.appendOpenElement(LIST_ELEMENT);
	writer.appendAttribute(LIST_ATTRIBUTE_NAME,memberName);
	// A null list still writes a List element carrying only the name attribute.
	if (dataObjectList!=null)
	{
		for (int cnt=0; cnt<dataObjectList.size(); cnt++)
		{
			// Each element is wrapped in its own Elem element, which is the shape the reader loop
			// expects.
			writer.appendOpenElement(ELEM_ELEMENT);
			DataObjectFactory.writeXML(writer, dataObjectList.getObject(cnt));
			writer.appendCloseElement();
		}
	}
	// This closes the List element opened at the start of this method.
	writer.appendCloseElement();

}


}
