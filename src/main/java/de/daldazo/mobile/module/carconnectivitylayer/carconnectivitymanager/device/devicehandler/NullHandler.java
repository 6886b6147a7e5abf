/*
 * Placeholder device handler with no data source: connect and disconnect only report state
 * messages, and the single supported URL, NULL_DEVICE_URL, can be subscribed and unsubscribed
 * without any data being produced.
 */
package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler;

import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.Constants;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.Device;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.MsgObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.SubscriptionManager;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.subscriptionhandler.SubscriptionHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DataObjectUrl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Representation of a Null Handler
 */

public class NullHandler implements IDeviceHandler {
    /**
     * Sole supported URL; subscribe and unsubscribe compare against it with equals.
     */
    private static DataObjectUrl NULL_DEVICE_URL = new DataObjectUrl("null", null);
    /**
     * Static and filled lazily by the first constructor, so every NullHandler shares this
     * SubscriptionHandler and the supported list.
     */
    private static SubscriptionHandler _subscriptionHandler;
    /**
     * Returned as is by getSupportedDataObjects, so a caller that changes the list changes it for
     * all instances.
     */
    private static List<DataObjectUrl> _supportedObjects;
    private Device device;

    private boolean hasSubscribedToUrl;

    public NullHandler(Device device) {
        this.device = device;
        hasSubscribedToUrl = false;
        if (_supportedObjects == null) {
            _supportedObjects = new ArrayList<>();
            _supportedObjects.add(NULL_DEVICE_URL);
        }

        if (_subscriptionHandler == null) {
            _subscriptionHandler = SubscriptionManager.getInstance().getSubscriptionHandler();
        }
    }

    @Override
    public void connect() {
        // No connection is made; STATE_CONNECTED is reported at once.
        sendMessage(Constants.DeviceMessage.STATE_CONNECTED, "connected");
    }

    @Override
    public void disconnect() {
        sendMessage(Constants.DeviceMessage.STATE_DISCONNECTED, "disconnected");
    }

    @Override
    public void destroy() {

    }

    @Override
    public boolean canHandle(String protocol) {
        return false;
    }

    @Override
    public int getRating() {
        // Zero ranks below the GPS handler's 1 and 2, so whenever a GPS handler is available it is
        // preferred for a request.
        return 0;
    }

    @Override
    public void subscribeDataObject(DataObjectUrl dataObjectUrl, int interval) {
        // Only a URL equal to NULL_DEVICE_URL sets the flag; any other URL is answered with
        // ERROR_URLNOTSUPPORTED naming the class and the URL, and the flag keeps its value.
        if (dataObjectUrl.equals(NULL_DEVICE_URL)) {
            hasSubscribedToUrl = true;
        } else {
            String message = String.format("%s: Unsupported URL %s", getClass().getName(), dataObjectUrl.toString());
            sendMessage(Constants.DeviceMessage.ERROR_URLNOTSUPPORTED, message);
        }
    }

    @Override
    public void unsubscribeDataObject(DataObjectUrl dataObjectUrl) {
        // Mirrors subscribeDataObject: an equal URL clears the flag, and anything else reports
        // ERROR_URLNOTSUPPORTED.
        if (dataObjectUrl.equals(NULL_DEVICE_URL)) {
            hasSubscribedToUrl = false;
        } else {
            String message = String.format("%s: Unsupported URL %s", getClass().getName(), dataObjectUrl.toString());
            sendMessage(Constants.DeviceMessage.ERROR_URLNOTSUPPORTED, message);
        }
    }

    //TODO: Find out if this is needed
    @Override
    public DataObject getDataObject(DataObjectUrl dataObjectUrl) {
        return null;
    }

    @Override
    public List<DataObjectUrl> getSupportedDataObjects() {
        return _supportedObjects;
    }

    @Override
    public List<DataObjectUrl> getSubscribedDataObjects() {
        return null;
    }

    @Override
    public void sendAlive() {

    }

    /**
     * Unlike GpsHandler.sendMessage it does not log, and it relies on _subscriptionHandler having
     * been set by a constructor.
     */
    void sendMessage(Constants.DeviceMessage messageConstant, String message) {
        Date date = new Date();
        long timestamp = date.getTime();
        MsgObject msgObject = new MsgObject(timestamp, device, messageConstant, message);
        _subscriptionHandler.handleMsgSubscription(msgObject);
    }
}
