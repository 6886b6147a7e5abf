package de.dravozo;

import java.util.Enumeration;
import java.util.Vector;

/**
 * An interface describing a data object by its members (DravozoType elements).
 */
public abstract class TypeInterface extends AbstractInterface {
	protected Vector objMembers = new Vector();

	protected TypeInterface(String url) {
		this.url = url;
	}

	public Enumeration elementsMember() {
		return objMembers.elements();
	}
}
