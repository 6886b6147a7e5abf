package de.dravozo.types;

import de.dravozo.types.impl.AbstractType;

import java.util.Vector;

/**
 * The class for the DravoZo type "alternative".
 */
public final class Alternative extends AbstractType {
	/**
	 * Parallel lists: index i in descriptions belongs to index i in choices. addChoice always
	 * appends to both, which keeps them the same length.
	 */
	private final Vector choices = new Vector();
	private final Vector descriptions = new Vector();
	/**
	 * The constructor.
	 */
	public Alternative(String name, String description, boolean required) {
		super(name, description, required, 2);
	}
	/**
	 * The constructor.
	 */
	public Alternative(String name, String description, boolean required, String[] choices) {
		super(name, description, required, 2);
		for (int i=0; i<choices.length; i++) {
			this.addChoice(choices[i]);
		}
	}
	/**
	 * The constructor.
	 */
	public Alternative(String name, String description, boolean required, String[][] choicesWithDescriptions) {
		super(name, description, required, 2);
		// Row 0 holds names and row 1 their descriptions. Fewer than two rows throws
		// ArrayIndexOutOfBoundsException, unequal row lengths throw IllegalArgumentException, and
		// extra rows are ignored.
		if (choicesWithDescriptions[0].length != choicesWithDescriptions[1].length)
			throw new IllegalArgumentException("The dimensions of the array arguments do not match");
		for (int i=0; i<choicesWithDescriptions[0].length; i++) {
			this.addChoice(choicesWithDescriptions[0][i], choicesWithDescriptions[1][i]);
		}
	}

	/**
	 * Adds a new choice.
	 * @param choiceName The name of the new choice (choices must be distinct).
	 * @see addChoice(String, String)
	 */
	public void addChoice(String choiceName) {
		this.addChoice(choiceName, "");
	}

	/**
	 * Adds a new choice and registers a description for it.
	 * @param choiceName The name of the new choice (choices must be distinct).
	 * @param description A non-DravoZo description for the choice; may be 'null'.
	 */
	public void addChoice(String choiceName, String description) {
		// Duplicates are not rejected; distinctness is up to the caller. Lookups return the first
		// match.
		this.choices.addElement(choiceName);
		// A null description is stored as "", so it reads back as "" rather than null.
		if (description == null)
			this.descriptions.addElement("");
		else
			this.descriptions.addElement(description);
	}

	/**
	 * Returns the number of choices.
	 */
	public int size() {
		return this.choices.size();
	}
	
	/**
	 * Returns an enumeration of all available choices.
	 */
	public java.util.Enumeration choices() {
		return this.choices.elements();
	}

	/**
	 * Returns the i-th choice. The index starts with 0.
	 */
	public String getChoice(int index) throws ArrayIndexOutOfBoundsException {
		// Vector.elementAt throws for index < 0 or index >= size().
		return (String) this.choices.elementAt(index);
	}

	/**
	 * Returns the description for the given choice, or null if there is no such choice.
	 */
	public String getChoiceDescription(String choiceName) {
		// Linear scan, first match wins. Null here means only "no such choice".
		for (int cnt=0; cnt < this.choices.size(); cnt++) {
			if (((String) this.choices.elementAt(cnt)).equals(choiceName))
				return (String) this.descriptions.elementAt(cnt);
		}
		return null;
	}
	
	/**
	 * Tests if the choice <i>choiceName</i> is included in the list of choices.
	 */
	public boolean containsChoice(String choiceName) {
		for (int cnt=0; cnt < this.choices.size(); cnt++) {
			if (((String) this.choices.elementAt(cnt)).equals(choiceName))
				return true;
		}
		return false;
	}
	/**
	 * Vector hashing depends on order, so the same choices added in a different order give a
	 * different hash and are not equal.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((choices == null) ? 0 : choices.hashCode());
		result = prime * result + ((descriptions == null) ? 0 : descriptions.hashCode());
		return result;
	}
	public String toString() {
		final StringBuffer buf = new StringBuffer(100);
		buf.append(new StringBuffer()
				.append("[Alternative: name=")
				.append(super.getName())
				.append(";size=")
				.append(this.choices.size())
				.append(";choices=")
				.toString());
		// The last choice is appended on its own so no trailing "|" appears. Choices a and b give
		// "choices=a|b)]".
		if (this.choices.size() > 0) {
			for (int i=0; i<this.choices.size()-1; i++) {
				buf.append(
						new StringBuffer()
							.append(this.choices.elementAt(i).toString())
							.append("|")
							.toString());
			}
			buf.append(
					new StringBuffer()
						.append(this.choices.elementAt(this.choices.size()-1)
							.toString())
						.append(")]")
						.toString());
		} else {
			buf.append("<none>)]");
		}
		return buf.toString();
	}
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj) || (getClass() != obj.getClass())) {
			return false;
		}
		final Alternative other = (Alternative) obj;
		if (choices == null) {
			if (other.choices != null) {
				return false;
			}
		} else if (!choices.equals(other.choices)) {
			return false;
		}
		if (descriptions == null) {
			if (other.descriptions != null) {
				return false;
			}
		} else if (!descriptions.equals(other.descriptions)) {
			return false;
		}
		return true;
	}
}
