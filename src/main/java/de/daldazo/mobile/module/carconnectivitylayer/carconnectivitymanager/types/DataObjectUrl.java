/*
 * Splits a data object URL on '/' into scheme, empty part, signal and optional element. It can be
 * parsed from a string or built from a signal and an optional element. Equality requires the same
 * class, string, signal and element.
 */
package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types;

import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.Constants;

/**
 * DataObject URL.
 * form: "type://signal/element"
 */
public class DataObjectUrl extends BaseUrl {
	private static int SIGNAL = 2;
	private static int ELEMENT = 3;

	private String signal;
	private String element;

	/**
	 * Constructor.
	 *
	 * @param url data object url
	 */
	public DataObjectUrl(String url) {
		super(url);
		signal = getUrlPart(SIGNAL);
		element = getUrlPart(ELEMENT);
	}

	/**
	 * With a null element there is no trailing slash, so signal GeoLocation gives
	 * "<type>://GeoLocation". SubscriptionHandler builds its lookup keys this way.
	 */
	public DataObjectUrl(String signal, String element) {
		super(String.format(element == null ? "%s://%s%s" : "%s://%s/%s",
				Constants.URLTYPE_CCLDTA, signal, element == null ? "" : element));
		this.signal = signal;
		this.element = element;
	}

	public String getSignal() {
		return signal;
	}

	public String getElement() {
		return element;
	}

	public boolean equalsSignal(String signal) {
		return this.signal.equals(signal);
	}

	/**
	 * A null element on either side counts as a match, so only two different non-null elements
	 * return false.
	 */
	public boolean equalsElement(String element) {
		return element != null && this.element != null ? this.element.equals(element) : true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean validate() {
		boolean result = true;
		if (this.toString() == null) {
			result = false;
		} else {
			String[] urlParts = this.toString().split("/");
			if (urlParts.length < 3) {
				result = false;
			} else if (urlParts[EMPTY].length() != 0) {
				result = false;
			} else if (!urlParts[TYPE].startsWith(Constants.URLTYPE_CCLDTA)) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = true;
		if (this == o) {
			result = true;
		} else if (o == null || getClass() != o.getClass()) {
			result = false;
		} else if (!super.equals(o)) {
			result = false;
		} else {
			DataObjectUrl that = (DataObjectUrl) o;
			if (element != null ? !element.equals(that.element) : that.element != null) {
				result = false;
			} else {
				if (signal != null ? !signal.equals(that.signal) : that.signal != null) {
					result = false;
				}
			}
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// The element is left out, but it is already part of the hashed string, so equal objects
		// still hash equally.
		int result = super.hashCode();
		result = 31 * result + (signal != null ? signal.hashCode() : 0);

		return result;
	}
}
