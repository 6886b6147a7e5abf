/*
 * Exercises the track catalogue, the GPS track recorder and the statistics screen as the main menu
 * opens them in ProgressActivity, plus the TrackDao and LatLngUtils rules they rest on. A @Before
 * step drops connected devices and reopens the database. Static helpers then lay out lists, accept
 * dialogs and feed simulated GPS fixes, since Robolectric neither lays out views nor runs looper
 * tasks by itself. Tracks, records and laps are written through the DAOs and read back after each
 * screen action.
 */
package de.daldazo.accessories.raceapp.present;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.manager.ConnectionManager;
import de.daldazo.accessories.raceapp.modell.StatisticElement;
import de.daldazo.accessories.raceapp.present.activity.MainActivity;
import de.daldazo.accessories.raceapp.present.activity.ProgressActivity;
import de.daldazo.accessories.raceapp.present.view.TrackFlipper;
import de.daldazo.accessories.raceapp.present.view.TrackItemState;
import de.daldazo.accessories.raceapp.store.dao.DataObjDao;
import de.daldazo.accessories.raceapp.store.dao.LapDao;
import de.daldazo.accessories.raceapp.store.dao.RecDao;
import de.daldazo.accessories.raceapp.store.dao.TrackDao;
import de.daldazo.accessories.raceapp.store.model.DataObj;
import de.daldazo.accessories.raceapp.store.model.Lap;
import de.daldazo.accessories.raceapp.store.model.Rec;
import de.daldazo.accessories.raceapp.store.model.Track;
import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;
import de.daldazo.accessories.raceapp.utils.LatLngUtils;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.CarConnectManager;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.Device;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.databox.DataBoxServer;

/** Track catalogue, recording and statistics as the main menu opens them, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class TrackCatalogTest {
    /**
     * The test's Robolectric application; its LocationManager is where the simulated fixes are
     * sent.
     */
    final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void freshStart() {
        // singletons outlive a test: drop devices earlier tests left connected, and open
        // DatabaseManager on this test's application, an empty database
        for (Device d : new ArrayList<>(CarConnectManager.getInstance().getRegisteredDevices())) CarConnectManager.getInstance().destroyDevice(d);
        // getInstance makes sure the manager exists before close and open, which then give a
        // connection on this test's application.
        DatabaseManager.getInstance();
        DatabaseManager.close();
        DatabaseManager.open();
    }

    static void idle() {
        // Runs every main looper task that is due now, without moving the looper's clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        // the main looper's clock moves on, so delayed tasks (a reconnect) run too
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++, Thread.sleep(10)) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(done.getAsBoolean());
    }

    static ListView list(Activity a) {
        ListView list = a.findViewById(android.R.id.list);
        // Views get no layout by themselves here, so the list is laid out at 480 by 800; without
        // that, getChildAt returns null for every row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    static TrackFlipper longClickRow(ListView list) {
        // Calls the long-click listener directly for position 0 and hands back that row's view,
        // whose mode the caller then inspects.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        return (TrackFlipper) list.getChildAt(0);
    }

    static void accept() {
        // Clicks accept on the most recently shown dialog, then runs whatever the click posted.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_accept).performClick();
        idle();
    }

    /** Opens ProgressActivity with the intent the main menu button starts. */
    Activity menu(int button) {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button).performClick();
        // The recorded intent carries the Fragment and State extras that decide what
        // ProgressActivity shows.
        Activity a = Robolectric.buildActivity(ProgressActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return a;
    }

    static Track track(String name, Double distance, int lapType) {
        Track t = new Track();
        t.setName(name);
        t.setDistance(distance);
        t.setLapType(lapType);
        // The returned id is stored on the track, so a null id tells the caller that the insert
        // stored nothing.
        t.setId(TrackDao.insertOrUpdateTrack(t));
        return t;
    }

    @Test
    public void catalogueRenamesAndDeletesAStoredTrack() {
        track("Track 1", 1000.0, Track.TYPE.CIRCUIT.ordinal());
        Activity a = menu(R.id.btn_analysis);
        TrackFlipper row = longClickRow(list(a));
        // A long press puts the row into its edit options; back returns it to the initial mode
        // without leaving the screen.
        assertEquals(TrackItemState.EDITOPTIONS, row.getMode());
        a.onBackPressed();
        assertEquals(TrackItemState.INITIAL, row.getMode());

        longClickRow(list(a)).getEditOptionsView().getEditButton().performClick();
        TextView name = row.getEditmodeView().getNameDisplay();
        // The name field gets focus before its text changes, as when a user types into it.
        name.requestFocus();
        name.setText("Nordschleife");
        row.getEditmodeView().getAcceptButton().performClick();
        idle();
        // The list is laid out again to read the renamed row, and the database row is checked
        // separately below.
        assertEquals("Nordschleife", ((TrackFlipper) list(a).getChildAt(0)).getInitialView().getNameDisplay().getText().toString());
        assertEquals("Nordschleife", TrackDao.queryTracksForLapType(Track.TYPE.CIRCUIT.ordinal()).get(0).getName());

        longClickRow(list(a)).getEditOptionsView().getDeleteButton().performClick();
        // Delete asks for confirmation; only after accept are both the list and the table empty.
        accept();
        assertEquals(0, list(a).getAdapter().getCount());
        assertTrue(TrackDao.queryTracksForLapType(Track.TYPE.CIRCUIT.ordinal()).isEmpty());
    }

    @Test
    public void recordsATrackFromGpsAndOpensItsLap() throws Exception {
        Track ring = track("Ring", 900.0, Track.TYPE.CIRCUIT.ordinal());
        // Port 0 lets the server take a free port, read back through getPort for the log box
        // address.
        DataBoxServer box = new DataBoxServer(0, null, null, Map.of("DisplayedVehicleSpeed", "50"));
        RApp.getSettings().edit().putString("logBoxAddress", "cargate://127.0.0.1:" + box.getPort()).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity a = menu(R.id.btn_track_recorder);
        // Entering the recorder opens two dialogs in a row, and both are accepted.
        accept();
        accept();
        ConnectionManager cm = ConnectionManager.getInstance();
        // Recording needs both the GPS source and the log box connected; waitFor also runs delayed
        // reconnect tasks while it polls.
        waitFor(() -> cm.isGpsConnected(false) && cm.isLogBoxConnected());

        feed(lm, 52.0);
        a.findViewById(R.id.btn_add_track).performClick();
        idle();
        feed(lm, 52.0);
        a.findViewById(R.id.btnStartRecording).performClick();
        // Five fixes 0.0005 degrees of latitude apart end at 52.0025, 13.0; 0.0025 degrees of
        // latitude is about 278 m, the distance asserted below.
        for (int i = 1; i <= 5; i++) feed(lm, 52.0 + i * 0.0005);
        // The same button stops the recording it started.
        a.findViewById(R.id.btnStartRecording).performClick();
        idle();
        a.onBackPressed();
        accept();
        // Drops the connected devices and reopens the database before the box closes, so the
        // checks read the track from storage.
        freshStart();
        box.close();

        // The recorded track is stored as a DISTANCE track named Track 1, while the circuit Ring
        // keeps its name.
        Track t = TrackDao.queryTracksForLapType(Track.TYPE.DISTANCE.ordinal()).get(0);
        assertEquals("Track 1", t.getName());
        assertEquals(52.0, t.getStartLatitude(), 1e-9);
        assertEquals(52.0025, t.getFinishLatitude(), 1e-9);
        assertEquals(13.0, t.getFinishLongitude(), 1e-9);
        assertEquals(278, t.getDistance(), 1);
        assertEquals(ring.getName(), TrackDao.loadTrackById(ring.getId()).getName());
        Lap lap = t.getRecList().get(0).getLapList().get(0);

        // Opens the analysis catalogue directly, with the extras the Analysis menu button sends.
        Intent analysis = new Intent(app, ProgressActivity.class).putExtra("Fragment", "TrackCatalogFragment")
                .putExtra("State", "TrackCatalogAnalysisState");
        Activity b = Robolectric.buildActivity(ProgressActivity.class, analysis).setup().get();
        b.findViewById(R.id.btn_select_distance).performClick();
        ExpandableListView recs = records(b);
        // Position 0 is the expanded record's header and position 1 its first lap; clicking it
        // starts the lap screen with that lap's id.
        recs.performItemClick(recs.getChildAt(1), 1, recs.getItemIdAtPosition(1));
        assertEquals(lap.getId(), (Long) shadowOf(b).getNextStartedActivity().getLongExtra("LAP_ID", 0));
    }

    /** The delete button of a lap row deletes that row's lap, not the lap that was long-pressed. */
    @Test
    public void lapDeleteButtonDeletesTheLapOfItsOwnRow() throws Exception {
        Track t = track("Ring", 1000.0, Track.TYPE.CIRCUIT.ordinal());
        long rec = RecDao.insertOrUpdateRec(new Rec(1000, 2000, t));
        Long l1 = LapDao.insertLap(new Lap(5L, 90000L, 1L, 0L, t.getId(), rec));
        Long l2 = LapDao.insertLap(new Lap(6L, 85000L, 2L, 0L, t.getId(), rec));
        ExpandableListView recs = records(menu(R.id.btn_analysis));
        // Both laps sit under the first record in insertion order, at flat positions 1 and 2.
        assertEquals(l1, ((Lap) recs.getItemAtPosition(1)).getId());
        assertEquals(l2, ((Lap) recs.getItemAtPosition(2)).getId());
        // The long press goes to L1's row, but the delete button clicked next belongs to L2's row.
        recs.getOnItemLongClickListener().onItemLongClick(recs, recs.getChildAt(1), 1, recs.getItemIdAtPosition(1));
        recs.getChildAt(2).findViewById(R.id.btn_delete).performClick();
        accept();
        assertNull("the tapped row's lap L2 is deleted", LapDao.loadLapById(l2));
        assertNotNull("the long-pressed lap L1 is kept", LapDao.loadLapById(l1));
    }

    /** Opens the first track of the catalogue and lays out its record list with the first record expanded. */
    static ExpandableListView records(Activity a) throws Exception {
        list(a);
        // findViewById returns the first row's item layout, so the click opens the first track.
        a.findViewById(R.id.item_layout).performClick();
        idle();
        ExpandableListView recs = a.findViewById(android.R.id.list);
        // The record list's adapter may not be set right after the click, so waitFor polls until
        // it is.
        waitFor(() -> recs.getExpandableListAdapter() != null);
        // Group 0 is the first record; expanding it puts its laps at flat positions 1 onward.
        recs.expandGroup(0);
        recs.measure(0, 0);
        recs.layout(0, 0, 480, 800);
        return recs;
    }

    static void feed(LocationManager lm, double lat) {
        // Each fix has longitude 13.0, speed 20 m/s and bearing 10, so only the latitude changes
        // between calls.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(13.0);
        fix.setSpeed(20f);
        fix.setBearing(10f);
        shadowOf(lm).simulateLocation(fix);
        idle();
    }

    @Test
    public void statisticsShowFastestLapsAndTopSpeeds() throws Exception {
        Track t = track("Ring", 1000.0, Track.TYPE.CIRCUIT.ordinal());
        // rec, lap time, top speed of the lap's signals
        long[][] laps = {{1, 90000, 180}, {1, 85000, 170}, {2, 80000, 150}, {2, 95000, 200}};
        // Index 0 is unused, so recs[1] and recs[2] match the rec numbers in the table.
        long[] recs = {0, RecDao.insertOrUpdateRec(new Rec(1000, 2000, t)), RecDao.insertOrUpdateRec(new Rec(3000, 4000, t))};
        for (int m = 1; m <= laps.length; m++) {
            long[] l = laps[m - 1];
            LapDao.insertLap(new Lap(5L, l[1], (long) m, 0L, t.getId(), recs[(int) l[0]]));
            // Each speed sample is built with the same index m as its lap, carrying the lap's top
            // speed on the CCL speed signal.
            DataObjDao.insertDataObj(new DataObj(null, m, 7L, (double) l[2], null, null, "CCL://DisplayedVehicleSpeed", "box", null), null);
        }
        LapDao.insertLap(new Lap(5L, null, 1L, 0L, t.getId(), recs[1])); // a lap stored without a time is never the fastest
        List<String> got = new ArrayList<>();
        for (StatisticElement e : DatabaseManager.getInstance().queryStatisticElementForTrack(t)) {
            got.add(e.getType() + ":" + e.getLap().getLapTime() + ":" + e.getValue());
        }
        // Sorting makes the comparison independent of the order the query returns.
        got.sort(null);
        // 1 top speed of the track, 2 per rec (not again for the track's), 3 fastest of the track, 4 per rec
        assertEquals(List.of("1:95000:200.0", "2:90000:180.0", "3:80000:01:20:00", "4:80000:01:20:00", "4:85000:01:25:00"), got);

        Activity a = menu(R.id.btn_analysis);
        a.findViewById(R.id.btn_stats).performClick();
        idle();
        TextView sec = a.findViewById(R.id.tvBestTimeSec);
        TextView speed = a.findViewById(R.id.tvHighestSpeed);
        // 80000 ms puts 20 in the seconds field, and the top speed shows as 200.00; both are
        // polled for.
        waitFor(() -> speed.getText().toString().equals("200.00") && sec.getText().toString().equals("20"));
        a.findViewById(R.id.btnBestTimeAnalysis).performClick();
        // The best time button opens the lap that queryFastestLapForTrack returns.
        assertEquals(LapDao.queryFastestLapForTrack(t).getId(), (Long) shadowOf(a).getNextStartedActivity().getLongExtra("LAP_ID", 0));
    }

    @Test
    public void trackDaoRules() {
        track("Track 3", 1.0, 0);
        track("Track 12", null, 1);
        track("Ring", 2.0, 1);
        // Of the names Track 3 and Track 12 the highest number is 12; Ring adds no number.
        assertEquals(12, TrackDao.getLastTrackId());
        // Track 12 has no distance: the first call deletes it and returns true, the second finds
        // nothing and returns false.
        assertTrue(TrackDao.deleteInvalidTracks());
        assertFalse(TrackDao.deleteInvalidTracks());
        assertEquals(3, TrackDao.getLastTrackId());
        // Only Ring is left with lap type 1; Track 3 has lap type 0.
        assertEquals(List.of("Ring"), names(TrackDao.queryTracksForLapType(1)));
        // the name column is NOT NULL: a track without a name is not stored
        assertNull(track(null, 3.0, 1).getId());
        assertFalse(TrackDao.insertTrack(new Track()));
        // Neither nameless insert added a row, so the number after Track 3 is 4.
        assertEquals(4, TrackDao.getNextAvailableIdForTrack());
    }

    static List<String> names(List<Track> tracks) {
        List<String> names = new ArrayList<>();
        for (Track t : tracks) names.add(t.getName());
        return names;
    }

    @Test
    public void latLngUtilsRules() {
        LatLngUtils u = LatLngUtils.getInstance();
        android.graphics.Point p = u.getPoint(new LatLng(51.75, 13.5), 10, 20, 13.0, 52.0, 10);
        assertEquals(15, p.x);
        assertEquals(22, p.y);
        // The pipe-separated text gives longitude 10.5 from its second field, latitude 52.25 from
        // its third and rotation 90 from its fifth.
        DataObject fromSentence = new DataObject(0, null, null, "5000|10.500000|52.250000||90.000000||", 0.0, null);
        assertEquals(new LatLng(52.25, 10.5), u.parseLatLng(fromSentence));
        assertEquals(90f, u.parseRotation(fromSentence), 0);
        Location finish = u.parseLocation(52.5, 13.25);
        finish.setBearing(45f);
        // With no text but a Location, position and rotation come from the Location's coordinates
        // and bearing.
        DataObject fromLocation = new DataObject(0, null, null, null, 0.0, finish);
        assertEquals(new LatLng(52.5, 13.25), u.parseLatLng(fromLocation));
        assertEquals(45f, u.parseRotation(fromLocation), 0);
        // The bounds take the smallest latitude and longitude as southwest and the largest as
        // northeast, even when they come from different points.
        LatLngBounds bounds = u.generateBoundsFromList(List.of(new LatLng(52.5, 10.5), new LatLng(52.25, 13.25)));
        assertEquals(new LatLng(52.25, 10.5), bounds.southwest);
        assertEquals(new LatLng(52.5, 13.25), bounds.northeast);
    }
}
