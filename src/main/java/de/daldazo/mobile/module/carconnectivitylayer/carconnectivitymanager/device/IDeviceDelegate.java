/*
 * Declares the registry and subscription operations that Device calls on SubscriptionManager:
 * getting the subscription handler, registering and deregistering, lookup by URL, connecting,
 * disconnecting and fetching a device's message object.
 */
package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device;

import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.MsgObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.subscriptionhandler.SubscriptionHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DeviceUrl;

public interface IDeviceDelegate {

  SubscriptionHandler getSubscriptionHandler();

  void registerDevice(Device theDevice);

  void deregisterDevice(Device theDevice);

  Device getRegisteredDeviceForDeviceUrl(DeviceUrl deviceUrl);

  void connectDevice(Device theDevice);

  void disconnectDevice(Device theDevice);

  MsgObject getMessageObject(Device theDevice);
}
