/*
 * Declares a callback that takes an integer session id with a data object, and a separate
 * no-argument finish call.
 */
package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.subscriptionhandler;

import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;

public interface CCLPersistenceHandler {
	void handlePersistence(int sessionId, DataObject dataObject);
	void finish();
}
