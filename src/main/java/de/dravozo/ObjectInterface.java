/*
 * Holds the description of one server object interface: its URL and required flag, a
 * characteristic code, a context code, an update interval, an optional description and the member
 * elements kept in the inherited objMembers. The longer constructor starts from the shorter one's
 * defaults and then overrides them. toString, hashCode and equals all read the same fields, so
 * interfaces that are equal also hash alike.
 */
package de.dravozo;

import de.dravozo.markup.ObjectInterfaceFactory;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class is used to describe the object interfaces offered by <br>
 * server objects. <br>
 * <br>
 * 
 */
public class ObjectInterface extends TypeInterface {
	public static final int CHARACTERISTIC_STATIC = 0;
	public static final int CHARACTERISTIC_DYNAMIC = 1;
	public static final int CHARACTERISTIC_EVENT = 2;

	public static final int CONTEXT_GLOBAL = 0;
	public static final int CONTEXT_SESSION = 1;
	
	private int context = CONTEXT_GLOBAL;
	private final int characteristic;
	private int interval;

	public ObjectInterface(String url, boolean required, int characteristic, int context) {
		super(url);
		this.required = required;
		this.characteristic = characteristic;
		this.interval = 0;
		this.context = context;
	}
	
	/**
	 * The interval is always set. A null description or member vector keeps the default. A
	 * non-null vector is stored by reference, so later changes the caller makes to it show here.
	 */
	public ObjectInterface(String url, boolean required, int characteristic, int context, 
							int interval, String description,	Vector memberElements)	
	{
		this( url, required, characteristic, context);		
		this.interval = interval;
		if (description != null)
			this.description = description;
		if (memberElements != null)
			objMembers = memberElements;
	}
	
	/**
	 * Returns 1, while FunctionInterface returns 0.
	 */
	public int getInterfaceType() {
		return 1;	
	}
		
	public int getContext() {
		return context;
	}

	public int getInterval() {
		return interval;
	}

	public int getCharacteristic() {
		return characteristic;
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer(200);
		// context and characteristic are used as indices into the factory's value arrays, so each
		// must lie within its array's range.
		buf.append("[ObjectInterface: url=" + url
				+ ", context=" + ObjectInterfaceFactory.OBJECT_ATTRIBUTE_CONTEXT_VALUE[context]
				+ ", interval=" + getInterval()
				+ ", characteristic=" + ObjectInterfaceFactory.OBJECT_ATTRIBUTE_CHARACTERISTIC_VALUE[characteristic]
				+ ", description=" + description);
		buf.append("\n  [memberElements:");
		for (Enumeration ie = objMembers.elements(); ie.hasMoreElements(); ) {
			buf.append("\n    " + ie.nextElement().toString());
		}
		buf.append("]]");
		return buf.toString();
	}
	
	public int hashCode() {
		int result = super.hashCode();
		result = (31 * result) + characteristic;
		result = (31 * result) + context;
		result = (31 * result) + interval;
		result = (31 * result) + (objMembers == null ? 0 : objMembers.hashCode());
		return result;
	}
	
	/**
	 * @param obj
	 *            another ObjectInterface
	 * 
	 * @return true if the attributes and the elements of both interfaces are equal.
	 */
	public boolean equals(Object obj) {
		
		boolean equal = true;
		
		if (this == obj)
			return true;
		
		if (!super.equals(obj)) 
			return false;		
		
		if (getClass() != obj.getClass()) 
			return false;
		
		ObjectInterface other = (ObjectInterface) obj;
		// After the inherited fields, the fields are compared in turn, and the first difference
		// makes the result false. Two null member vectors count as equal.
		if (characteristic != other.characteristic) {
			equal = false;
		} else if (context != other.context) {
			equal = false;
		} else if (interval != other.interval) {
			equal = false;
		} else if (objMembers == null) {
			if (other.objMembers != null) 
				equal = false;
		} else if (!objMembers.equals(other.objMembers)) 
			equal = false;
	
		return equal;
	}
}
