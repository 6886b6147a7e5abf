package de.dravozo.discovery;

/**
 * Receives the services found by a discovery; status code 1 reports a found service.
 */
public interface DiscoveryListener {

	public void discoveryEvent(int statusCode, ServiceDescription service);

	public void discoveryFinished(boolean discoverySuccessfull);
}
