/*
 * Callback that SubscriptionHandler calls with each message delivered for the device URL string it
 * is listed under.
 */
package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.subscriptionhandler;

import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.MsgObject;

/**
 * Message subscription item.
 */
public interface IMsgSubscription {
    void handleMsgSubscription(MsgObject msgObject);
}
