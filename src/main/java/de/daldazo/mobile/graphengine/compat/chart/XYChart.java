/*
 * Abstract XY chart base whose constructor takes the graph description from the renderer into the
 * field inherited from AbstractChart.
 */
package de.daldazo.mobile.graphengine.compat.chart;

import de.daldazo.mobile.graphengine.compat.model.XYMultipleSeriesDataset;
import de.daldazo.mobile.graphengine.compat.renderer.XYMultipleSeriesRenderer;

/**
 * The XY chart: draws the renderer's graph description.
 */
public abstract class XYChart extends AbstractChart {

    public XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        graphDescription = renderer.graphDescription;
    }
}
