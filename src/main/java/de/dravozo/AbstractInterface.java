package de.dravozo;

/**
 * Common part of the interfaces a server offers: url, required flag and description.
 * getInterfaceType() gives 0 for a function and 1 for an object interface.
 */
public abstract class AbstractInterface {
	protected String url;
	protected boolean required;
	protected String description;

	public abstract int getInterfaceType();

	public String getUrl() {
		return url;
	}

	public boolean isRequired() {
		return required;
	}

	public String getDescription() {
		return description;
	}

	public int hashCode() {
		int result = 31 + ((url == null) ? 0 : url.hashCode());
		result = 31 * result + (required ? 1231 : 1237);
		return 31 * result + ((description == null) ? 0 : description.hashCode());
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		AbstractInterface other = (AbstractInterface) obj;
		return required == other.required
				&& (url == null ? other.url == null : url.equals(other.url))
				&& (description == null ? other.description == null : description.equals(other.description));
	}
}
