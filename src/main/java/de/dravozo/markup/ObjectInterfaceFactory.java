package de.dravozo.markup;

/**
 * Attribute values of an object interface; the index of each value is its ObjectInterface
 * constant (CHARACTERISTIC_*, CONTEXT_*).
 */
public class ObjectInterfaceFactory {

	public static final String[] OBJECT_ATTRIBUTE_CHARACTERISTIC_VALUE = {"static", "dynamic", "event"};
	public static final String[] OBJECT_ATTRIBUTE_CONTEXT_VALUE = {"global", "session"};
}
