package de.dravozo.types;

/**
 * A DRAVOZO type: a named member of an interface with one of the type codes 0 (Absolute) to 9
 * (Time), in the order of DravozoElementFactory's type names.
 */
public interface DravozoType {

	public String getName();

	public int getType();
}
