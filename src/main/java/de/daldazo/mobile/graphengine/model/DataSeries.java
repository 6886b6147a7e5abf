/*
 * Binds one y-axis description to one dataset and points both back at this series, so
 * YDescription.updateLabels can reach the dataset's cached min and max.
 * GraphDescription.addDataSeries fills graphDescriptionRef. The third constructor builds the
 * YDescription from style arguments and accepts a null dataset.
 */
package de.daldazo.mobile.graphengine.model;

import android.graphics.Typeface;

/**
 * DataSeries: container class for a graph dataset.
 */
public class DataSeries {

    private static final String TAG = DataSeries.class.getSimpleName();

    public YDescription yDescription;
    public Dataset dataset;

    // internal references
    public GraphDescription graphDescriptionRef;      // ref to the paent

    public DataSeries() {
        yDescription = new YDescription();
        yDescription.dataSeriesRef = this;
        dataset = new Dataset();
        dataset.dataSeriesRef = this;
    }

    /**
     * Both arguments must be non-null, since their back-references are written directly.
     */
    public DataSeries(final YDescription yDescription, final Dataset dataset) {

        this.yDescription = yDescription;
        this.yDescription.dataSeriesRef = this;
        this.dataset = dataset;
        this.dataset.dataSeriesRef = this;
    }

    public DataSeries(final ChartType chartType, final YDescription.LabelAlign align, final int fontColor, final int fontSize, final Typeface font, final String title, final float min, final float max,
        final Dataset dataset) {

        this.yDescription = new YDescription(chartType, font, fontSize, fontColor, align, title, min, max);
        this.yDescription.dataSeriesRef = this;

        this.dataset = dataset;
        // A null dataset is allowed here and simply leaves the field null.
        if (this.dataset != null) this.dataset.dataSeriesRef = this;
    }

    /**
     * Reads both yDescription and dataset, so both must be set at this point.
     */
    public String debugInfo() {
        return String.format("%s %s",
            yDescription.debugInfo(),
            dataset.debugInfo());
    }
}
