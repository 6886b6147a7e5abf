package de.dravozo.markup;

import de.dravozo.DataObject;
import de.dravozo.xml.XMLParser;
import de.dravozo.xml.XMLParserException;
import de.dravozo.xml.XSDate;
import de.dravozo.xml.XMLWriter;

import java.io.IOException;

/**
 * Reads and writes data objects: &lt;Dat url="..." timeStamp="..."&gt; with one child element per
 * data element. The same members also stand inside &lt;Elem&gt;, &lt;Result&gt; and nested
 * object elements.
 */
public class DataObjectFactory {

	private static final String ATTRIBUTE_URL = "url";
	private static final String ATTRIBUTE_TIMESTAMP = "timeStamp";

	/**
	 * Reads a data object from the parser positioned on its opening tag (Dat, Elem, Result or a
	 * nested object element) and leaves the parser on the matching closing tag.
	 */
	public static final DataObject createDataObject(XMLParser xmlp) throws IllegalArgumentException, XMLParserException, IOException {
		String elementName = xmlp.getName();
		String url = xmlp.getAttribute(ATTRIBUTE_URL);
		DataObject dataObject = (url != null) ? new DataObject(url) : new DataObject();
		if (xmlp.isAttributeThere(ATTRIBUTE_TIMESTAMP))
			dataObject.setTimeStampTZ(xmlp.getAttributeAsDateTZ(ATTRIBUTE_TIMESTAMP));
		xmlp.nextTag();
		while (xmlp.isStartTagEvent()) {
			dataObject.addElement(DataElementFactory.createDataElement(xmlp));
			xmlp.nextTag();
		}
		if (!xmlp.isEndTagEventAndNameEquals(elementName))
			throw new IllegalArgumentException("Closing tag for <" + elementName + "> expected. Position: " + xmlp.getPositionDescription());
		return dataObject;
	}

	/**
	 * Writes the members of the data object into the element the caller has opened.
	 */
	public static final void writeXML(XMLWriter writer, DataObject dataObject) throws IOException {
		writeXML(writer, dataObject, false, 1, null);
	}

	/**
	 * Writes a data object. On level 0 the members are wrapped in &lt;Dat&gt; with the given url
	 * and, if withTimeStamp is set and the object has one, its time stamp; on deeper levels only
	 * the members are written.
	 */
	public static final void writeXML(XMLWriter writer, DataObject dataObject, boolean withTimeStamp, int level, String url) throws IOException {
		if (level == 0) {
			writer.appendOpenElement(DravozoML.DAT_ELEMENT);
			if (url != null)
				writer.appendAttributeProtected(ATTRIBUTE_URL, url);
			if (withTimeStamp && dataObject.getTimeStampTZ() != null)
				writer.appendAttribute(ATTRIBUTE_TIMESTAMP, XSDate.dateTZToXs(dataObject.getTimeStampTZ()));
		}
		for (int cnt = 0; cnt < dataObject.size(); cnt++)
			DataElementFactory.writeXML(writer, dataObject.getElement(cnt));
		if (level == 0)
			writer.appendCloseElement();
	}
}
