package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry;

import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.Constants;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.Device;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.IDeviceDelegate;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.IDeviceHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.log.CCLLogger;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.log.LogHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.MsgObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.subscriptionhandler.CCLPersistenceHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.subscriptionhandler.IDataSubscription;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.subscriptionhandler.IMsgSubscription;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.subscriptionhandler.SubscriptionHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DataObjectUrl;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DeviceUrl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <b>SubscriptionManager handles all {DataObjectUrl}s and all {@link Device}s.</b><br>
 * <p>
 *     The SubscriptionManager is the central communication point for the system. All interfaces
 *     which handle devices or have callbacks informing about received data or device/connection
 *     status changes interact with a device through the SubscriptionManager, register and
 *     deregister listeners and devices.
 * </p>
 *
 */
public class SubscriptionManager implements IDeviceDelegate {

    /**
     * The fully qualified class name is used as the log tag.
     */
    static final String TAG = SubscriptionManager.class.getName();

    private static final boolean DEBUG = true;

    private CCLPersistenceHandler m_persitanceHandler;

    /*
     * Is set via startRecording() and cleared via stopRecording() to indicate whether recording is running
     */
    private boolean recordingActive;

    // pause indicates that recording has been paused
    private boolean pause = false;

    /*
     * mappingID is also called remote control recording index.
     */
    private int mappingId;

    // logMessages indicates that messages received from devices should be logged
    private boolean logMessages = false;

    /*
     * Contains which dataObjects should be subscribed/recorded together
     */
    private HashMap<Object, ArrayList<DataObjectUrl>> recording;

    // Specifies how the devices should be connected. Auto connects a device as soon as it is registered
    // whereas manual connects only when device.connect() is called
    private Constants.ConnectMode connectMode = Constants.ConnectMode.MANUAL;

    private SubscriptionHandler subscriptionHandler;

    /**
     * Maps each object URL to its update interval in milliseconds. The keys never carry an
     * element, because registerDataObject rejects those.
     */
    private Map<DataObjectUrl, Integer> registeredDataObjects = new HashMap<DataObjectUrl, Integer>();

    /**
     * Kept in registration order, and membership uses Device.equals. None of these collections is
     * synchronised and no locking is done here.
     */
    private List<Device> registeredDevices = new ArrayList<Device>();

    private LogHandler logHandler;

    /**
     * Private, so the only instance is the one built by LazyHolder. The SubscriptionHandler gets a
     * back reference to this manager.
     */
    private SubscriptionManager() {

        subscriptionHandler = new SubscriptionHandler(this);
    }

    /**
     * Start the recording process
     */
    public void startRecording() {
        // A plain start also clears any pause.
        pause = false;
        recordingActive = true;
    }

    /**
     * Start the recording process
     * @param mappingId remote control recording index
     */
    public void startRecording(int mappingId) {
        // Resuming from a pause keeps the existing mapping id. Only a fresh start stores the index
        // plus one, e.g. index 0 is stored as 1, so getMappingId returns one more than the index
        // passed in.
        if (!pause) {
            this.mappingId = mappingId + 1;
            CCLLogger.d(TAG, "startRecording with mappingId: " + this.mappingId);
        }
        startRecording();
    }

    /**
     * Stop the recording process
     */
    public void stopRecording() {
        // Stopping also clears the pause, so the next startRecording(n) stores the new mapping id.
        pause = false;
        recordingActive = false;
    }

    public void pauseRecording() {
        // The recording flag is not cleared, so isRecording stays true while paused.
        pause = true;
    }

    /**
     * Check if the recording is currently running
     * @return true if recording is running, false if recording has been stopped.
     */
    public boolean isRecording() {
        return recordingActive;
    }


    // getters, setters
    public int getMappingId() {
        return mappingId;
    }

    public void setLogHandler(LogHandler logHandler) {
        // The field must be set before CCLLogger.init, because init reads it back through
        // getLogHandler. Passing null turns CCLLogger into a no-op.
        this.logHandler = logHandler;
        CCLLogger.init();
    }

    public LogHandler getLogHandler() {
        return logHandler;
    }

    public static SubscriptionManager getInstance() {
        // The JVM initialises LazyHolder only once, on the first call, so the instance is created
        // lazily and only once.
        return LazyHolder.INSTANCE;
    }

    public boolean isLogMessages() {
        return logMessages;
    }

    public void setLogMessages(boolean logMessages) {
        this.logMessages = logMessages;
    }

    public Constants.ConnectMode getConnectMode() {
        return connectMode;
    }

    public void setConnectMode(Constants.ConnectMode connectMode) {
        this.connectMode = connectMode;
    }

    public List<Device> getRegisteredDevices() {
        // Returns the live list, so any change a caller makes alters registration directly.
        return registeredDevices;
    }

    public Map<DataObjectUrl, Integer> getRegisteredDataObjects() {
        return registeredDataObjects;
    }

    @Override
    public SubscriptionHandler getSubscriptionHandler() {
        return subscriptionHandler;
    }

    public void registerDataObject(DataObjectUrl dataObjectUrl) throws IllegalArgumentException {
        registerDataObject(dataObjectUrl, Constants.DEFAULT_UPDATE_INTERVAL);
    }

    public void registerDataObject(DataObjectUrl dataObjectUrl, int intervalMillis) throws IllegalArgumentException {
        // Only object-level URLs are accepted. Registering the same URL again overwrites its
        // interval.
        if (dataObjectUrl.getElement() != null) {
            throw new IllegalArgumentException(String.format(
                    "Invalid URL %s, only objects may be registered, remove element from URL.", dataObjectUrl.toString()));
        }
        registeredDataObjects.put(dataObjectUrl, intervalMillis);
    }

    public void connectDevices() {
        // Goes through each Device's own connect() rather than connectDevice.
        for (Device device : registeredDevices) {
            device.connect();
        }
    }

    @Override
    public void connectDevice(Device device) throws IllegalArgumentException {

        // only try to connect the device if it is not already trying to connect
        // or not already connected

        if (!registeredDevices.contains(device)) {
            if (device == null) {
                throw new IllegalArgumentException("Device is null.");
            } else {
                throw new IllegalArgumentException(String.format("Device %s not registered.", device.toString()));
            }
        }

        // Connects only from states other than preinit, initializing, connecting and connected, so
        // repeated calls during a pending or live connection do nothing. A device without a
        // handler is silently skipped.
        if (device.getState() != Constants.DeviceMessage.STATE_PREINIT && device.getState() != Constants.DeviceMessage.STATE_INITIALIZING
                && device.getState() != Constants.DeviceMessage.STATE_CONNECTING && device.getState() != Constants.DeviceMessage.STATE_CONNECTED) {

            if (device.getDeviceHandler() != null) {
                device.getDeviceHandler().connect();
            }


        }


    }

    public void disconnectDevices() {
        for (Device device : registeredDevices) {
            device.disconnect();
        }
    }

    @Override
    public void disconnectDevice(Device device) {
        if (!registeredDevices.contains(device)) {
            throw new IllegalArgumentException(String.format("Device %s not registered.", device.toString()));
        }

        // Already disconnecting or disconnected devices are skipped, so listeners get one
        // disconnecting notice per disconnect.
        if (device.getState() != Constants.DeviceMessage.STATE_DISCONNECTING && device.getState() != Constants.DeviceMessage.STATE_DISCONNECTED) {

            // Listeners hear STATE_DISCONNECTING before the handler is asked to disconnect.
            MsgObject msgObject = new MsgObject(new Date().getTime(), device, Constants.DeviceMessage.STATE_DISCONNECTING, "disconnecting");
            subscriptionHandler.handleMsgSubscription(msgObject);

            // This clears the whole data cache, not only this device's entries, so
            // getCachedDataObject returns null for every URL afterwards.
            subscriptionHandler.getDataMap().clear();

            IDeviceHandler deviceHandler = device.getDeviceHandler();
            if (deviceHandler != null) {
                deviceHandler.disconnect();
            }

        }
    }

    /**
     * subscribe to all registered data objects by means of a {@link IDataSubscription} object
     *
     * @param listener     {@link IDataSubscription} observer which handles the received data
     */
    public void subscribeDataListener(IDataSubscription listener) {
        // Covers only URLs registered at call time. Objects registered later need their own
        // subscribe call.
        for(DataObjectUrl dataObjectUrl : registeredDataObjects.keySet()){
            subscribeDataListener(listener, dataObjectUrl);
        }

    }
    /**
     * unsubscribe from all registered data objects by means of a {@link IDataSubscription} object
     *
     * @param listener     {@link IDataSubscription} observer which handles the received data
     */
    public void unsubscribeDataListener(IDataSubscription listener) {

        for(DataObjectUrl dataObjectUrl : registeredDataObjects.keySet()){
            unsubscribeDataListener(listener, dataObjectUrl);
        }

    }

    /**
     * subscribe to the specified data object by means of a {@link IDataSubscription} object
     *
     * @param dataObjectUrl url which represents the data object to subscribe to
     * @param listener     {@link IDataSubscription} observer which handles the received data
     */
    public void subscribeDataListener(IDataSubscription listener, DataObjectUrl dataObjectUrl) {
        // A null listener is ignored without error.
        if (listener != null) {
            // Data subscriptions are keyed by DataObjectUrl, while message subscriptions are keyed
            // by the device URL string.
            List<IDataSubscription> subs = subscriptionHandler.getDataSubscriptions().get(dataObjectUrl);
            if (subs == null) {
                subs = new ArrayList<IDataSubscription>();
                subscriptionHandler.getDataSubscriptions().put(dataObjectUrl, subs);
            }else{
                // A listener already present is ignored, so each listener appears at most once per
                // URL.
                if(subs.contains(listener)){
                    return;
                }
            }

            subs.add(listener);


        }
    }

    /**
     * unsubscribe from the specified data object by means of a {@link IDataSubscription} object
     *
     * @param dataObjectUrl url which represents the data object to unsubscribe from
     * @param listener     {@link IDataSubscription} observer which handles the received data
     */
    public void unsubscribeDataListener(IDataSubscription listener, DataObjectUrl dataObjectUrl) {
        if (listener != null) {
            List<IDataSubscription> subs = subscriptionHandler.getDataSubscriptions().get(dataObjectUrl);
            if (subs != null) {
                subs.remove(listener);
                // Empty lists are dropped, so the map holds only URLs that have listeners, and the
                // next subscribe creates a fresh list.
                if (subs.size() == 0) {
                    subscriptionHandler.getDataSubscriptions().remove(dataObjectUrl);
                }
            }
        }
    }

    public void subscribeRecording(Object recordSubscriber) {
        for(DataObjectUrl dataObjectUrl: registeredDataObjects.keySet()){
            subscribeRecording(recordSubscriber, dataObjectUrl);

        }
    }

    /**
     * subscribeRecording is used to to add a recording subscription for a specific DataObjectUrl to the recording object.
     *
     * @param dataObjectUrl DataObjectUrl of the DataObject that shall be added to the recording subscription
     * @param recordSubscriber An arbitrary object to refer to a collection of subscriptions of dataObjects
     */
    public void subscribeRecording(Object recordSubscriber, DataObjectUrl dataObjectUrl) {
        // A null subscriber is ignored, and the map is created on first use. Subscribing the same
        // URL twice stores it once, so one unsubscribe removes it.
        if (recordSubscriber != null) {
            if (recording == null) {
                recording = new HashMap<>();
            }
            boolean contain = recording.containsKey(recordSubscriber);
            if (contain == false) {
                ArrayList<DataObjectUrl> dataObjectUrls = new ArrayList<>();
                dataObjectUrls.add(dataObjectUrl);
                recording.put(recordSubscriber, dataObjectUrls);
            } else {
                ArrayList<DataObjectUrl> dataObjectUrls = recording.get(recordSubscriber);
                if (!dataObjectUrls.contains(dataObjectUrl))
                    dataObjectUrls.add(dataObjectUrl);
            }
        }
    }

    public void unsubscribeRecording(Object subscriber) {
        for(DataObjectUrl url : registeredDataObjects.keySet()){

            unsubscribeRecording(subscriber, url);

        }

    }
    /**
     * unsubscribeRecording is used to remove a recording subscription for a specific DataObjectUrl from the recording object.
     *
     * @param dataObjectUrl DataObjectUrl of the DataObject that shall be removed from the recording subscription
     * @param recordSubscriber An arbitrary object to refer to a collection of subscriptions of dataObjects
     */
    public void unsubscribeRecording(Object recordSubscriber, DataObjectUrl dataObjectUrl){

        if(recordSubscriber != null){
            if(recording != null){
                ArrayList<DataObjectUrl> dataObjectUrls = recording.get(recordSubscriber);
                // The subscriber's entry is dropped once its list becomes empty, so the map does
                // not keep finished subscribers alive.
                if(dataObjectUrls != null) {
                    dataObjectUrls.remove(dataObjectUrl);
                    if (dataObjectUrls.isEmpty())
                        recording.remove(recordSubscriber);
                }
            }
        }
    }

    /**
     * look up if recordSubscriber and dataObjectUrl were added to the collection of recorded dataObjects
     * for remote control
     * @param recordSubscriber An arbitrary object to refer to a collection of subscriptions of dataObjects
     * @param url DataObjectUrl of the DataObject
     * @return true if the recordSubscriber has subscribed to recording the url
     */
    public boolean hasSubscribedToRecording(Object recordSubscriber, DataObjectUrl url){
        // The map is null until the first subscribeRecording call, so everything reports false
        // until then.
        if(recording != null){
            ArrayList<DataObjectUrl> dataObjectUrls = recording.get(recordSubscriber);
            if(dataObjectUrls != null){

                if(dataObjectUrls.contains(url)){
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * subscribe to status messages from all registered devices
     *
     * @param listener     {@link IMsgSubscription} observer which handles the received status message
     */
    public void subscribeMessageListener(IMsgSubscription listener) {
        // Covers only devices registered now. Devices registered later are not included.
        for(Device device: registeredDevices){
            subscribeMessageListener(listener, device);
        }
    }
    /**
     * unsubscribe from status messages of all registered devices
     *
     * @param listener     {@link IMsgSubscription} observer which handles the received status message
     */
    public void unsubscribeMessageListener(IMsgSubscription listener) {
        for(Device device: registeredDevices){
            unsubscribeMessageListener(listener, device);
        }
    }

    /**
     * subscribe to a status message from a specific device
     *
     * @param device       device to subscribe to
     * @param listener     {@link IMsgSubscription} observer which handles the received status message
     */
    public void subscribeMessageListener(IMsgSubscription listener, Device device) {
        if (listener != null) {
            // Keyed by the device URL as a string.
            List<IMsgSubscription> subs = subscriptionHandler.getMsgSubscriptions().get(device.getDeviceUrl().toString());
            if (subs == null) {
                subs = new ArrayList<IMsgSubscription>();
                subscriptionHandler.getMsgSubscriptions().put(device.getDeviceUrl().toString(), subs);
            }else{
                if(subs.contains(listener)){
                    return;
                }
            }

            subs.add(listener);

        }
    }

    /**
     * unsubscribe from a status message from a specific device
     *
     * @param device       device to unsubscribe from
     * @param listener     {@link IMsgSubscription} observer which handles the received status message
     */
    public void unsubscribeMessageListener(IMsgSubscription listener, Device device) {
        if (listener != null) {
            List<IMsgSubscription> subs = subscriptionHandler.getMsgSubscriptions().get(
                    device.getDeviceUrl().toString());
            if (subs != null) {
                subs.remove(listener);
                if (subs.size() == 0) {
                    subscriptionHandler.getMsgSubscriptions().remove(device.getDeviceUrl().toString());
                }
            }
        }
    }

    @Override
    public Device getRegisteredDeviceForDeviceUrl(DeviceUrl deviceUrl) {
        Device result = null;
        for (Device device : registeredDevices) {
            // The first matching device in registration order wins. Returns null if no device
            // matches.
            if (device.getDeviceUrl().equals(deviceUrl)) {
                result = device;
                break;
            }
        }
        return result;
    }

    public List<Device> getRegisteredDevicesSupportingDataObject(DataObjectUrl url){
        List<Device> devices = new ArrayList<>();
        for(Device device: registeredDevices){
            if(device.supportsDataObject(url)){
                devices.add(device);
            }
        }
        return devices;
    }

    /**
     * get all {@link DataObjectUrl}s which are supported by the registered devices
     *
     * @return list of supported {@link DataObjectUrl}s of all registered devices
     */
    public List<DataObjectUrl> getSupportedDataObjects() {
        List<DataObjectUrl> dataObjects = new ArrayList<DataObjectUrl>();
        for (Device device : registeredDevices) {
            List<DataObjectUrl> urls = device.getSupportedDataObjects();
            // Null URLs are dropped, and duplicates are removed by a linear contains check.
            // Results keep the order of first appearance across devices.
            for (DataObjectUrl url : urls) {
                if (url != null && !dataObjects.contains(url)) {
                    dataObjects.add(url);
                }
            }
        }
        return dataObjects;
    }

    /**
     * get data object from all registered devices supporting it
     *
     * @param url              {@link DataObjectUrl} to retrieve the {@link DataObject} for
     * @return the newest data object for the specified dataObjectUrl
     */
    public DataObject getDataObject(DataObjectUrl url) {
        DataObject result = null;
        List<Device> devices = getRegisteredDevicesSupportingDataObject(url);
        for(Device device: devices) {
            DataObject obj = device.getDataObject(url);
            // Keeps the newest timestamp. A tie keeps the earlier device because the comparison is
            // strict. Returns null when no registered device supports the URL.
            if (result == null || (obj != null && obj.getTimestamp() > result.getTimestamp())) {
                result = obj;
            }
        }
        return result;
    }

    /**
     * getCachedDataObject reads from the data map of the SubscriptionHandler
     * @param url url to select the specific DataObject which was received
     * @return the newest cached data object for the specified dataObjectUrl
     */
    public DataObject getCachedDataObject(DataObjectUrl url) {
        // The cache is keyed by the URL string, not by DataObjectUrl.
        return subscriptionHandler.getDataMap().get(url.toString());
    }

    /**
     * getPreviousCachedDataObject reads from the previous data map of the SubscriptionHandler
     * @param url url to select the specific DataObject which was received
     * @return the previously cached data object for the specified dataObjectUrl
     */
    public DataObject getPreviousCachedDataObject(DataObjectUrl url) {
        // Same string key as the current cache, read from the previous-value map.
        return subscriptionHandler.getDataMapPrevious().get(url.toString());
    }



    public void resetDataObjectCache() {
        if(subscriptionHandler.getDataMap() != null)
            subscriptionHandler.getDataMap().clear();
    }

    /**
     * get status message from specified device
     *
     * @param device        device to get message object for
     * @return the newest message object from the specified device
     */
    @Override
    public MsgObject getMessageObject(Device device) {
        // Holds only the latest message per device, keyed by its URL string.
        return subscriptionHandler.getMsgMap().get(device.getDeviceUrl().toString());
    }

    /**
     * get a list of all new status messages from all registered devices
     *
     * @return a list of status messages from all registered devices
     */
    public List<MsgObject> getMessageObjects() {
        // A copy, so callers cannot change the map. Order follows the map's iteration.
        return new ArrayList<>(subscriptionHandler.getMsgMap().values());
    }

    /**
     * register a device with the SubscriptionManager in order to subscribe to its status
     * messages and messages and make its services known to the system
     *
     * @param device     device to register
     */
    @Override
    public void registerDevice(Device device) {
        // Registering the same device twice has no effect. Any mode other than MANUAL connects at
        // once.
        if (!registeredDevices.contains(device)) {
            registeredDevices.add(device);
            if (connectMode != Constants.ConnectMode.MANUAL)
                device.connect();
        }
    }

    /**
     * disconnect a device and remove it from the list of registered devices
     *
     * @param device     device to deregister
     */
    @Override
    public void deregisterDevice(Device device) {
        if (registeredDevices.contains(device)) {
            // Disconnect runs first, while the device is still registered, because
            // disconnectDevice throws for unregistered devices. This also lets still-subscribed
            // listeners receive the disconnecting message.
            disconnectDevice(device);

            removeMessageSubscriptionsForDevice(device);
            registeredDevices.remove(device);
        }
    }

    void removeMessageSubscriptionsForDevice(Device device){
        List<IMsgSubscription> subs = subscriptionHandler.getMsgSubscriptions().get(
                device.getDeviceUrl().toString());
        if (subs != null) {
            // The list is cleared before removal, so anyone else holding it sees it empty.
            subs.clear();
            subscriptionHandler.getMsgSubscriptions().remove(device.getDeviceUrl().toString());
        }
    }

    public void setPersistenceHandler(CCLPersistenceHandler handler){
        m_persitanceHandler = handler;
    }

    /**
     * get the persistence handler
     *
     * @return persistence handler for storing data object into persistence
     */
    public CCLPersistenceHandler getPersistenceHandler(){
        return m_persitanceHandler;
    }

    private static class LazyHolder {
        private static final SubscriptionManager INSTANCE = new SubscriptionManager();
    }
}
