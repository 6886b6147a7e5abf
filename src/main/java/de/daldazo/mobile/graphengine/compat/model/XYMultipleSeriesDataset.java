package de.daldazo.mobile.graphengine.compat.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A multiple XY series data set.
 */
public class XYMultipleSeriesDataset {
    /**
     * The list with the series.
     */
    private List<XYSeries> series = new ArrayList<XYSeries>();

    /**
     * Adds a new series to the current data set.
     *
     * @param aSeries the series
     */
    public void addSeries(XYSeries aSeries) {
        series.add(aSeries);
        // A scale number of 0 counts as unset and is replaced by the list position. indexOf
        // returns the first equal entry, so a series added twice keeps its first index. The first
        // series gets 0 and stays at 0.
        if (aSeries.getScaleNumber() == 0) {
            aSeries.setScaleNumber(series.indexOf(aSeries));
        }
    }

    /**
     * Removes a series from the current data set.
     *
     * @param series the series
     */
    public void removeSeries(final XYSeries series) {
        this.series.remove(series);
    }

    /**
     * Returns the series in the current data set.
     *
     * @return the series
     */
    public XYSeries[] getSeries() {
        return series.toArray(new XYSeries[0]);
    }

    /**
     * Returns one series in the current data set.
     *
     * @return the series
     */
    public XYSeries getSeriesAt(final int i) {
        return series.get(i);
    }

    /**
     * Sets the series to use.
     *
     * @param series list of series to set
     */
    public void setSeries(List<XYSeries> series) {
        // Keeps the caller's list itself, so later changes on either side show up in both.
        this.series = series;
    }

    public void clear() {
        series.clear();
    }
}
