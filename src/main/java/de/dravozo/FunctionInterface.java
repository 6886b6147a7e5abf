package de.dravozo;

import de.dravozo.types.DravozoType;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class is used to describe the call parameter/return figures for a defined <br>
 * dravozo function. In addition to the AbstractInterface class it carries an <br>
 * inElements (Vector) and an outElements (Vector) of DravozoType elements. <br>
 * 
 * 
 */
public class FunctionInterface extends AbstractInterface {
	private Vector inElements;
	private Vector outElements;
	
	/**
	 * Starts with empty in and out lists and no description, so the element accessors never see a
	 * null vector.
	 */
	public FunctionInterface(String url, boolean mandatory)	{
		this.url = url;
		this.required = mandatory;
		this.description = null;
		this.inElements = new Vector();
		this.outElements = new Vector();
	}

	/**
	 * A null argument keeps the default set by the first constructor. Non-null vectors are stored
	 * as given, not copied, so later changes made by the caller show here. Their elements must be
	 * DravozoType because the getters cast them.
	 */
	public FunctionInterface(String url, boolean mandatory, String description, 
							Vector inElements, Vector outElements		)	
	{
		this(url, mandatory);		
		if (inElements != null)
			this.inElements = inElements;
		if (outElements != null)
			this.outElements = outElements;
		if (description != null)
			this.description = description;
	}
	
	public int getInterfaceType() {
		// 0 marks a function interface; ObjectInterface returns 1.
		return 0;	
	}
	
	/**
	 * @param dravozoType object instance
	 */
	public void addIn(DravozoType dravozoType) {
		this.inElements.addElement(dravozoType);
	}

	/**
	 * @return enumeration of the DravozoType in elements
	 */
	public Enumeration elementsIn() {
		return inElements.elements();
	}

	/**
	 * @return a certain DravozoType object instance of the inElements vector
	 */
	public DravozoType getIn(int elementNr)
			throws ArrayIndexOutOfBoundsException {
		return (DravozoType) inElements.elementAt(elementNr);
	}
	/**
	 * Linear search that returns the first element with a matching name, or null when none
	 * matches. Every element needs a non-null name, since getName() is dereferenced.
	 */
	public DravozoType getIn(String elementName) {
		int inElems = inElements.size();
		for(int cnt = 0; cnt < inElems; cnt++) {
			if(getIn(cnt).getName().equals(elementName))
				return getIn(cnt);
		}
		return null;
	}
	

	public int sizeIn() {
		return inElements.size();
	}

	/**
	 * @param dravozoType object instance
	 */
	public void addOut(DravozoType dravozoType) {
		this.outElements.addElement(dravozoType);
	}
	
	public DravozoType getOut(int elementNr)
			throws ArrayIndexOutOfBoundsException {
		return (DravozoType) outElements.elementAt(elementNr);
	}

	public DravozoType getOut(String elementName) {
		int outElems = outElements.size();
		for(int cnt = 0; cnt < outElems; cnt++) {
			if(getOut(cnt).getName().equals(elementName))
				return getOut(cnt);
		}
		return null;
	}

	/**
	 * @return enumeration of the DravozoType out elements
	 */
	public Enumeration elementsOut() {
		return outElements.elements();
	}

	public int sizeOut() {
		return outElements.size();
	}

	/**
	 * Combines the superclass hash with the same lists that equals compares, so equal objects hash
	 * alike.
	 */
	public int hashCode() {
		int result = super.hashCode();
		result = (31 * result) + (inElements == null ? 0 : inElements.hashCode());
		result = (31 * result) + (outElements != null ? outElements.hashCode() : 0);
		return result;
	}

	public boolean equals(Object obj) {
		
		boolean equal = true;
		
		if (this == obj)
			return true;
		
		// The superclass comparison runs first. The exact class check then keeps a
		// FunctionInterface from equalling a subclass instance, and the element lists are compared
		// in order.
		if (!super.equals(obj)) 
			return false;
		
		if (getClass() != obj.getClass()) 
			return false;
		
		FunctionInterface other = (FunctionInterface) obj;
		if (inElements == null) {
			if (other.inElements != null) 
				return false;
		} else if (!inElements.equals(other.inElements)) { 
			return false;
		}
		if (outElements == null) {
			if (other.outElements != null) 
				equal = false;
		} else if (!outElements.equals(other.outElements)) {
			equal = false;
		}
	
		return equal;
	}

	/**
	 * Elements are listed one per line, indented under their section.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer(200);
		buf.append("[FunctionInterface: url=" + url);
		buf.append("\n  [description:" + description);
		buf.append("\n  [inElements:");
		for (Enumeration ie = inElements.elements(); ie.hasMoreElements(); ) {
			buf.append("\n    " + ie.nextElement().toString());
		}
		buf.append("]\n  [outElements:");
		for (Enumeration oe = outElements.elements(); oe.hasMoreElements(); ) {
			buf.append("\n    " + oe.nextElement().toString());
		}		
		buf.append("]]");
		return buf.toString();
	}
}
