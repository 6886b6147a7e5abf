/*
 * Models one connectable device identified by a DeviceUrl and registered with the
 * SubscriptionManager singleton. The static getInstance factories look up that registry and
 * construct and register a new Device only when none is found or, in the credential forms, when
 * the stored credentials differ. Construction publishes lifecycle messages through one
 * SubscriptionHandler shared by all devices and picks an IDeviceHandler from the URL's handler
 * name, and data queries then go to that handler. Equality and hashing follow the URL string, so
 * two instances for the same URL count as equal.
 */
package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device;

import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.Constants;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.CargateHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.GpsHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.IDeviceHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.NullHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.exception.DeviceNotSupportedException;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.log.CCLLogger;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.MsgObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.SubscriptionManager;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.subscriptionhandler.SubscriptionHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DataObjectUrl;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DeviceUrl;

import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Device {
	private static final String TAG = Device.class.getSimpleName();

	private String name;
	private DeviceUrl deviceUrl;
	private Constants.DeviceMessage state;
	private IDeviceHandler deviceHandler;
	private List<DataObjectUrl> supportedDataObjects;
	/**
	 * Shared by every Device; the first constructor fills it from SubscriptionManager, and
	 * sendMessage needs it, so it must be set before any message is sent.
	 */
	private static SubscriptionHandler _subscriptionHandler;

	/**
	 * The credential constructor sets this to true even when the given username or password is
	 * null.
	 */
	private boolean autheticationrequired = false;
	private String username;
	private String password;

	/**
	 * Plain settings stored for other code; this class only exposes them through getters and
	 * setters.
	 */
	private boolean reconnect = false;
	private long reconnectDelay = 0;

	@SuppressWarnings("unused")
	private Device() {

	}

	/**
	 * Order matters: deviceUrl is assigned before createHandler, whose exception message reads it,
	 * and the shared subscription handler is fetched before the first sendMessage uses it. The
	 * state field stays STATE_PREINIT here because sendMessage publishes messages without updating
	 * state.
	 */
	private Device(DeviceUrl deviceUrl) throws DeviceNotSupportedException {
		state =  Constants.DeviceMessage.STATE_PREINIT;
		this.deviceUrl = deviceUrl;
		name = deviceUrl.toString();
		if (_subscriptionHandler == null) {
			_subscriptionHandler = SubscriptionManager.getInstance().getSubscriptionHandler();
		}
		sendMessage(Constants.DeviceMessage.STATE_INITIALIZING, "initializing");
		createHandler(deviceUrl);
	}

	/**
	 * Runs the plain constructor first, so the handler is created and the lifecycle messages are
	 * sent before the credentials are stored.
	 */
	private Device(final DeviceUrl url, final String username, final String password) throws DeviceNotSupportedException {
		this(url);
		autheticationrequired = true;
		this.username = username;
		this.password = password;
	}

	public static Device getInstance(DeviceUrl deviceUrl) throws DeviceNotSupportedException {
		Device device = SubscriptionManager.getInstance().getRegisteredDeviceForDeviceUrl(deviceUrl);
		if (device == null) {
			device = new Device(deviceUrl);
			SubscriptionManager.getInstance().registerDevice(device);
		}
		return device;
	}

	/**
	 * Example: for a device registered with username "a", a request with "b" fails the equals
	 * test, so a second Device for the same URL is built and registered. A stored null username or
	 * password also forces a new one, and only matching non-null credentials return the existing
	 * device.
	 */
	public static Device getInstance(DeviceUrl deviceUrl, String username, String password) throws DeviceNotSupportedException {
		Device device = SubscriptionManager.getInstance().getRegisteredDeviceForDeviceUrl(deviceUrl);
		if (device == null) {
			device = new Device(deviceUrl, username, password);
			SubscriptionManager.getInstance().registerDevice(device);
		} else {
			if ((device.username == null) || (!device.username.equals(username)) || (device.password == null) || (!device.password.equals(password))) {
				device = new Device(deviceUrl, username, password);
				SubscriptionManager.getInstance().registerDevice(device);
			}
		}
		return device;
	}

	/**
	 * Parses the string into a DeviceUrl, then does the same registry lookup as the DeviceUrl
	 * form.
	 */
	public static Device getInstance(String deviceString) throws DeviceNotSupportedException {
		DeviceUrl deviceUrl = new DeviceUrl(deviceString);
		return getInstance(deviceUrl);
	}

	public static Device getInstance(String deviceString, String username, String password) throws DeviceNotSupportedException {
		DeviceUrl deviceUrl = new DeviceUrl(deviceString);
		return getInstance(deviceUrl, username, password);
	}

	public String getName() {
		return name;
	}

	public boolean isAutheticationrequired() {
		return autheticationrequired;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public Constants.DeviceMessage getState() {
		return state;
	}

	/**
	 * Set the state for this Device.
	 */
	public void setState(Constants.DeviceMessage state) {
		this.state = state;
	}

	public IDeviceHandler getDeviceHandler() {
		return deviceHandler;
	}

	/**
	 * Skips everything when state is already STATE_DESTROYED, and because sendMessage does not set
	 * state, that guard depends on setState. Deregistering comes first so registry lookups stop
	 * returning this device; then the handler is destroyed and both references are dropped.
	 */
	public void destroy() {
		if (state != Constants.DeviceMessage.STATE_DESTROYED) {
			SubscriptionManager.getInstance().deregisterDevice(this);
			IDeviceHandler devHandler = getDeviceHandler();
			if (devHandler != null) {
				devHandler.destroy();
			}
			supportedDataObjects = null;
			deviceHandler = null;
			sendMessage(Constants.DeviceMessage.STATE_DESTROYED, "destroyed");
		}
	}

	public void connect() {
		SubscriptionManager.getInstance().connectDevice(this);
	}

	public void disconnect() {
		SubscriptionManager.getInstance().disconnectDevice(this);
	}

	/**
	 * Matches on the signal only, through equalsSignal, so a URL with any element counts as
	 * supported when its signal is listed. Returns false while supportedDataObjects is null, which
	 * holds until getSupportedDataObjects has run and again after destroy. A
	 * ConcurrentModificationException during the scan is logged and yields false, since the loop
	 * breaks as soon as it finds a match.
	 */
	public boolean supportsDataObject(DataObjectUrl url) {
		boolean result = false;
		if (supportedDataObjects != null) {
			try {
				Iterator<DataObjectUrl> iterator = supportedDataObjects.iterator();
				while (iterator.hasNext()) {
					DataObjectUrl aUrl = iterator.next();
					if (aUrl.equalsSignal(url.getSignal())) {
						result = true;
						break;
					}
				}
			} catch(ConcurrentModificationException cme) {
				CCLLogger.e(TAG, cme.getMessage(), cme);
			}
		}
		return result;
	}

	/**
	 * Refreshes the stored list from the handler on each call, so supportsDataObject scans
	 * whatever this method last returned. Needs a handler, which destroy sets to null.
	 */
	public List<DataObjectUrl> getSupportedDataObjects() {
		supportedDataObjects = deviceHandler.getSupportedDataObjects();
		return supportedDataObjects;
	}

	public List<DataObjectUrl> getSubscribedDataObjects() {
		return deviceHandler.getSubscribedDataObjects();
	}

	public DeviceUrl getDeviceUrl() {
		return deviceUrl;
	}

	/**
	 * Returns null unless a handler exists and state is exactly STATE_CONNECTED; any other state,
	 * including error or reconnecting states, yields null.
	 */
	public DataObject getDataObject(DataObjectUrl url) {
		DataObject dataObject = null;
		if ((deviceHandler != null) && (state == Constants.DeviceMessage.STATE_CONNECTED)) {
			dataObject = deviceHandler.getDataObject(url);
		}
		return dataObject;
	}

	@Override
	public boolean equals(Object o) {
		// devices are equal when their string forms (device URLs) match
		boolean bResult = false;
		if (this == o) {
			bResult = true;
		} else if (o instanceof Device) {
			// Compares string forms with another Device; objects of other types never count as
			// equal.
			bResult = this.toString().equals(o.toString());
		}
		return bResult;
	}

	@Override
	public int hashCode() {
		// consistent with equals, which compares string forms (device URLs)
		return this.toString().hashCode();
	}

	public MsgObject getMessageObject() {
		return SubscriptionManager.getInstance().getMessageObject(this);
	}

	/**
	 * The handler name is lowercased, so "GPS" and "Gps" both select GpsHandler. An unknown name
	 * throws before STATE_INITIALIZED is sent, which aborts the constructor.
	 */
	void createHandler(final DeviceUrl deviceUrl) throws DeviceNotSupportedException {
		String handler = deviceUrl.getHandler().toLowerCase();
		if (handler.equals("cargate")) {
			deviceHandler = new CargateHandler(this);
			sendMessage(Constants.DeviceMessage.STATE_INITIALIZED, "initialized");
		} else if (handler.equals("gps")) {
			deviceHandler = new GpsHandler(this);
			sendMessage(Constants.DeviceMessage.STATE_INITIALIZED, "initialized");
		} else if (handler.equals("null")) {
			deviceHandler = new NullHandler(this);
			sendMessage(Constants.DeviceMessage.STATE_INITIALIZED, "initialized");
		} else {
			throw new DeviceNotSupportedException(String.format("Unknown device handler %s", this.deviceUrl.toString()));
		}
	}

	/**
	 * Stamps the message with the current time in milliseconds and hands it to the shared
	 * subscription handler; it does not change this device's state.
	 */
	void sendMessage(Constants.DeviceMessage messageId, String message) {
		MsgObject msgObject = new MsgObject((new Date()).getTime(), this, messageId, message);
		_subscriptionHandler.handleMsgSubscription(msgObject);
	}

	/**
	 * equals and hashCode use this, so changing it also changes device identity; the settable name
	 * plays no part.
	 */
	@Override
	public String toString() {
		return deviceUrl.toString();
	}

	public boolean isReconnect() {
		return reconnect;
	}

	public void setReconnect(boolean reconnect) {
		this.reconnect = reconnect;
	}

	public long getReconnectDelay() {
		return reconnectDelay;
	}

	public void setReconnectDelay(long reconnectDelay) {
		this.reconnectDelay = reconnectDelay;
	}

}
