package de.dravozo;

/**
 * Receives the data objects the server sends for subscriptions.
 */
public interface DataListener {

	public void onData(DataObject dataObject);
}
