package de.dravozo.xml;

import de.dravozo.transport.TransportConnection;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Stack;

/**
 * This class is like a instantly-available, low-level
 * writer which operates on OutputStreams and writes to
 * a stream of XML. Either use this class for manually
 * generating XML-like streams rather than maintaining
 * them in memory or pass a DataObjectContainer-implementing
 * class to write the XML-stream into a OutputStream.
 * The XMLWriter takes care of envelope formatting
 * (plain, padded, pretty or raw).
 * The protected append methods check for special symbols
 * (like &lt; &amp; and so on) and escape them on their own.
 */
public final class XMLWriter {
	
	public static final int ENVELOPE_PLAIN = 0;
	public static final int ENVELOPE_PADDED = 1;
	public static final int ENVELOPE_PRETTY = 2;
	public static final int ENVELOPE_RAW = 3;
	
	private static final String XML_OPEN = "<";
	private static final String XML_DASHCLOSE = "/>";
	private static final String XML_OPENDASH = "</";
	private static final String XML_CLOSE = ">";
	private static final String XML_COMMENTOPEN = "<!-- ";
	private static final String XML_COMMENTCLOSE = " -->";
	
	private int protocolMajorVersion = 1;
	private int protocolMinorVersion = 3;
	
	/**
	 * When elementClosed is false, "<name" and any attributes are written but the closing '>' is
	 * still pending. When elementEmpty is true, the element has no content yet and can end as
	 * "/>".
	 */
	private boolean elementEmpty = true;
	private boolean elementClosed = true;
	
	private int envelopeType;
	private final OutputStream outputStream;
	private Writer writer;
	/**
	 * Output collects here and only reaches the stream on flush, when the root element closes, or
	 * on close.
	 */
	private StringBuffer buf;
	private Stack elementStack;
	private String currentWhitespaces;
	private final TransportConnection transportConnection;
	
	
	/**
	 * Creates the XML Writer for writing on
	 * a transport connection and using its output stream.
	 * @param transportConnection Connection to use
	 * @param envelopeType Type of envelope
	 * @throws IOException
	 */
	public XMLWriter(TransportConnection transportConnection, int envelopeType) throws IOException {
		// The writer wraps the connection's stream while outputStream stays null; each flush that
		// writes data notifies the connection.
		this.init(transportConnection.getOutputStream(), envelopeType);
		this.outputStream = null;
		this.transportConnection = transportConnection;
	}
	
	
	/**
	 * Creates the XML Writer for writing on
	 * a output stream and setting protocol to default.
	 * @param out Stream to write on
	 * @param envelopeType Type of envelope
	 * @throws IOException
	 */
	public XMLWriter(OutputStream out, int envelopeType) throws IOException {
		this.init(out, envelopeType);
		this.outputStream = out;
		this.transportConnection = null;
	}
	

	/**
	 * Creates the XML Writer for writing on
	 * a output stream.
	 * @param out Stream to write on
	 * @param envelopeType Type of envelope
	 * @throws IOException
	 */
	public XMLWriter(OutputStream out, int envelopeType, int protocolMajorVersionNew, int protocolMinorVersionNew) throws IOException {
		this.init(out, envelopeType);
		this.outputStream = out;
		this.transportConnection = null;
		this.protocolMajorVersion = protocolMajorVersionNew;
		this.protocolMinorVersion = protocolMinorVersionNew;
	}
	
	
	/**
	 * Initializes the XML writer.
	 */
	private void init(OutputStream out, int envelopeType) throws IOException
	{
        if(out != null) {
		    try {
		        // Output is always encoded as UTF-8.
		        writer = new OutputStreamWriter(out, "UTF-8");
		    }
		    catch(UnsupportedEncodingException e)
		    {
		      throw new IOException("Error creating the writer. Root cause: " + e.getMessage());
		    }
        }
        else {
            // With a null stream there is no writer, so flush, close and write do nothing and the
            // buffer is never emptied.
            writer = null;
        }
		
		this.envelopeType = envelopeType;
		buf = new StringBuffer(128);
		elementStack = new Stack();
	}
	
	
	/**
	 * Returns major part of the current protocol version.
	 * @return int Version
	 */
	public int getProtocolMajorVersion() {
		return this.protocolMajorVersion;
	}
	
	
	/**
	 * Returns only the minor part of the current protocol version.
	 * @return int Version
	 */
	public int getProtocolMinorVersion() {
		return this.protocolMinorVersion;
	}
	
	
	/**
	 * Set major version of the current protocol.
	 * @param protocolMajorVersionNew Major part of the version
	 */
	public void setProtocolMajorVersion(int protocolMajorVersionNew) {
		this.protocolMajorVersion = protocolMajorVersionNew;
	}
	
	
	/**
	 * Sets minor part of the current protocol version.
	 * @param protocolMinorVersionNew Minor part of version
	 */
	public void setProtocolMinorVersion(int protocolMinorVersionNew) {
		this.protocolMinorVersion = protocolMinorVersionNew;
	}
	
	
	/**
	 * Appends a new attribute to the current open tag.
	 * @param name The name of the new attribute 
	 * @param value The value of the new attribute
	 * @throws IOException
	 */
	public void appendAttribute(String name, String value) throws IOException
	{
		// Attributes are allowed only while the start tag is still open, before any text, child or
		// comment.
		if(elementClosed) {
	      throw new IOException("Cant write attribute to XML stream, no open element!");
		}
				
		buf.append(' ');
		buf.append(name);
		buf.append("=\"");
		// The value goes out unescaped; use appendAttributeProtected for values that may hold
		// quotes, '<' or '&'.
		buf.append(value);
		buf.append('"');
	}
	
	
	/**
	 * Appends a new attribute to the current open tag, doing character-protection.
	 * @param name The name of the new attribute 
	 * @param value The value of the new attribute, which will be escaped
	 * @throws IOException
	 */
	public void appendAttributeProtected(String name, String value) throws IOException {
		if(elementClosed) {
	      throw new IOException("Cant write attribute to XML stream, no open element!");
		}
		
		buf.append(' ');
		buf.append(name);
		buf.append("=\"");
		buf.append(protectSpecialCharacters(value));
		buf.append('"');
	}
	
	
	/**
	 * Adds a new comment to the XML stream.
	 * @param comment The comment to be appended to the stream
	 */
	public void appendComment(String comment) {
		// A pending start tag is closed first, and the element is marked non-empty so it later
		// ends with a full end tag.
		if(!elementClosed) {
		  buf.append(XMLWriter.XML_CLOSE);
		  if(envelopeType == ENVELOPE_PRETTY) {
			buf.append("\r\n");
		  }
		  elementClosed = true;
		  elementEmpty = false;
		}
		
		if((envelopeType == ENVELOPE_PRETTY) && (elementStack.size() > 1)) {
		  // The comment is indented by the full depth, one step deeper than the open element
		  // itself; at depth 2 that is 4 spaces.
		  buf.append(getWhitespace(elementStack.size() * 2));
		}
		
		buf.append(XML_COMMENTOPEN);
		buf.append(comment);
		buf.append(XML_COMMENTCLOSE);
		
		if(envelopeType == ENVELOPE_PRETTY) {
			buf.append("\r\n");
		}
	}
	
	
	/**
	 * This method appends some raw text (from parser or some other source
	 * within tags). Prior to the call a valid tag has to
	 * be already appended to the stream before. This text has to be escaped manually
	 * or as the case may be. The text mustn't be allowed to modify the XML structure.
	 * For escaped Text one may want to use <code>appendTextProtected</code>
	 * @param value Text to append
	 * @throws IOException
	 */
	public void appendText(String value) throws IOException
	{
		// This call writes the '>' of the start tag itself, so text is allowed once per element
		// and only before any child or comment.
		if(elementClosed || !elementEmpty) {
		  throw new IOException("Cant write attribute to XML stream, element no empty or not open!");
		}
		
		buf.append(XMLWriter.XML_CLOSE);
		buf.append(value);
		
		elementEmpty = false;
	}
	
	
	/**
	 * This methods appends some raw text (from parser or some other source
	 * within tags). It will do protection against special characters like
	 * <code>&gt;</code> automatically.
	 * Prior to the call a valid tag has to
	 * be already appended to the stream.
	 * As the case may be, use this method for Text which may be protected,
	 * or use <code>appendText</code> for manually escaped text.
	 * @param value Text to append 
	 */
	public void appendTextProtected(String value) throws IOException {
		if(elementClosed || !elementEmpty) {
		  throw new IOException("Can't write attribute to XML stream, element no empty or not open!");
		}
		
		buf.append(XMLWriter.XML_CLOSE);
		buf.append(protectSpecialCharacters(value));
		
		elementEmpty = false;
	}

	
	/**
	 * Provides a String consisting only of whitespaces for use in pretty formatting.
	 */
	private String getWhitespace(int numOfSpaces) {
		// The last string is cached and rebuilt only when a different width is asked for.
		if((currentWhitespaces == null) || (numOfSpaces != currentWhitespaces.length())) {
			// Append whitespaces
			char[] spacesArray = new char[numOfSpaces];
			for(int cnt = 0; cnt < numOfSpaces; cnt++) {
				spacesArray[cnt] = 32; // ASCII-Code for Space
			}
			currentWhitespaces = new String(spacesArray);
		}
		
		return currentWhitespaces;
	}

	
	/**
	 * Adds an open element to the stream.
	 * This method will not escape any special character so you must be able to
	 * guarantee that the passed string does not contain any specials which could
	 * mix up with the XML stream.
	 * @param elementName Name of the element
	 */
	public void appendOpenElement(String elementName) throws IOException 
	{
		// The name is pushed before indenting, so the depth includes the new element: the root
		// gets no indent, its children 2 spaces, grandchildren 4.
		elementStack.push(elementName);
		
		if(!elementClosed) {
		  buf.append(XMLWriter.XML_CLOSE);
		  if(envelopeType == ENVELOPE_PRETTY) {
			buf.append("\r\n");
		  }
		}
		
		if((envelopeType == ENVELOPE_PRETTY) && (elementStack.size() > 1)) {
		  buf.append(getWhitespace((elementStack.size() - 1) * 2));
		}
		
		buf.append(XMLWriter.XML_OPEN);
		buf.append(elementName);
		
		elementClosed = false;
		elementEmpty = true;	  
	}
	
	
	/**
	 * Closes the most recently opened element. The element name is
	 * taken from the internal element stack. When the root element
	 * is closed, the buffer is flushed to the stream.
	 */
	public void appendCloseElement() throws IOException
	{
		String elementName;
		
		if(elementStack.empty()) {
		  throw new IOException("No XML elements to close, already at root level!");
		}
		
		elementName = (String) elementStack.pop();
		
		// An element with no text, child or comment ends as "<name/>".
		if(elementEmpty)
		{
		  buf.append(XMLWriter.XML_DASHCLOSE);
		}
		else
		{
		  if((envelopeType == ENVELOPE_PRETTY) && (elementStack.size() > 0)) {
			// The end tag lines up with its start tag; after the pop, depth 1 gives 2 spaces.
			buf.append(getWhitespace(elementStack.size() * 2));
		  }
		  
		  buf.append(XMLWriter.XML_OPENDASH);
		  buf.append(elementName);
		  buf.append(XMLWriter.XML_CLOSE);
		}
		
		// The parent is now marked as having content, so it will get a full end tag.
		elementEmpty = false;
		elementClosed = true;
		
		if(elementStack.isEmpty()) {
		  	// Padded envelope: append 64 spaces after the root element
		  	if(envelopeType == ENVELOPE_PADDED) {
		  		buf.append("                                                                ");
		  	}
		  // Closing the root ends the message and pushes it out, so no separate flush call is
		  // needed.
		  flush();
		}
		else {
			if(envelopeType == ENVELOPE_PRETTY) {
			  buf.append("\r\n");
			}
		}	  
	}
	
	
	/**
	 * Method used to protect a String's special characters.
	 * This will ensure that the resulting String does not contain
	 * any special characters which could occur XML.
	 * @param originalUnprotectedString String which MAY consist of non-protected character as well
	 */
	private static final String protectSpecialCharacters(String originalUnprotectedString) {
		// Do nothing if passed String is null
		if(originalUnprotectedString == null) {
			originalUnprotectedString = null;
		}
		else {
			// Create Stringbuffer holding the characters to be rewritten
			boolean foundSpecialCharacters = false;
			StringBuffer protectedString = new StringBuffer();
				
			// Operate on every character
			for(int cnt=0; cnt < originalUnprotectedString.length(); cnt++) {
				// Everything outside printable ASCII 32..126 becomes a decimal reference, e.g. 'é'
				// (233) as "&#233;" and a tab as "&#9;".
				char currentChar = originalUnprotectedString.charAt(cnt);
				// Convert every character by ascii-range
				if((currentChar < 32) || (currentChar > 126)) {
					// Append numeric character reference
					int codePoint = originalUnprotectedString.codePointAt(cnt);
					protectedString.append("&#" + codePoint + ";");
					cnt += Character.charCount(codePoint) - 1;
					foundSpecialCharacters = true;
				}
				else {
					switch(currentChar) {
						case 60: {	// <
							protectedString.append("&lt;");
							foundSpecialCharacters = true;
							break;
						}
						case 62: {	// >
							protectedString.append("&gt;");
							foundSpecialCharacters = true;
							break;
						}
						case 38: {	// &
							protectedString.append("&amp;");
							foundSpecialCharacters = true;
							break;
						}
						case 34: {	// "
							protectedString.append("&quot;");
							foundSpecialCharacters = true;
							break;
						}
						case 39: {	// '
							protectedString.append("&apos;");
							foundSpecialCharacters = true;
							break;
						}
						default: protectedString.append(currentChar);
					}
				}
			}
			
			// If there were found special characters, return a new String containing the found values.
			if(foundSpecialCharacters) {
				// The input instance is returned unchanged when nothing needed escaping, and null
				// stays null.
				originalUnprotectedString = protectedString.toString();
			}
		}
		
		return originalUnprotectedString;
	}
		
	
	/** 
	 * Gets a strings-representation of the data which is currently
	 * stored in the local buffer.
	 * @return  Actual buffer content
	 */
	public String toString() {
		// This shows only what is still buffered; flushed output is no longer in buf.
		return new String(buf.toString());
	}
	
	
	/**
	 * Closes the writer. This flushes remaining data to the stream, closes
	 * the underlying writer and sets internal reference <code>writer</code>
	 * to <code>null</code>. Further calls have no effect.
	 * @throws IOException
	 * @see java.io.Writer#close()
	 */
	public void close() throws IOException {
		// A second call does nothing since writer is then null. Closing the OutputStreamWriter
		// closes the underlying stream as well.
		if(writer != null) {
			flush();
			writer.close();
			writer = null;
		}
	}
	
	
	/**
	 * Flushes the local buffer to stream.
	 * @throws IOException
	 */
	public void flush() throws IOException {
		// An empty buffer writes nothing and does not notify the connection.
		if(writer != null && buf.length() > 0) {
		  // Write new and flush
		  writer.write(buf.toString());
		  writer.flush();
		  // Reset buffer
		  buf.setLength(0);
		  // Insert newline in PLAIN and PRETTY mode
		  if((envelopeType == ENVELOPE_PLAIN) || (envelopeType == ENVELOPE_PRETTY)) {
				// PLAIN and PRETTY messages end with CRLF; PADDED and RAW ones do not.
				writer.write((char)13);
				writer.write((char)10);
				writer.flush();
		  }
		  if(this.transportConnection != null) {
			  this.transportConnection.messageCompleted();
		  }
		}
	}
	
	
	/** 
	 * Writes the given characters directly to the underlying writer,
	 * bypassing the local buffer. Does nothing if the writer is closed.
	 */
	public void write(char[] cbuf, int off, int len) throws IOException  {
		// This bypasses buf, so anything still buffered reaches the stream after these characters.
		if(writer != null) writer.write(cbuf, off, len);
	}
	
}
