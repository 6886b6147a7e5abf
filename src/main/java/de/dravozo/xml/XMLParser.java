package de.dravozo.xml;

import de.dravozo.util.DateTZ;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This class is like a instantly-available, low-level
 * parser which reads a stream of XML from an InputStream
 * or a Reader. It wraps an XmlPullParser and reports
 * parsing events via the constants of this class.
 * If one has already received an opening tag and has to
 * begin with analyizing the child nodes of this element,
 * one would have to write an
 * "if(parser.nextTag() != XMLParser.START_TAG){???}"-
 * block until it could ask a specific tag type or text. 
 * This basic class has no Envelope capabilities but only
 * has an ability to parse basic elements below the root
 * level.
 */
public final class XMLParser {
	/**
	 * These are the same values as the XmlPullParser event constants, so events from xpp are
	 * returned unchanged and can be compared against these.
	 */
	public static final int START_DOCUMENT = 0;
	public static final int END_DOCUMENT   = 1;
	public static final int START_TAG 	   = 2;
	public static final int END_TAG        = 3;
	public static final int TEXT 		   = 4;
	public static final int COMMENT        = 9;
	
	private final XmlPullParser xpp;
	
	
	/**
	 * The standard constructor. Will instantiate
	 * a XmlParser internally. Can only throw an exception
	 * if the Parser could not be installed or
	 * initialized. Further method calls like reading
	 * start tags or text has to be called externally
	 * after calling next() or nextToken()
	 * @throws XMLParserException
	 */
	public XMLParser() throws XMLParserException  {
		// Instanticate parser
		try {
			// Any factory failure, including a missing implementation, becomes an
			// XMLParserException.
			xpp = XmlPullParserFactory.newInstance().newPullParser();
		}
		catch(Exception e) {
			throw new XMLParserException("Error while creating new XML Parser. Root cause: " + e.getMessage());
		}
		// Set features
		try {
			// With namespace processing off, names are reported as written, prefix included, and
			// attributes are looked up by their plain name.
			xpp.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
			// Features the parser does not support are ignored, and parsing continues with its
			// defaults.
			xpp.setFeature("relaxed", true);
		}
		catch(Exception e) {
			// Do nothing
		}
	}
	
	
	/**
	 * Get the value of an current attribute which is
	 * selected by name. (Namespaces should be useless
	 * on most XML payload protocols, as prefixes
	 * should not be used.)
	 * @param attributeName Name of the attribute
	 * @return The attributes value 
	 */
	public String getAttribute(String attributeName)  throws XMLParserException {
		// A null namespace matches unprefixed attributes. The result is null if the attribute is
		// absent on the current start tag.
		return xpp.getAttributeValue(null, attributeName);
	}

	/** 
	 * Get the position description (readable string
	 * containing (approximate) error position in xml).
	 * @return The position within the XML data
	 */
	public String getPositionDescription() {
		return xpp.getPositionDescription();
	}
	
	/**
	 * Gets the attribute value for a attribute name
	 * and tries to retrieve it as <code>boolean</code>.
	 * @return boolean The boolean value
	 * @throws XMLParserException
	 */
	public boolean getAttributeAsBool(String attribute) throws XMLParserException {
		boolean returnValue = false;
		
		String rawBoolean = getAttribute(attribute);
		// Only the exact lowercase literals "true" and "false" are accepted; anything else throws.
		if(rawBoolean.equals("true")) {
			returnValue = true;
		}
		else {
			if(rawBoolean.equals("false")) {
				returnValue = false;
			}
			else {
				throw new XMLParserException("Content is not of type xs:boolean");
			}
		}
		
		return returnValue;
	}
	
	
	/**
	 * Checks if an attribute of a given name can be found. This may make sense, if you don't
	 * know which child elements may occur. Checks for <code>null</code>.
	 * @param attributeName Name of the selected attribute
	 * @return <code>True</code> if the attribute could be found
	 * @throws XMLParserException
	 */
	public boolean isAttributeThere(String attributeName) throws XMLParserException {
		return ((getAttribute(attributeName) != null));
	}
	
	
	/**
	 * Gets the attribute value for attribute name
	 * and tries to retrieve it as <code>byte[]</code> (<code>xs:base64binary</code>).
	 * @return byte[] Byte array from Base64 String 
	 * @throws XMLParserException
	 */
	public byte[] getAttributeAsByteArray(String attribute) throws XMLParserException {
		try {
			// A value that is not valid Base64 arrives as IllegalArgumentException and is rethrown
			// as a parser error.
			return Base64.base64ToByteArray(getAttribute(attribute));
		}
		catch(IllegalArgumentException e) {
			throw new XMLParserException("Content is not of type xs:base64Binary");
		}
	}
	
	
	/**
	 * Gets the attribute value for an attribute
	 * name and tries to retrieve it as <code>xs:dateTime</code> (<code>DateTZ</code>).
	 * @return DateTZ Extended java.util.Date ( <code>xs:dateTime</code>) which adds niceties
	 * like Timezone (Offset) suppoprt.
	 * @throws XMLParserException
	 */
	public DateTZ getAttributeAsDateTZ(String attribute) throws XMLParserException {
		try {
			// A value that XSDate cannot read arrives as IllegalArgumentException and is rethrown
			// as a parser error.
			return XSDate.xsToDateTZ(getAttribute(attribute));
		}
		catch(IllegalArgumentException e) {
			throw new XMLParserException("Content is not of type xs:date");
		}
	}
	
	
	/**
	 * Gets the attribute value for an attribute
	 * name and tries to retrieve it as <code>xs:double</code> (<code>Double</code>).
	 * @return Double Double object
	 * @throws XMLParserException
	 */
	public Double getAttributeAsDouble(String attribute) throws XMLParserException {
		Double returnValue = null;
		
		try {
			// Try to create a number from input String
			returnValue = new Double(Double.parseDouble(getAttribute(attribute)));
		}
		catch(NumberFormatException formatException) {
			// Check for non-number values
			String parsedNumberLiteral = getAttribute(attribute);
			// Java does not parse the XML Schema spellings of infinity, so "INF" and "-INF" are
			// mapped here; e.g. "-INF" gives Double.NEGATIVE_INFINITY.
			if(parsedNumberLiteral.equals("INF")) {
				returnValue = new Double(Double.POSITIVE_INFINITY);
			}
			else {
				if(parsedNumberLiteral.equals("-INF")) {
					returnValue = new Double(Double.NEGATIVE_INFINITY);
				}
				else {
					if(parsedNumberLiteral.equals("NaN")) {
						returnValue = new Double(Double.NaN);
					}
					else {
						// If every conversion failed, throw exception
						throw new XMLParserException("Content is not of type xs:double");
					}
				}
			}
		}
		
		return returnValue;
	}
	
	
	/**
	 * Gets the attribute value for attribute name
	 * and tries to retrieve it as <code>xs:integer</code> (<code>int</code>).
	 * @return int Int value
	 * @throws XMLParserException
	 */
	public int getAttributeAsInt(String attribute) throws XMLParserException {
		int returnValue = 0;
		
		try {
			// Values outside the int range fail as well, e.g. "2147483648".
			returnValue = Integer.parseInt(getAttribute(attribute));
		}
		catch(NumberFormatException e) {
			throw new XMLParserException("Content is not of type xs:integer");
		}
		
		return returnValue;
	}

	
	/**
	 * Get the XML Token type the parser is currently seeing (event).
	 * @return Token type
	 */
	public int getEventType() throws XMLParserException {
		try {
			return xpp.getEventType();
		}
		catch(XmlPullParserException e) {
			throw new XMLParserException(e.getMessage());
		}
	}
	
	
	/**
	 * Get the name of the current tag (including closing tags).
	 * @return Tag name
	 */
	public String getName() {
		return xpp.getName();
	}
	
	
	/**
	 * Returns the text between a opening and closing tag.
	 * @return Text content of an element
	 */
	public String getText() {
		return xpp.getText();
	}
	
	
	/**
	 * Checks for ending document event.
	 */
	public boolean isEndDocumentEvent() throws XMLParserException {
		boolean returnValue = true;
		
		try {
			returnValue = (xpp.getEventType() == XMLParser.END_DOCUMENT);
		}
		catch(XmlPullParserException e) {
			throw new XMLParserException(e.getMessage());
		}
		
		return returnValue;
	}
	

	/**
	 * Checks for an end tag event.
	 */
	public boolean isEndTagEvent() throws XMLParserException {
		boolean returnValue = true;
		
		try {
			returnValue = (xpp.getEventType() == XMLParser.END_TAG);
		}
		catch(XmlPullParserException e) {
			throw new XMLParserException(e.getMessage());
		}
				
		return returnValue;
	}
	
	
	public boolean isEndTagEventAndNameEquals(String name) throws XMLParserException {
		boolean returnValue = true;
		
		try {
			// getName returns the tag name on an end tag too, so this checks the element being
			// closed.
			returnValue = (xpp.getEventType() == XMLParser.END_TAG && xpp.getName().equals(name));
		}
		catch(XmlPullParserException e) {
			throw new XMLParserException(e.getMessage());
		}
				
		return returnValue;
	}
	
	
	public boolean isStartTagEvent() throws XMLParserException {
		boolean returnValue = true;
		
		try {
			returnValue = (xpp.getEventType() == XMLParser.START_TAG);
		}
		catch(XmlPullParserException e) {
			throw new XMLParserException(e.getMessage());
		}
				
		return returnValue;
	}
	

	
	public boolean isStartTagEventAndNameEquals(String name) throws XMLParserException {
		boolean returnValue = true;
		
		try {
			returnValue = (xpp.getEventType() == XMLParser.START_TAG && xpp.getName().equals(name));
		}
		catch(XmlPullParserException e) {
			throw new XMLParserException(e.getMessage());
		}
				
		return returnValue;
	}
	
	
	/**
	 * Checks if the parser recognizes a text.
	 * @return <b>True</b> if the parser recognized a text piece
	 * @throws XMLParserException
	 */
	public boolean isTextEvent() throws XMLParserException {
		boolean returnValue = true;
		
		try {
			returnValue = (xpp.getEventType() == XMLParser.TEXT);
		}
		catch(XmlPullParserException e) {
			throw new XMLParserException(e.getMessage());
		}
				
		return returnValue;
	}
	
	
	/**
	 * Gets the next parsing event. This is generically 
	 * retrieved via next() and returned via the
	 * according constants of this class.
	 * @return Returns one of the parsing events. This can be:
	 * XMLParser.START_DOCUMENT, XMLParser.START_TAG, XMLParser.END_TAG,
	 * XMLParser.END_DOCUMENT, XMLParser.TEXT
	 * @throws XMLParserException
	 */
    public int next() throws XMLParserException, IOException {
    	try {
    		// Text events are reported as well, including whitespace between tags; nextTag skips
    		// that.
    		return xpp.next();
    	}
    	catch(XmlPullParserException e) {
    		throw new XMLParserException(e.getMessage());
    	}
    }
    
    
    /**
	 * Gets the next parsing event. This 
	 * obtains the next opening/closing tag, skipping whitespace.
	 * @return Either <code>XMLParser.START_TAG</code> or <code>XMLParser.END_TAG</code>
	 * @throws XMLParserException
	 */
    public int nextTag() throws XMLParserException, IOException {
    	try {
    		// As defined by XmlPullParser, non-whitespace text or any other event before the next
    		// tag raises an exception, which is wrapped here.
    		return xpp.nextTag();
    	}
    	catch(XmlPullParserException e) {
    		throw new XMLParserException(e.getMessage());
    	}
    }
    
    
    /**
	 * Gets the next parsing event. This allows for 
	 * retrieving COMMENTs and other event types.
	 * @return Next XmlPullParser event. 
	 * @throws XMLParserException
	 */
    public int nextToken() throws XMLParserException, IOException {
    	try {
    		// Unlike next, this also reports comments, processing instructions and similar tokens,
    		// e.g. COMMENT.
    		return xpp.nextToken();
    	}
    	catch(XmlPullParserException e) {
    		throw new XMLParserException(e.getMessage());
    	}
    }
    
    
    /** 
     * Set the input stream to be fed into the XML parser (read as UTF-8).
     * To begin parsing, call next/nextTag/nextToken.
     * @param inputStream Data to be parsed
     * @throws XMLParserException
     */
    public void setInput(InputStream inputStream) throws XMLParserException {
		try {
			// The encoding is fixed to UTF-8 instead of being taken from the input's declaration.
			xpp.setInput(inputStream, "UTF-8");
		} 
		catch(XmlPullParserException e) {
			throw new XMLParserException(e.getMessage());
		}    	
    }

    
    /** 
     * Set the reader to be fed into the XML parser.
     * To begin parsing, call next/nextTag/nextToken.
     * @param data Data to be parsed
     * @throws XMLParserException
     */	
    public void setInput(Reader data) throws XMLParserException {
		try {
			// A Reader already supplies characters, so no encoding applies.
			xpp.setInput(data);
		} 
		catch(XmlPullParserException e) {
			throw new XMLParserException(e.getMessage());
		}    	
    }


	/**
	 * Get the amount of attributes, available at the current position.
	 * @return Amount of attributes
	 */
	public int getAttributeCount() {
		return xpp.getAttributeCount();
	}


	/**
	 * Get the value of an specific attribute referenced by array-like position. 
	 * @param position Positions of the attribute
	 * @return Attribute value
	 */
	public String getAttributeValue(int position) {
		// position ranges from 0 to getAttributeCount() - 1.
		return xpp.getAttributeValue(position);
	}


	/**
	 * Get the name of an specific attribute referenced via position. 
	 * @param position Positions of the attribute
	 * @return Attribute name
	 */
	public String getAttributeName(int position) {
		return xpp.getAttributeName(position);
	}
    

}
