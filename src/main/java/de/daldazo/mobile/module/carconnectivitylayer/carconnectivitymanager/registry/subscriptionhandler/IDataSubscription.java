/*
 * Callback that SubscriptionHandler calls for each incoming data object whose signal matches the
 * key it is listed under.
 */
package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.subscriptionhandler;

import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;

/**
 * Data subscription item.
 */
public interface IDataSubscription {
    void handleDataSubscription(DataObject dataObject);
}
