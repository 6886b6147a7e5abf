/*
 * Routes incoming data objects and device messages to the subscribers listed in its maps.
 * handleDataSubscription may drop car-gateway geolocation, stores the newest and previous value
 * per URL string, and then calls the subscribers listed under the object's signal.
 * handleMsgSubscription lets STATE_ messages through only when they change the device's state.
 * After a real change, CONNECTED also subscribes the manager's registered data objects at the
 * device, and INITIALIZED starts a connect unless the mode is MANUAL. All other messages are
 * delivered directly.
 */
package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.subscriptionhandler;

import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.Constants;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.Device;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.log.CCLLogger;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.MsgObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.SubscriptionManager;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DataObjectUrl;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Subscription handler.
 */
public class SubscriptionHandler {

    private final String TAG = SubscriptionHandler.class.getSimpleName();
    /**
     * Supplies the registered devices, connect mode, logging flag and registered data objects read
     * on each call.
     */
    private SubscriptionManager _subscriptionManagerDelegate;
    /**
     * Keyed by a DataObjectUrl with a null element, the form handleDataSubscription builds for
     * lookup. DataObjectUrl equality also compares the element and the full string, so a key
     * carrying an element never matches.
     */
    private Map<DataObjectUrl, List<IDataSubscription>> dataSubscriptions;
    private ConcurrentHashMap<String, List<IMsgSubscription>> msgSubscriptions;
    private Map<String, DataObject> dataMap;
    /**
     * Holds what dataMap had for the same URL just before its latest update, or null after the
     * first arrival.
     */
    private Map<String, DataObject> dataMapPrevious;
    /**
     * Last message per Device.toString(), which is a different key from the device URL string used
     * for msgSubscriptions.
     */
    private Map<String, MsgObject> msgMap;

    /**
     * Constructor.
     */
    public SubscriptionHandler(SubscriptionManager subscriptionManager) {
        this._subscriptionManagerDelegate = subscriptionManager;
        this.dataSubscriptions = new HashMap<>();
        this.msgSubscriptions = new ConcurrentHashMap<>();
        this.dataMap = new HashMap<>();
        this.dataMapPrevious = new HashMap<>();
        this.msgMap = new HashMap<>();
    }

    /**
     * Returns the map itself, as the other getters do. Callers therefore add or remove
     * subscriptions by changing it directly.
     */
    public Map<DataObjectUrl, List<IDataSubscription>> getDataSubscriptions() {
        return dataSubscriptions;
    }

    public Map<String, List<IMsgSubscription>> getMsgSubscriptions() {
        return msgSubscriptions;
    }

    public Map<String, DataObject> getDataMap() {
        return dataMap;
    }

    public Map<String, DataObject> getDataMapPrevious() {
        return dataMapPrevious;
    }

    public Map<String, MsgObject> getMsgMap() {
        return msgMap;
    }

    public void handleDataSubscription(DataObject dataObject) {
        List<Device> registeredDevices = _subscriptionManagerDelegate.getRegisteredDevices();
        // Geolocation from the car gateway is dropped while a GPS device is connected
        if (dataObject.getDeviceUrl().getHandler().equals("cargate") && (dataObject.getUrl()
                .equalsSignal("GeoLocation") || dataObject.getUrl().equalsSignal("GeoLocationStream"))
                && registeredDevices != null) {
            // One connected GPS device is enough to drop the object. The early return also skips
            // updateDataMap, so the dropped value never reaches dataMap.
            for (Device registeredDevice : registeredDevices) {
                if (registeredDevice.getDeviceUrl() != null && registeredDevice.getDeviceUrl()
                        .toString() != null && registeredDevice.getDeviceUrl().toString().startsWith
                        ("gps://") && registeredDevice.getState() == Constants.DeviceMessage
                        .STATE_CONNECTED) {
                    return;
                }
            }
        }

        // The object is stored before subscribers run, so a subscriber reading getDataMap sees it
        // and getDataMapPrevious sees the value before it.
        updateDataMap(dataObject);
        // The incoming element is ignored here. For example, objects for GeoLocation/lat and
        // GeoLocation/lon both reach the list registered under GeoLocation.
        DataObjectUrl subscriptionURL = new DataObjectUrl(dataObject.getUrl().getSignal(), null);
        List<IDataSubscription> subs = dataSubscriptions.get(subscriptionURL);
        if (subs != null) {
            try {
                for (IDataSubscription sub : subs) {
                    sub.handleDataSubscription(dataObject);
                }
            } catch (ConcurrentModificationException e) {
                CCLLogger.e(TAG, e.getMessage(), e);
            }
        }
    }

    public void handleMsgSubscription(MsgObject msgObject) {
        CCLLogger.d(TAG,"handleMsgSubscription: " + msgObject);
        if (msgObject.getMessageId().name().startsWith("STATE_")) {
            // A repeated state returns false and is neither delivered nor acted on, for example
            // CONNECTED arriving for a device that is already CONNECTED.
            if (updateDeviceState(msgObject)) {
                deliverMessage(msgObject);
                if (msgObject.getMessageId() == Constants.DeviceMessage.STATE_CONNECTED) {
                    CCLLogger.d(TAG, msgObject.toString() + " getSupportedDataObjects");
                    List<DataObjectUrl> supportedDataObjects = msgObject.getDevice()
                            .getSupportedDataObjects();
                    CCLLogger.d(TAG, supportedDataObjects.toString());
                    subscribeDataObjectsAtDevice(msgObject.getDevice());
                }
                // In any connect mode other than MANUAL, an initialized device is connected at
                // once.
                if (msgObject.getMessageId() == Constants.DeviceMessage.STATE_INITIALIZED &&
                        _subscriptionManagerDelegate.getConnectMode() !=
                                Constants.ConnectMode.MANUAL) {
                    msgObject.getDevice().getDeviceHandler().connect();
                }
            }
        } else {
            deliverMessage(msgObject);
        }
    }

    /**
     * A null object is ignored. Example: objects A then B for one URL leave dataMap at B and
     * dataMapPrevious at A; after A alone, the previous value is null.
     */
    public void updateDataMap(DataObject dataObject) {
        if (dataObject != null) {
            dataMapPrevious.put(dataObject.getUrl().toString(),
                    dataMap.get(dataObject.getUrl().toString()));
            dataMap.put(dataObject.getUrl().toString(), dataObject);
        }
    }

    /**
     * Writes the message id into the device as its state and returns true only if that state
     * differs from the old one. For example, INITIALIZED to CONNECTED gives true.
     */
    boolean updateDeviceState(MsgObject msgObject) {
        // The logical state of the Device should only be updated when correct
        // state messages arrive
        Constants.DeviceMessage oldState = msgObject.getDevice().getState();
        CCLLogger.d(TAG, "updateDeviceState: " + msgObject.getMessageId() + " " + msgObject.getDevice().getState() + " " + msgObject.getDevice());
        if (msgObject.getDevice().getState() != msgObject.getMessageId()) {
            msgObject.getDevice().setState(msgObject.getMessageId());
        }
        return msgObject.getDevice().getState() != oldState;
    }

    /**
     * Synchronized on this handler, so deliveries never interleave, but handleDataSubscription is
     * not synchronized. The outer catch logs any other exception, including one thrown by a
     * subscriber. That exception stops the remaining subscribers and skips the msgMap update.
     */
    synchronized void deliverMessage(MsgObject msgObject) {
        try {
            List<IMsgSubscription> subs = msgSubscriptions.get(msgObject.getDevice().getDeviceUrl()
                    .toString());
            if (subs != null) {
                try {
                    for (IMsgSubscription sub : subs) {
                        sub.handleMsgSubscription(msgObject);
                    }
                } catch (ConcurrentModificationException e) {
                    CCLLogger.w(TAG, e.getMessage(), e);
                }
            }

            msgMap.put(msgObject.getDevice().toString(), msgObject);
            if (_subscriptionManagerDelegate.isLogMessages()) {
                CCLLogger.i(TAG, " Message: " + msgObject.toString());
            }
        } catch (Exception e) {
            CCLLogger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * For each data object URL the manager has registered, asks the device's handler to subscribe
     * it with the registered value if the device supports it. Unsupported URLs are only logged.
     */
    void subscribeDataObjectsAtDevice(Device device) {
        CCLLogger.d(TAG, "_subscriptionManagerDelegate.getRegisteredDataObjects().keySet(): " + _subscriptionManagerDelegate.getRegisteredDataObjects()
                .keySet());
        for (DataObjectUrl url : _subscriptionManagerDelegate.getRegisteredDataObjects().keySet()) {
            if (device.supportsDataObject(url)) {
                CCLLogger.d(TAG, "URL: " + url + " subscribed on Device: " + device);
                device.getDeviceHandler().subscribeDataObject(url,
                        _subscriptionManagerDelegate.getRegisteredDataObjects().get(url));
            } else {
                CCLLogger.w(TAG, "URL: " + url + " not supported on Device: " + device);
            }
        }
    }

}
