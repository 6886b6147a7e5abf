/*
 * Maps a multi-series dataset and renderer in a chart-library style onto the engine's
 * GraphDescription. Each builder first copies every series into the DataSeries owned by the series
 * renderer at the same index, using syncSeriesData. It then calls syncGraphDataAndCreateView,
 * which copies text sizes and margins into the renderer's description and wraps that description
 * in a new GraphicalView. A series with no renderer at its index is skipped.
 */
package de.daldazo.mobile.graphengine.compat;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

import de.daldazo.mobile.graphengine.compat.chart.BarChart;
import de.daldazo.mobile.graphengine.compat.model.XYMultipleSeriesDataset;
import de.daldazo.mobile.graphengine.compat.model.XYSeries;
import de.daldazo.mobile.graphengine.compat.renderer.XYMultipleSeriesRenderer;
import de.daldazo.mobile.graphengine.compat.renderer.XYSeriesRenderer;
import de.daldazo.mobile.graphengine.model.ChartType;
import de.daldazo.mobile.graphengine.model.DataSeries;

public class ChartFactory {

    /**
     * Builds an XY combined chart view.
     *
     * @param context  the context
     * @param dataset  the multiple series dataset
     * @param renderer the multiple series renderer
     * @param types    the types of the series
     * @return the combined XY chart view
     */
    @SuppressWarnings("deprecation")
    public static final GraphicalView getCombinedXYChartView(Context context,
                                                             XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String[] types) {
        // types[i] is read before the call, so types needs at least as many entries as the dataset
        // has series, or an ArrayIndexOutOfBoundsException is thrown.
        for (int i = 0; i < dataset.getSeries().length; i++) {
            syncSeriesData(i, renderer, types[i], dataset.getSeriesAt(i));
        }
        return syncGraphDataAndCreateView(context, renderer);
    }

    /**
     * Builds an XY bar chart view.
     *
     * @param context  the context
     * @param dataset  the multiple series dataset
     * @param renderer the multiple series renderer
     * @param type     the type of the bars
     * @return the bar chart view
     */
    @SuppressWarnings("deprecation")
    public static final GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
                                                      XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        // Every series is tagged "Bar", so each one becomes a BAR chart type.
        for (int i = 0; i < dataset.getSeries().length; i++) {
            syncSeriesData(i, renderer, "Bar", dataset.getSeriesAt(i));
        }
        return syncGraphDataAndCreateView(context, renderer);
    }

    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
                                                 XYMultipleSeriesRenderer renderer) {
        for (int i = 0; i < dataset.getSeries().length; i++) {
            syncSeriesData(i, renderer, "Line", dataset.getSeriesAt(i));
        }
        return syncGraphDataAndCreateView(context, renderer);
    }

    private static GraphicalView syncGraphDataAndCreateView(Context context, XYMultipleSeriesRenderer renderer) {
        // Label and title text sizes go to the X description and to the Y description of every
        // data series alike.
        renderer.graphDescription.getXDescription().paint.setTextSize(renderer.getLabelsTextSize());
        renderer.graphDescription.getXDescription().titlePaint.setTextSize(renderer.getAxisTitleTextSize());

        for (DataSeries ds : renderer.graphDescription.getDataSeriesList()) {
            ds.yDescription.paint.setTextSize(renderer.getLabelsTextSize());
            ds.yDescription.titlePaint.setTextSize(renderer.getAxisTitleTextSize());
        }
        // The margins array is read as top, left, bottom, right. For example, {20, 30, 10, 0}
        // gives marginTop 20, marginLeft 30, marginBottom 10 and marginRight 0.
        renderer.graphDescription.marginTop = renderer.getMargins()[0];
        renderer.graphDescription.marginLeft = renderer.getMargins()[1];
        renderer.graphDescription.marginBottom = renderer.getMargins()[2];
        renderer.graphDescription.marginRight = renderer.getMargins()[3];
        // No chart is passed, because GraphicalView ignores that argument and draws only from the
        // description set on the next line.
        GraphicalView view = new GraphicalView(context, null);
        view.setGraphDescription(renderer.graphDescription);
        return view;
    }


    /**
     * Runs the same per-series copy as the builders, but does not touch text sizes or margins and
     * creates no view.
     */
    public static void syncAllSeriesData(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String[] types) {
        for (int i = 0; i < dataset.getSeries().length; i++) {
            syncSeriesData(i, renderer, types[i], dataset.getSeriesAt(i));
        }
    }

    /**
     * The axis range is filled from the series only while min equals max. For example, if series 0
     * spans x 1 to 5, the X range becomes 1 to 5, and a later series spanning 0 to 10 leaves it
     * unchanged. Y ranges are checked per index, so each series can fill its own.
     */
    private static void syncSeriesData(int idx, XYMultipleSeriesRenderer renderer, String type, XYSeries series) {
        if (series != null && renderer.renderers.size() > idx) {
            XYSeriesRenderer xySeriesRenderer = renderer.getSeriesRendererAt(idx);
            DataSeries dataSeries = xySeriesRenderer.dataSeries;
            if (renderer.getXAxisMin() == renderer.getXAxisMax()) {
                renderer.setXAxisMin(series.getMinX(), 0);
                renderer.setXAxisMax(series.getMaxX(),0);
            }
            if (renderer.getYAxisMin(idx) == renderer.getYAxisMax(idx)) {
                renderer.setYAxisMin(series.getMinY(), idx);
                renderer.setYAxisMax(series.getMaxY(), idx);
            }

            // The renderer's DataSeries now refers to the same dataset object as the XYSeries. The
            // back-reference lets the dataset reach its DataSeries.
            dataSeries.dataset = series.dataset;
            dataSeries.dataset.dataSeriesRef = dataSeries;
            dataSeries.yDescription.title = series.getTitle();
            // Any type other than "Bar" (ignoring case) becomes LINE. A null type throws
            // NullPointerException.
            dataSeries.yDescription.chartType = type.equalsIgnoreCase("Bar") ? ChartType.BAR : ChartType.LINE;
            dataSeries.yDescription.paint.setColor(xySeriesRenderer.getColor());
            dataSeries.yDescription.titlePaint.setColor(xySeriesRenderer.getColor());
            dataSeries.yDescription.lineWidth = xySeriesRenderer.getLineWidth();
            dataSeries.yDescription.barSpacing = renderer.getBarSpacing();
        }
    }

    /**
     * Rotations 0 and 180 count as portrait, and 90 and 270 do not.
     */
    public static boolean isPortraitOrientation(Context context) {
        int orientation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getRotation();
        return orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180;
    }
}
