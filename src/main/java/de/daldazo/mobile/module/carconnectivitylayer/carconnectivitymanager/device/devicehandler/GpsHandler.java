/*
 * Supplies geolocation to the subscription layer from one of two sources: the phone's own GPS
 * provider when the device URL's connection type is INTERNAL, or otherwise an external receiver
 * reached over a Bluetooth RFCOMM socket whose stream is handed to NmeaProtocol. Both sources end
 * in the anonymous LocationListener. It adds to the travelled distance, publishes a GeoLocation
 * object and a GeoLocationStream object through the SubscriptionHandler, and persists the
 * GeoLocation object while recording. For Bluetooth, connect starts ConnectThread, which on a
 * successful socket connect starts ConnectedThread through startConnectThread. State changes go
 * out as MsgObjects through sendMessage, and disconnect tears down the source chosen by whether
 * locationManager is set.
 */
package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.CarConnectManager;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.Constants;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.Device;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.protocol.NmeaProtocol;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.log.CCLLogger;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.MsgObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.SubscriptionManager;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.subscriptionhandler.SubscriptionHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DataObjectUrl;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DeviceUrl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Local GPS and Nmea Bluetooth Gps protocol handler
 */

public class GpsHandler implements IDeviceHandler {
    private static final String TAG = "GpsHandler";
    /**
     * Static, so the running total is shared by every GpsHandler instance; -1 means no distance
     * has been measured yet, and each constructor resets it to -1.
     */
    private static double distance;
    /**
     * Previous fix used as the start of the next distance step; static like distance, and neither
     * the constructor nor disconnect clears it, so it carries over between connections and
     * instances.
     */
    private static Location lastLocation;
    /**
     * Non-null only while the internal provider is registered; disconnect uses this to choose
     * between unregistering the listener and cancelling the Bluetooth threads.
     */
    private LocationManager locationManager;
    private Device device;
    private final BluetoothAdapter mAdapter;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;

    /**
     * UUID of the Bluetooth GPS RFCOMM service
     */
    public static final String GPS_UUID = "00001101-0000-1000-8000-00805f9b34fb";
    private final SubscriptionHandler subscriptionHandler;
    /**
     * Most recent GeoLocation object, returned by getDataObject; reset to null on connect and
     * disconnect so a fix from an earlier connection is not served.
     */
    private DataObject lastDataObject;

    /**
     * Common end point for both sources: the internal provider calls it directly, and Bluetooth
     * fixes reach it through the public onLocationChanged(long, Location).
     */
    private LocationListener locationListener = new LocationListener() {

        /**
         * Updates the current distance and calls the DataSubscription if the location has changed
         * A gps stream subscription will also be called if the location has changed
         * Persists the locations if recorded
         *
         * @param location new location fix
         */
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                // The fix's own time is overwritten with the receive time, so the timestamp in the
                // sentence comes from the phone's clock, not from the provider.
                location.setTime(System.currentTimeMillis());
                DataObjectUrl dataObjectUrl = new DataObjectUrl("CCL://GeoLocation");
                if (lastLocation != null) {
                    // The first step after the -1 sentinel starts the total at zero; e.g. fixes A,
                    // then B 40 m from A, then C 60 m from B give distance -1, then 40, then 100,
                    // if lastLocation was null before A.
                    if (distance == -1) {
                        distance = 0;
                    }
                    double traveledSinceLast = lastLocation.distanceTo(location);
                    //only add to distance if less than 100 km were travelled since the last fix
                    if (traveledSinceLast < 100000) {
                        distance += traveledSinceLast;
                    }
                }
                // The GeoLocation object carries the sentence, the running distance (which may
                // still be -1) and the Location itself.
                DataObject dataObject = new DataObject(System.currentTimeMillis(), device.getDeviceUrl(), dataObjectUrl, locationToSentence(location), distance, location);
                lastDataObject = dataObject;
                // lastLocation advances even when the 100 km filter skipped a step, so a single
                // jump of 150000 m is dropped once and the next step is measured from the new
                // position.
                lastLocation = location;
                subscriptionHandler.handleDataSubscription(dataObject);
                // Only the GeoLocation object is persisted; the stream object below is not.
                persistLocationDataObject(dataObject);

                //gps stream subscription
                DataObjectUrl dataObjectUrlStream = new DataObjectUrl("CCL://GeoLocationStream");
                // The stream variant carries only the sentence, with null distance and null
                // Location.
                DataObject dataObjectStream = new DataObject(System.currentTimeMillis(), device.getDeviceUrl(), dataObjectUrlStream, locationToSentence(location), null, null);
                subscriptionHandler.handleDataSubscription(dataObjectStream);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            CCLLogger.d(TAG, "onProviderEnabled: " + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            CCLLogger.d(TAG, "onProviderDisabled: " + provider);
            // Disabling the provider unregisters the listener and nulls locationManager, so the
            // next connect registers it again.
            disconnect();
        }
    };

    /**
     * Constructor of Gps Handler
     *
     * @param device Connected Device
     */
    public GpsHandler(Device device) {
        this.device = device;
        subscriptionHandler = SubscriptionManager.getInstance().getSubscriptionHandler();
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        // Because distance is static, this reset also affects any other GpsHandler that is still
        // delivering fixes.
        distance = -1;
    }

    /**
     * Returns the current distance travelled
     *
     * @return double distance travelled
     */
    public static Double getCurrentDistance() {
        // Auto-boxed; stays -1.0 until a fix arrives while a previous location exists.
        return distance;
    }

    @Override
    public void connect() {
        CCLLogger.d(TAG, "start connect: " + new Date());

        //on a previous connect the dataObject could be filled already with the last dataObject. This has to be reseted because on a new connect may be illegal data
        lastDataObject = null;

        // INTERNAL selects the phone's own GPS provider; any other connection type is treated as a
        // Bluetooth device whose address is in the device URL.
        if (device.getDeviceUrl().getConnectionType().equals(Constants.ConnectionType.INTERNAL)) {
            sendMessage(Constants.DeviceMessage.STATE_CONNECTING, "connecting to local GPS");
            //local gps connection
            Context context = CarConnectManager.getInstance().getContext();
            if (context != null) {
                // The listener is registered only when no locationManager exists yet, so a
                // repeated connect only re-checks the provider and reports the state again;
                // minimum time 0 and distance 0 ask for every update, delivered on the main
                // thread's looper.
                if (locationManager == null) {
                    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    //TODO: Check if those conditions fit our purpose: 0, 0
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
                }

                // A disabled provider is reported as STATE_DISCONNECTED, but the listener stays
                // registered and locationManager stays non-null.
                if (locationManager != null) {
                    boolean statusOfGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if (statusOfGPS) {
                        sendMessage(Constants.DeviceMessage.STATE_CONNECTED, "connected to local GPS");
                    } else {
                        sendMessage(Constants.DeviceMessage.STATE_DISCONNECTED, "local GPS is disabled");
                    }
                } else {
                    sendMessage(Constants.DeviceMessage.ERROR_DEVICESPECIFIC, "Location Manager is null");
                }
            } else {
                sendMessage(Constants.DeviceMessage.ERROR_DEVICESPECIFIC, "Context is null");
            }
        } else {
            //external NMEA gps connection
            try {
                // getRemoteDevice throws IllegalArgumentException for a malformed address, which
                // is reported as ERROR_DEVICESPECIFIC; the socket connect itself runs on
                // ConnectThread, so connect returns without waiting for it.
                BluetoothDevice bondedDevice = mAdapter.getRemoteDevice(device.getDeviceUrl().getAddress());
                connectThread = new ConnectThread(this, bondedDevice);
                connectThread.start();
            } catch (IllegalArgumentException e) {
                CCLLogger.e(TAG, e.getMessage(), e);
                sendMessage(Constants.DeviceMessage.ERROR_DEVICESPECIFIC, e.getMessage());
            }
        }
    }

    /**
     * sends a MsgObject to the subscriptionHandler
     *
     * @param messageId Gps Status message (e.g. error, connecting, connected, ...)
     * @param message  message text
     */
    private void sendMessage(Constants.DeviceMessage messageId, String message) {
        Date date = new Date();
        long timestamp = date.getTime();
        MsgObject msgObject = new MsgObject(timestamp, device, messageId, message);
        CCLLogger.d(TAG, "sendMessage: " + msgObject.toString());
        subscriptionHandler.handleMsgSubscription(msgObject);
    }

    @Override
    public void disconnect() {
        CCLLogger.d(TAG, "disconnect");
        // Sends STATE_DISCONNECTED in every case, even if nothing was connected.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        } else {
            if (connectThread != null) {
                connectThread.cancel();
                connectThread = null;
            }
            if (connectedThread != null) {
                connectedThread.cancel();
                connectedThread = null;
            }
        }
        lastDataObject = null;
        sendMessage(Constants.DeviceMessage.STATE_DISCONNECTED, "disconnected");
    }

    @Override
    public void destroy() {
        disconnect();
        locationManager = null;
        lastDataObject = null;
    }

    //not used for gps
    @Override
    public boolean canHandle(String protocol) {
        return false;
    }

    @Override
    public int getRating() {
        int rating;
        if (device.getDeviceUrl().getConnectionType() == Constants.ConnectionType.INTERNAL) {
            //local gps should have last preference. Will be chosen at last if no other data sources available.
            rating = 1;
        } else {
            rating = 2;
        }
        return rating;
    }

    //unused for geolocation
    @Override
    public void subscribeDataObject(DataObjectUrl dataObjectUrl, int maxResponseRead) {
    }

    @Override
    public void unsubscribeDataObject(DataObjectUrl dataObjectUrl) {
    }

    @Override
    public DataObject getDataObject(DataObjectUrl dataObjectUrl) {
        // Only the GeoLocation signal is served; GeoLocationStream and every other signal give
        // null, as does GeoLocation before the first fix after connect or after disconnect.
        return dataObjectUrl.getSignal().equals("GeoLocation") ? lastDataObject : null;
    }

    @Override
    public List<DataObjectUrl> getSupportedDataObjects() {
        // A new list, an anonymous ArrayList subclass, is built on each call, so a caller that
        // modifies it does not affect the handler.
        return new ArrayList<DataObjectUrl>() {{
            add(new DataObjectUrl("CCL://GeoLocation"));
            add(new DataObjectUrl("CCL://GeoLocationStream"));
        }};
    }

    @Override
    public List<DataObjectUrl> getSubscribedDataObjects() {
        return null;
    }

    @Override
    public void sendAlive() {
    }

    /**
     * Persist dataObject in database
     */
    private void persistLocationDataObject(DataObject dataObject) {
        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
        // Persistence needs both an active recording and a persistence handler; the object is
        // stored under the manager's current mapping id.
        if (subscriptionManager.isRecording() && subscriptionManager.getPersistenceHandler() != null) {
            subscriptionManager.getPersistenceHandler().handlePersistence(subscriptionManager.getMappingId(), dataObject);
        }
    }

    /*
        Convert Location data object to string (e.g. for recording or logging)
    */
    public static String locationToSentence(Location loc) {
        // Fields are time|longitude|latitude|altitude|bearing|speed|accuracy, longitude before
        // latitude, with each optional field empty when the Location lacks it; e.g. time 1000, lon
        // 8.5, lat 47.3 with only speed 2.0 gives 1000|8.500000|47.300000|||2.000000|. Locale.US
        // keeps the decimal point so sentenceToLocation can parse it back.
        return String.format(Locale.US, "%d|%f|%f|%s|%s|%s|%s", loc.getTime(), loc.getLongitude(), loc.getLatitude(), loc.hasAltitude() ? String.format(Locale.US, "%f", loc.getAltitude()) : "", loc.hasBearing() ? String.format(Locale.US, "%f", loc.getBearing()) : "", loc.hasSpeed() ? String.format(Locale.US, "%f", loc.getSpeed()) : "", loc.hasAccuracy() ? String.format(Locale.US, "%f", loc.getAccuracy()) : "");
    }

    /*
        Convert String to Location data object (e.g. for playing records)
    */
    public static Location sentenceToLocation(String sentence) {
        Location loc = null;
        if (sentence != null) {
            loc = new Location("Record");
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
            splitter.setString(sentence);
            // Fields are read in the order locationToSentence writes them, so the two methods must
            // change together.
            String timestamp = splitter.next();
            String longitude = splitter.next();
            String latitude = splitter.next();
            String altitude = splitter.next();
            String bearing = splitter.next();
            String speed = splitter.next();
            String accuracy = splitter.next();

            //the remaining fields are only read if a timestamp is present
            if (timestamp != null && !timestamp.equals("")) {
                // Long.parseLong and the parse calls below throw NumberFormatException on a
                // non-numeric field, and nothing here catches it.
                loc.setTime(Long.parseLong(timestamp));
                if (longitude != null && !longitude.equals("")) {
                    loc.setLongitude(Double.parseDouble(longitude));
                }
                if (latitude != null && !latitude.equals("")) {
                    loc.setLatitude(Double.parseDouble(latitude));
                }
                if (altitude != null && !altitude.equals("")) {
                    loc.setAltitude(Double.parseDouble(altitude));
                }
                if (bearing != null && !bearing.equals("")) {
                    loc.setBearing(Float.parseFloat(bearing));
                }
                if (speed != null && !speed.equals("")) {
                    loc.setSpeed(Float.parseFloat(speed));
                }
                if (accuracy != null && !accuracy.equals("")) {
                    loc.setAccuracy(Float.parseFloat(accuracy));
                }
            }
        }

        // Null input gives null; an empty timestamp gives a Location with provider Record and only
        // default values.
        return loc;
    }

    /*
        Receives location changes from NMEA Bluetooth Thread
    */
    public void onLocationChanged(long time, Location location) {
        //forward into the Listener to use the same code for both sources
        if (locationListener != null) {
            locationListener.onLocationChanged(location);
        }
    }

    /**
     * Returns the corresponding URL
     *
     * @return device url
     */
    public DeviceUrl getDeviceUrl() {
        return device.getDeviceUrl();
    }

    /**
     * passes the dataObject to the subscription handler
     *
     * @param dataObject data object to pass on
     */
    public void handleDataSubscription(DataObject dataObject) {
        // Bypasses the listener, so objects passed here do not change distance, lastDataObject or
        // the recording.
        subscriptionHandler.handleDataSubscription(dataObject);
    }

    /*
        Thread for establishing the Bluetooth connection
    */
    private class ConnectThread extends Thread {
        private final GpsHandler gpsHandler;
        private final BluetoothDevice bondedDevice;
        /**
         * Kept as a field so cancel can close it, including from the error path in run.
         */
        BluetoothSocket socket;

        public ConnectThread(GpsHandler gpsHandler, BluetoothDevice connectedDevice) {
            this.gpsHandler = gpsHandler;
            this.bondedDevice = connectedDevice;
        }

        public void run() {
            try {
                // Opens an RFCOMM channel without authentication to the service with GPS_UUID;
                // connect below blocks this thread until it succeeds or throws.
                socket = bondedDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString(GPS_UUID));
                sendMessage(Constants.DeviceMessage.STATE_CONNECTING, "connecting to device " + bondedDevice.getName());

                // A new socket is not connected, so this normally connects; on success the reader
                // thread is started from this background thread.
                if (!socket.isConnected()) {
                    socket.connect();
                    startConnectThread(gpsHandler, socket);
                }
            } catch (IOException ioe) {
                CCLLogger.e(TAG, ioe.getMessage(), ioe);
                // Any IOException from socket creation or connect ends with ERROR_CONNERROR and
                // closes the socket.
                sendMessage(Constants.DeviceMessage.ERROR_CONNERROR, "error with device " + bondedDevice.getName());
                cancel();
            }
        }

        /**
         * Closing the socket from another thread makes a blocking connect in run throw, which then
         * runs the error path there.
         */
        public void cancel() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                CCLLogger.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Runs on ConnectThread's thread; STATE_CONNECTED is reported only after the reader thread has
     * been started.
     */
    private void startConnectThread(GpsHandler gpsHandler, BluetoothSocket socket) {
        connectedThread = new ConnectedThread(gpsHandler, socket);
        connectedThread.start();
        sendMessage(Constants.DeviceMessage.STATE_CONNECTED, "connected to " + socket.getRemoteDevice().getName());
    }

    /*
        Transfer NMEA GPS data into Location
    */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final GpsHandler gpsHandler;
        /**
         * Not final because cancel clears it.
         */
        private NmeaProtocol nmeaParser;

        public ConnectedThread(GpsHandler gpsHandler, BluetoothSocket socket) {
            this.gpsHandler = gpsHandler;
            this.socket = socket;
            this.nmeaParser = new NmeaProtocol();
        }

        /*
            Read stream from connected device and start further processing (NMEA parser)
         */
        public void run() {
            try {
                InputStream inputStream = socket.getInputStream();
                OutputStream outputStream = socket.getOutputStream();
                // handleData receives both streams, this handler and this thread; any exception it
                // throws is reported as ERROR_CONNERROR naming the outer Device.
                nmeaParser.handleData(inputStream, outputStream, gpsHandler, false, this);
            } catch (Exception e) {
                CCLLogger.e(TAG, e.getMessage(), e);
                sendMessage(Constants.DeviceMessage.ERROR_CONNERROR, "error with device " + device.getName());
            }
        }

        /*
            Cancel the current nmea receiving thread (NMEA parser)
         */
        public void cancel() {
            nmeaParser = null;
        }
    }
}
