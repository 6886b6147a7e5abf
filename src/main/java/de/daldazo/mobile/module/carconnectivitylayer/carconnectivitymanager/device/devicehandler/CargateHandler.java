/*
 * Connects one device over a WLAN or Bluetooth link, speaks DRAVOZO on that link, and passes data
 * and state to the subscription layer. connect() asks the IConnection to open the link.
 * onSocketConnected then builds a fresh DravozoClient on the link's streams and registers this
 * handler as its listener, and onConnectionSuccessful authenticates before reporting the connected
 * state. Pushed objects arrive in onData, which converts each valid element for subscribers and
 * persistence and also assembles a vehicle location from GeoPosition. Subscribe and unsubscribe
 * only find signals in the directory cache that getSupportedDataObjects fills, so that must run
 * after connecting. vehicleLocation, lastLocation and distance are shared by the onData path and
 * getDataObject.
 */
package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import de.dravozo.Capabilities;
import de.dravozo.ConnectionConfiguration;
import de.dravozo.ConnectionListener;
import de.dravozo.DataElement;
import de.dravozo.DataListener;
import de.dravozo.DravozoClient;
import de.dravozo.DravozoException;
import de.dravozo.UrlList;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.CarConnectManager;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.Constants;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.Device;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.connection.BluetoothConnection;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.connection.IConnection;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.connection.PhysicalConnectionListener;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.connection.WlanConnection;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.log.CCLLogger;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.MsgObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.SubscriptionManager;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.subscriptionhandler.CCLPersistenceHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.subscriptionhandler.SubscriptionHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DataObjectUrl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Drives one device over DRAVOZO on top of a WLAN or Bluetooth stream. It turns DRAVOZO objects into
 * CCL data objects and state messages for subscribers, and derives a vehicle location and running
 * distance from GeoPosition.
 */
public class CargateHandler implements IDeviceHandler, ConnectionListener, DataListener, PhysicalConnectionListener {

    private final String TAG = CargateHandler.class.getSimpleName();
    /**
     * Supplies the device URL, connection type and credentials, and is the source named in every
     * message and data object.
     */
    private Device device;
    /**
     * Null until onSocketConnected builds it and again after disconnect(); each new socket
     * replaces the previous client.
     */
    private DravozoClient dravozoClient;
    private SubscriptionHandler subscriptionHandler;
    /**
     * Chosen once from the device's connection type; stays null for any type other than WLAN or
     * Bluetooth.
     */
    private IConnection connection;
    /**
     * Directory cache, filled only while it is empty. After a non-empty listing it also holds the
     * two CCL location URLs.
     */
    private List<DataObjectUrl> dataObjectUrls;
    /**
     * Returned as is by getSubscribedDataObjects, so callers see later changes.
     */
    private ArrayList<DataObjectUrl> subscribedObjects;
    /**
     * Location being built from the current GeoPosition; reset to null once it is emitted, so the
     * next fix starts again from the MAX_VALUE sentinel.
     */
    private Location vehicleLocation;
    /**
     * Previous emitted fix, used as the start point of the next distance step.
     */
    private Location lastLocation;
    /**
     * Running distance in metres, as returned by Location.distanceTo. connect() clears only
     * lastLocation and leaves this sum as it is.
     */
    private double distance;
    /**
     * Bound to the main looper, so the data-loss task runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created lazily and then reused, so removeCallbacks always matches the instance that was
     * posted.
     */
    private Runnable dataLossTask = null;

    public CargateHandler(Device device) {
        this.device = device;
        distance = 0;
        lastLocation = null;
        dataObjectUrls = new ArrayList<>();
        subscribedObjects = new ArrayList<>();

        // The SubscriptionManager's handler receives every message and data object this class
        // produces.
        subscriptionHandler = SubscriptionManager.getInstance().getSubscriptionHandler();
        // Only WLAN and Bluetooth get a connection here.
        if (device.getDeviceUrl().getConnectionType() == Constants.ConnectionType.WLAN) {
            connection = new WlanConnection(this);
        } else if (device.getDeviceUrl().getConnectionType() == Constants.ConnectionType.BLUETOOTH) {
            connection = new BluetoothConnection(this);
        }
    }

    @Override
    public void connect() {
        // With no previous fix, the first location after connecting adds nothing to distance, so
        // the gap between sessions is not counted.
        lastLocation = null;
        //send msg subscribers
        MsgObject msgObject = new MsgObject(new Date().getTime(), device, Constants.DeviceMessage.STATE_CONNECTING, "connecting");
        subscriptionHandler.handleMsgSubscription(msgObject);

        // A false result means the link could not be started. Success is reported later through
        // onSocketConnected.
        boolean is_connected = connection.connect(device);
        if (!is_connected) {
            sendMessage(Constants.DeviceMessage.ERROR_CONNERROR, "connection error");
        }
    }

    @Override
    public void disconnect() {
        // The timer is cancelled first, so no "no data" message follows a deliberate disconnect.
        handler.removeCallbacks(getDataLossTask());
        if (dravozoClient != null) {
            // The client is disconnected only while connected, but shutdown always runs. Setting
            // it to null makes later calls treat the device as not connected.
            if (dravozoClient.isConnected()) {
                dravozoClient.disconnect();
            }
            dravozoClient.shutdown();
            dravozoClient = null;
        }

        if (connection != null) {
            connection.disconnect();
        }

        //send msg subscribers
        sendMessage(Constants.DeviceMessage.STATE_DISCONNECTED, "disconnected");
    }

    @Override
    public void destroy() {
        // Teardown is the same as disconnect, including the disconnected message.
        disconnect();
    }

    @Override
    public boolean canHandle(String url) {
        // Returns false for every URL.
        return false;
    }

    @Override
    public int getRating() {
        return 4;
    }

    //Data
    @Override
    public void subscribeDataObject(DataObjectUrl dataObjectUrl, int interval) {
        // A signal is only subscribable if it appears in dataObjectUrls. While that cache is
        // empty, every request ends as unsupported.
        boolean found = false;
        for (DataObjectUrl url : dataObjectUrls) {
            if (url.equalsSignal(dataObjectUrl.getSignal())) {
                try {
                    // An absent client is turned into an IOException, so it shares the failure
                    // message below.
                    if (dravozoClient == null) {
                        throw new IOException("not connected");
                    }
                    dravozoClient.subscribeObject(dataObjectUrl.getSignal(), interval);
                    // Added only after the client accepts the subscription. Subscribing to the
                    // same URL twice adds it twice.
                    subscribedObjects.add(dataObjectUrl);
                    found = true;
                } catch (IOException e) {
                    CCLLogger.e(TAG, e.getMessage(), e);
                    sendMessage(Constants.DeviceMessage.ERROR_SUBSCRIBEURL, "url subscription failed");
                } catch (DravozoException e) {
                    CCLLogger.e(TAG, e.getMessage(), e);
                    sendMessage(Constants.DeviceMessage.ERROR_SUBSCRIBEURL, "url subscription failed");
                }
                // The search stops at the first matching signal, whether or not the subscription
                // succeeded.
                break;
            }
        }

        // A signal missing from the cached directory is reported as unsupported. An dravozo failure
        // also leaves found false, so that case sends both a subscription error and an
        // unsupported-URL message.
        if (!found) {
            sendMessage(Constants.DeviceMessage.ERROR_URLNOTSUPPORTED, String.format("%s: Unsupported URL %s", getClass().getName(), dataObjectUrl.toString()));
        }
    }

    @Override
    public void unsubscribeDataObject(DataObjectUrl dataObjectUrl) {
        boolean found = false;
        for (DataObjectUrl url : dataObjectUrls) {
            if (url.equalsSignal(dataObjectUrl.getSignal())) {
                try {
                    if (dravozoClient == null) {
                        throw new IOException("not connected");
                    }
                    dravozoClient.unsubscribeObject(dataObjectUrl.getSignal());
                    // Removes one equal entry from the subscribed list; nothing else is removed.
                    subscribedObjects.remove(dataObjectUrl);
                    found = true;
                } catch (IOException e) {
                    CCLLogger.e(TAG, e.getMessage(), e);
                    sendMessage(Constants.DeviceMessage.ERROR_UNSUBSCRIBEURL, "url unsubscription failed");
                } catch (DravozoException e) {
                    CCLLogger.e(TAG, e.getMessage(), e);
                    sendMessage(Constants.DeviceMessage.ERROR_UNSUBSCRIBEURL, "url unsubscription failed");
                }
                break;
            }
        }

        // As in subscribe, a failed unsubscribe leaves found false and so also sends the
        // unsupported message.
        if (!found) {
            sendMessage(Constants.DeviceMessage.ERROR_URLNOTSUPPORTED, String.format("%s: Unsupported URL %s", getClass().getName(), dataObjectUrl.toString()));
        }

    }

    @Override
    public DataObject getDataObject(DataObjectUrl dataObjectUrl) {
        DataObject dataObject = null;

        try {
            de.dravozo.DataObject dravozoObject = null;

            // "GeoLocation" has no DRAVOZO object of its own, so it is read from "GeoPosition" and
            // converted further down.
            if (dataObjectUrl.getSignal().equals("GeoLocation")) {
                dravozoObject = dravozoClient.getObject("GeoPosition");
            } else {
                dravozoObject = dravozoClient.getObject(dataObjectUrl.getSignal());
            }


            if (dravozoObject != null) {
                // Objects without a timestamp get the local time, because the conversion below
                // needs one.
                if (dravozoObject.getTimeStamp() == null) {
                    dravozoObject.setTimeStamp(new Date());
                }
                if (!dravozoObject.getUrl().equals("GeoPosition")) {
                    for (int i = 0; i < dravozoObject.size(); i++) {
                        DataObjectUrl e_url;

                        // An element with no name, or named like its object, is addressed by the
                        // object URL alone. onData builds its URLs the same way, so polled and
                        // pushed data share keys.
                        if ((dravozoObject.getElement(i).getName() == null) || (dravozoObject.getElement(i).getName().equals(dravozoObject.getUrl()))) {
                            e_url = new DataObjectUrl(dravozoObject.getUrl(), null);
                        } else {
                            e_url = new DataObjectUrl(dravozoObject.getUrl(), dravozoObject.getElement(i).getName());
                        }

                        // Both the signal and the element must match. The first matching element
                        // is returned and the rest are ignored.
                        if (dataObjectUrl.equalsSignal(e_url.getSignal())) {
                            if (dataObjectUrl.equalsElement(e_url.getElement())) {

                                DataElement dataElement = dravozoObject.getElement(i);
                                Double dValue = null;
                                // A value that cannot be read as a number leaves dValue null, so
                                // the result carries only the string.
                                try {
                                    dValue = dataElement.getValueAsDouble();
                                } catch (ClassCastException e) {
                                } catch (NullPointerException e) {
                                }

                                dataObject = new DataObject(dravozoObject.getTimeStamp().getTime(), device.getDeviceUrl(), e_url, dravozoObject.getElement(i).getValueAsString(), dValue, null);
                                break;
                            }
                        }
                    }
                } else {
                    // Polling GeoPosition also builds a location and may add to distance, just
                    // like the push path. It then shifts the fix into lastLocation.
                    dataObject = convertVehicleGPS(dravozoObject);
                    if (dataObject != null) {
                        lastLocation = vehicleLocation;
                        vehicleLocation = null;
                    }
                }
            }
        } catch (NullPointerException e) {
            CCLLogger.e(TAG, e.getMessage() + " by getDataObject: " + dataObjectUrl, e);
            sendMessage(Constants.DeviceMessage.ERROR_GENERICERROR, e.getMessage() + " by getDataObject: " + dataObjectUrl);
        } catch (IOException e) {
            CCLLogger.e(TAG, e.getMessage() + " by getDataObject: " + dataObjectUrl, e);
            sendMessage(Constants.DeviceMessage.ERROR_GENERICERROR, e.getMessage() + " by getDataObject: " + dataObjectUrl);
            // An I/O failure on a poll is also announced as a disconnect.
            sendMessage(Constants.DeviceMessage.STATE_DISCONNECTED, e.getMessage());
        } catch (DravozoException e) {
            CCLLogger.e(TAG, e.getMessage() + " by getDataObject: " + dataObjectUrl, e);
            sendMessage(Constants.DeviceMessage.ERROR_GENERICERROR, e.getMessage() + " by getDataObject: " + dataObjectUrl);
        }
        // The data map is updated even when no object was found, in which case it receives null.
        subscriptionHandler.updateDataMap(dataObject);
        return dataObject;
    }

    @Override
    public List<DataObjectUrl> getSubscribedDataObjects() {
        return subscribedObjects;
    }

    @Override
    public List<DataObjectUrl> getSupportedDataObjects() {
        CCLLogger.d(TAG, "dravozoClient.isConnected(): " + (dravozoClient != null && dravozoClient.isConnected()));

        // The directory is fetched only while connected and the cache is empty. After that the
        // cached list is returned without asking again.
        if (dravozoClient != null && dravozoClient.isConnected()) {
            if (dataObjectUrls.size() == 0) {
                try {
                    UrlList result = dravozoClient.getDir("*");

                    dataObjectUrls.clear();

                    for (int cnt = 0; cnt < result.size(); cnt++) {
                        // Only entries whose type is 1 become URLs, without an element.
                        if (result.getElement(cnt).getType() == 1) {
                            CCLLogger.i(TAG, "Object: " + result.getElement(cnt).getName());
                            dataObjectUrls.add(new DataObjectUrl(result.getElement(cnt).getName(), null));
                        }
                    }
                    // The two CCL location URLs are offered only when the listing had entries,
                    // even if none of them had type 1.
                    if (result.size() > 0) {
                        dataObjectUrls.add(new DataObjectUrl("CCL://GeoLocation"));
                        dataObjectUrls.add(new DataObjectUrl("CCL://GeoLocationStream"));
                    }
                } catch (Exception e) {
                    CCLLogger.e(TAG, e.getMessage(), e);
                }
            }
        }
        return dataObjectUrls;
    }

    @Override
    public void onConnectionSuccessful(Capabilities capabilities) {
        CCLLogger.i(TAG, "capabilities: " + capabilities);

        boolean authfailed = false;

        // Only the three caught exception types mark authentication as failed. Each sends a
        // connection error with its own text.
        if (device.isAutheticationrequired()) {
            try {
                dravozoClient.authenticate(device.getUsername(), device.getPassword());
            } catch (IllegalArgumentException e) {
                sendMessage(Constants.DeviceMessage.ERROR_CONNERROR, "Illegal argument during authentication: " + e.getMessage());
                authfailed = true;
                e.printStackTrace();
            } catch (IOException e) {
                sendMessage(Constants.DeviceMessage.ERROR_CONNERROR, "Sending auth failed: " + e.getMessage());
                authfailed = true;
                e.printStackTrace();
            } catch (DravozoException e) {
                sendMessage(Constants.DeviceMessage.ERROR_CONNERROR, "Cargate auth failed: " + e.getMessage());
                authfailed = true;
                e.printStackTrace();
            }
        }

        // Connected is reported when no authentication is needed or when it succeeded.
        if (!(device.isAutheticationrequired() && authfailed)) {
            sendMessage(Constants.DeviceMessage.STATE_CONNECTED, "connected");
        }


    }

    @Override
    public void onConnectionClosed(boolean b) {
        // A normal close only releases the physical link. No state message is sent from here.
        connection.terminate();
    }

    @Override
    public void onConnectionClosedOnError(Exception e) {
        CCLLogger.d(TAG, "onConnectionClosedOnError " + e.getMessage());
        // Unlike a normal close, this also tells subscribers about the error and the disconnect.
        connection.terminate();
        sendMessage(Constants.DeviceMessage.ERROR_CONNERROR, e.getMessage());
        sendMessage(Constants.DeviceMessage.STATE_DISCONNECTED, "disconnected");
        CCLLogger.e(TAG, e.getMessage(), e);
    }

    @Override
    public void onConnectionFailed(Exception e) {
        CCLLogger.d(TAG, "onConnectionFailed " + e.getMessage());
        // Only an error is sent here. The link is not terminated and no disconnected state is
        // reported.
        sendMessage(Constants.DeviceMessage.ERROR_CONNERROR, e.getMessage());
        CCLLogger.e(TAG, e.getMessage(), e);
    }

    @Override
    public void onReconnect() {
        // Forwards the client's reconnect as a state message.
        sendMessage(Constants.DeviceMessage.STATE_RECONNECTING, "reconnecting");
    }

    @Override
    public void onDataloss() {
        CCLLogger.d(TAG, "onDataloss");
        // A client data-loss event becomes a corrupt-data error, which differs from the no-data
        // timeout.
        sendMessage(Constants.DeviceMessage.ERROR_CORRUPT_DATA, "data loss");
    }

    @Override
    public void onData(de.dravozo.DataObject dataObject) {

        try {
            // Any data arriving cancels the pending no-data timer. Elements accepted below arm it
            // again.
            handler.removeCallbacks(getDataLossTask());

            // Same default as in getDataObject, since each element's data object takes the
            // object's timestamp.
            if (dataObject.getTimeStamp() == null) {
                dataObject.setTimeStamp(new Date());
            }
            if (dataObject.getUrl().contains("EngineTorque"))
                CCLLogger.d("XXX", "EngineTorque: " + dataObject.getTimeStamp() + "  " + dataObject.getElement(0).getValueAsString());

            // The vehicle location is built only while no registered device with a GpsHandler is
            // in the connected state, so a dedicated GPS device takes priority.
            boolean enableCargateGps = true;

            List<Device> devices = CarConnectManager.getInstance().getRegisteredDevices();
            for (Device dev : devices) {
                if (dev.getDeviceHandler() != null && dev.getDeviceHandler() instanceof GpsHandler && dev.getState().equals(Constants.DeviceMessage.STATE_CONNECTED)) {
                    enableCargateGps = false;
                }
            }
            if (enableCargateGps) {
                handleVehicleGps(dataObject);
            }

            for (int i = 0; i < dataObject.size(); i++) {
                DataElement dataElement = dataObject.getElement(i);

                // Elements in any state other than STATE_OK are skipped entirely.
                if (dataElement.getState() == DataElement.STATE_OK) {

                    DataObjectUrl url = null;

                    if ((dataElement.getName() == null) || (dataElement.getName().equals(dataObject.getUrl()))) {
                        url = new DataObjectUrl(dataObject.getUrl(), null);
                    } else {
                        url = new DataObjectUrl(dataObject.getUrl(), dataElement.getName());
                    }

                    // Values are left empty here and filled by evalDataElement according to the
                    // element type.
                    DataObject cclData = new DataObject(dataObject.getTimeStamp().getTime(), device.getDeviceUrl(), url, null, null, null);
                    if (evalDataElement(dataElement, cclData)) {
                        // Each accepted element re-arms the 10-second timer. If no data follows,
                        // the task reports ERROR_NO_DATA.
                        handler.postDelayed(getDataLossTask(), 10000L);
                        subscriptionHandler.handleDataSubscription(cclData);
                        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
                        CCLPersistenceHandler persistenceHandler = subscriptionManager.getPersistenceHandler();
                        // Each element is also persisted while recording is on and a persistence
                        // handler exists.
                        if(subscriptionManager.isRecording() && persistenceHandler != null) {
                            persistenceHandler.handlePersistence(subscriptionManager.getMappingId(), cclData);
                        }
                    }

                }
            }
        } catch (Throwable e) {
            CCLLogger.e(TAG, e.getMessage(), e);
            sendMessage(Constants.DeviceMessage.ERROR_GENERICERROR, e.getMessage());
        }

    }

    private void handleVehicleGps(de.dravozo.DataObject dataObject) {
        // Returns null unless the object is GeoPosition and a full fix could be built, so most
        // objects pass through this method without effect.
        DataObject geoLocationObj = convertVehicleGPS(dataObject);
        if (geoLocationObj != null) {

            subscriptionHandler.handleDataSubscription(geoLocationObj);
            //write data into Stream
            DataObjectUrl geoLocationStream = new DataObjectUrl("CCL://GeoLocationStream");

            // Besides the GeoLocation object, the same fix is published on the stream URL as a
            // sentence string built by GpsHandler.
            DataObject cclData = new DataObject(vehicleLocation.getTime(), device.getDeviceUrl(), geoLocationStream, GpsHandler.locationToSentence(vehicleLocation), null, null);
            subscriptionHandler.handleDataSubscription(cclData);

            persistLocationDataObject(geoLocationObj);

            // Shifting the fix into lastLocation makes it the start point of the next distance
            // step, and the null forces a fresh location next time.
            lastLocation = vehicleLocation;
            vehicleLocation = null;
        }
    }

    private DataObject convertVehicleGPS(de.dravozo.DataObject object) {
        DataObject rc = null;

        if (object.getUrl().equals("GeoPosition")) {
            // MAX_VALUE marks a coordinate not yet seen. A fix is complete only when both
            // coordinates replaced it.
            if (vehicleLocation == null) {
                vehicleLocation = new Location("GPS_CARGATE");
                vehicleLocation.setLatitude(Double.MAX_VALUE);
                vehicleLocation.setLongitude(Double.MAX_VALUE);
            }

            // request individual values from cache
            DataObject obj = SubscriptionManager.getInstance().getDataObject(new DataObjectUrl("Course", "CourseOverGround"));
            // The cached CourseOverGround is required. Without it no location is built and null is
            // returned.
            if (obj != null) {
                vehicleLocation.setBearing(obj.getDoubleValue().floatValue());
                obj = SubscriptionManager.getInstance().getDataObject(new DataObjectUrl("VehicleSpeed", null));
                // The cached speed is divided by 3.6 because Location takes metres per second; 36
                // km/h becomes 10 m/s. Without a cached VehicleSpeed the speed is left as it is.
                if (obj != null) {
                    vehicleLocation.setSpeed(obj.getDoubleValue().floatValue() / 3.6f);
                }

                // Latitude and longitude are taken only from elements in STATE_OK, matched by
                // exact name.
                for (int i = 0; i < object.size(); i++) {
                    DataElement dataElement = object.getElement(i);

                    if (dataElement.getState() == DataElement.STATE_OK) {
                        if (dataElement.getName().equals("Latitude")) {
                            vehicleLocation.setLatitude(dataElement.getValueAsDouble());
                        }
                        if (dataElement.getName().equals("Longitude")) {
                            vehicleLocation.setLongitude(dataElement.getValueAsDouble());
                        }
                    }
                }

                if ((vehicleLocation.getLatitude() != Double.MAX_VALUE) && (vehicleLocation.getLongitude() != Double.MAX_VALUE)) {
                    // The accuracy is a fixed 10 metres, and the time is the local receive time,
                    // not the object's timestamp.
                    vehicleLocation.setAccuracy(10f);
                    vehicleLocation.setTime(System.currentTimeMillis());

                    DataObjectUrl geoLocationUrl = new DataObjectUrl("CCL://GeoLocation");
                    if (lastLocation != null) {
                        double dist = lastLocation.distanceTo(vehicleLocation);
                        // Steps of 100 km or more are dropped as jumps. For example, 50 m from the
                        // last fix adds 50, but 120 km adds nothing, although the new fix still
                        // becomes lastLocation.
                        if (dist < 100000.0f) {
                            distance += dist;
                        }
                    }

                    // The numeric value is the running distance and the string is the fix as a
                    // sentence. The Location itself travels as the extra field.
                    rc = new DataObject(vehicleLocation.getTime(), device.getDeviceUrl(), geoLocationUrl, GpsHandler.locationToSentence(vehicleLocation), distance, vehicleLocation);
                }
            }
        }
        return rc;
    }

    public double getDistance() {
        // Returns the sum in metres since this handler was created.
        return distance;
    }


    /**
     * Every message carries the current time and this device. It goes to the subscription handler
     * and is also logged.
     */
    private void sendMessage(Constants.DeviceMessage deviceMessage, String description) {
        MsgObject msgObject = new MsgObject(new Date().getTime(), device, deviceMessage, description);
        subscriptionHandler.handleMsgSubscription(msgObject);
        CCLLogger.d("CCL", msgObject.toString());
    }

    @Override
    public void onSocketConnected() {
        // Acts only if the physical link reports that it is connected.
        if (connection.isConnected()) {
            // Any client from an earlier socket is detached and closed first, so its callbacks
            // cannot reach this handler after the new client exists.
            if (dravozoClient != null) {
                dravozoClient.removeConnectionListener(this);
                dravozoClient.removeDataListener(this);
                dravozoClient.disconnect();
                dravozoClient.shutdown();
                dravozoClient = null;
            }

            try {
                ConnectionConfiguration config = new ConnectionConfiguration(connection.getInputStream(), connection.getOutputStream());
                // Strict XML is turned off for this stream.
                config.setForceStrictXML(false);
                dravozoClient = new DravozoClient(config);

                dravozoClient.addConnectionListener(this);
                dravozoClient.addDataListener(this);
                // The result is reported through onConnectionSuccessful or onConnectionFailed on
                // the listener registered just above.
                dravozoClient.connect();
            } catch (Exception e) {
                // Any failure here drops the link and detaches the listeners. dravozoClient keeps
                // the half-built client until the next socket or disconnect.
                sendMessage(Constants.DeviceMessage.ERROR_CONNERROR, "socket dead on arrival (" + e.getMessage() + ")");
                connection.disconnect();

                if (dravozoClient != null) {
                    dravozoClient.removeConnectionListener(this);
                    dravozoClient.removeDataListener(this);
                }
                CCLLogger.e(TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    public void onSocketDisconnected() {
        //send msg subscribers
        sendMessage(Constants.DeviceMessage.STATE_DISCONNECTED, "disconnected");
    }


    /**
     * Fills cclData from the element's type and returns whether it should be delivered. Every type
     * in STATE_OK is delivered.
     */
    private boolean evalDataElement(DataElement dataElement, DataObject cclData) {
        boolean rc = false;

        if (dataElement.getState() == DataElement.STATE_OK) {
            switch (dataElement.getType()) {
                // Type 1 is read as a boolean and stored as 1 or 0 and as "true" or "false".
                case 1:
                    cclData.setDoubleValue(dataElement.getValueAsBoolean() ? 1d : 0d);
                    cclData.setStringValue(dataElement.getValueAsBoolean() ? "true" : "false");
                    rc = true;
                    break;

                // Type 9 is read as a date. The number is its epoch milliseconds and the string is
                // kept as given.
                case 9:
                    cclData.setDoubleValue((double) dataElement.getValueAsDate().getTime());
                    cclData.setStringValue(dataElement.getValueAsString());
                    rc = true;
                    break;

                // Types 0 and 7 are read as numbers and also keep their string form.
                case 0:
                case 7:
                    cclData.setDoubleValue(dataElement.getValueAsDouble());
                    cclData.setStringValue(dataElement.getValueAsString());
                    rc = true;
                    break;

                // Types 3, 4 and 8 carry only a string.
                case 3:
                case 4:
                case 8:
                    cclData.setStringValue(dataElement.getValueAsString());
                    rc = true;
                    break;

                // Other types are still delivered, with both values left empty.
                default:
                    rc = true;
                    break;
            }
        }
        return rc;
    }

    /**
     * Applies the same recording check as the element persistence in onData, for the assembled
     * location.
     */
    private void persistLocationDataObject(DataObject dataObject) {
        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
        if (subscriptionManager.isRecording() && subscriptionManager.getPersistenceHandler() != null) {
            subscriptionManager.getPersistenceHandler().handlePersistence(subscriptionManager.getMappingId(), dataObject);
        }
    }

    /**
     * Always returns the same runnable, so posting and removing act on one task.
     */
    private Runnable getDataLossTask() {
        if (dataLossTask == null) {
            dataLossTask = new Runnable() {
                @Override
                public void run() {
                    CargateHandler.this.sendMessage(Constants.DeviceMessage.ERROR_NO_DATA, "no data available for last 10 sec, start reconnect");
                }
            };
        }
        return dataLossTask;
    }

    /**
     * Unlike getSupportedDataObjects, this asks the client on every call, uses no cache and adds
     * no CCL URLs. It returns an empty list when not connected or when the listing fails.
     */
    public ArrayList<String> getDir() {
        ArrayList<String> signals = new ArrayList<>();

        if ((dravozoClient != null) && dravozoClient.isConnected()) {
            try {
                UrlList urlList = dravozoClient.getDir("*");
                if (urlList != null && urlList.size() > 0) {
                    for (int cnt = 0; cnt < urlList.size(); cnt++) {
                        if (urlList.getElement(cnt).getType() == 1) {
                            signals.add(urlList.getElement(cnt).getName());
                        }
                    }
                }
            } catch (IOException e) {
                CCLLogger.e(TAG, e.getMessage(), e);
            } catch (DravozoException e) {
                CCLLogger.e(TAG, e.getMessage(), e);
            }
        }
        return signals;
    }

    @Override
    public void sendAlive() {
        // The field is read once, so the check and the call use the same client even if
        // disconnect() clears the field in between.
        final DravozoClient client = dravozoClient;
        if (client != null && client.isConnected()) {
            try {
                client.alive();
            } catch (IOException e) {
                CCLLogger.e(TAG, e.getMessage(), e);
            } catch (DravozoException e) {
                CCLLogger.e(TAG, e.getMessage(), e);
            }
        }
    }

}
