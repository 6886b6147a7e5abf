package de.daldazo.accessories.raceapp.present;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.m4b.maps.MapView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.module.CacheModule;
import de.daldazo.accessories.raceapp.module.TimerTaskModule;
import de.daldazo.accessories.raceapp.present.activity.AnalysisActivity;
import de.daldazo.accessories.raceapp.store.dao.*;
import de.daldazo.accessories.raceapp.store.model.*;
import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;
import de.daldazo.mobile.graphengine.compat.GraphicalView;
import de.daldazo.mobile.graphengine.model.DataSeries;
import de.daldazo.mobile.graphengine.model.XDescription;
import de.daldazo.mobile.graphengine.opengl.GraphEngineRenderer;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.GpsHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DataObjectUrl;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DeviceUrl;

import java.lang.reflect.Method;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A stored lap opens in AnalysisActivity ("LAP_ID") and its signals reach the chart. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {
    static final long T = 1_600_000_000_000L;
    AnalysisActivity a;

    /** A 10 s lap as lap timing stores it: markers, positions, speed and braking pressure. */
    static long storeLap() {
        DatabaseManager.open();
        Track track = new Track();
        track.setName("Ring");
        long trackId = TrackDao.insertOrUpdateTrack(track);
        DeviceUrl box = new DeviceUrl("cargate://127.0.0.1:17001");
        List<DataObj> objs = new ArrayList<>();
        objs.add(new DataObj(1, new DataObject(T, null, null, "Start", null, null)));
        for (int i = 0; i <= 5; i++) {
            Location l = new Location("gps");
            l.setTime(T + i * 2000);
            l.setLatitude(50 + i * 0.001);
            l.setLongitude(8 + (i % 2) * 0.001);
            GpsDao.insertGps(new Gps(null, GpsHandler.locationToSentence(l), trackId), null);
            objs.add(new DataObj(1, new DataObject(T + i * 2000, box, new DataObjectUrl("CCL://GeoLocation"), null, 0.0, l)));
            objs.add(new DataObj(1, new DataObject(T + i * 2000, box, new DataObjectUrl("CCL://DisplayedVehicleSpeed"), null, 100.0 + i * 10, null)));
            objs.add(new DataObj(1, new DataObject(T + i * 2000 + 10, box, new DataObjectUrl("CCL://BrakingPressure"), null, i * 5.0, null)));
        }
        objs.add(new DataObj(1, new DataObject(T + 10000, null, null, "Stop", null, null)));
        DataObjDao.insertInTx(objs);
        long recId = RecDao.insertOrUpdateRec(new Rec(null, T, T + 10000, null, trackId));
        return LapDao.insertLap(new Lap(T, 10000L, 1L, 150L, trackId, recId));
    }

    /** Starts the activity, lets the host create the video surface and waits for the lap to load. */
    void open(long lapId) throws Exception {
        a = Robolectric.buildActivity(AnalysisActivity.class, new Intent().putExtra("LAP_ID", lapId)).setup().get();
        SurfaceView video = a.findViewById(R.id.surface_camera);
        for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(video).getFakeSurfaceHolder().getCallbacks()))
            cb.surfaceCreated(video.getHolder());
        for (int i = 0; i < 200 && CacheModule.getInstance().getCclRecording() != null
                && !CacheModule.getInstance().getCclRecording().isLoadingComplete(); i++) {
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);   // the default overlay follows after 1 s
        // the map paints the lap on a worker thread: wait for its two overlays (grey base, speed)
        MapView map = a.findViewById(R.id.map);
        for (int i = 0; i < 200 && CacheModule.getInstance().getCclRecording() != null
                && map.getMap().getGroundOverlays().size() < 2; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    void click(int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    GraphicalView chart() {
        return (GraphicalView) ((FrameLayout) a.findViewById(R.id.chartLayout)).getChildAt(0);
    }

    List<String> legend(int id) {
        LinearLayout l = a.findViewById(id);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.getChildCount(); i++) out.add(((TextView) l.getChildAt(i)).getText().toString());
        return out;
    }

    static Object get(Object o, String name) {
        return ReflectionHelpers.getField(o, name);
    }

    /** GL draws nothing here: the renderer builds its chart objects as on a frame, their vertices are read. */
    static List<float[]> vertices(GraphicalView v) throws Exception {
        GraphEngineRenderer gl = (GraphEngineRenderer) get(v.getGLView(), "renderer");
        gl.onSurfaceChanged(null, 800, 400);
        Method m = GraphEngineRenderer.class.getDeclaredMethod("initializeGraphDescriptionObjects");
        m.setAccessible(true);
        m.invoke(gl);
        List<float[]> out = new ArrayList<>();
        for (Object chart : (List<?>) get(gl, "xyCharts")) {
            Object buffer = get(chart, "vertexDataBuffer");
            FloatBuffer b = (FloatBuffer) get(buffer, "floatBuffer");
            float[] f = new float[b.capacity()];
            b.get(0, f);
            out.add(f);
        }
        return out;
    }

    @Test
    public void storedLapIsChartedAndMapped() throws Exception {
        open(storeLap());
        // the map module shows the lap, painted by speed (the default overlay)
        MapView map = a.findViewById(R.id.map);
        assertEquals(2, map.getMap().getGroundOverlays().size());

        click(R.id.btn_chart);
        click(R.id.braking_force);
        click(R.id.icon_speed);
        List<DataSeries> series = chart().getGraphDescription().getDataSeriesList();
        assertEquals("BrakingPressure", series.get(0).yDescription.title);
        // x is ms since the Start marker; a gap over 150 ms repeats the last pressure 100 ms before the next
        // sample, and the sample after the Stop marker is left out
        float[] brake = {10, 0, 1910, 0, 2010, 5, 3910, 5, 4010, 10, 5910, 10, 6010, 15, 7910, 15, 8010, 20};
        float[] speed = {0, 100, 2000, 110, 4000, 120, 6000, 130, 8000, 140, 10000, 150};
        List<float[]> gl = vertices(chart());
        assertArrayEquals(brake, gl.get(0), 0f);
        assertArrayEquals(speed, gl.get(1), 0f);
        // each signal's Y scale is rounded up to a 7-line grid from 0 and labelled in its legend column
        assertEquals(Arrays.asList("24", "20", "16", "12", "8", "4", "0"), legend(R.id.chartLegendFirst));
        assertEquals(Arrays.asList("150", "125", "100", "75", "50", "25", "0"), legend(R.id.chartLegendSecond));

        a.onBackPressed();
        assertNull(CacheModule.getInstance().getCclRecording());
    }

    @Test
    public void espSamplesLoadByTheirSignalName() {
        storeLap();
        DataObjDao.insertInTx(List.of(new DataObj(1, new DataObject(T + 1000, new DeviceUrl("cargate://127.0.0.1:17001"),
                new DataObjectUrl("CCL://ElectronicStabilityProgram"), "operating", null, null))));
        assertEquals(1, DataObjDao.loadAllDataObjectsForSignal(1L, new DataObjectUrl("ElectronicStabilityProgram")).size());
    }

    static MotionEvent touch(int action, float x) {
        return MotionEvent.obtain(0, 0, action, x, 10, 0);
    }

    @Test
    public void chartRulesSeekPanAndSignals() throws Exception {
        open(storeLap());
        click(R.id.btn_chart);
        click(R.id.braking_force);
        XDescription x = chart().getGraphDescription().getXDescription();
        assertEquals(8000f, x.getCurrentXRight() - x.getCurrentXLeft(), 0f);   // the first signal's time span

        // dragging the seek bar centres the chart on the new lap time
        SeekBar seekBar = a.findViewById(R.id.seekBar);
        assertEquals(10000, seekBar.getSecondaryProgress());   // the whole lap is buffered
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        drag.onProgressChanged(seekBar, 3000, true);
        drag.onStopTrackingTouch(seekBar);
        ShadowLooper.idleMainLooper();
        assertEquals(3000f, x.getCurrentXCenter(), 0f);
        assertEquals(3000, TimerTaskModule.getLapTimerTask().getCurrentMillis());

        // panning the chart past the lap start moves the playback to 0, not before it
        GraphicalView v = chart();
        for (MotionEvent e : new MotionEvent[]{touch(MotionEvent.ACTION_DOWN, 0), touch(MotionEvent.ACTION_MOVE, 0),
                touch(MotionEvent.ACTION_MOVE, v.getWidth()), touch(MotionEvent.ACTION_UP, v.getWidth())})
            v.dispatchTouchEvent(e);
        ShadowLooper.idleMainLooper();
        assertEquals(0f, x.getCurrentXCenter(), 0f);
        assertEquals(0, TimerTaskModule.getLapTimerTask().getCurrentMillis());
        assertEquals(0, seekBar.getProgress());

        // a second signal takes the next legend column; selecting a shown signal removes it
        click(R.id.icon_speed);
        click(R.id.braking_force);
        assertEquals(1, v.getGraphDescription().getDataSeriesList().size());
        assertTrue(legend(R.id.chartLegendFirst).isEmpty());
        assertEquals("150", legend(R.id.chartLegendSecond).get(0));
        // at most four signals: a fifth is ignored
        for (int id : new int[]{R.id.braking_force, R.id.torque, R.id.boost, R.id.lateral_acceleration}) click(id);
        assertEquals(4, v.getGraphDescription().getDataSeriesList().size());
        assertFalse(a.findViewById(R.id.lateral_acceleration).isActivated());

        a.onBackPressed();
    }

    @Test
    public void unknownLapOpensAnEmptyScreenWithoutLoading() throws Exception {
        DatabaseManager.open();
        open(99L);
        assertNotNull(a.getFragmentManager().findFragmentByTag("AnalysisFragment"));
        SurfaceView video = a.findViewById(R.id.surface_camera);
        assertTrue(shadowOf(video).getFakeSurfaceHolder().getCallbacks().isEmpty());   // loadRecord is never reached
        assertNull(ShadowDialog.getLatestDialog());
        click(R.id.btn_chart);
        assertEquals(android.view.View.GONE, a.findViewById(R.id.chart).getVisibility());   // no chart module
    }
}
