package de.dravozo.xml;

/**
 * Signals malformed or unexpected XML in the protocol stream.
 */
public class XMLParserException extends Exception {

	public XMLParserException(String message) {
		super(message);
	}
}
