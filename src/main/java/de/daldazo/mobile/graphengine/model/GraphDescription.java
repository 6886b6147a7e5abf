/*
 * Root model of one chart: a single x axis, an ordered list of data series, colors, margins, grid
 * counts and visibility flags, plus the pending render request and an update callback. Adding or
 * removing a series keeps its graphDescriptionRef in step. updateLabelsX lets the x axis pick its
 * label step and derives the vertical grid count from it; updateLabelsY either spreads a fixed
 * number of labels evenly over each series' min..max or lets each series pick its own labels and
 * then hands the largest count to LabelHelper.adjustYRanges. The debug methods write the state to
 * the Android log.
 */
package de.daldazo.mobile.graphengine.model;

import android.graphics.Color;
import android.util.Log;

import de.daldazo.mobile.graphengine.update.IGraphDescriptionUpdate;
import de.daldazo.mobile.graphengine.update.RenderAction;
import de.daldazo.mobile.graphengine.util.LabelHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Container class to store the graph description.
 */
public class GraphDescription {

    private static final String TAG = GraphDescription.class.getSimpleName();

    /**
     * Current render requests.
     */
    public final RenderAction renderAction = new RenderAction(RenderAction.ALL);

    /**
     * Callback notified of changes to this GraphDescription.
     */
    public IGraphDescriptionUpdate updateCallback = null;

    private XDescription xDescription;
    private final List<DataSeries> dataSeries = new ArrayList<DataSeries>();

    public int bgColor = Color.argb(0xff, 0x30, 0x31, 0x34);
    public int bgColorG = 0xffffffff;      // -1 not used
    public int gridColor = Color.argb(128, 128, 128, 128);
    /**
     * 0xffffffff is int -1 and serves as the "not used" value: setxDescription applies this color
     * to the x label paint only when it differs from that value.
     */
    private int axisColor = 0xffffffff;    // -1 not used

    public float gridLineWidth = 0.1f;
    public int bgImageResId = 0;           // 0: not used
    public int marginTop = 0;
    public int marginBottom = 30;
    public int marginLeft = 30;
    public int marginRight = 30;
    /**
     * A positive value is a caller-fixed count; zero or a negative value makes updateLabelsY
     * compute it, and it stores its result negated so a later call takes the computing branch
     * again.
     */
    public int gridCountY = 0;
    public int gridCountX = 0;

    public boolean yAxisLeftVisible = true;
    public boolean yAxisRightVisible = true;
    public boolean yAxisMiddleVisible = true;
    public boolean xAxisVisible = true;
    public boolean xGridVisible = true;
    public boolean yGridVisible = true;

    public int dashLength = 3;

    public GraphDescription() {
    }

    public GraphDescription(final XDescription xDescription, final int axisColor, final int gridColor, final int bgImageResId) {

        // Assigned before setxDescription so that the override color reaches the new axis paint.
        this.axisColor = axisColor;
        setxDescription(xDescription);

        this.gridColor = gridColor;
        this.bgImageResId = bgImageResId;
    }

    public List<DataSeries> getDataSeriesList() {
        return dataSeries;
    }

    public void addDataSeries(final DataSeries dataSeries) {
        // The back-reference is set before the series is listed; the same series added twice
        // appears twice.
        dataSeries.graphDescriptionRef = this;
        this.dataSeries.add(dataSeries);
    }

    public void removeDataSeries(final DataSeries dataSeries) {
        // The reference is cleared even if the series was not in the list; List.remove drops only
        // the first match.
        dataSeries.graphDescriptionRef = null;
        this.dataSeries.remove(dataSeries);
    }

    public DataSeries getDataSeries(final int index) {
        return dataSeries.get(index);
    }

    // when setting a new XAxis, set the axis and reference
    public void setxDescription(final XDescription xDescription) {

        // xDescription must be non-null; its parent link is set here too, which its auto range
        // detection relies on.
        xDescription.graphDescriptionRef = this;
        this.xDescription = xDescription;
        if (axisColor != 0xffffffff) this.xDescription.paint.setColor(axisColor);
    }

    public XDescription getXDescription() {
        return xDescription;
    }

    public void updateLabelsX() {
        xDescription.updateLabels();
        // The cast truncates: a window of 0 to 10 with a label interval of 2 gives 10 / 2 + 1 = 6
        // grid lines.
        gridCountX = (int) ((xDescription.getCurrentXRight() - xDescription.getCurrentXLeft()) / xDescription.labelInterval) + 1;
    }

    public void updateLabelsY() {

        if (gridCountY > 0) {
            // fixed gridline count
            for (final DataSeries ds : getDataSeriesList()) {
                final YDescription yDescription = ds.yDescription;

                yDescription.labels.clear();
                final float range = yDescription.max - yDescription.min;
                // For min 0, max 100 and gridCountY 5 the interval is 25, giving labels 0, 25, 50,
                // 75, 100; with a count of 1 only the min label is added.
                final float interval = (gridCountY == 1) ? range : range / (gridCountY - 1f);

                for (int i = 0; i < gridCountY; i++) {
                    yDescription.labels.add(yDescription.min + i * interval);
                }
            }
        } else {

            // compute the max gridcount first
            gridCountY = 0;
            for (final DataSeries ds : getDataSeriesList()) {

                ds.yDescription.updateLabels();

                // negative value, so multiple calls can be made
                gridCountY = -Math.max(Math.abs(gridCountY), ds.yDescription.labels.size());
            }

            // The count is passed in its negated form.
            LabelHelper.adjustYRanges(getDataSeriesList(), gridCountY);
        }
    }

    public void printDebugInfo() {

        Log.d(TAG, String.format(
                "Graphdescription axiscolor:%x-%x-%x gridColor:%x-%x-%x gridCount X:%d Y:%d",
                Color.red(axisColor), Color.green(axisColor), Color.blue(axisColor),
                Color.red(gridColor), Color.green(gridColor), Color.blue(gridColor),
                gridCountX, gridCountY
                )
        );

        Log.d(TAG, String.format("                 %s", xDescription.debugInfo()));

        for (final DataSeries ds : dataSeries) {
            Log.d(TAG, String.format("                 %s", ds.debugInfo()));
        }
    }

    public void printDebugYRanges() {

        for (final DataSeries ds : getDataSeriesList()) {
            final YDescription yDescription = ds.yDescription;
            // Logs the first and last label of each series beside the dataset's cached min and
            // max, under an empty tag.
            Log.e("", String.format("ranges: ds:%d #:%d %f-%f (%f-%f)", getDataSeriesList().indexOf(ds), yDescription.labels.size(), yDescription.labels.get(0), yDescription.labels.get(yDescription.labels.size() - 1), yDescription.dataSeriesRef.dataset.minY, yDescription.dataSeriesRef.dataset.maxY));
        }
    }
}
