package de.dravozo;

import java.util.Vector;

/**
 * The result of a directory request: a list of Url entries.
 */
public class UrlList {
	private final Vector urls;

	public UrlList(Vector urls) {
		this.urls = urls;
	}

	public int size() {
		return urls.size();
	}

	public Url getElement(int index) throws ArrayIndexOutOfBoundsException {
		return (Url) urls.elementAt(index);
	}
}
