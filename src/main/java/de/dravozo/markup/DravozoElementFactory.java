package de.dravozo.markup;

import de.dravozo.types.Absolute;
import de.dravozo.types.Activity;
import de.dravozo.types.Alternative;
import de.dravozo.types.Binary;
import de.dravozo.types.Enumeration;
import de.dravozo.types.ListEntity;
import de.dravozo.types.ObjectEntity;
import de.dravozo.types.Relative;
import de.dravozo.types.Text;
import de.dravozo.types.Time;
import de.dravozo.types.impl.AbstractType;
import de.dravozo.xml.XMLParser;
import de.dravozo.xml.XMLParserException;

/**
 * Utility class to generate DRAVOZO type instances from
 * XML
 */
public class DravozoElementFactory {

	// DRAVOZO types as string
	private static final String TYPE_ELEMENT_STRING[] = {"Absolute","Activity","Alternative","Binary","Enumeration","ListEntity","ObjectEntity","Relative","Text","Time"};

	// Indices into TYPE_ELEMENT_STRING
	private static final int E_Absolute     = 0;
	/**
	 * Each index must equal the position of its name in TYPE_ELEMENT_STRING. Reordering one
	 * without the other breaks the type dispatch and the closing tag checks.
	 */
	private static final int E_Activity     = 1;
	private static final int E_Alternative  = 2;
	private static final int E_Binary       = 3;
	private static final int E_Enumeration  = 4;
	private static final int E_ListEntity   = 5;
	private static final int E_ObjectEntity = 6;
	private static final int E_Relative     = 7;
	private static final int E_Text         = 8;
	private static final int E_Time         = 9;

	// Comments
	protected static final String COMMENT_ENUM_TAG           = "@enum";
	protected static final String COMMENT_CHOICE_TAG         = "@choice";

	// Elements
	protected static final String TYPE_ELEMENT_MEMBER        = "Member";
	protected static final String TYPE_ELEMENT_CHOICE        = "Choice";
	
	// Attributes
	protected static final String TYPE_ATTRIBUTE_ID          = "id";
	protected static final String TYPE_ATTRIBUTE_NAME        = "name";
	protected static final String TYPE_ATTRIBUTE_REQUIRED    = "required";
	protected static final String TYPE_ATTRIBUTE_MIN         = "min";
	protected static final String TYPE_ATTRIBUTE_MAX         = "max";
	protected static final String TYPE_ATTRIBUTE_UNIT        = "unit";
	protected static final String TYPE_ATTRIBUTE_MINLABEL    = "minLabel";
	protected static final String TYPE_ATTRIBUTE_MAXLABEL    = "maxLabel";
	protected static final String TYPE_ATTRIBUTE_REGEXP      = "regExp";
	protected static final String TYPE_ATTRIBUTE_TYPEREF     = "typeRef";
	protected static final String TYPE_ATTRIBUTE_ISLOCALTIME = "isLocalTime";
	protected static final String TYPE_ATTRIBUTE_CONTENTTYPE = "contentType";
	protected static final String TYPE_ATTRIBUTE_RES         = "resolution";

	// Attribute values
	protected static final String TYPE_ATTRIBUTE_REQUIRED_VALUE_FALSE = "false";
	protected static final String TYPE_ATTRIBUTE_REQUIRED_VALUE_TRUE  = "true";
	

/**
 * Method to retrieve the type of an dravozo element as string
 * e.g. "Enumeration"
 */
public static final String getDravozoTypeAsString(int dravozoType) {
	// There is no range check; a value outside 0 to 9 throws ArrayIndexOutOfBoundsException.
	return TYPE_ELEMENT_STRING[dravozoType];
}


/**
 * Creates appropriate DravoZo type from XML
 * @param xmlp Parser which currently points to the opening
 *             tag of an DRAVOZO type
 * @param paramDescription Description string extracted out of the last comment - may be a @param comment
 */
public static final AbstractType createElement(XMLParser xmlp, String paramDescription) throws IllegalArgumentException, XMLParserException, java.io.IOException {
	
	//
	// Any type?
	// (parser points to opening tag)
	//
	String typeStr = xmlp.getName();

	//
	// Attributes
	//

	// name
	String name = xmlp.getAttribute(TYPE_ATTRIBUTE_NAME);
	// Every DRAVOZO type needs a name, whatever its kind.
	if (name==null)
		throw new IllegalArgumentException("Attribute \""+TYPE_ATTRIBUTE_NAME+"\" for <"+typeStr+"> expected. Position: "+xmlp.getPositionDescription());

	// required?
	String requiredStr = xmlp.getAttribute(TYPE_ATTRIBUTE_REQUIRED);
	boolean required = true;
	if (requiredStr != null) {
		// Only the exact, case-sensitive strings "true" and "false" are accepted, so "False" is
		// rejected. If the attribute is absent, required stays true.
		if (requiredStr.equals(TYPE_ATTRIBUTE_REQUIRED_VALUE_FALSE))
			required = false;
		else if (!requiredStr.equals(TYPE_ATTRIBUTE_REQUIRED_VALUE_TRUE))
			throw new IllegalArgumentException("Illegal value \""+requiredStr+"\" in \""+TYPE_ATTRIBUTE_NAME+"\" detected. Position: "+xmlp.getPositionDescription());
	}

	// Search element name in parameter description
	String descriptionText = null;
	if (paramDescription != null) {
		// Separate element name
		int delimeterPos = paramDescription.indexOf(" ");
		// The description must look like "<name> <text>". The space must come after at least one
		// character, so a leading space gives no description. For example, "speed   Current speed"
		// with name "speed" yields "Current speed". Any other first word leaves the description
		// null.
		if (delimeterPos > 0) {
			String descriptionName = paramDescription.substring(0,delimeterPos);
			if (descriptionName.equals(name)) {
				// we found our description - trim whitespaces
				descriptionText = paramDescription.substring(delimeterPos).trim();
			}
		}
	}

	// Every create method is entered on the type's opening tag and must return with the parser on
	// that type's closing tag.
	AbstractType newElement;
	if (typeStr.equals(TYPE_ELEMENT_STRING[E_Absolute]))
		newElement = createAbsolute(xmlp,name,descriptionText,required);
	else if (typeStr.equals(TYPE_ELEMENT_STRING[E_Relative]))
		newElement = createRelative(xmlp,name,descriptionText,required);
	else if (typeStr.equals(TYPE_ELEMENT_STRING[E_Activity]))
		newElement = createActivity(xmlp,name,descriptionText,required);
	else if (typeStr.equals(TYPE_ELEMENT_STRING[E_Enumeration]))
		newElement = createEnumeration(xmlp,name,descriptionText,required);
	else if (typeStr.equals(TYPE_ELEMENT_STRING[E_Time]))
		newElement = createTime(xmlp,name,descriptionText,required);
	else if (typeStr.equals(TYPE_ELEMENT_STRING[E_Text]))
		newElement = createText(xmlp,name,descriptionText,required);
	else if (typeStr.equals(TYPE_ELEMENT_STRING[E_Binary]))
		newElement = createBinary(xmlp,name,descriptionText,required);
	else if (typeStr.equals(TYPE_ELEMENT_STRING[E_ObjectEntity]))
		newElement = createObjectEntity(xmlp,name,descriptionText,required);
	else if (typeStr.equals(TYPE_ELEMENT_STRING[E_ListEntity]))
		newElement = createListEntity(xmlp,name,descriptionText,required);
	else if (typeStr.equals(TYPE_ELEMENT_STRING[E_Alternative]))
		newElement = createAlternative(xmlp,name,descriptionText,required);
	else
		throw new IllegalArgumentException("Illegal DRAVOZO type element <"+typeStr+"> expected. Position: "+xmlp.getPositionDescription());

	return newElement;
}


/**
 * Creates an Absolute-object from XML
 */
private static final Absolute createAbsolute(XMLParser xmlp, String name, String description, boolean required) throws IllegalArgumentException, XMLParserException, java.io.IOException {

	// unit
	String unit = xmlp.getAttribute(TYPE_ATTRIBUTE_UNIT);
	if (unit==null)
		throw new IllegalArgumentException("Attribute \""+TYPE_ATTRIBUTE_UNIT+"\" for <"+TYPE_ELEMENT_STRING[E_Absolute]+"> expected. Position: "+xmlp.getPositionDescription());
	

	// A missing min, max or resolution stays null rather than getting a default value.
	Double min, max, resolution;
	
	// min
	if (xmlp.isAttributeThere(TYPE_ATTRIBUTE_MIN))
		min = xmlp.getAttributeAsDouble(TYPE_ATTRIBUTE_MIN);
	else
		min = null;

	// max
	if (xmlp.isAttributeThere(TYPE_ATTRIBUTE_MAX))
		max = xmlp.getAttributeAsDouble(TYPE_ATTRIBUTE_MAX);
	else
		max = null;

	// res
	if (xmlp.isAttributeThere(TYPE_ATTRIBUTE_RES))
		resolution = xmlp.getAttributeAsDouble(TYPE_ATTRIBUTE_RES);
	else
		resolution = null;

	// Goto next tag - should be closing tag
	xmlp.nextTag();
	// The element must be empty, so any child element makes this check fail.
	assertClosingElement(xmlp, E_Absolute);
	
	return new Absolute(name, description, required, unit, min, max, resolution);
}


/**
 * Creates a Relative-object from XML
 */
private static final Relative createRelative(XMLParser xmlp, String name, String description, boolean required) throws IllegalArgumentException, XMLParserException, java.io.IOException {

	// min
	Double min;
	if (xmlp.isAttributeThere(TYPE_ATTRIBUTE_MIN))
		min = xmlp.getAttributeAsDouble(TYPE_ATTRIBUTE_MIN);
	else
		min = null;
	
	// max
	Double max;
	if (xmlp.isAttributeThere(TYPE_ATTRIBUTE_MAX))
		max = xmlp.getAttributeAsDouble(TYPE_ATTRIBUTE_MAX);
	else
		max = null;

	// minLabel
	String minLabel = xmlp.getAttribute(TYPE_ATTRIBUTE_MINLABEL);

	// maxLabel
	String maxLabel = xmlp.getAttribute(TYPE_ATTRIBUTE_MAXLABEL);

	// res
	Double resolution;
	if (xmlp.isAttributeThere(TYPE_ATTRIBUTE_RES))
		resolution = xmlp.getAttributeAsDouble(TYPE_ATTRIBUTE_RES);
	else
		resolution = null;

	// Goto next tag - should be closing tag
	xmlp.nextTag();
	assertClosingElement(xmlp, E_Relative);
	
	return new Relative(name, description, required, min, max, minLabel, maxLabel, resolution);
}

/**
 * Creates a Activity from XML
 */
private static final AbstractType createActivity(XMLParser xmlp, String name, String description, boolean required) throws IllegalArgumentException, XMLParserException, java.io.IOException {

	// Goto next tag - should be closing tag
	xmlp.nextTag();
	assertClosingElement(xmlp, E_Activity);
	
	return new Activity(name, description, required);
}


/**
 * Creates an Enumeration from XML
 */
private static final AbstractType createEnumeration(XMLParser xmlp, String name, String description, boolean required) throws IllegalArgumentException, XMLParserException, java.io.IOException {

	//
	// Create object
	//
	Enumeration newEnum = new Enumeration(name, description, required);
	
	//
	// Get parameter description (if any)
	//
	String enumDescription = InterfaceFactory.extractParamComment(xmlp, COMMENT_ENUM_TAG);
	
	//
	// Each SubElement must be a member
	//
	while (xmlp.isStartTagEventAndNameEquals(TYPE_ELEMENT_MEMBER)) {
		
		// Extract member
		String memberName = xmlp.getAttribute(TYPE_ATTRIBUTE_ID);
		// Every Member must carry an id.
		if (memberName==null)
			throw new IllegalArgumentException("A "+TYPE_ELEMENT_MEMBER+" element must have a '"+TYPE_ATTRIBUTE_ID+"' attribute. Position: "+xmlp.getPositionDescription());
			
		// Cut description
		if (enumDescription != null) {
			try {
				// The first memberName.length() characters are dropped without comparing them to
				// the id, so each description must start with its member id. For example, id "on"
				// and "on  Switched on" gives "Switched on". A description shorter than the id
				// throws here and is rethrown as the format error.
				enumDescription = enumDescription.substring(memberName.length()).trim();
			}
			catch (Exception exc) {
				throw new IllegalArgumentException("Illegal "+COMMENT_ENUM_TAG+" description format. The format: '"+COMMENT_ENUM_TAG+" <enum-name> <description>' is expected. Position: "+xmlp.getPositionDescription());
			}
		}
		
		// Add member
		newEnum.addMember(memberName, enumDescription);
		
		// Get next tag (must be a closing tag)
		xmlp.nextTag();
		// A Member may not contain child elements.
		if (!xmlp.isEndTagEventAndNameEquals(TYPE_ELEMENT_MEMBER))
			throw new IllegalArgumentException("Closing tag for <"+TYPE_ELEMENT_MEMBER+"> expected. Position: "+xmlp.getPositionDescription());
		
		// Next param description (if any)
		enumDescription = InterfaceFactory.extractParamComment(xmlp, COMMENT_ENUM_TAG);
	}
	
	//
	// At least one member is expected
	//
	if (newEnum.size() < 1)
		throw new IllegalArgumentException("An <"+TYPE_ELEMENT_STRING[E_Enumeration]+"> must have at least one <"+TYPE_ELEMENT_MEMBER+"> elements. Position: "+xmlp.getPositionDescription());

	//
	// Must be a closing tag
	//
	assertClosingElement(xmlp, E_Enumeration);
	
	// Return created object
	return newEnum;
}


/**
 * Creates an Alternative from XML
 */
private static final AbstractType createAlternative(XMLParser xmlp, String name, String description, boolean required) throws IllegalArgumentException, XMLParserException, java.io.IOException {

	//
	// Create object
	//
	Alternative newAlt = new Alternative(name, description, required);
	
	//
	// Get parameter description (if any)
	//
	String choiceDescription = InterfaceFactory.extractParamComment(xmlp, COMMENT_CHOICE_TAG);
	
	//
	// Each SubElement must be a choice
	//
	while (xmlp.isStartTagEventAndNameEquals(TYPE_ELEMENT_CHOICE)) {
		
		// Extract choice
		String typeRef = xmlp.getAttribute(TYPE_ATTRIBUTE_TYPEREF);
		// An empty typeRef is rejected just like a missing one.
		if (typeRef == null || typeRef.length() == 0)
			throw new IllegalArgumentException("A <"+TYPE_ELEMENT_CHOICE+"> element must have a '"+TYPE_ATTRIBUTE_TYPEREF+"' attribute. Position: "+xmlp.getPositionDescription());
			
		// Cut description
		if (choiceDescription != null) {
			try {
				// This cuts the description by the typeRef length in the same way as for enum
				// members: "Speed  The speed" with typeRef "Speed" gives "The speed".
				choiceDescription = choiceDescription.substring(typeRef.length()).trim();
			}
			catch (Exception exc) {
				throw new IllegalArgumentException("Illegal "+COMMENT_ENUM_TAG+" description format. The format: '"+COMMENT_CHOICE_TAG+" <choice-name> <description>' is expected. Position: "+xmlp.getPositionDescription());
			}
		}
		
		// Add choice
		newAlt.addChoice(typeRef, choiceDescription);
		
		// Get next tag (must be a closing tag)
		xmlp.nextTag();
		// A Choice may not contain child elements.
		if (!xmlp.isEndTagEventAndNameEquals(TYPE_ELEMENT_CHOICE))
			throw new IllegalArgumentException("Closing tag for <"+TYPE_ELEMENT_CHOICE+"> expected. Position: "+xmlp.getPositionDescription());
		
		// Next param description (if any)
		choiceDescription = InterfaceFactory.extractParamComment(xmlp, COMMENT_CHOICE_TAG);
	}
	
	//
	// At least two choices expected
	//
	if (newAlt.size() < 2)
		throw new IllegalArgumentException("An <"+TYPE_ELEMENT_STRING[E_Alternative]+"> must have at least two <"+TYPE_ELEMENT_CHOICE+"> elements. Position: "+xmlp.getPositionDescription());

	//
	// Must be a closing tag
	//
	assertClosingElement(xmlp, E_Alternative);
	
	// Return created object
	return newAlt;
}


/**
 * Creates an Time from XML
 */
private static final AbstractType createTime(XMLParser xmlp, String name, String description, boolean required) throws IllegalArgumentException, XMLParserException, java.io.IOException {

	// isLocalTime
	boolean isLocalTime = false;
	// When the attribute is absent, isLocalTime stays false.
	if (xmlp.isAttributeThere(TYPE_ATTRIBUTE_ISLOCALTIME))
		isLocalTime = xmlp.getAttributeAsBool(TYPE_ATTRIBUTE_ISLOCALTIME);

	// Goto next tag - should be closing tag
	xmlp.nextTag();
	assertClosingElement(xmlp, E_Time);
	
	return new Time(name, description, required, isLocalTime);
}


/**
 * Creates a Text from XML
 */
private static final AbstractType createText(XMLParser xmlp, String name, String description, boolean required) throws IllegalArgumentException, XMLParserException, java.io.IOException {

	// regexp
	String regExp = xmlp.getAttribute(TYPE_ATTRIBUTE_REGEXP);

	// Goto next tag - should be closing tag
	xmlp.nextTag();
	assertClosingElement(xmlp, E_Text);
	
	// regExp is null when the attribute is absent.
	return new Text(name, description, required, regExp);
}


/**
 * Creates an ObjectEntity from XML
 */
private static final AbstractType createObjectEntity(XMLParser xmlp, String name, String description, boolean required) throws IllegalArgumentException, XMLParserException, java.io.IOException {

	// typeRef
	String typeRef = xmlp.getAttribute(TYPE_ATTRIBUTE_TYPEREF);
	// An empty typeRef is rejected just like a missing one.
	if (typeRef == null || typeRef.length() == 0)
		throw new IllegalArgumentException("'"+TYPE_ATTRIBUTE_TYPEREF+"' attribute is missing for <"+TYPE_ELEMENT_STRING[E_ObjectEntity]+">. Position: "+xmlp.getPositionDescription());

	// Goto next tag - should be closing tag
	xmlp.nextTag();
	assertClosingElement(xmlp, E_ObjectEntity);
	
	return new ObjectEntity(name, description, required, typeRef);
}


/**
 * Creates an ListEntity from XML
 */
private static final AbstractType createListEntity(XMLParser xmlp, String name, String description, boolean required) throws IllegalArgumentException, XMLParserException, java.io.IOException {

	// typeRef
	String typeRef = xmlp.getAttribute(TYPE_ATTRIBUTE_TYPEREF);
	// An empty typeRef is rejected just like a missing one.
	if (typeRef == null || typeRef.length() == 0)
		throw new IllegalArgumentException("'"+TYPE_ATTRIBUTE_TYPEREF+"' attribute is missing for <"+TYPE_ELEMENT_STRING[E_ListEntity]+">. Position: "+xmlp.getPositionDescription());

	// Goto next tag - should be closing tag
	xmlp.nextTag();
	assertClosingElement(xmlp, E_ListEntity);
	
	return new ListEntity(name, description, required, typeRef);
}


/**
 * Creates an Binary from XML
 */
private static final AbstractType createBinary(XMLParser xmlp, String name, String description, boolean required) throws IllegalArgumentException, XMLParserException, java.io.IOException {

	// contentType
	String contentType = xmlp.getAttribute(TYPE_ATTRIBUTE_CONTENTTYPE);
	// An empty contentType is rejected just like a missing one.
	if (contentType == null || contentType.length() == 0)
		throw new IllegalArgumentException("'"+TYPE_ATTRIBUTE_CONTENTTYPE+"' attribute is missing for <"+TYPE_ELEMENT_STRING[E_Binary]+">. Position: "+xmlp.getPositionDescription());

	// Goto next tag - should be closing tag
	xmlp.nextTag();
	assertClosingElement(xmlp, E_Binary);
	
	return new Binary(name, description, required, contentType);
}


/**
 * Checks if the XML-Parser xmlp points to a xml closing tag with
 * the name of the type element forDravozoType.
 * Throws an IllegalArgumentException otherwise.
 * @param forDravozoType Type of the expected xml element
 */
private static void assertClosingElement(XMLParser xmlp, int forDravozoType) throws XMLParserException, IllegalArgumentException, java.io.IOException {

	// forDravozoType must be one of the E_ indices.
	if (!xmlp.isEndTagEventAndNameEquals(TYPE_ELEMENT_STRING[forDravozoType]))
		throw new IllegalArgumentException("Closing tag for <"+TYPE_ELEMENT_STRING[forDravozoType]+"> expected. Position: "+xmlp.getPositionDescription());
}

}
