/*
 * Checks the dravozo markup layer. Each element type's XML must build an equal type object, and an
 * Object interface takes its characteristic and descriptions from attributes and comments. A
 * DataObject holding every element kind must survive writing to XML and parsing back, and broken
 * XML must raise XMLParserException. The test also checks MD5 and SHA-256 digests and XSDate round
 * trips.
 */
package de.dravozo;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.security.MessageDigest;
import java.util.Date;

import org.junit.Test;

import de.dravozo.extra.MD5;
import de.dravozo.extra.SHA256;
import de.dravozo.markup.DataObjectFactory;
import de.dravozo.markup.DravozoElementFactory;
import de.dravozo.markup.InterfaceFactory;
import de.dravozo.types.*;
import de.dravozo.xml.XMLParser;
import de.dravozo.xml.XMLParserException;
import de.dravozo.xml.XSDate;

public class MarkupTest {

	/**
	 * nextTag moves the parser onto the first start tag, where the factories expect to begin
	 * reading.
	 */
	private static XMLParser parse(String xml) throws Exception {
		XMLParser xmlp = new XMLParser();
		xmlp.setInput(new StringReader(xml));
		xmlp.nextTag();
		return xmlp;
	}

	@Test
	public void typesFromMarkup() throws Exception {
		// Markup without a required attribute must equal an object built with true as the third
		// argument; only Activity sets required='false'. In Enumeration, the @enum comment gives P
		// the text "Park", and D, with no comment, gets "".
		Object[][] table = {
			{"<Absolute name='v' unit='km/h' min='0' max='300'/>", new Absolute("v", null, true, "km/h", 0.0, 300.0, null)},
			{"<Activity name='on' required='false'/>", new Activity("on", null, false)},
			{"<Alternative name='a'><Choice typeRef='X'/><Choice typeRef='Y'/></Alternative>", new Alternative("a", null, true, new String[] {"X", "Y"})},
			{"<Binary name='b' contentType='image/png'/>", new Binary("b", null, true, "image/png")},
			{"<Enumeration name='g'><!-- @enum P Park --><Member id='P'/><Member id='D'/></Enumeration>", new Enumeration("g", null, true, new String[][] {{"P", "D"}, {"Park", ""}})},
			{"<ListEntity name='l' typeRef='T'/>", new ListEntity("l", null, true, "T")},
			{"<ObjectEntity name='o' typeRef='T'/>", new ObjectEntity("o", null, true, "T")},
			{"<Relative name='r' min='0' max='1' minLabel='lo' maxLabel='hi'/>", new Relative("r", null, true, 0.0, 1.0, "lo", "hi", null)},
			{"<Text name='t' regExp='[a-z]*'/>", new Text("t", null, true, "[a-z]*")},
			{"<Time name='ts' isLocalTime='true'/>", new Time("ts", null, true, true)},
		};
		for (Object[] row : table)
			assertEquals(row[0].toString(), row[1], DravozoElementFactory.createElement(parse((String) row[0]), null));

		ObjectInterface iface = (ObjectInterface) InterfaceFactory.createInterface(parse(
				"<Object url='Speed' characteristic='event'><!-- @param v Vehicle speed --><Absolute name='v' unit='km/h'/></Object>"));
		assertEquals(ObjectInterface.CHARACTERISTIC_EVENT, iface.getCharacteristic());
		assertEquals("Vehicle speed", ((Absolute) iface.elementsMember().nextElement()).getDescription());
	}

	@Test
	public void dataRoundTrip() throws Exception {
		DataObject nested = new DataObject("Car.pos");
		nested.addElement(new DataElement("lat", 48.1, 0));
		DataObjectList list = new DataObjectList();
		list.addObject(new DataObject(nested));
		// The list's single entry has its URL cleared, so it is written without one.
		list.getObject(0).setUrl(null);
		DataObject dataObject = new DataObject("Car");
		dataObject.setTimeStamp(new Date(1700000000000L));
		// Each pair is a value and the type code passed to DataElement, making e0 to e10, with e10
		// holding null. The string holds <, &, quotes and a non-ASCII letter to exercise escaping
		// and UTF-8.
		Object[][] elements = {{12.5, 0}, {true, 1}, {nested, 2}, {new byte[] {1, 2, 3}, 3}, {"D", 4},
				{list, 5}, {nested, 6}, {0.25, 7}, {"a<b & \"c\" \u00e9", 8}, {new Date(1700000000000L), 9}, {null, 0}};
		for (int i = 0; i < elements.length; i++)
			dataObject.addElement(new DataElement("e" + i, elements[i][0], (Integer) elements[i][1]));
		dataObject.addElement(new DataElement("err", null, 0, DataElement.STATE_ERROR, "sensor"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		de.dravozo.util.DataObjectUtil.writeDataObjectToXML(out, dataObject, false);
		// Decoding as UTF-8 keeps the non-ASCII letter intact.
		DataObject back = DataObjectFactory.createDataObject(parse(out.toString("UTF-8")));
		// Text forms are compared, then the error state and timestamp are checked separately.
		assertEquals(dataObject.toString(), back.toString());
		assertEquals(DataElement.STATE_ERROR, back.getElement("err").getState());
		assertEquals(dataObject.getTimeStamp(), back.getTimeStamp());
	}

	@Test(expected = XMLParserException.class)
	public void malformedXml() throws Exception {
		// <Absolute> is never closed before </Dat>, so the end tags do not match.
		DataObjectFactory.createDataObject(parse("<Dat url='x'><Absolute name='a' value='1'></Dat>"));
	}

	@Test
	public void digests() throws Exception {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.byteArrayToHexString(MD5.calculateDigest("abc")));
		// The SHA-256 digest is printed with MD5's hex helper.
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", MD5.byteArrayToHexString(SHA256.calculateDigest("abc")));
		// every byte of a non-ASCII password is hashed
		assertArrayEquals(MessageDigest.getInstance("MD5").digest("pässwort".getBytes()), MD5.calculateDigest("pässwort"));
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("pässwort".getBytes()), SHA256.calculateDigest("pässwort"));
	}

	@Test
	public void xsDatesRoundTrip() {
		// date only, time without zone, and a century year that is no leap year
		assertEquals("2024-05-17", XSDate.dateTZToXs(XSDate.xsToDateTZ("2024-05-17")));
		// A time without a zone comes back with milliseconds and a Z appended.
		assertEquals("12:34:56.000Z", XSDate.dateTZToXs(XSDate.xsToDateTZ("12:34:56")));
		// 2100 is divisible by 100 but not by 400, so it has no 29 February and 1 March stays 1
		// March.
		assertEquals("2100-03-01T00:00:00.000Z", XSDate.dateTZToXs(XSDate.xsToDateTZ("2100-03-01T00:00:00Z")));
	}
}
