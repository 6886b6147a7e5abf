package de.dravozo.util;

import de.dravozo.DataElement;
import de.dravozo.DataObject;
import de.dravozo.markup.DataElementFactory;
import de.dravozo.markup.DataObjectFactory;
import de.dravozo.xml.XMLParser;
import de.dravozo.xml.XMLParserException;
import de.dravozo.xml.XMLWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class provides additional methods to
 * read Data Objects and Data Elements from a XML source
 * or to write them to a XML source.
 */
public class DataObjectUtil {
	/**
	 * Reads a data object from a XML source.
	 * The XML source is presented using a <code>Inputstream</code> to
	 * read from. The <code>Inputstream</code> has to be currently positioned
	 * at the beginning of the root DataElement (i.e. with a XML Text Stream like
	 *<Dat>...</DataElement></Dat>, the Stream has to be currently positioned
	 * at <Dat>). An initialized <code>XMLParser</code> will be used internally to
	 * parse the XML at low-level.
	 * @param xmlStream An Inputstream that provides XML data
	 * @return A fully initialized <code>DataObject</code> instance based on the XML
	 */
	public static DataObject createDataObjectFromXML(InputStream xmlStream) throws IOException, IllegalArgumentException {
		// Get parser
		XMLParser parser = null;
		// Setup failures surface as IOException, while malformed content below surfaces as
		// IllegalArgumentException; an IOException thrown while reading the stream passes through
		// unchanged.
		try {
			parser = new XMLParser();
			parser.setInput(xmlStream);
		}
		catch(XMLParserException xmlpe) {
			throw new IOException("XML parser cound not be initialized with the given input stream. Root cause: " + xmlpe.getMessage());
		}
		// Start top-level <Dat> parsing
		try {
			// Check for <Dat> element
			if(parser.next() != XMLParser.START_TAG || !parser.getName().equals("Dat")) {
				// The first event must be a start tag named exactly "Dat". The match is
				// case-sensitive, and with namespace processing off a prefixed name such as
				// "x:Dat" does not match.
				throw new IllegalArgumentException("Input stream not positioned on an opening <Dat>");
			}
			// Read DataObject
			return DataObjectFactory.createDataObject(parser);
		}
		catch(XMLParserException e) {
			// A parse error inside the object is reported as bad input rather than as an I/O
			// failure.
			throw new IllegalArgumentException("XML parsing error. Root cause: " + e.getMessage());
		}
	}
	
	
	/**
	 * Writes a <code>DataObject</code> to an <code>Outputstream</code>
	 * using a Writer. All nested elements of the <code>DataObject</code>
	 * will be transformed to XML. The result will be written to the 
	 * <code>Outputstream</code> in XML format. One may set the
	 * flag flagFormatPretty to write the data using
	 * the Writers ENVELOPE_PRETTY mode (a CRLF after every line and some 
	 * identation for readability); otherwise ENVELOPE_RAW is used.   
	 * @param out The Outputstream the Writer will be writing data to
	 * @param dataObject The DataObject to be written (must not be <code>null</code>)
	 * @param flagFormatPretty With this flag one can choose if the XML output should be
	 *  formatted in a more pretty way
	 * @throws IOException
	 * @throws IllegalArgumentException Thrown if the data object passed by argument is <code>null</code>
	 */
	public static void writeDataObjectToXML(OutputStream out, DataObject dataObject, boolean flagFormatPretty) throws IOException, IllegalArgumentException {
		// The null check comes first, so no writer is built for rejected input.
		if(dataObject == null) {
			throw new IllegalArgumentException("Null as argument for the data object not allowed");
		}
		// Create required writer
		int writerMode = XMLWriter.ENVELOPE_RAW;
		if(flagFormatPretty) {
			writerMode = XMLWriter.ENVELOPE_PRETTY;
		}
		// The stream passed in is not closed here and stays open for the caller.
		XMLWriter writer = new XMLWriter(out, writerMode);
		// Write data object to XML
		DataObjectFactory.writeXML(writer, dataObject, true, 0, dataObject.getUrl());
	}
	
	
	/**
	 * Reads a data element from a XML source,
	 * setups a new data element and returns it.
	 * This will only work, if it is possible to
	 * resolve the instance via DataElementFactory.
	 * The XML source is presented using a <code>Inputstream</code> to
	 * read from. The <code>Inputstream</code> has to be currently positioned
	 * at the beginning of the Data Element (i.e. with a XML Text Stream like
	 * <Substance>...</Substance>, the Stream has to be currently positioned
	 * at <Substance>). An initialized <code>XMLParser</code> will be used internally to
	 * parse the XML at low-level.
	 * @param xmlStream An Inputstream that provides XML data
	 * @return A fully initialized <code>DataElement</code> instance based on the XML
	 */
	public static DataElement createDataElementFromXML(InputStream xmlStream) throws IOException, IllegalArgumentException {
		// Get parser
		XMLParser parser = null;
		try {
			parser = new XMLParser();
			parser.setInput(xmlStream);
		}
		catch(XMLParserException xmlpe) {
			throw new IOException("XML parser cound not be initialized with the given input stream. Root cause: " + xmlpe.getMessage());
		}
		// Start parsing
		try {
			// Check for first <element>
			if(parser.next() != XMLParser.START_TAG) {
				// Any start tag is accepted and its name is not checked, so resolving the element
				// type is left to DataElementFactory.
				throw new IllegalArgumentException("Input stream not positioned on an opening element.");
			}
			// Read DataElement
			return DataElementFactory.createDataElement(parser);
		}
		catch(XMLParserException e) {
			throw new IllegalArgumentException("XML parsing error. Root cause: " + e.getMessage());
		}	
	}
	

	/**
	 * Writes a <code>DataElement</code> to a <code>Outputstream</code>
	 * using a Writer. All nested elements of the <code>DataElement</code>
	 * will be transformed to XML. The result will be written to the 
	 * <code>Outputstream</code> in XML format. One may set the
	 * flag flagFormatPretty to write the data using
	 * the Writers ENVELOPE_PRETTY mode (a CRLF after every line and some 
	 * identation for readability); otherwise ENVELOPE_RAW is used.   
	 * @param out The Outputstream the Writer will be writing data to
	 * @param dataElement The DataElement to be written (must not be <code>null</code>)
	 * @param flagFormatPretty With this flag one can choose if the XML output should be
	 *  formatted in a more pretty way
	 * @throws IOException
	 * @throws IllegalArgumentException Thrown if the data element passed by argument is <code>null</code>
	 */
	public static void writeDataElementToXML(OutputStream out, DataElement dataElement, boolean flagFormatPretty) throws IOException, IllegalArgumentException {
		// The null check comes first, so no writer is built for rejected input.
		if(dataElement == null) {
			throw new IllegalArgumentException("Null as argument for the data element not allowed");
		}
		// Create required writer
		int writerMode = XMLWriter.ENVELOPE_RAW;
		if(flagFormatPretty) {
			writerMode = XMLWriter.ENVELOPE_PRETTY;
		}
		XMLWriter writer = new XMLWriter(out, writerMode);
		// Write data element to XML and close the writer
		DataElementFactory.writeXML(writer, dataElement);
        // Closing flushes the buffer and closes the OutputStreamWriter, which also closes the
        // caller's stream, so out cannot be written to afterwards.
        writer.close();
	}
	
	
}
