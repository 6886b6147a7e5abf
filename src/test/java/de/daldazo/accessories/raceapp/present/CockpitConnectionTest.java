/*
 * Robolectric tests that drive the settings connectivity screen and the cockpit pages against a
 * local DataBoxServer socket, a simulated phone location and a shadowed Bluetooth adapter. Each
 * test builds MainActivity through main() and reaches further screens through open(), which turns
 * the intent recorded on the launching activity into a set-up activity. Every controller is
 * collected in started, and tearDown finishes them in that order and then destroys each device
 * registered with CarConnectManager. Asynchronous results are polled with await, which advances
 * the main looper between checks. The gear and pedal rules are checked on bare views, with no
 * connection involved.
 */
package de.daldazo.accessories.raceapp.present;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.SurfaceHolder;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.m4b.maps.MapView;
import com.google.android.m4b.maps.model.LatLng;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.StaticValues;
import de.daldazo.accessories.raceapp.manager.ConnectionManager;
import de.daldazo.accessories.raceapp.present.activity.CockpitDashboardActivity;
import de.daldazo.accessories.raceapp.present.activity.MainActivity;
import de.daldazo.accessories.raceapp.present.activity.SettingsActivity;
import de.daldazo.accessories.raceapp.present.view.AccelerationView;
import de.daldazo.accessories.raceapp.present.view.CurrentGearView;
import de.daldazo.accessories.raceapp.present.view.GMeterView;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.CarConnectManager;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.Constants.DeviceMessage;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.Device;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.databox.DataBoxServer;

/** Connections from the settings screen and the cockpit pages, fed by the stand-in data box and GPS. */
@RunWith(RobolectricTestRunner.class)
public class CockpitConnectionTest {
    /**
     * ConnectionManager singleton, read for connection state and, in the GPS test, also told to
     * disconnect and connect directly.
     */
    final ConnectionManager cm = ConnectionManager.getInstance();

    /**
     * Makes up to 400 checks; before each it runs 100 ms of main-looper time, and after each
     * failed check it sleeps 10 ms of real time. Socket threads therefore get real time while
     * posted and delayed main-thread work runs. It gives up after about 4 s of real time (40 s of
     * looper time) with an AssertionError.
     */
    static void await(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 400; i++, Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (c.call()) return;
        }
        throw new AssertionError("timed out");
    }

    /**
     * Reads private fields by reflection for view state that has no getter, such as pointer
     * angles.
     */
    static Object field(Object o, String name) {
        return ReflectionHelpers.getField(o, name);
    }

    /**
     * Controllers in creation order: index 0 is always the main menu, and in the connectivity
     * tests index 1 is the settings screen, which is why finish(started.remove(1)) closes
     * settings.
     */
    final List<ActivityController<?>> started = new ArrayList<>();

    /** Starts the activity the main menu button asks for, as the host would. */
    Activity open(Activity main, int button, Class<? extends Activity> type) {
        main.findViewById(button).performClick();
        // Robolectric only records the intent on the shadow of the main activity, so the activity
        // is built from getNextStartedActivity; setup() takes it through create, start and resume.
        started.add(Robolectric.buildActivity(type, shadowOf(main).getNextStartedActivity()).setup());
        return started.get(started.size() - 1).get();
    }

    Activity main() {
        started.add(Robolectric.buildActivity(MainActivity.class).setup());
        return started.get(started.size() - 1).get();
    }

    /** Main menu, Settings, the connectivity screen (hidden settings long press). */
    Activity connectivityScreen(Activity main) {
        Activity settings = open(main, R.id.btn_settings, SettingsActivity.class);
        settings.findViewById(R.id.btnHiddenSettings).performLongClick();
        // Runs whatever the long press posted to the main looper, so the connectivity views are in
        // place before callers read them.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * finish() marks the activity as finishing before the controller drives pause, stop and
     * destroy, so its teardown sees a real finish. The test that leaves the connectivity screen
     * checks the connect flag that this clears.
     */
    static void finish(ActivityController<?> c) {
        c.get().finish();
        c.pause().stop().destroy();
    }

    @After
    public void tearDown() {
        started.forEach(CockpitConnectionTest::finish);
        // Iterates over a copy so that destroyDevice can change the registered list without
        // disturbing the loop.
        for (Device d : new ArrayList<>(CarConnectManager.getInstance().getRegisteredDevices())) CarConnectManager.getInstance().destroyDevice(d);
    }

    @Test
    public void settingsConnectFeedsCockpitAndReconnectsAfterDrop() throws Exception {
        // Port 0 lets the system pick a free port, read back with getPort; the map holds the
        // initial value of each signal the box serves.
        DataBoxServer box = new DataBoxServer(0, null, null, Map.of("DisplayedVehicleSpeed", "120", "EngineTorque", "250",
                "GearSelection", "Drive", "CurrentGear", "3", "EnginePower", "150000", "PowerOutput", "150000", "LateralAcceleration", "0"));
        String url = "cargate://127.0.0.1:" + box.getPort();
        // Stored before the main menu opens, so the connectivity screen shows this address
        // (checked next) and connects to it.
        RApp.getSettings().edit().putString(StaticValues.LOG_BOX_ADDRESS, url).commit();
        Activity main = main();
        Activity settings = connectivityScreen(main);
        assertEquals(url, text(settings, R.id.carGateAddress));
        settings.findViewById(R.id.btnConnectCarGate).performClick();
        await(() -> text(settings, R.id.btnConnectCarGate).equals("Connected"));
        // The speed the box sends as "120" is shown as "120.0".
        assertEquals("120.0", text(settings, R.id.txtEngineSpeed));
        settings.findViewById(R.id.showLog).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView log = ((DialogFragment) settings.getFragmentManager().findFragmentByTag("LogBoxLogFragment")).getDialog().findViewById(R.id.log);
        box.set("EngineTorque", "300");
        // The changed torque must show up in the log dialog opened above.
        await(() -> log.getText().toString().contains("[CCL://EngineTorque: 300]"));

        // Cockpit: the start-up sweep ends after 2.5 s, then the steady values the box sends every
        // 100 ms, and live changes, reach the instruments
        Activity cockpit = open(main, R.id.btn_cockpit, CockpitDashboardActivity.class);
        // Three seconds of looper time lets the 2.5 s sweep finish with some margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> text(cockpit, R.id.gear_selection).equals("D3"));
        // high scale: 150 kW turn the kW pointer to 110 degrees; 160..560 Nm turn the Nm pointer
        // from 50 to 210 degrees, 300 Nm to 106
        await(() -> Float.valueOf(110f).equals(field(cockpit.findViewById(R.id.kw), "lastDegree"))
                && Float.valueOf(106f).equals(field(cockpit.findViewById(R.id.nm), "lastDegree")));
        // Worked number for the torque scale: 160 degrees over 400 Nm is 0.4 degrees per Nm, so
        // 400 Nm gives 50 + (400 - 160) * 0.4 = 146, as 300 Nm gave 106.
        box.set("EngineTorque", "400");
        await(() -> Float.valueOf(146f).equals(field(cockpit.findViewById(R.id.nm), "lastDegree")));

        // G-meter: 0.5 g (4.905 m/s²) lies in the 0.5 g range, drawn at two thirds of the radius
        cockpit.findViewById(R.id.imgGoToGMeterBtn).performClick();
        GMeterView gm = cockpit.findViewById(R.id.gmeterView);
        // Robolectric creates no real surface, so each registered callback is called here with a
        // 400x400 size.
        for (SurfaceHolder.Callback cb : shadowOf(gm).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(gm.getHolder());
            cb.surfaceChanged(gm.getHolder(), 0, 400, 400);
        }
        box.set("LateralAcceleration", "4.905");
        Rect rect = (Rect) field(field(gm, "m_viewModel"), "m_gForceRenderRect");
        // With the centre at half the width and the radius also half the width, two thirds of the
        // radius lies at width/2 + width/3 = 5/6 of the width; one pixel of tolerance is allowed.
        await(() -> Math.abs((float) field(field(gm, "m_renderThread"), "m_gForceX") - rect.width() * 5 / 6f) < 1);

        // Position: the phone GPS moves the map
        cockpit.findViewById(R.id.imgGmeterRightButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        // The shadowed LocationManager delivers this fix to the registered listeners, and the idle
        // that follows runs the map update.
        shadowOf((LocationManager) cockpit.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new LatLng(52.5, 13.4), ((MapView) cockpit.findViewById(R.id.gMapsView)).getMap().getCameraTarget());

        // the box drops; ConnectionManager reconnects to the stored address once it is back
        int port = box.getPort();
        box.close();
        await(() -> text(settings, R.id.btnConnectCarGate).equals("Disconnected"));
        // A new server on the same port makes the stored address reachable again; no further click
        // is made, so the reconnect has to come from ConnectionManager itself.
        box = new DataBoxServer(port, null, null, Map.of("DisplayedVehicleSpeed", "90"));
        await(() -> text(settings, R.id.btnConnectCarGate).equals("Connected"));
        // Closes the second server so its socket does not outlive the test.
        box.close();
    }

    @Test
    public void wrongAddressOrPortIsReportedDisconnected() throws Exception {
        int closedPort;
        // Binds a free port and closes it at once, so a connect to that port is refused; the
        // second URL's port is not a number.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // Clears the stored address; the check at the end of the loop shows that a failed connect
        // leaves it empty.
        RApp.getSettings().edit().putString(StaticValues.LOG_BOX_ADDRESS, "").commit();
        Activity settings = connectivityScreen(main());
        for (String url : new String[]{"cargate://127.0.0.1:" + closedPort, "cargate://127.0.0.1:port"}) {
            ((TextView) settings.findViewById(R.id.carGateAddress)).setText(url);
            settings.findViewById(R.id.btnConnectCarGate).performClick();
            // Waits until the attempt has ended as well as for the label, so the state checks
            // below do not see a connect still in progress.
            await(() -> !cm.isLogBoxConnecting() && text(settings, R.id.btnConnectCarGate).equals("Disconnected"));
            // The device may be null after a failed connect; null also satisfies the check.
            assertNotEquals(DeviceMessage.STATE_CONNECTED, cm.getLogBoxDevice() == null ? null : cm.getLogBoxDevice().getState());
            assertEquals("", cm.getLogBoxAddress());
        }
    }

    @Test
    public void leavingTheConnectivityScreenLetsTheAppConnectAgain() {
        connectivityScreen(main());
        // The flag is set while the connectivity screen is open.
        assertTrue(cm.isDisableConnect());
        finish(started.remove(1)); // the settings are left for the main menu
        assertFalse(cm.isDisableConnect());
    }

    @Test
    public void bluetoothGpsChosenInSettingsIsStoredAndReconnected() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice mouse = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(mouse).setName("GPS Mouse");
        shadowOf(mouse).setUuids(new ParcelUuid[]{ParcelUuid.fromString("00001101-0000-1000-8000-00805f9b34fb")});
        // One bonded device with a name and a service UUID; with it the GPS spinner holds two
        // entries, and entry 1 is selected below.
        shadowOf(adapter).setBondedDevices(Set.of(mouse));
        Activity settings = connectivityScreen(main());
        Spinner spinner = settings.findViewById(R.id.gpsAddress);
        await(() -> spinner.getCount() == 2);
        spinner.setSelection(1);
        settings.findViewById(R.id.btnConnectGps).performClick(); // the phone GPS, connected at start, goes first
        // The first click disconnects the phone GPS; only the second click connects the chosen
        // device.
        await(() -> !cm.isGpsConnected(false));
        settings.findViewById(R.id.btnConnectGps).performClick();
        await(() -> text(settings, R.id.btnConnectGps).equals("Connected"));
        assertEquals("00:11:22:33:44:55", cm.getGpsAddress());

        // the stored choice: preselected on the screen and connected again at the next start
        cm.disconnectGps(false);
        // Closes the settings screen so that a fresh one reads the stored choice.
        finish(started.remove(1));
        Activity again = connectivityScreen(main());
        Spinner reopened = again.findViewById(R.id.gpsAddress);
        await(() -> "GPS Mouse".equals(reopened.getSelectedItem()));
        cm.connectGps(again, false);
        await(() -> cm.isGpsConnected(false));
        assertEquals("gps://00:11:22:33:44:55", cm.getGpsDevice().toString());
    }

    @Test
    public void gearAndPedalRules() throws Exception {
        // A plain Activity is enough to host the views as their context.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        CurrentGearView gear = new CurrentGearView(a);
        // Columns: gear selection, current gear, expected label. Reverse, idle and Park ignore the
        // gear; Semiautomatic shows the gear alone; Drive with "Neutral" shows just D.
        String[][] gears = {{"Drive", "3", "D3"}, {"Reverse", "3", "R"}, {"idle", "2", "N"}, {"Semiautomatic", "2", "2"},
                {"Park", "1", "P"}, {"Drive", "Neutral", "D"}};
        for (String[] g : gears) {
            gear.setGearSelection(g[0]);
            gear.setCurrentGear(g[1]);
            // The label is checked only after the main looper has idled.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(g[0] + "/" + g[1], g[2], ((TextView) gear.findViewById(R.id.gear_selection)).getText().toString());
        }
        // gas pedal 0..1 sweeps 1..73 degrees, brake 0..160 bar sweeps 73..1 degrees; beyond the scale it stops at its end
        AccelerationView pedals = new AccelerationView(a);
        // Columns: gas value, expected gas angle, brake bar, expected brake angle. Gas 0.5 gives 1
        // + 0.5 * 72 = 37; 80 bar gives 73 - 80/160 * 72 = 37; gas 1.4 and 200 bar stop at 73 and
        // 1.
        float[][] cases = {{0f, 1f, 0f, 73f}, {0.5f, 37f, 80f, 37f}, {1.4f, 73f, 200f, 1f}};
        for (float[] c : cases) {
            pedals.setAccelerationValue(c[0]);
            pedals.setDeAccelerationValue(c[2]);
            assertEquals(c[1], (float) field(pedals, "m_accelerationRotationAngle"), 1e-4);
            assertEquals(c[3], (float) field(pedals, "m_currentDeAccelerationRotaionAngle"), 1e-4);
        }
    }
}
