/*
 * Runs acceleration measurements through the main menu's Acceleration button. It checks readiness
 * from standstill, false starts, aborted runs, the timing and storage of a finished run and its
 * display as best time, and an imperial distance run. Samples come either from a DataBoxServer the
 * app connects to as its log box, or straight through the subscription handler. The main looper is
 * idled by hand so the fragment's posted work runs. A direct AccDao test covers the
 * one-row-per-key rule, and tearDown clears devices and the screen after each test.
 */
package de.daldazo.accessories.raceapp.present.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.manager.ConnectionManager;
import de.daldazo.accessories.raceapp.present.activity.MainActivity;
import de.daldazo.accessories.raceapp.present.activity.ProgressActivity;
import de.daldazo.accessories.raceapp.store.dao.AccDao;
import de.daldazo.accessories.raceapp.store.model.Acc;
import de.daldazo.accessories.raceapp.utils.UnitConversions;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.CarConnectManager;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.Device;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.SubscriptionManager;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DataObjectUrl;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DeviceUrl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.databox.DataBoxServer;

/** Acceleration runs from the main menu's Acceleration button, fed by the data box (stand-in) or the CCL. */
@RunWith(RobolectricTestRunner.class)
public class AccelerationTest {
    /**
     * Controller of the current screen, kept so tearDown and the reopen step can pause, stop and
     * destroy it.
     */
    ActivityController<ProgressActivity> screen;
    AccelerationFragment f;

    /** Main menu, Acceleration button, then the ProgressActivity it asks for. */
    void open() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_acceleration).performClick();
        screen = Robolectric.buildActivity(ProgressActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // The fragment is found by its tag; the tests then read its views and fields directly.
        f = (AccelerationFragment) screen.get().getFragmentManager().findFragmentByTag("AccelerationFragment");
    }

    /** Idles the main looper until the condition holds; every 500 ms runs the given sample feed. */
    static void until(BooleanSupplier done, Runnable feed) throws Exception {
        for (int i = 0; !done.getAsBoolean(); i++) {
            // 1000 rounds of 10 ms sleep, about 10 s, before the test fails.
            assertTrue("timed out", i < 1000);
            // Feeding on every 50th round repeats the sample about every 500 ms, starting with the
            // first round.
            if (feed != null && i % 50 == 0) feed.run();
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A sample as a device handler hands it to the CCL. */
    static void feed(String signal, double value) {
        SubscriptionManager.getInstance().getSubscriptionHandler().handleDataSubscription(new DataObject(System.currentTimeMillis(),
                new DeviceUrl("cargate://127.0.0.1:1"), new DataObjectUrl("CCL://" + signal), null, value, null));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void readyFromStandstill() throws Exception {
        // A zero speed sample is repeated until the traffic light button becomes enabled.
        until(() -> f.ibTrafficLight.isEnabled(), () -> feed("DisplayedVehicleSpeed", 0));
    }

    static List<Acc> stored(int mode, double from, double to) {
        // The key selects a mode and a from/to range; the AccDao test shows rows of every context
        // in that range are returned.
        DBBusinessPrimaryKey key = new DBBusinessPrimaryKey(mode);
        key.setValueFrom(from);
        key.setValueTo(to);
        return AccDao.selectOldAccelerationRaceDBEntriesForDBBusinessKey(key);
    }

    boolean failed() {
        return f.dragBar.findViewById(R.id.failFlag).getVisibility() == View.VISIBLE;
    }

    @After
    public void tearDown() {
        // Reconnects are switched off before the devices are destroyed, and the screen is torn
        // down last, so nothing carries into the next test.
        ConnectionManager.getInstance().setTerminateReconnect(true);
        for (Device d : new ArrayList<>(CarConnectManager.getInstance().getRegisteredDevices()))
            CarConnectManager.getInstance().destroyDevice(d);
        if (screen != null) screen.pause().stop().destroy();
    }

    @Test
    public void speedRunFromMenuIsTimedStoredAndShownAsBest() throws Exception {
        DataBoxServer box = new DataBoxServer(0, null, null, Map.of("DisplayedVehicleSpeed", "0", "PedalForce", "0",
                "BrakeActuation", "0", "TripOdometer", "1000"));
        RApp.getSettings().edit().putString("logBoxAddress", "cargate://127.0.0.1:" + box.getPort())
                .putInt("AccelerationSpeedMax", 100).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        open();
        // The box keeps reporting 0 until the fragment is ready.
        until(() -> f.ibTrafficLight.isEnabled(), () -> box.set("DisplayedVehicleSpeed", "0"));
        box.set("DisplayedVehicleSpeed", "10");
        // Moving to 10 starts the run.
        until(() -> f.dragBar.started, null);
        // One real second passes between start and finish, which is why the time is asserted to be
        // at least 1000 ms and under 1500 ms.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        box.set("DisplayedVehicleSpeed", "100");
        // Waits until a best time is shown and two rows exist for the range 0 to 100.
        until(() -> f.timerViewBestTime.getTime() > 0 && stored(Acc.MODE.SPEED.ordinal(), 0, 100).size() == 2, null);
        long time = f.timerViewCurrentTime.getTime();
        assertTrue(time + " ms", time >= 1000 && time < 1500);
        List<Acc> rows = stored(Acc.MODE.SPEED.ordinal(), 0, 100);
        // Each stored row carries the run's time.
        for (Acc acc : rows) assertEquals(time, (long) acc.getTime());
        assertEquals(time, f.timerViewBestTime.getTime());
        box.close();

        // Destroying and reopening the screen shows the best time is read back from storage.
        screen.pause().stop().destroy();
        open();
        assertEquals(time, f.timerViewBestTime.getTime());
        // c1 and c2 show the hundredths: for 1234 ms, 1234 % 1000 / 10 = 23, formatted as 23.
        assertEquals(String.format("%02d", time % 1000 / 10),
                "" + ((TextView) f.timerViewBestTime.findViewById(R.id.c1)).getText() + ((TextView) f.timerViewBestTime.findViewById(R.id.c2)).getText());
    }

    @Test
    public void startOnlyFromStandstillAndAbortedRunsStoreNothing() throws Exception {
        open();
        // No box here; each sample is fed straight to the handler.
        feed("DisplayedVehicleSpeed", 5);
        // Rolling at 5 for 3.5 s real time must not make the fragment ready.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("rolling: no ready", f.ibTrafficLight.isEnabled());
        readyFromStandstill();
        f.ibTrafficLight.performClick();
        // Moving at 5 two seconds of looper time after pressing the traffic light shows the fail
        // flag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        feed("DisplayedVehicleSpeed", 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("false start", failed());

        // Reset clears the fail flag so a new run can be readied.
        f.ibReset.performClick();
        readyFromStandstill();
        assertFalse(failed());
        feed("DisplayedVehicleSpeed", 20);
        // Starting off and then dropping back to 0 before the target marks the run as failed.
        feed("DisplayedVehicleSpeed", 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("back to standstill", failed());
        // Neither failed run stored a row for the range 0 to 250.
        assertTrue(stored(Acc.MODE.SPEED.ordinal(), 0, 250).isEmpty());
    }

    @Test
    public void imperialDistanceRunEndsAtItsDistance() throws Exception {
        // AccelerationMode 2 with metricModeForAcc false gives a distance run in yards, as the
        // header shows.
        RApp.getSettings().edit().putInt("AccelerationMode", 2).putBoolean("metricModeForAcc", false).commit();
        open();
        assertEquals("yards", f.headerTextSuffix.getText().toString());
        // The odometer reads 1000 before the fragment becomes ready.
        feed("TripOdometer", 1000);
        readyFromStandstill();
        // After 1402 the bar shows 438 and the run is not yet finished.
        for (double odometer : new double[]{1001, 1001, 1402}) feed("TripOdometer", odometer);
        assertEquals("438", ((TextView) f.dragBar.findViewById(R.id.value)).getText().toString());
        assertFalse(f.dragBar.isFinished());
        // One more metre, 1403, finishes the run; the test equates 440 yd with 402 m.
        feed("TripOdometer", 1403);
        assertTrue("440 yd = 402 m", f.dragBar.isFinished());
        // Two rows are stored for the distance range up to convertMetersToYards(402).
        assertEquals(2, stored(Acc.MODE.DISTANCE.ordinal(), 0, UnitConversions.convertMetersToYards(402)).size());
    }

    @Test
    public void accDaoKeepsOneRowPerModeContextFromTo() {
        // Columns are mode, context, to value and time; the from value is 0.0 in every row.
        Object[][] rows = {{1, 0, 30.0, 5000L}, {1, 0, 30.0, 4000L}, {1, 1, 30.0, 6000L}, {1, 0, 40.0, 3000L}, {2, 0, 30.0, 7000L}};
        for (Object[] r : rows)
            AccDao.insertOrUpdateAcc(new Acc(null, 1L, (Long) r[3], (Integer) r[0], (Integer) r[1], 0.0, (Double) r[2]));
        // The second new row with mode 1, context 0 and to 30 leaves the first time 5000 in place;
        // context 1 is its own row with 6000.
        assertEquals(List.of(5000L, 6000L), times(stored(1, 0, 30)));
        Acc best = stored(1, 0, 30).stream().filter(a -> a.getContext() == 0).findFirst().get();
        // The loaded row carries its id, so saving it replaces its time.
        best.setTime(4500L);
        AccDao.insertOrUpdateAcc(best);
        assertEquals(List.of(4500L, 6000L), times(stored(1, 0, 30)));
        // Rows that differ only in to value or mode keep their own times.
        assertEquals(List.of(3000L), times(stored(1, 0, 40)));
        assertEquals(List.of(7000L), times(stored(2, 0, 30)));
    }

    static List<Long> times(List<Acc> rows) {
        // Sorted so the comparison does not depend on the order rows come back in.
        return rows.stream().map(Acc::getTime).sorted().collect(java.util.stream.Collectors.toList());
    }
}
