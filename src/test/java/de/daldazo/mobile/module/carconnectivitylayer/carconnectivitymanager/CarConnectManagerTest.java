/*
 * Drives the car connectivity singleton through each kind of device: the phone's GPS, a cargate
 * data box over WLAN and over Bluetooth, a Bluetooth NMEA GPS and a null device. Each test builds
 * a Device from a URL, subscribes a message listener and a data listener for one signal, and
 * connects. It then feeds data in through simulated locations, the local DataBoxServer or bytes
 * written into a shadow Bluetooth socket. Delivery happens on other threads, so poll and next wait
 * up to about five seconds. tearDown destroys every registered device, because the singleton keeps
 * them between tests.
 */
package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.Constants.DeviceMessage;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.Device;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.log.LogHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.MsgObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.SubscriptionManager;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.subscriptionhandler.CCLPersistenceHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.subscriptionhandler.IDataSubscription;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.subscriptionhandler.SubscriptionHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DataObjectUrl;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DeviceUrl;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.databox.DataBoxServer;

/** Each path as ConnectionManager drives it: Device from a DeviceUrl, message listener, connectDevice. */
@RunWith(RobolectricTestRunner.class)
public class CarConnectManagerTest {
    /**
     * The manager is process-wide, so its state carries over between tests unless it is removed.
     */
    final CarConnectManager ccm = CarConnectManager.getInstance();
    /**
     * Copy-on-write lists are used because listeners can append from connection threads while the
     * test reads them.
     */
    final List<DeviceMessage> msgs = new CopyOnWriteArrayList<>();
    final List<DataObject> data = new CopyOnWriteArrayList<>();
    /**
     * A single subscription instance is kept in a field, so unsubscribe calls receive the same
     * object that was subscribed.
     */
    final IDataSubscription sub = data::add;

    Device connect(String url, String signal) throws Exception {
        Device device = Device.getInstance(new DeviceUrl(url));
        ccm.subscribeMessageListener(m -> msgs.add(m.getMessageId()));
        ccm.subscribeDataListener(sub, signal);
        ccm.connectDevice(device);
        return device;
    }

    /**
     * Calls c up to 500 times, sleeping 10 ms after each call, and returns the first non-null
     * result. After about 5 s with only nulls, the test fails.
     */
    static <T> T poll(Callable<T> c) throws Exception {
        for (int i = 0; i < 500; i++, Thread.sleep(10)) {
            T t = c.call();
            if (t != null) return t;
        }
        throw new AssertionError("timed out");
    }

    /**
     * Returns null for a null object, so nested lookups stay null until the inner object exists,
     * which keeps poll waiting.
     */
    static Object field(Object o, String name) {
        return o == null ? null : ReflectionHelpers.getField(o, name);
    }

    /**
     * Copies bytes from in to out on a background thread, flushing after each chunk. It stops when
     * read returns 0 or -1 or throws.
     */
    static void pump(InputStream in, OutputStream out) {
        new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                for (int n; (n = in.read(buffer)) > 0; out.flush()) out.write(buffer, 0, n);
            } catch (Exception e) {
                // link closed
            }
        }).start();
    }

    /**
     * Waits until at least index + 1 objects have arrived, then returns the one at index.
     */
    DataObject next(int index) throws Exception {
        return poll(() -> data.size() > index ? data.get(index) : null);
    }

    @After
    public void tearDown() {
        // Iterates over a copy, so destroyDevice changing the registered list cannot disturb the
        // loop.
        for (Device d : new ArrayList<>(ccm.getRegisteredDevices())) ccm.destroyDevice(d);
    }

    @Test
    public void phoneGpsFeedsSubscriberPersistenceAndLog() throws Exception {
        List<String> log = new CopyOnWriteArrayList<>();
        // The proxy records each LogHandler call as the method name and its first argument, for
        // example setPrefix with CCL| becomes setPrefix:CCL|.
        ccm.setLogHandler((LogHandler) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{LogHandler.class},
                (p, m, a) -> log.add(m.getName() + ":" + a[0])));
        List<Integer> stored = new ArrayList<>();
        ccm.setPersitanceHandler(new CCLPersistenceHandler() {
            public void handlePersistence(int id, DataObject o) { stored.add(id); }
            public void finish() { stored.add(-1); }
        });
        // The recording is started with 6, yet the persistence handler receives 7. Likewise, a
        // start with 8 later reports a mapping id of 9.
        ccm.startRecording(6);
        Context context = RuntimeEnvironment.getApplication();
        ccm.setContext(context);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Device gps = connect("gps://", "GeoLocation");
        assertEquals(DeviceMessage.STATE_CONNECTED, gps.getState());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        fix.setSpeed(12f);
        fix.setBearing(90f);
        shadowOf(lm).simulateLocation(fix);
        // Idling runs anything the simulated fix posted to the main looper before the data list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Location got = (Location) data.get(0).getObjectValue();
        assertEquals(52.5, got.getLatitude(), 1e-9);
        assertEquals(13.4, got.getLongitude(), 1e-9);
        assertEquals(12f, got.getSpeed(), 1e-6);
        assertEquals(90f, got.getBearing(), 1e-6);
        // With null as the second argument, the latest GeoLocation object is returned, which is
        // the very object the subscriber received.
        assertSame(data.get(0), ccm.getDataObject("GeoLocation", null));
        ccm.stopRecording();
        // One object is persisted under id 7, and -1 marks the finish call made by stopRecording.
        assertEquals(List.of(7, -1), stored);
        // a start after a pause and a stop is a new recording under the id it is given
        ccm.startRecording(6);
        ccm.pauseRecording();
        ccm.stopRecording();
        ccm.startRecording(8);
        assertEquals(9, ccm.getMappingId());
        ccm.stopRecording();
        assertTrue(log.contains("setPrefix:CCL|"));
        assertTrue(log.stream().anyMatch(l -> l.startsWith("d:")));
        ccm.setLogHandler(null);
    }

    @Test
    public void cargateOverWlanFeedsSubscriber() throws Exception {
        // The box starts with EngineTorque at 250 and is reached at its local port through a
        // cargate URL.
        DataBoxServer box = new DataBoxServer(0, null, null, Map.of("EngineTorque", "250"));
        ccm.registerDataObject(new DataObjectUrl("CCL://EngineTorque"), 100);
        Device car = connect("cargate://127.0.0.1:" + box.getPort(), "EngineTorque");
        assertEquals(250.0, next(0).getDoubleValue(), 1e-9);
        // Changing the value on the box delivers a second object, and the manager's latest
        // EngineTorque object also holds 300.
        box.set("EngineTorque", "300");
        assertEquals(300.0, next(1).getDoubleValue(), 1e-9);
        assertEquals(300.0, ccm.getDataObject("EngineTorque", null).getDoubleValue(), 1e-9);
        // After 11 s of main-looper time with no further values, ERROR_NO_DATA has been reported
        // to the message listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(msgs.contains(DeviceMessage.ERROR_NO_DATA));
        ccm.disconnectDevice(car);
        assertEquals(DeviceMessage.STATE_DISCONNECTED, car.getState());
        box.close();
    }

    @Test
    public void cargateOverBluetoothFeedsSubscriber() throws Exception {
        DataBoxServer box = new DataBoxServer(0, null, null, Map.of("BoostPressure", "1.5"));
        ccm.registerDataObject(new DataObjectUrl("CCL://BoostPressure"), 100);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        Device car = Device.getInstance(new DeviceUrl("cargate://00:11:22:33:44:66"));
        // connect runs on its own thread while the test waits for the handler's socket and wires
        // it to the box.
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                connect(car.toString(), "BoostPressure");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The socket exists only after the handler has created its connection, so it is polled
        // through the private fields connection and socket.
        BluetoothSocket socket = poll(() -> (BluetoothSocket) field(field(car.getDeviceHandler(), "connection"), "socket"));
        Socket link = new Socket("127.0.0.1", box.getPort());
        // The two pumps bridge both directions: the box's output feeds the socket's input, and
        // what the app writes to the socket goes to the box.
        pump(link.getInputStream(), shadowOf(socket).getInputStreamFeeder());
        pump(shadowOf(socket).getOutputStreamSink(), link.getOutputStream());
        assertEquals(1.5, next(0).getDoubleValue(), 1e-9);
        box.close();
    }

    @Test
    public void bluetoothNmeaGpsFeedsSubscriber() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Device gps = connect("gps://00:11:22:33:44:55", "GeoLocation");
        // The test waits first for the connect thread's socket and then for STATE_CONNECTED before
        // writing any bytes.
        BluetoothSocket socket = poll(() -> (BluetoothSocket) field(field(gps.getDeviceHandler(), "connectThread"), "socket"));
        poll(() -> gps.getState() == DeviceMessage.STATE_CONNECTED ? true : null);
        // The input starts with $GPRMC padded with spaces to 1024 characters. It is followed by
        // the GGA and RMC sentences from CclRulesTest, each ending in CR LF.
        shadowOf(socket).getInputStreamFeeder().write((String.format("%-1024s", "$GPRMC")
                + CclRulesTest.nmea(CclRulesTest.GGA) + "\r\n" + CclRulesTest.nmea(CclRulesTest.RMC) + "\r\n").getBytes());
        Location got = (Location) next(0).getObjectValue();
        assertEquals(41.41494, got.getLatitude(), 1e-5);
        assertEquals(-81.86140, got.getLongitude(), 1e-5);
        assertEquals(5.1444, got.getSpeed(), 1e-3);
    }

    @Test
    public void connectDisconnectReconnectMessages() throws Exception {
        Device box = connect("null://box", "null");
        // connect has already connected once. The expected list holds a single STATE_CONNECTED
        // before the disconnect, so this second connect adds no message.
        ccm.connectDevice(box);
        ccm.disconnectDevice(box);
        ccm.connectDevice(box);
        assertEquals(List.of(DeviceMessage.STATE_CONNECTED, DeviceMessage.STATE_DISCONNECTING,
                DeviceMessage.STATE_DISCONNECTED, DeviceMessage.STATE_CONNECTED), msgs);
        ccm.destroyDevice(box);
        assertEquals(DeviceMessage.STATE_DESTROYED, box.getState());
        // A destroyed device cannot be connected again: connectDevice throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ccm.connectDevice(box));
    }

    @Test
    public void subscriptionAndUnsubscription() {
        SubscriptionHandler handler = SubscriptionManager.getInstance().getSubscriptionHandler();
        DataObject front = new DataObject(1, new DeviceUrl("null://x"), new DataObjectUrl("Speed", "Front"), "1", 1d, null);
        ccm.subscribeDataListener(sub, "Speed");
        // Subscribing the same listener twice still yields one delivery per object, so data holds
        // front only once.
        ccm.subscribeDataListener(sub, "Speed");
        handler.handleDataSubscription(front);
        assertEquals(List.of(front), data);
        // The cached object is found by its signal and its second URL part.
        assertSame(front, ccm.getCachedDataObject("Speed", "Front"));
        ccm.unsubscribeDataListener(sub, "Speed");
        handler.handleDataSubscription(front);
        assertEquals(1, data.size());
        // A URL for Speed and Front is rejected by registerDataObject at this point.
        assertThrows(IllegalArgumentException.class, () -> ccm.registerDataObject(new DataObjectUrl("Speed", "Front")));
        ccm.registerDataObjectWithSignal("Speed");
        // A listener subscribed without a signal, after registerDataObjectWithSignal for Speed,
        // receives the Speed object, which raises the count to 2.
        ccm.subscribeDataListener(sub);
        handler.handleDataSubscription(front);
        assertEquals(2, data.size());
        ccm.unsubscribeDataListener(sub);
    }
}
