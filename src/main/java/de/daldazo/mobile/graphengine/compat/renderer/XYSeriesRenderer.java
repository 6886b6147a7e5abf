/*
 * Adds a public DataSeries handle to the series styling; the no-argument constructor creates a new
 * one.
 */
package de.daldazo.mobile.graphengine.compat.renderer;

import de.daldazo.mobile.graphengine.model.DataSeries;

/**
 * The XY series renderer.
 *
 */
public class XYSeriesRenderer extends SimpleSeriesRenderer {

    public DataSeries dataSeries;

    public XYSeriesRenderer() {
        this.dataSeries = new DataSeries();
    }

    /**
     * Stores the caller's reference, so both sides see later changes to that series.
     */
    public XYSeriesRenderer(final DataSeries dataSeries) {
        this.dataSeries = dataSeries;
    }
}
