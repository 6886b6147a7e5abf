/*
 * Tests lap timing end to end and in parts. A data box server and simulated GPS locations feed the
 * app's track recorder, and the test moves Robolectric's main-looper clock between locations, so
 * lap times come out to the millisecond. Static helpers set up the catalogue screen, pick the
 * track, post locations and read the timer digits; several of them are public. One test runs
 * LapManager directly over a table of location sequences, and another checks how times are
 * formatted.
 */
package de.daldazo.accessories.raceapp.module;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.StaticValues;
import de.daldazo.accessories.raceapp.manager.ConnectionManager;
import de.daldazo.accessories.raceapp.present.activity.MainActivity;
import de.daldazo.accessories.raceapp.present.activity.ProgressActivity;
import de.daldazo.accessories.raceapp.present.fragment.LapRecorderFragment;
import de.daldazo.accessories.raceapp.store.dao.DataObjDao;
import de.daldazo.accessories.raceapp.store.dao.GpsDao;
import de.daldazo.accessories.raceapp.store.dao.LapDao;
import de.daldazo.accessories.raceapp.store.dao.RecDao;
import de.daldazo.accessories.raceapp.store.dao.TrackDao;
import de.daldazo.accessories.raceapp.store.model.Gps;
import de.daldazo.accessories.raceapp.store.model.Lap;
import de.daldazo.accessories.raceapp.store.model.Rec;
import de.daldazo.accessories.raceapp.store.model.Track;
import de.daldazo.accessories.raceapp.store.volatiles.Marker;
import de.daldazo.accessories.raceapp.utils.DisplayTimeUtils;
import de.daldazo.accessories.raceapp.utils.TimeUtils;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.CarConnectManager;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.GpsHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DataObjectUrl;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DeviceUrl;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import stubs.databox.DataBoxServer;

/** Lap timing on a track from the catalogue; the app's classes read Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "de.daldazo")
public class LapTimingTest {

    /**
     * Polls up to 1000 times, idling the main looper and sleeping 10 ms of real time after each
     * try. Background threads, such as the box connection, get about ten seconds before the
     * AssertionError.
     */
    public static void until(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 1000; i++, Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.call()) return;
        }
        throw new AssertionError("timed out");
    }

    /**
     * First advances the looper clock by `after` ms, then stamps the location with the new
     * elapsed-realtime, so the app sees exactly that much time pass. Longitude is always 13.0.
     */
    public static void fix(double lat, float bearing, long after) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(after));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(13.0);
        l.setBearing(bearing);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm()).simulateLocation(l);
        // The idle afterwards runs whatever the location delivery posted before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static LocationManager lm() {
        return (LocationManager) RApp.getInstance().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Main menu -> Track recorder over the track "Ring" (start 52.0/13.0, northwards) and its outline; waits for box and GPS. */
    public static ProgressActivity catalogue(DataBoxServer box, boolean video) throws Exception {
        ShadowChoreographer.setFrameDelay(Duration.ZERO);   // frames do not move the clock
        // Points the app at the box server's port, sets video as asked and switches to imperial
        // units, which is why distance reads in yards later.
        RApp.getSettings().edit().putString("logBoxAddress", "cargate://127.0.0.1:" + box.getPort())
                .putBoolean(StaticValues.ENABLE_VIDEO, video).putBoolean("isMetric", false).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(lm()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Track "Ring", 1000 m long, with its line at 52.0/13.0 and direction 0, which is north.
        TrackDao.insertTrack(new Track(null, null, 0, 1000d, 52.0, 13.0, 0d, 52.0, 13.0, 0d, "Ring"));
        for (double lat : new double[] {52.0, 52.005, 52.01}) {   // the outline the track was recorded with
            Location l = new Location("Record");
            l.setLatitude(lat);
            l.setLongitude(13.0);
            GpsDao.insertGps(new Gps(null, GpsHandler.locationToSentence(l), 1), null);
        }
        main.findViewById(R.id.btn_track_recorder).performClick();
        ProgressActivity activity = Robolectric.buildActivity(ProgressActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Both the box and GPS must report connected before the screen is returned.
        until(() -> ConnectionManager.getInstance().isLogBoxConnected() && ConnectionManager.getInstance().isGpsConnected(false));
        return activity;
    }

    public static LapRecorderFragment pickTrack(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        // The list is measured and laid out by hand so that its first row exists as a child view
        // for getChildAt(0).
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).findViewById(R.id.item_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null if tapping the row did not add the recorder fragment, which the callers
        // assert against.
        return (LapRecorderFragment) activity.getFragmentManager().findFragmentByTag("LapRecorderFragment");
    }

    /**
     * Joins the text of the visible digit views only, so hidden views drop out of the string.
     */
    static String shown(Activity activity, int timerView) {
        ViewGroup digits = activity.findViewById(timerView).findViewById(R.id.time);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < digits.getChildCount(); i++)
            if (digits.getChildAt(i).getVisibility() == View.VISIBLE) s.append(((TextView) digits.getChildAt(i)).getText());
        return s.toString();
    }

    @Test
    public void threeCrossingsGiveTwoLapsUnderANewRec() throws Exception {
        // The box starts with speed 120 and torque 250.
        DataBoxServer box = new DataBoxServer(0, null, null, Map.of("DisplayedVehicleSpeed", "120", "EngineTorque", "250"));
        ProgressActivity activity = catalogue(box, false);
        Track track = TrackDao.loadTrackById(1L);
        LapRecorderModule module = LapRecorderModule.getInstance();

        // a run that never crosses the line: no recording, back leaves it and stores nothing
        assertNotNull(pickTrack(activity));
        // 52.001 and 52.002 both lie north of the line at 52.0, so it is never crossed.
        fix(52.001, 0, 0);
        fix(52.002, 0, 1000);
        assertFalse(module.isRecording());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("LapRecorderFragment"));
        // Leaving before any crossing stores no rec.
        assertTrue(RecDao.getRecListForTrack(track).isEmpty());

        assertNotNull(pickTrack(activity));
        // With imperial units, distance starts at 0 yd.
        assertEquals("0yd", ((TextView) activity.findViewById(R.id.distanceView)).getText().toString());
        List<DataObject> speeds = new CopyOnWriteArrayList<>();
        CarConnectManager.getInstance().subscribeDataListener(speeds::add, "DisplayedVehicleSpeed");
        // Going north from 51.9995 to 52.0005 crosses the line at 52.0 halfway, 499 ms after the
        // first location, as crossingDetection shows.
        fix(51.9995, 0, 0);
        fix(52.0005, 0, 1000);          // first crossing: the recording starts
        until(() -> module.getStartLapRecordingTimestamp() > 0);
        long start1 = module.getStartLapRecordingTimestamp();
        // Speed is raised to 130 after the recording starts, and lap 1's max speed later reads
        // 130.
        box.set("DisplayedVehicleSpeed", "130");
        until(() -> !speeds.isEmpty());
        fix(52.01, 0, 30000);
        fix(51.9995, 180, 30000);       // passes the line the wrong way
        // From 51.9995 to 51.9995 is 1000 + 30000 + 30000 = 61000 ms, so the second crossing comes
        // 61000 ms after the first and lap 1 measures 60999 ms.
        fix(52.0005, 0, 1000);          // second crossing, 61 s after the first
        until(() -> module.getStartLapRecordingTimestamp() > start1);
        long start2 = module.getStartLapRecordingTimestamp();
        fix(52.01, 0, 35000);
        fix(51.9995, 180, 35000);
        // 35000 + 35000 + 1000 gives 71000 ms between crossings, so lap 2 measures 70999 ms.
        fix(52.0005, 0, 1000);          // third crossing, 71 s after the second
        until(() -> module.getStartLapRecordingTimestamp() > start2);
        // Display truncates: 60999 ms shows as 01:00.99, and 70999 ms as 01:10.99.
        assertEquals("01:00.99", shown(activity, R.id.bestTime));   // the slower second lap keeps the best
        assertEquals("01:10.99", shown(activity, R.id.lastTime));
        fix(52.005, 0, 20000);
        // Lap 3 reaches 52.01 at 501 + 20000 + 1000 = 21501 ms; lap 1 reached it at 501 + 30000 =
        // 30501 ms; the difference is -9000 ms.
        fix(52.01, 0, 1000);             // 21.5 s into lap 3 where the best lap was after 30.5 s
        assertEquals("-00:09.00", shown(activity, R.id.delta_time));

        activity.onBackPressed();            // within a lap: asks, then saves
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(module.isRecording());
        List<Rec> recs = RecDao.getRecListForTrack(track);
        assertEquals(1, recs.size());
        // The rec ends where lap 2 finishes, one ms before the third crossing.
        assertEquals(start1 + 61000 + 71000 - 1, (long) recs.get(0).getTimestampEnd());
        List<Lap> laps = LapDao.getLapListForRec(recs.get(0));
        assertEquals(2, laps.size());
        assertEquals(60999L, (long) laps.get(0).getLapTime());
        assertEquals(70999L, (long) laps.get(1).getLapTime());
        assertEquals(130L, (long) laps.get(0).getMaxSpeed());
        int mapping = laps.get(0).getMappingIdRef().intValue();
        assertFalse(DataObjDao.getDataObjectsForSignal(mapping, "GeoLocation", 1, true).isEmpty());
        // The first torque sample is the box's 250, stored under lap 1's mapping.
        assertEquals(250.0, DataObjDao.getDataObjectsForSignal(mapping, "EngineTorque", 1, true).get(0).getDoubleValue(), 0);
        box.close();
    }

    /** Fixes as lat, lon, bearing (NaN: none), distance counter, time; events as S(tart)/F(inish)@time. */
    @Test
    public void crossingDetection() throws Exception {
        // The line is at 52.0/13.0, with the direction taken from the first column. The last two
        // rows differ only in the distance counter at the return, 1500 and 1611 against 200 and
        // 205, and only the first of them yields a finish and a new start. In the 150 m row,
        // 0.0022 degrees of longitude at latitude 52 is about 150 m.
        Object[][] table = {
            {0d, new double[][] {{51.9995, 13, 0, 0, 0}, {52.0005, 13, 0, 111, 1000}}, "S@499"},  // half-way, truncated
            {0d, new double[][] {{52.0005, 13, 180, 0, 0}, {51.9995, 13, 180, 111, 1000}}, ""},           // wrong way
            {0d, new double[][] {{51.9995, 13, Double.NaN, 0, 0}, {52.0005, 13, Double.NaN, 111, 1000}}, ""}, // no heading
            {0d, new double[][] {{51.9995, 13.0022, 0, 0, 0}, {52.0005, 13.0022, 0, 111, 1000}}, ""},     // 150 m aside
            {90d, new double[][] {{52, 12.9995, 90, 0, 0}, {52, 13.0005, 90, 68, 1000}}, "S@500"},        // eastwards
            {0d, new double[][] {{51.9995, 13, 0, 0, 0}, {52.0005, 13, 0, 111, 1000}, {52.01, 13, 0, 300, 30000},
                {51.9995, 13, 180, 1500, 60000}, {52.0005, 13, 0, 1611, 61000}}, "S@499 F@60498 S@60499"},
            {0d, new double[][] {{51.9995, 13, 0, 0, 0}, {52.0005, 13, 0, 111, 1000},                     // lock not released
                {51.9995, 13, 180, 200, 60000}, {52.0005, 13, 0, 205, 61000}}, "S@499"},
        };
        for (Object[] row : table) {
            StringBuilder events = new StringBuilder();
            // A fresh manager per row records only lap events; sector callbacks are ignored.
            LapManager manager = new LapManager(new ILapManagerDelegate() {
                public void hasFinishedLapAt(long t, Marker m, DataObject d) { events.append(" F@").append(t); }
                public void hasStartedLapAt(long t, Marker m, DataObject d) { events.append(" S@").append(t); }
                public void hasFinishedSectorAt(long t, Marker m, DataObject d) { }
                public void hasStartedSectorAt(long t, Marker m, DataObject d) { }
            });
            // The track gets the line at 52.0/13.0 with the row's direction; the remaining fields
            // are null.
            manager.setTrack(new Track(null, null, 0, 1000d, 52.0, 13.0, (Double) row[0], null, null, null, "T"), true);
            for (double[] f : (double[][]) row[1]) {
                Location l = new Location("gps");
                l.setLatitude(f[0]);
                l.setLongitude(f[1]);
                // A NaN in the table leaves the location without a bearing, which the no-heading
                // row relies on.
                if (!Double.isNaN(f[2])) l.setBearing((float) f[2]);
                l.setTime((long) f[4]);   // as GpsHandler stamps each fix
                // The distance counter f[3] goes in as the DataObject's double value.
                manager.setCurrentLocation(new DataObject((long) f[4], new DeviceUrl("gps://"), new DataObjectUrl("CCL://GeoLocation"), null, f[3], l));
            }
            assertEquals(row[2], events.toString().trim());
        }
    }

    @Test
    public void timeFormatting() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DisplayTimeUtils display = new DisplayTimeUtils();
        // Seven views: sign, two minute digits, two second digits and two hundredth digits, as the
        // assertion joins them.
        TextView[] v = new TextView[7];
        for (int i = 0; i < 7; i++) {
            v[i] = new TextView(activity);
            v[i].setText("0");   // as view_laptimer_regular starts
        }
        // one keeper across the rows: digits it skips must still read right
        Object[][] table = {{65045L, " 01:05.04"}, {9990L, " 00:09.99"}, {10000L, " 00:10.00"}, {-1500L, "-00:01.50"},
                {0L, "-00:00.00"}, {3723450L, " 62:03.45"}};
        for (Object[] row : table) {
            display.displayTime((Long) row[0], v[0], v[1], v[2], v[3], v[4], v[5], v[6]);
            assertEquals(row[1], "" + v[0].getText() + v[1].getText() + v[2].getText() + ":" + v[3].getText() + v[4].getText() + "." + v[5].getText() + v[6].getText());
        }
        // msToMMSSCC separates all three parts with colons and also truncates, so 59999 gives
        // 00:59:99.
        assertEquals("01:05:04", TimeUtils.msToMMSSCC(65045));
        assertEquals("00:59:99", TimeUtils.msToMMSSCC(59999));
    }
}
