package de.dravozo;

/**
 * One entry of a directory: the url, its type (0 = function, 1 = object) and whether it is
 * subscribed.
 */
public class Url {
	private final String url;
	private final int type;
	private final boolean subscribed;

	public Url(String url, int type, boolean isSubscribed) {
		this.url = url;
		this.type = type;
		this.subscribed = isSubscribed;
	}

	public String getName() {
		return url;
	}

	public int getType() {
		return type;
	}

	public boolean isSubscribed() {
		return subscribed;
	}
}
