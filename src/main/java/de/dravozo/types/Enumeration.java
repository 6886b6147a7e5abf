package de.dravozo.types;

import de.dravozo.types.impl.AbstractType;

import java.util.Vector;

/**
 * The class for the DravoZo type "enumeration".
 */
public final class Enumeration extends AbstractType {
	private final Vector members = new Vector();
	private final Vector descriptions = new Vector();
	/**
	 * The constructor.
	 */
	public Enumeration(String name, String description, boolean required) {
		super(name, description, required, 4);
	}

	public Enumeration(String name, String description, boolean required, String[] members) {
		super(name, description, required, 4);
		for (int i = 0; i < members.length; i++) {
			this.addMember(members[i]);
		}
	}

	public Enumeration(String name, String description, boolean required, String[][] membersWithDescriptions) {
		super(name, description, required, 4);
		// Row 0 holds names and row 1 their descriptions. Fewer than two rows throws
		// ArrayIndexOutOfBoundsException, unequal row lengths throw IllegalArgumentException, and
		// extra rows are ignored.
		if (membersWithDescriptions[0].length != membersWithDescriptions[1].length)
			throw new IllegalArgumentException("The dimensions of the array arguments do not match");
		for (int i = 0; i < membersWithDescriptions[0].length; i++) {
			this.addMember(membersWithDescriptions[0][i], membersWithDescriptions[1][i]);
		}
	}

	/**
	 * Creates a new member for this enumeration.
	 * <p>The name of this member must be unique for this enumeration.
	 * @param memberName Name of the new member.
	 * @see addMember(String, String)
	 */
	public void addMember(String memberName) {
		this.addMember(memberName, "");
	}

	/**
	 * Creates a new member for this enumeration.
	 * <p>The name of this member must be unique for this enumeration.
	 * @param memberName Name of the new member.
	 * @param description A non-DravoZo description for the member; may be 'null'.
	 */
	public void addMember(String memberName, String description) {
		// Uniqueness is not checked here. A repeated name is stored twice, and lookups return the
		// first match.
		this.members.addElement(memberName);
		// A null description is stored as "", keeping members and descriptions the same length and
		// index-aligned.
		if (description == null)
			this.descriptions.addElement("");
		else
			this.descriptions.addElement(description);
	}

	/**
	 * Returns the number of members in this enumeration.
	 */
	public int size() {
		return this.members.size();
	}

	/**
	 * Returns an enumeration of all members contained in this enumeration.
	 */
	public java.util.Enumeration members() {
		return this.members.elements();
	}

	/**
	 * Returns the i-th member.
	 * @param index Index of the member, starting with 0.
	 */
	public String getMember(int index) throws ArrayIndexOutOfBoundsException {
		// Vector.elementAt throws for index < 0 or index >= size().
		return (String) this.members.elementAt(index);
	}

	/**
	 * Returns a non-DravoZo description of the member specified by <i>memberName</i>,
	 * or null if there is no such member.
	 */
	public String getMemberDescription(String memberName) {
		// Linear scan, first match wins. Null here means only "no such member".
		for (int cnt = 0; cnt < this.members.size(); cnt++) {
			if (((String) this.members.elementAt(cnt)).equals(memberName))
				return (String) this.descriptions.elementAt(cnt);
		}
		return null;
	}

	/**
	 * Tests if a member of the name <i>memberName</i> is member of this enumeration.
	 */
	public boolean containsMember(String memberName) {
		for (int cnt = 0; cnt < this.members.size(); cnt++) {
			if (((String) this.members.elementAt(cnt)).equals(memberName))
				return true;
		}
		return false;
	}
	/**
	 * Vector hashing and equality depend on order, so members {x, y} and {y, x} differ.
	 * Descriptions take part too.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((descriptions == null) ? 0 : descriptions.hashCode());
		result = prime * result + ((members == null) ? 0 : members.hashCode());
		return result;
	}
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj) || (getClass() != obj.getClass())) {
			return false;
		}
		final Enumeration other = (Enumeration) obj;
		if (descriptions == null) {
			if (other.descriptions != null) {
				return false;
			}
		} else if (!descriptions.equals(other.descriptions)) {
			return false;
		}
		if (members == null) {
			if (other.members != null) {
				return false;
			}
		} else if (!members.equals(other.members)) {
			return false;
		}
		return true;
	}
	public String toString() {
		final StringBuffer buf = new StringBuffer(100);
		buf.append(new StringBuffer()
				.append("[Enumeration: name=")
				.append(super.getName())
				.append(";size=")
				.append(this.members.size())
				.append(";members=")
				.toString());
		if (this.members.size() > 0) {
			for (int i = 0; i < (this.members.size() - 1); i++) {
				buf.append(
						new StringBuffer()
							.append(this.members.elementAt(i).toString())
							.append("|")
							.toString());
			}
			buf.append(
					new StringBuffer()
						.append(this.members.elementAt(this.members.size() - 1)
							.toString())
						.append(")]")
						.toString());
		} else {
			buf.append("<none>)]");
		}
		return buf.toString();
	}
}
