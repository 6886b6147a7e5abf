package de.dravozo.markup;

import de.dravozo.AbstractInterface;
import de.dravozo.FunctionInterface;
import de.dravozo.ObjectInterface;
import de.dravozo.xml.XMLParser;
import de.dravozo.xml.XMLParserException;

import java.io.IOException;
import java.util.Vector;

/**
 * Reads interfaces: &lt;Object url characteristic context interval required description&gt;
 * with type elements as members, or &lt;Function url required description&gt; with &lt;In&gt;
 * and &lt;Out&gt; lists of type elements. A comment "@param &lt;name&gt; &lt;text&gt;" before a
 * type element describes it.
 */
public class InterfaceFactory {

	private static final String OBJECT_ELEMENT = "Object";
	private static final String FUNCTION_ELEMENT = "Function";
	private static final String IN_ELEMENT = "In";
	private static final String OUT_ELEMENT = "Out";
	private static final String COMMENT_PARAM_TAG = "@param";

	/**
	 * Moves the parser to the next start or end tag and returns the text after the given tag of
	 * the last comment on the way that starts with it, or null.
	 */
	public static String extractParamComment(XMLParser xmlp, String commentTag) throws XMLParserException, IOException {
		String description = null;
		int event;
		while ((event = xmlp.nextToken()) != XMLParser.START_TAG && event != XMLParser.END_TAG && event != XMLParser.END_DOCUMENT) {
			if (event == XMLParser.COMMENT) {
				String text = xmlp.getText().trim();
				if (text.startsWith(commentTag))
					description = text.substring(commentTag.length()).trim();
			}
		}
		return description;
	}

	/**
	 * Reads an interface from the parser positioned on its opening tag and leaves the parser on
	 * the closing tag.
	 */
	public static AbstractInterface createInterface(XMLParser xmlp) throws IllegalArgumentException, XMLParserException, IOException {
		String elementName = xmlp.getName();
		String url = xmlp.getAttribute("url");
		if (url == null)
			throw new IllegalArgumentException("Attribute \"url\" for <" + elementName + "> expected. Position: " + xmlp.getPositionDescription());
		boolean required = !"false".equals(xmlp.getAttribute("required"));
		String description = xmlp.getAttribute("description");
		if (OBJECT_ELEMENT.equals(elementName)) {
			int characteristic = indexOf(ObjectInterfaceFactory.OBJECT_ATTRIBUTE_CHARACTERISTIC_VALUE, xmlp.getAttribute("characteristic"), ObjectInterface.CHARACTERISTIC_DYNAMIC);
			int context = indexOf(ObjectInterfaceFactory.OBJECT_ATTRIBUTE_CONTEXT_VALUE, xmlp.getAttribute("context"), ObjectInterface.CONTEXT_GLOBAL);
			int interval = xmlp.isAttributeThere("interval") ? xmlp.getAttributeAsInt("interval") : 0;
			return new ObjectInterface(url, required, characteristic, context, interval, description, createTypes(xmlp, elementName));
		}
		if (!FUNCTION_ELEMENT.equals(elementName))
			throw new IllegalArgumentException("Illegal interface element <" + elementName + ">. Position: " + xmlp.getPositionDescription());
		Vector in = null;
		Vector out = null;
		xmlp.nextTag();
		while (xmlp.isStartTagEvent()) {
			if (xmlp.getName().equals(IN_ELEMENT))
				in = createTypes(xmlp, IN_ELEMENT);
			else if (xmlp.getName().equals(OUT_ELEMENT))
				out = createTypes(xmlp, OUT_ELEMENT);
			else
				throw new IllegalArgumentException("<" + IN_ELEMENT + "> or <" + OUT_ELEMENT + "> expected. Position: " + xmlp.getPositionDescription());
			xmlp.nextTag();
		}
		if (!xmlp.isEndTagEventAndNameEquals(FUNCTION_ELEMENT))
			throw new IllegalArgumentException("Closing tag for <" + FUNCTION_ELEMENT + "> expected. Position: " + xmlp.getPositionDescription());
		return new FunctionInterface(url, required, description, in, out);
	}

	private static Vector createTypes(XMLParser xmlp, String elementName) throws IllegalArgumentException, XMLParserException, IOException {
		Vector types = new Vector();
		String description = extractParamComment(xmlp, COMMENT_PARAM_TAG);
		while (xmlp.isStartTagEvent()) {
			types.addElement(DravozoElementFactory.createElement(xmlp, description));
			description = extractParamComment(xmlp, COMMENT_PARAM_TAG);
		}
		if (!xmlp.isEndTagEventAndNameEquals(elementName))
			throw new IllegalArgumentException("Closing tag for <" + elementName + "> expected. Position: " + xmlp.getPositionDescription());
		return types;
	}

	private static int indexOf(String[] values, String value, int defaultIndex) {
		if (value == null)
			return defaultIndex;
		for (int cnt = 0; cnt < values.length; cnt++) {
			if (values[cnt].equals(value))
				return cnt;
		}
		throw new IllegalArgumentException("Illegal attribute value: " + value);
	}
}
