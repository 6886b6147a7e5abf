package de.daldazo.mobile.graphengine;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;

import de.daldazo.mobile.graphengine.compat.ChartFactory;
import de.daldazo.mobile.graphengine.compat.GraphicalView;
import de.daldazo.mobile.graphengine.compat.model.XYMultipleSeriesDataset;
import de.daldazo.mobile.graphengine.compat.model.XYSeries;
import de.daldazo.mobile.graphengine.compat.renderer.XYMultipleSeriesRenderer;
import de.daldazo.mobile.graphengine.compat.renderer.XYSeriesRenderer;
import de.daldazo.mobile.graphengine.compat.tools.PanListener;
import de.daldazo.mobile.graphengine.compat.tools.ZoomEvent;
import de.daldazo.mobile.graphengine.compat.tools.ZoomListener;
import de.daldazo.mobile.graphengine.model.ChartType;
import de.daldazo.mobile.graphengine.model.Dataset;
import de.daldazo.mobile.graphengine.model.GraphDescription;
import de.daldazo.mobile.graphengine.model.XDescription;
import de.daldazo.mobile.graphengine.opengl.GraphEngineRenderer;
import de.daldazo.mobile.graphengine.util.LabelHelper;

import java.lang.reflect.Method;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** GL draws nothing under Robolectric: these tests follow the data into the GL objects' buffers. */
@RunWith(RobolectricTestRunner.class)
public class ChartEngineTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private GraphEngineRenderer gl;

    static Object get(Object o, String name) {
        return ReflectionHelpers.getField(o, name);
    }

    static float[] floats(Object glObject, String buffer) throws Exception {
        FloatBuffer b = (FloatBuffer) get(get(glObject, buffer), "floatBuffer");
        float[] f = new float[b.capacity()];
        b.get(0, f);
        return f;
    }

    /** Lets the view's GL renderer build its objects as on a frame; returns each chart's vertices. */
    List<float[]> build(GraphicalView v) throws Exception {
        gl = (GraphEngineRenderer) get(v.getGLView(), "renderer");
        assertSame(v.getGraphDescription(), gl.getGraphDescription());
        gl.onSurfaceChanged(null, 800, 400);
        Method m = GraphEngineRenderer.class.getDeclaredMethod("initializeGraphDescriptionObjects");
        m.setAccessible(true);
        m.invoke(gl);
        List<float[]> out = new ArrayList<>();
        for (Object chart : (List<?>) get(gl, "xyCharts")) out.add(floats(chart, "vertexDataBuffer"));
        return out;
    }

    static XYSeries series(String title, double... xy) {
        XYSeries s = new XYSeries(title);
        for (int i = 0; i < xy.length; i += 2) s.add(xy[i], xy[i + 1]);
        return s;
    }

    GraphicalView view(String[] types, XYSeries... series) {
        XYMultipleSeriesRenderer r = new XYMultipleSeriesRenderer();
        XYMultipleSeriesDataset set = new XYMultipleSeriesDataset();
        for (XYSeries s : series) {
            r.addSeriesRenderer(new XYSeriesRenderer());
            set.addSeries(s);
        }
        return ChartFactory.getCombinedXYChartView(activity, set, r, types);
    }

    @Test
    public void chartJobAsChartModuleRunsIt() throws Exception {
        // ChartModule.addData: a renderer per signal holding its Y range
        XYSeries s = series("Speed", 0, 10, 1000, 50, 2000, 30);
        XYSeriesRenderer sr = new XYSeriesRenderer();
        sr.setColor(Color.RED);
        XYMultipleSeriesRenderer own = new XYMultipleSeriesRenderer();
        own.addSeriesRenderer(sr);
        own.setYAxisMin(0);
        own.setYAxisMax(60);
        // ChartModule.createGraphicalView: the shared renderer with a fixed grid
        XYMultipleSeriesRenderer r = new XYMultipleSeriesRenderer();
        r.setMargins(new int[]{0, 0, 0, 0});
        r.graphDescription.gridCountY = 7;
        r.addSeriesRenderer(own.getSeriesRendererAt(0));
        XYMultipleSeriesDataset set = new XYMultipleSeriesDataset();
        set.addSeries(s);
        GraphicalView v = ChartFactory.getCombinedXYChartView(activity, set, r, new String[]{"Line", "Line", "Line", "Line"});
        GraphDescription gd = v.getGraphDescription();
        gd.bgColorG = Color.BLACK;

        assertEquals(2000f, gd.getXDescription().getCurrentXRight(), 0f);
        assertEquals("Speed", gd.getDataSeries(0).yDescription.title);
        assertEquals(Color.RED, gd.getDataSeries(0).yDescription.paint.getColor());
        assertEquals(Arrays.asList(0f, 10f, 20f, 30f, 40f, 50f, 60f), gd.getDataSeries(0).yDescription.labels);
        assertArrayEquals(new float[]{0, 10, 1000, 50, 2000, 30}, build(v).get(0), 0f);
        assertNotNull(get(gl, "bgGradient"));
        float[] axes = floats(get(gl, "xyAxes"), "vertexArray");
        assertEquals(-1f, axes[17], 0f);   // first of the 7 y grid lines at the bottom
        assertEquals(0.999f, axes[16 + 6 * 4 + 1], 1e-6f);   // last near the top
    }

    @Test
    public void labelSteps() {
        // 20 would give 6 labels for 4 grids, so the next step 25 is taken
        assertEquals(Arrays.asList(0f, 25f, 50f, 75f, 100f), LabelHelper.getLabelsY(0, 100, 4, true));
        // a step between 7.5 and 10 per grid takes the next power of ten
        assertEquals(Arrays.asList(0f, 10f, 20f, 30f, 40f), LabelHelper.getLabelsY(0, 40, 4, true));
        // x labels start at the nearest multiple of the step
        assertArrayEquals(new Float[]{10f, 10f}, LabelHelper.getLabelsX(12, 52, 3, false));
    }

    @Test
    public void barAndLineSeriesOnOneAutoGrid() throws Exception {
        GraphicalView v = view(new String[]{"Bar", "line"}, series("A", 0, 3, 100, 97), series("B", 50, 1, 150, 2));
        GraphDescription gd = v.getGraphDescription();
        // X is taken from the first series only, Y from each series
        assertEquals(100f, gd.getXDescription().getCurrentXRight(), 0f);
        assertEquals(ChartType.BAR, gd.getDataSeries(0).yDescription.chartType);
        assertEquals(ChartType.LINE, gd.getDataSeries(1).yDescription.chartType);
        assertEquals(Arrays.asList(0f, 20f, 40f, 60f, 80f, 100f), gd.getDataSeries(0).yDescription.labels);
        // the other series is padded to the same grid: one grid line per label
        assertEquals(Arrays.asList(1f, 2f, 3f, 4f, 5f, 6f), gd.getDataSeries(1).yDescription.labels);
        assertEquals(-6, gd.gridCountY);

        List<float[]> data = build(v);
        assertEquals(2 * 6 * 2, data.get(0).length);   // two triangles per bar
        assertArrayEquals(new float[]{-0.5f, 0, 0.5f, 3, -0.5f, 3}, Arrays.copyOf(data.get(0), 6), 0f);
        assertArrayEquals(new float[]{50, 1, 150, 2}, data.get(1), 0f);
        float[] axes = floats(get(gl, "xyAxes"), "vertexArray");
        assertEquals(-1f, axes[17], 0f);
        assertEquals(0.999f, axes[16 + 5 * 4 + 1], 1e-6f);   // 6 lines, last near the top
    }

    @Test
    public void emptySeries() throws Exception {
        XYSeries empty = new XYSeries("E");
        // ChartModule skips the Y range of a series whose range is infinite
        assertTrue(Double.isInfinite(empty.getMinY() - empty.getMaxY()));
        GraphicalView v = view(new String[]{"Line"}, empty);
        assertTrue(v.getGraphDescription().getDataSeries(0).yDescription.labels.isEmpty());
        assertEquals(0, build(v).get(0).length);
        // a cleared dataset takes its range from the new values alone
        Dataset refilled = new Dataset();
        refilled.add(0, 100);
        refilled.clear();
        refilled.add(0, 5);
        assertEquals(5f, refilled.maxY, 0f);
        // an axis colour given to the description reaches the x-axis paint
        assertEquals(Color.RED, new GraphDescription(new XDescription(), Color.RED, 0, 0).getXDescription().paint.getColor());
    }

    static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xs[i];
        }
        return MotionEvent.obtain(0, 0, action, xs.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void panAndZoomReachTheListeners() {
        GraphicalView v = view(new String[]{"Line"}, series("A", 0, 1, 2000, 2));
        v.layout(0, 0, 800, 400);
        XDescription xd = v.getGraphDescription().getXDescription();
        List<Object> heard = new ArrayList<>();
        v.addPanListener(new PanListener() {
            public void panApplied() { heard.add(xd.getCurrentXLeft()); }
        });
        v.addZoomListener(new ZoomListener() {
            public void zoomApplied(ZoomEvent e) { heard.add(e.getZoomRate()); }
            public void zoomReset() { }
        }, true, true);

        // drag right by a quarter of the width: the window moves a quarter toward smaller x
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 300));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 300));
        assertEquals(Arrays.asList((Object) (-500f)), heard);
        xd.setCurrentXLeft(0);

        // spread two fingers around x = 200 px (a quarter): scale 1.5 keeps 500 at a quarter
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 300));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 400));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0));
        assertEquals(1.5f, xd.scale, 0f);
        assertEquals(500f, xd.getCurrentValue(0.25f), 0.01f);
        assertEquals(2f, heard.get(1));
    }
}
