/*
 * Exposes the car connectivity layer through one process-wide object whose methods almost all
 * forward to the SubscriptionManager singleton, which holds registered devices, listeners, cached
 * data objects and recording state. Device creation goes through Device.getInstance, which checks
 * SubscriptionManager's registry first, so asking again for a URL that is already registered
 * returns that device. Overloads that take a signal string, with or without an element, build a
 * DataObjectUrl on the spot, and the signal-only forms pass null as the element. Recording is
 * started and stopped here, and stopping also finishes and detaches the persistence handler.
 */
package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager;

import android.content.Context;

import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.Device;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.exception.DeviceNotSupportedException;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.log.LogHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.MsgObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.SubscriptionManager;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.subscriptionhandler.CCLPersistenceHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.subscriptionhandler.IDataSubscription;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.subscriptionhandler.IMsgSubscription;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DataObjectUrl;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DeviceUrl;

import java.util.List;

public class CarConnectManager {

	/**
	 * Compile-time constant set to false; nothing in this class reads it.
	 */
	public final static boolean DEBUG = false;

	/**
	 * Reference to the SubscriptionManager singleton, fetched once in the constructor; every
	 * forwarding method below uses it, so callers of this class and of SubscriptionManager see the
	 * same registry state.
	 */
	private SubscriptionManager _subscriptionManager;

	/**
	 * Holds the application context passed to setContext; it stays null until that method is
	 * called.
	 */
	private Context context;

	/**
	 * Private, so the only instance is the one LazyHolder creates.
	 */
	private CarConnectManager() {
		_subscriptionManager = SubscriptionManager.getInstance();
	}

	/**
	 * LazyHolder is initialised on the first call, and JVM class initialisation runs the
	 * constructor exactly once even when several threads call this at the same time.
	 */
	public static CarConnectManager getInstance() {
		return LazyHolder.INSTANCE;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Keeps the application context rather than the given one, so a short-lived context such as an
	 * Activity is not held by this singleton; a null argument throws NullPointerException.
	 */
	public void setContext(final Context context) {
		this.context = context.getApplicationContext();
	}

	public boolean getLogMessages() {
		return _subscriptionManager.isLogMessages();
	}

	public void setLogMessages(boolean logging) {
		_subscriptionManager.setLogMessages(logging);
	}

	public Constants.ConnectMode getConnectionMode() {
		return _subscriptionManager.getConnectMode();
	}

	public void setConnectionMode(Constants.ConnectMode mode) {
		_subscriptionManager.setConnectMode(mode);
	}

	public List<Device> getRegisteredDevices() {
		return _subscriptionManager.getRegisteredDevices();
	}

	/**
	 * Returns the device already registered for this URL if there is one; otherwise it builds one,
	 * choosing a handler from the URL, and throws DeviceNotSupportedException for an unknown
	 * handler name.
	 */
	public Device createDeviceWithUrlString(String deviceUrlString) throws DeviceNotSupportedException {
		return Device.getInstance(deviceUrlString);
	}

	/**
	 * If a device is registered for the URL but its stored username or password is null or
	 * differs, a new Device is built and registered; matching credentials return the existing one.
	 */
	public Device createDeviceWithUrlString(String deviceUrlString, String username, String password) throws DeviceNotSupportedException {
		return Device.getInstance(deviceUrlString, username, password);
	}

	public Device createDeviceWithUrl(DeviceUrl deviceUrl) throws DeviceNotSupportedException {
		return Device.getInstance(deviceUrl);
	}

	public Device createDeviceWithUrl(DeviceUrl deviceUrl, String username, String password) throws DeviceNotSupportedException {
		return Device.getInstance(deviceUrl, username, password);
	}

	/**
	 * Destroying deregisters the device and releases its handler, and it does nothing once the
	 * device state is STATE_DESTROYED. A null device throws NullPointerException.
	 */
	public void destroyDevice(Device device) {
		device.destroy();
	}

	public void registerDataObject(DataObjectUrl dataObjectUrl) {
		_subscriptionManager.registerDataObject(dataObjectUrl);
	}

	public void registerDataObject(DataObjectUrl dataObjectUrl, int intervalMillis) {
		_subscriptionManager.registerDataObject(dataObjectUrl, intervalMillis);
	}

	/**
	 * The element is passed as null, the same URL that subscribeDataListener(listener, signal)
	 * builds.
	 */
	public void registerDataObjectWithSignal(String signal) {
		DataObjectUrl dataObjectUrl = new DataObjectUrl(signal, null);
		_subscriptionManager.registerDataObject(dataObjectUrl);
	}

	public void registerDataObjectWithSignal(String signal, int intervalMillis) {
		DataObjectUrl dataObjectUrl = new DataObjectUrl(signal, null);
		_subscriptionManager.registerDataObject(dataObjectUrl, intervalMillis);
	}

	public List getRegisteredDevicesSupportingDataObject(DataObjectUrl url) {
		return _subscriptionManager.getRegisteredDevicesSupportingDataObject(url);
	}

	public Device getRegisteredDeviceForDeviceUrl(DeviceUrl deviceUrl) {
		return _subscriptionManager.getRegisteredDeviceForDeviceUrl(deviceUrl);
	}

	public List getSupportedDataObjects() {
		return _subscriptionManager.getSupportedDataObjects();
	}

	public void connectDevices() {
		_subscriptionManager.connectDevices();
	}

	public void connectDevice(Device device) {
		_subscriptionManager.connectDevice(device);
	}

	public void disconnectDevices() {
		_subscriptionManager.disconnectDevices();
	}

	public void disconnectDevice(Device device) {
		_subscriptionManager.disconnectDevice(device);
	}

	public void subscribeDataListener(IDataSubscription listener) {
		_subscriptionManager.subscribeDataListener(listener);
	}

	public void unsubscribeDataListener(IDataSubscription listener) {
		_subscriptionManager.unsubscribeDataListener(listener);
	}

	public void subscribeDataListener(IDataSubscription listener, DataObjectUrl dataObjectUrl) {
		_subscriptionManager.subscribeDataListener(listener, dataObjectUrl);
	}

	public void unsubscribeDataListener(IDataSubscription listener, DataObjectUrl dataObjectUrl) {
		_subscriptionManager.unsubscribeDataListener(listener, dataObjectUrl);
	}

	/**
	 * Forwards with a null element, so it builds the same DataObjectUrl as
	 * registerDataObjectWithSignal does for that signal.
	 */
	public void subscribeDataListener(IDataSubscription listener, String signal) {
		subscribeDataListener(listener, signal, null);
	}

	public void unsubscribeDataListener(IDataSubscription listener, String signal) {
		unsubscribeDataListener(listener, signal, null);
	}

	public void subscribeDataListener(IDataSubscription listener, String signal, String element) {
		DataObjectUrl dataObjectUrl = new DataObjectUrl(signal, element);
		_subscriptionManager.subscribeDataListener(listener, dataObjectUrl);
	}

	public void unsubscribeDataListener(IDataSubscription listener, String signal, String element) {
		DataObjectUrl dataObjectUrl = new DataObjectUrl(signal, element);
		_subscriptionManager.unsubscribeDataListener(listener, dataObjectUrl);
	}

	public void subscribeMessageListener(IMsgSubscription listener) {
		_subscriptionManager.subscribeMessageListener(listener);
	}

	public void unsubscribeMessageListener(IMsgSubscription listener) {
		_subscriptionManager.unsubscribeMessageListener(listener);
	}

	public void subscribeMessageListener(IMsgSubscription listener, Device device) {
		_subscriptionManager.subscribeMessageListener(listener, device);
	}

	public void unsubscribeMessageListener(IMsgSubscription listener, Device device) {
		_subscriptionManager.unsubscribeMessageListener(listener, device);
	}

	public DataObject getDataObject(DataObjectUrl url) {
		return _subscriptionManager.getDataObject(url);
	}

	public DataObject getDataObject(String signal, String element) {
		DataObjectUrl dataObjectUrl = new DataObjectUrl(signal, element);
		return _subscriptionManager.getDataObject(dataObjectUrl);
	}

	public DataObject getCachedDataObject(DataObjectUrl url) {
		return _subscriptionManager.getCachedDataObject(url);
	}

	public DataObject getCachedDataObject(String signal, String element) {
		DataObjectUrl dataObjectUrl = new DataObjectUrl(signal, element);
		return _subscriptionManager.getCachedDataObject(dataObjectUrl);
	}

	public DataObject getPreviousCachedDataObject(DataObjectUrl url) {
		return _subscriptionManager.getPreviousCachedDataObject(url);
	}

	public DataObject getPreviousCachedDataObject(String signal, String element) {
		DataObjectUrl dataObjectUrl = new DataObjectUrl(signal, element);
		return _subscriptionManager.getPreviousCachedDataObject(dataObjectUrl);
	}

	public void resetDataObjectCache() {
		_subscriptionManager.resetDataObjectCache();
	}

	public MsgObject getMessageObject(Device device) {
		return _subscriptionManager.getMessageObject(device);
	}

	public List getMessageObjects() {
		return _subscriptionManager.getMessageObjects();
	}

	/**
	 * Rejects null with an explicit message before it reaches the subscription manager; within
	 * this class only stopRecording clears the handler.
	 */
	public void setPersitanceHandler(CCLPersistenceHandler handler) {
		if (handler == null) {
			throw new NullPointerException("setPersistenceHandler: handler must not be null!");
		}
		_subscriptionManager.setPersistenceHandler(handler);
	}

	public void setLogHandler(LogHandler logHandler) {
		_subscriptionManager.setLogHandler(logHandler);
	}

	public void startRecording() {
		_subscriptionManager.startRecording();
	}

	public void startRecording(int mappingId) {
		_subscriptionManager.startRecording(mappingId);
	}

	/**
	 * Recording is stopped before the current persistence handler, if any, gets finish(); the
	 * handler is then set to null directly on the subscription manager, which setPersitanceHandler
	 * would refuse.
	 */
	public void stopRecording() {
		_subscriptionManager.stopRecording();
		CCLPersistenceHandler cclPersistenceHandler = _subscriptionManager.getPersistenceHandler();
		if (cclPersistenceHandler != null) {
			cclPersistenceHandler.finish();
		}
		_subscriptionManager.setPersistenceHandler(null);
	}

	public void pauseRecording() {
		_subscriptionManager.pauseRecording();
	}

	public boolean isRecording() {
		return _subscriptionManager.isRecording();
	}

	public int getMappingId() {
		return _subscriptionManager.getMappingId();
	}

	public void setMarker(long timestamp, String type) {
		_subscriptionManager.startRecording();
	}

	/**
	 * Holder class whose static field is initialised only when getInstance first touches it.
	 */
	private static class LazyHolder {
		private static final CarConnectManager INSTANCE = new CarConnectManager();
	}
}
