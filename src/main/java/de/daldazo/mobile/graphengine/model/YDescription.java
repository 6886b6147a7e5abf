/*
 * Per-series y-axis settings: the value range min..max, chart type, line width, label side, bar
 * layout, and the computed label values with the pixel width of the widest one. updateLabels takes
 * the dataset's cached min and max when min equals max, fills labels from LabelHelper over that
 * range, then measures the labels so layout can reserve space. The label paint is right-aligned
 * instead of the base class's centered text.
 */
package de.daldazo.mobile.graphengine.model;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import de.daldazo.mobile.graphengine.util.LabelHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * YAxis description.
 */
@SuppressWarnings("unused")
public class YDescription extends AxisDescription {

    private static final String TAG = YDescription.class.getSimpleName();

    public float min = 0f;
    public float max = 0f;
    public ChartType chartType = ChartType.LINE;
    public boolean hidden = false;
    public float lineWidth = 1.75f;
    public LabelAlign align = LabelAlign.LEFT;
    public boolean mirrored = false;
    public float labelLimit = Float.MAX_VALUE;
    public int labelWidth = 0;
    public float barSpacing;
    public Paint.Align barAlign = Paint.Align.CENTER;
    public final List<Float> labels = new ArrayList<Float>();
    public DataSeries dataSeriesRef;     // parent

    public YDescription() {
        paint.setTextAlign(Paint.Align.RIGHT);
    }

    /**
     * Constructor for the YDescriptioon
     */
    public YDescription(final ChartType chartType, final Typeface font, final int fontSize, final int fontColor, final LabelAlign align, final String title) {
        super(font, fontSize, fontColor, title);

        this.chartType = chartType;
        this.align = align;
        paint.setTextAlign(Paint.Align.RIGHT);
    }

    /**
     * Constructor for the YDescriptioon
     */
    public YDescription(final ChartType chartType, final Typeface font, final int fontSize, final int fontColor, final LabelAlign align, final String title, final float min, final float max) {
        // Delegates the styling, then sets the range; equal min and max, such as both 0, makes
        // updateLabels take the range from the data.
        this(chartType, font, fontSize, fontColor, align, title);
        this.min = min;
        this.max = max;
    }

    /**
     * Updates the labels.
     *
     */
    public void updateLabels() {

        // clear old labels
        labels.clear();

        if (min == max) {
            // Needs dataSeriesRef and its dataset to be set; y values 3, 7, 5 give min 3 and max
            // 7, and once they differ later calls keep that range. An empty dataset supplies the
            // initial cache values Float.MAX_VALUE and -Float.MAX_VALUE.
            min = dataSeriesRef.dataset.minY;
            max = dataSeriesRef.dataset.maxY;
        }

        // A count of zero or less leaves labels empty, which makes labelWidth 0.
        if (maxLabelCount > 0) {
            // calc new labels
            final List<Float> results = LabelHelper.getLabelsY(min, max, maxLabelCount, true);
            labels.addAll(results);
        }

        labelWidth = measureMaxLabelWidth(labels);
    }

    // used for label width
    public int measureMaxLabelWidth(final List<Float> labels) {

        // Returns the widest text bounds in pixels of the labels formatted with labelFormat,
        // measured with the current label paint; an empty list gives 0.
        int result = 0;

        final Rect r = new Rect();

        for (final float d : labels) {
            final String s = String.format(labelFormat, d);
            paint.getTextBounds(s, 0, s.length(), r);

            if (r.width() > result) {
                result = r.width();
            }
        }

        return result;
    }

    @Override
    public String debugInfo() {
        return String.format("yAxis type:%s align:%s min:%f max:%f labels:%s %s", chartType.toString(), align.toString(), min, max, labels.toString(), super.debugInfo());
    }

    /**
     * Which side of the chart a series' labels belong to.
     */
    public enum LabelAlign {
        LEFT, RIGHT
    }
}
