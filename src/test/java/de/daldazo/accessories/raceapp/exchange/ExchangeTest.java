/*
 * Before each test, one track with one rec and two laps is written to the database, with markers,
 * location and speed samples, and track GPS points. The lap ids go into lapIds for the screens to
 * open. Each test taps through a screen and then calls drain, which alternates main-looper idling
 * with the paused AsyncTask executor until no task is left. It then checks the resulting files,
 * toasts, started intents or table row counts. The helpers read exported files as UTF-8 text,
 * gunzip .gz files, parse XML by namespace and count rows through the app's open helper.
 */
package de.daldazo.accessories.raceapp.exchange;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.module.CacheModule;
import de.daldazo.accessories.raceapp.present.activity.AnalysisActivity;
import de.daldazo.accessories.raceapp.present.activity.ImportDataActivity;
import de.daldazo.accessories.raceapp.present.activity.MainActivity;
import de.daldazo.accessories.raceapp.present.activity.SettingsActivity;
import de.daldazo.accessories.raceapp.store.dao.DataObjDao;
import de.daldazo.accessories.raceapp.store.dao.GpsDao;
import de.daldazo.accessories.raceapp.store.dao.LapDao;
import de.daldazo.accessories.raceapp.store.dao.RecDao;
import de.daldazo.accessories.raceapp.store.dao.TrackDao;
import de.daldazo.accessories.raceapp.store.model.DataObj;
import de.daldazo.accessories.raceapp.store.model.Gps;
import de.daldazo.accessories.raceapp.store.model.Lap;
import de.daldazo.accessories.raceapp.store.model.Rec;
import de.daldazo.accessories.raceapp.store.model.Track;
import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;
import de.daldazo.accessories.raceapp.utils.LocalStoreUtils;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DataObjectUrl;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DeviceUrl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Export of a stored lap from the analysis screen into every format, import of the exported file
 * through ImportDataActivity (VIEW intent) into an empty database, and the settings' database
 * export and import. AsyncTasks run on a paused executor that the test drains (looper mode PAUSED).
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {
    /** Lap 1 and lap 2 of one rec: three fixes each, speeds in km/h. */
    private static final double[][] LAT = {{50.0, 50.001, 50.002}, {51.0, 51.001, 51.002}};
    /**
     * Both laps use these three speeds, one per location; 120 is also stored as each lap's max
     * speed.
     */
    private static final double[] SPEED = {100, 110, 120};
    private static final String NAME = "Ring & \"S\u00fcd\""; // escaped in XML and JSON, UTF-8 in every file
    /**
     * Every AsyncTask lands here and runs only when drain calls runAll, so a test can see the
     * state in between, such as an open progress dialog.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();
    private long trackId;
    /**
     * Database ids of lap 1 and lap 2, in that order.
     */
    private final long[] lapIds = new long[2];

    @Before
    public void storeTrackWithTwoLaps() {
        // Set first, so that any task started by the screens or the DAOs below goes to the paused
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        DatabaseManager.getInstance();
        DatabaseManager.open(); // the singleton outlives an earlier test's application
        // Starts from an empty cache so nothing kept by an earlier test is read back.
        CacheModule.getInstance().clear();
        Track track = new Track();
        track.setName(NAME);
        track.setLapType(Track.TYPE.CIRCUIT.ordinal());
        track.setDistance(3000.0);
        track.setStartLatitude(50.0);
        track.setStartLongitude(8.0);
        track.setStartDirection(90.0);
        // The insert returns the new id, and it is set on the track so the rec and GPS rows below
        // point at it.
        trackId = TrackDao.insertOrUpdateTrack(track);
        track.setId(trackId);
        // The rec spans 1000 to 9000 ms, which covers lap 1 (1000 to 4000) and lap 2 (5000 to
        // 8000).
        Rec rec = new Rec(1000L, 9000L, track);
        rec.setTrack(track);
        rec.setId(RecDao.insertOrUpdateRec(rec));
        for (int l = 0; l < 2; l++) {
            // Lap l starts at 1000 + l * 4000, so 1000 for lap 1 and 5000 for lap 2, and its three
            // locations follow one second apart.
            long t0 = 1000 + l * 4000;
            List<DataObj> objs = new ArrayList<>();
            // Each DataObj carries l + 1, the same value given as third argument to the lap
            // inserted below; the Start marker is at t0 and the Stop marker at t0 + 3000.
            objs.add(new DataObj(l + 1, new DataObject(t0, null, null, "Start", null, null)));
            for (int p = 0; p < 3; p++) {
                // Longitudes are 8.000, 8.001 and 8.002 in both laps, so the laps differ only in
                // latitude.
                Location fix = fix(LAT[l][p], 8 + p * 0.001, t0 + p * 1000);
                objs.add(new DataObj(l + 1, new DataObject(fix.getTime(), new DeviceUrl("gps://internal"),
                        new DataObjectUrl("CCL://GeoLocation"), null, null, fix)));
                objs.add(new DataObj(l + 1, new DataObject(fix.getTime(), new DeviceUrl("cargate://local"),
                        new DataObjectUrl("CCL://DisplayedVehicleSpeed"), String.valueOf(SPEED[p]), SPEED[p], null)));
                Gps gps = new Gps();
                gps.setLocation(fix);
                gps.setTrack(track);
                // Each location is also stored as a GPS point of the track, six in total.
                GpsDao.insertGps(gps, null);
            }
            objs.add(new DataObj(l + 1, new DataObject(t0 + 3000, null, null, "Stop", null, null)));
            DataObjDao.insertInTx(objs);
            // Lap time 3000 ms and max speed 120.
            lapIds[l] = LapDao.insertLap(new Lap(t0, 3000L, (long) l + 1, 120L, trackId, rec.getId()));
        }
    }

    @Test
    public void analysisExportsEachLapToEveryFormatAndTheJsonImportsBackIntoAnEmptyDatabase() throws Exception {
        File[] json = new File[2];
        for (int l = 0; l < 2; l++) {
            // Each lap gets its own analysis screen, which is given the lap's id under LAP_ID.
            Activity analysis = Robolectric.buildActivity(AnalysisActivity.class,
                    new Intent().putExtra("LAP_ID", lapIds[l])).setup().get();
            SurfaceView video = analysis.findViewById(R.id.surface_camera);
            SurfaceHolder holder = shadowOf(video).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder); // the host hands out the video surface: the recording loads
            }
            // The drain lets the recording's loading task finish before Export is tapped.
            drain();
            analysis.findViewById(R.id.btn_export).performClick();
            Dialog formats = ShadowDialog.getLatestDialog();
            ViewGroup items = formats.findViewById(R.id.items_list);
            for (int i = 0; i < items.getChildCount(); i++) {
                items.getChildAt(i).performClick(); // VWLAP, CSV, GPX, KML
            }
            formats.findViewById(R.id.dialog_accept).performClick();
            // The drain runs the export task, which ends by starting the share chooser.
            drain();
            Intent chooser = shadowOf(analysis).getNextStartedActivity();
            // The file uris come from EXTRA_STREAM of the wrapped send intent. The order checked
            // below is gpx, vwlap, kml, csv.gz, which differs from the order the dialog lists
            // them.
            List<Uri> files = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            assertEquals(4, files.size());
            String lapName = "lap_" + (l + 1);
            assertEquals(lapName + ".gpx", new File(files.get(0).getPath()).getName());
            assertRoute(LAT[l], xml(files.get(0), "http://www.topografix.com/GPX/1/1", "rtept"));
            // The second GPX name element must carry the track name with its ampersand, quotes and
            // umlaut intact.
            assertEquals(NAME, xml(files.get(0), "http://www.topografix.com/GPX/1/1", "name").item(1).getTextContent());
            assertEquals(lapName + ".kml", new File(files.get(2).getPath()).getName());
            NodeList line = xml(files.get(2), "http://www.opengis.net/kml/2.2", "coordinates");
            // The first coordinates element is one point written as "lon,lat alt" with a space
            // before the altitude. In the second, the third tuple is the last location, for
            // example 8.002,50.002,0.0 for lap 1.
            assertEquals("8.0," + LAT[l][0] + " 0.0", line.item(0).getTextContent().trim()); // start / finish point
            assertEquals("8.002," + LAT[l][2] + ",0.0", line.item(1).getTextContent().trim().split("\\s+")[2]);
            String[] csv = read(files.get(3)).split("\n");
            assertEquals(lapName + ".csv.gz", new File(files.get(3).getPath()).getName());
            assertEquals("LapStartTimestamp,ValueName,DoubleValue,StringValue,Timestamp", csv[0]);
            long t0 = 1000 + l * 4000;
            // Row 5 must be the second speed sample, 110 at t0 + 1000 (2000 for lap 1, 6000 for
            // lap 2), with six decimals in DoubleValue and the stored string in StringValue.
            assertEquals(t0 + ",DISPLAYEDVEHICLESPEED,110.000000,110.0," + (t0 + 1000), csv[5]); // km/h, '.' decimals
            json[l] = new File(files.get(1).getPath());
            assertTrue(json[l].getName().endsWith(".vwlap"));
            analysis.onBackPressed(); // leaving the analysis drops the cached recording
        }

        // both laps' files, opened from a file manager one after the other, into an empty database
        DatabaseManager.close();
        LocalStoreUtils.getDatabase().delete();
        DatabaseManager.open();
        ImportDataActivity importer = null;
        // Both files are imported in turn, and the second succeeds even though it carries the same
        // track and rec as the first.
        for (File file : json) {
            importer = importFile(file);
            assertEquals(importer.getString(R.string.msg_import_success), ShadowToast.getTextOfLatestToast());
            assertTrue(opensMain(importer));
        }
        // The imported track is expected to get id 1 in the new database, with every setup value
        // kept.
        Track track = TrackDao.loadTrackById(1L);
        assertEquals(Arrays.asList(NAME, 3000.0, 50.0, 8.0, 90.0, Track.TYPE.CIRCUIT.ordinal()), Arrays.asList(
                track.getName(), track.getDistance(), track.getStartLatitude(), track.getStartLongitude(), track.getStartDirection(), track.getLapType()));
        assertEquals(12, count("GPS")); // each lap's file brings the track's six points
        // Both files name the same rec, so the import merges them into one rec that holds two
        // laps.
        assertEquals(1, track.getRecList().size());
        Rec rec = track.getRecList().get(0);
        assertEquals(Arrays.asList(1000L, 9000L), Arrays.asList(rec.getTimestampStart(), rec.getTimestampEnd()));
        assertEquals(2, rec.getLapList().size());
        // Index 1 is lap 2: start 5000, time 3000, max speed 120.
        Lap lap = rec.getLapList().get(1);
        assertEquals(Arrays.asList(5000L, 3000L, 120L), Arrays.asList(lap.getTimestampStart(), lap.getLapTime(), lap.getMaxSpeed()));
        // Signals are looked up by the lap's mapping id. Lap 2's third speed is 120 and its third
        // latitude 51.002, so its samples came back under its own mapping.
        List<DataObject> speeds = DataObjDao.getDataObjectsForSignal(lap.getMappingIdRef().intValue(), "DisplayedVehicleSpeed", 1, true);
        assertEquals(3, speeds.size());
        assertEquals(120.0, speeds.get(2).getDoubleValue(), 0);
        List<DataObject> fixes = DataObjDao.getDataObjectsForSignal(lap.getMappingIdRef().intValue(), "GeoLocation", 1, true);
        assertEquals(51.002, ((Location) fixes.get(2).getObjectValue()).getLatitude(), 0);
        // The Stop marker is at 5000 + 3000.
        assertEquals(Long.valueOf(8000), DataObjDao.loadMarkerByTypeForMappingId("Stop", lap.getMappingIdRef()).getTimestamp());

        // the same file again: refused as already imported, nothing added
        importer = importFile(json[1]);
        assertEquals(importer.getString(R.string.msg_import_already_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(!opensMain(importer));
        assertEquals(2, count("LAP"));
    }

    @Test
    public void fileThatIsNoExportIsRefusedAndOnlyVwlapFilesOpenTheImport() throws Exception {
        // The file has the right extension but holds plain JSON instead of an export, so only the
        // content can cause a refusal.
        File notExport = new File(Environment.getExternalStorageDirectory(), "notes.vwlap");
        try (FileOutputStream out = new FileOutputStream(notExport)) {
            out.write("{\"lap\":1}".getBytes("UTF-8")); // plain text, not the gzipped export
        }
        // Home while the question is open, then back: the question is shown again
        ActivityController<ImportDataActivity> away = Robolectric.buildActivity(ImportDataActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(notExport))).setup();
        Dialog ask = ShadowDialog.getLatestDialog();
        // A full pause, save, stop, restart and resume cycle, as Home and return; the same dialog
        // object must still be showing afterwards.
        away.pause().saveInstanceState(new Bundle()).stop().restart().resume();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.dialog_accept).performClick();
        drain();
        ImportDataActivity importer = away.get();
        // The failed import shows its toast, finishes the importer and opens no main screen.
        assertEquals(importer.getString(R.string.msg_import_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(importer.isFinishing());
        assertTrue(!opensMain(importer));
        // Both laps from setup remain, so the failed import neither added nor removed anything.
        assertEquals(2, count("LAP"));

        // Queries the manifest's intent filters through the package manager: a VIEW of a .vwlap
        // path with a generic type finds exactly one handler, and a .gpx path finds none.
        for (String name : new String[]{"lap.vwlap", "lap.gpx"}) {
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/" + name), "application/octet-stream");
            List<?> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0);
            assertEquals(name, name.endsWith(".vwlap") ? 1 : 0, handlers.size());
        }
    }

    @Test
    public void settingsExportCopiesTheDatabaseAndImportBringsItBack() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView export = settings.findViewById(R.id.btnExport);
        TextView restore = settings.findViewById(R.id.btnImport);
        assertTrue(export.isEnabled());
        assertTrue(!restore.isEnabled()); // no backup yet
        export.performClick(); // nothing to overwrite: saved without asking
        drain();
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.settings_export_database_dialog_title_succ),
                ((TextView) done.findViewById(R.id.alertTitle)).getText().toString());
        // Equal byte length with the live database is what shows that the copy was made.
        assertEquals(LocalStoreUtils.getDatabase().length(), LocalStoreUtils.getBackupDatabase().length());
        done.findViewById(R.id.dialog_abort).performClick();
        // Once a backup exists, the restore button becomes enabled.
        assertTrue(restore.isEnabled());
        export.performClick(); // a second export asks before it overwrites the backup
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.settings_export_database_dialog_title),
                ((TextView) ask.findViewById(R.id.alertTitle)).getText().toString());
        // Aborting keeps the first backup, which still holds both laps.
        ask.findViewById(R.id.dialog_abort).performClick();

        // Deleting the track also removes its laps, as the zero count shows; the restore must
        // bring them back from the backup.
        TrackDao.deleteTrack(TrackDao.loadTrackById(trackId));
        assertEquals(0, count("LAP"));
        restore.performClick();
        // Accept the restore question, then drain so the copy task runs.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_accept).performClick();
        drain();
        assertEquals(NAME, TrackDao.loadTrackById(trackId).getName());
        assertEquals(2, count("LAP"));
    }

    @Test
    public void settingsExportThatCannotWriteTheBackupReportsNoSuccess() {
        assertTrue(LocalStoreUtils.getBackupDatabase().mkdirs()); // a folder where the backup file goes
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btnExport).performClick();
        // A folder sits at the backup path, so export asks before overwriting, and accepting makes
        // the copy fail.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_accept).performClick(); // overwrite it
        drain();
        assertTrue(!ShadowDialog.getLatestDialog().isShowing()); // only the progress, now closed
    }

    /**
     * Opens the VIEW intent for a file, accepts the import question and drains. The progress
     * dialog is checked between the tap and the drain, a moment that exists only because the
     * executor is paused.
     */
    private ImportDataActivity importFile(File file) {
        ImportDataActivity importer = Robolectric.buildActivity(ImportDataActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_accept).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // progress while the task runs
        drain();
        return importer;
    }

    /**
     * Takes started intents off the activity's queue until one targets MainActivity. The reads
     * remove them, so a later call sees only intents started after this one.
     */
    private static boolean opensMain(Activity activity) {
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Idling the looper can queue new tasks, and tasks post their results back to the looper, so
     * the loop repeats until a round runs no task.
     */
    private void drain() {
        do {
            ShadowLooper.idleMainLooper();
        } while (tasks.runAll() > 0);
    }

    private static Location fix(double lat, double lon, long time) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time);
        return location;
    }

    /**
     * Latitudes must match exactly. Longitudes 8 + p * 0.001 get a 1e-9 tolerance, because that
     * sum is not exact in binary and the file may hold a different rounding of it.
     */
    private static void assertRoute(double[] lat, NodeList points) {
        assertEquals(lat.length, points.getLength());
        for (int p = 0; p < lat.length; p++) {
            org.w3c.dom.Element point = (org.w3c.dom.Element) points.item(p);
            assertEquals(lat[p], Double.parseDouble(point.getAttribute("lat")), 0);
            assertEquals(8 + p * 0.001, Double.parseDouble(point.getAttribute("lon")), 1e-9);
        }
    }

    /**
     * Namespace-aware parsing matches tags by namespace URI plus local name, so a prefixed or
     * default-namespace document both work.
     */
    private static NodeList xml(Uri file, String ns, String tag) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(read(file).getBytes("UTF-8")));
        return doc.getElementsByTagNameNS(ns, tag);
    }

    /**
     * Only a path ending in .gz is gunzipped. The try closes the outer stream, and the stream
     * under it is closed with it.
     */
    private static String read(Uri file) throws Exception {
        InputStream in = new FileInputStream(file.getPath());
        if (file.getPath().endsWith(".gz")) {
            in = new GZIPInputStream(in);
        }
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), "UTF-8");
        }
    }

    /**
     * count(*) always returns exactly one row, so moveToFirst is not checked before reading column
     * 0.
     */
    private static int count(String table) {
        try (Cursor c = DatabaseManager.getDevOpenHelper().getReadableDatabase().rawQuery("select count(*) from " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
