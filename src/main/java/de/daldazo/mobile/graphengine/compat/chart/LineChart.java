package de.daldazo.mobile.graphengine.compat.chart;

import de.daldazo.mobile.graphengine.compat.model.XYMultipleSeriesDataset;
import de.daldazo.mobile.graphengine.compat.renderer.XYMultipleSeriesRenderer;

/**
 * The line chart rendering class.
 */
public class LineChart extends XYChart {
    /**
     * The chart type.
     */
    public static final String TYPE = "Line";

    /**
     * Creates a new line chart instance.
     *
     * @param dataset  the dataset
     * @param renderer the XY series renderer
     */
    public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        // Passes both arguments straight to XYChart; this class adds only the TYPE constant.
        super(dataset, renderer);
    }

}
