package de.dravozo.discovery.impl;

import de.dravozo.discovery.DiscoveryListener;
import de.dravozo.discovery.ServiceDescription;
import de.dravozo.transport.TransportConnector;

import java.io.IOException;
import java.util.Vector;

/**
 * This class offers a simple interface to the service discovery. It is
 * intended for unknown services or unknown properties of the services only.
 * It should not be used to discover regularly.
 */
public class DiscoveryUtil implements DiscoveryListener {
	
	private final Object syncObject         = new Object(); 
	private final Vector discoveryResult    = new Vector();
	private boolean finished                = false;

	
	/**
	 * Do a discovery and block until a timeout occurs, or the service disco
	 * is finished. Returns null if no service was found.
	 */
	public ServiceDescription[] doSimpleDiscovery(TransportConnector transport,
									String serviceName, String serviceID,
									Integer majorVersion)
							throws IOException {
		
		if (transport == null) {
			throw new NullPointerException();
		}
		if (!transport.isDiscoverySupported()) {
			throw new IOException("Discovery not supported for this protocol");
		}
		// Cleared first so descriptions from an earlier call on this instance are not returned
		// again.
		discoveryResult.clear();
		synchronized(syncObject) { finished = false; }
		transport.discoverServices(this, serviceName, serviceID,
				majorVersion, true);
		
		synchronized(syncObject) {
			try {
				// Waits at most 60000 ms (60 s) and returns earlier when discoveryFinished calls
				// notify. An interrupt also ends the wait, and whatever was collected so far is
				// returned.
				if (!finished) {
					syncObject.wait(60000);
				}
			} catch (InterruptedException ie) { /* give up */ }
		}
		ServiceDescription[] result = null;
		// When nothing was collected the result is null, never an empty array.
		if (discoveryResult.size() > 0) {
			result = new ServiceDescription[discoveryResult.size()];
			for (int cnt = 0; cnt < result.length; cnt++) {
				result[cnt] = (ServiceDescription)discoveryResult.get(cnt);
			}
		}
		return result;
	}
	
	@Override
	public void discoveryEvent(int statusCode, ServiceDescription service) {
		// status code 1: a service was found
		if (statusCode == 1) {
			// Only status code 1 (service found) adds to the result; all other codes are ignored.
			discoveryResult.add(service);
		}
	}

	@Override
	public void discoveryFinished(boolean discoverySuccessfull) {
		synchronized(syncObject) {
			finished = true;
			syncObject.notify();
		}
	}
}
