package de.daldazo.mobile.graphengine.compat.renderer;

import android.graphics.Paint;

import de.daldazo.mobile.graphengine.compat.chart.XYChart;
import de.daldazo.mobile.graphengine.model.DataSeries;
import de.daldazo.mobile.graphengine.model.GraphDescription;
import de.daldazo.mobile.graphengine.model.XDescription;
import de.daldazo.mobile.graphengine.model.YDescription;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * XY chart renderer.
 * Used to apply styling to charts
 */
public class XYMultipleSeriesRenderer {

    private int yLabelsPadding = 0;

    private float pointSize = 0;

    private float barSpacing = 0;

    private Paint.Align xLabelsAlign;

    private Paint.Align[] yLabelsAlign;

    private Paint.Align yAxisAlign;

    private NumberFormat yLabelFormat;

    private String xTitle;

    private String[] yTitle;

    private float barWidth = 0;

    public List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();

    boolean clickEnabled = false;

    float yLabelsAngle;

    private float legendTextSize = 12;

    private float labelsTextSize = 10;

    private float axisTitleTextSize = 12;

    /**
     * Order is top, left, bottom, right, e.g. 20 top and 30 left.
     */
    private int[] margins = new int[]{20, 30, 10, 20};

    private boolean showLegend = true;

    private boolean showLabels = true;

    private boolean showAxes = true;

    /**
     * Most axis and series settings are written into this description rather than into fields of
     * this class.
     */
    public final GraphDescription graphDescription = new GraphDescription();

    /**
     * Creates an XY multiple series renderer without any scales.
     */
    public XYMultipleSeriesRenderer() {
        // With zero scales there are no series, so per-scale setters do nothing until
        // addSeriesRenderer is called.
        this(0);
    }

    /**
     * Creates an XY multiple series renderer which supports the specified number of scales.
     *
     * @param scales the number of scales
     */
    public XYMultipleSeriesRenderer(int scales) {
        // Must run before any setter, since those call getXDescription.
        graphDescription.setxDescription(new XDescription());
        // Renderer i and its DataSeries are added in the same order, so scale i means the i-th
        // renderer.
        for (int i = 0; i < scales; i++) {
            XYSeriesRenderer rend = new XYSeriesRenderer();
            renderers.add(rend);
            graphDescription.addDataSeries(rend.dataSeries);
        }
    }

    /**
     * Returns the renderer's DataSeries only if that same object is still in the description's
     * list. Returns null for a scale past the end or after the list was cleared. A negative scale
     * passes the size check, and renderers.get then throws IndexOutOfBoundsException.
     */
    private DataSeries getDataSeries(int scale) {
        DataSeries theDefaultDataSeries = null;
        if (renderers.size() > scale) {
            XYSeriesRenderer renderer = renderers.get(scale);
            for (DataSeries ds : graphDescription.getDataSeriesList()) {
                if (renderer.dataSeries == ds) {
                    theDefaultDataSeries = ds;
                }
            }
        }
        return theDefaultDataSeries;
    }

    /**
     * Returns the spacing between bars.
     *
     * @return the spacing between bars
     */
    public float getBarSpacing() {
        return barSpacing;
    }

    /**
     * Sets the spacing between bars in a multiple bar chart.
     *
     * @param barSpacing
     */
    public void setBarSpacing(float barSpacing) {
        this.barSpacing = barSpacing;
    }

    /**
     * Narrowed to float, so values beyond float precision are rounded.
     */
    public void setBarSpacing(double barSpacing) {
        this.barSpacing = (float) barSpacing;
    }

    /**
     * Returns a non-zero value if the bar width needs to be fixed.
     *
     * @return the fixed bar width
     */
    public float getBarWidth() {
        return barWidth;
    }

    /**
     * Sets the the fixed bar width.
     *
     * @param barWidth the bar width
     */
    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    /**
     * Returns the size of the point.
     *
     * @return the point size
     */
    public float getPointSize() {
        return pointSize;
    }

    /**
     * Sets the point size.
     *
     * @param pointSize
     */
    public void setPointSize(float pointSize) {
        this.pointSize = pointSize;
    }

    /**
     * Returns the margins sizes.
     *
     * @return the margins sizes
     */
    public int[] getMargins() {
        return margins;
    }

    /**
     * Sets the margins size.<br>
     * <br>
     * The order is: top, left, bottom, right<br>
     *
     * @param margins the margins' sizes
     */
    public void setMargins(int[] margins) {
        // Stores the array itself with no length check; later edits by the caller change the
        // margins.
        this.margins = margins;
    }

    /**
     * Sets the X title.
     *
     * @param xTitle the new X title
     */
    public void setXTitle(String xTitle) {
        // Goes into the X description, not the xTitle field.
        graphDescription.getXDescription().title = xTitle;
    }

    /**
     * Sets the Y title.
     *
     * @param yTitle the new Y title
     */
    public void setYTitle(String yTitle) {
        // Scale 0 is the first renderer added.
        setYTitle(yTitle, 0);
    }

    /**
     * Returns the Y title.
     *
     * @return the Y title
     */
    public String getYTitle() {
        return getYTitle(0);
    }

    public String getYTitle(int scale) {
        DataSeries defaultDataSeries = getDataSeries(scale);
        // Gives an empty string when no series exists at that scale.
        return defaultDataSeries == null ? "" : defaultDataSeries.yDescription.title;
    }

    /**
     * Sets the Y title for a chart scale.
     *
     * @param yTitle the scale Y title
     * @param scale
     */
    public void setYTitle(String yTitle, int scale) {
        DataSeries defaultDataSeries = getDataSeries(scale);
        if (defaultDataSeries != null) {
            defaultDataSeries.yDescription.title = yTitle;
        }
    }

    /**
     * Sets the color of the axes.
     *
     * @param axesColor the axes color
     */
    public void setAxesColor(int axesColor) {
        // The same paint is used by setLabelsColor, so whichever of the two is called last sets
        // the color.
        graphDescription.getXDescription().paint.setColor(axesColor);
    }

    /**
     * Returns the color of the axes.
     *
     * @return the axes color
     */
    public int getAxesColor() {
        return graphDescription.getXDescription().paint.getColor();
    }

    /**
     * Sets the color of the labels.
     *
     * @param labelsColor the labels color
     */
    public void setLabelsColor(int labelsColor) {
        graphDescription.getXDescription().paint.setColor(labelsColor);
        // Only the X title paint is colored here; Y descriptions are not touched.
        graphDescription.getXDescription().titlePaint.setColor(labelsColor);
    }

    /**
     * Sets the text size of the chart title. Has no effect.
     *
     * @param chartTitleTextSize the text size of the chart labels
     */
    public void setChartTitleTextSize(float chartTitleTextSize) {
    }

    /**
     * Sets the text size of the chart axis titles.
     *
     * @param axisTitleTextSize the text size of the axis titles
     */
    public void setAxisTitleTextSize(float axisTitleTextSize) {
        this.axisTitleTextSize = axisTitleTextSize;
        // Applies only to series present now; series added later keep their own size, while the
        // getter still returns this value.
        graphDescription.getXDescription().titlePaint.setTextSize(axisTitleTextSize);
        for (DataSeries ds : graphDescription.getDataSeriesList()) {
            ds.yDescription.titlePaint.setTextSize(axisTitleTextSize);
        }
    }

    /**
     * Returns the text size of the chart axis titles.
     *
     * @return the axis titles text size
     */
    public float getAxisTitleTextSize() {
        return axisTitleTextSize;
    }

    /**
     * Sets the text size of the chart labels.
     *
     * @param labelsTextSize the text size of the chart labels
     */
    public void setLabelsTextSize(float labelsTextSize) {
        this.labelsTextSize = labelsTextSize;
        // Like setAxisTitleTextSize, this reaches only the series that exist at call time.
        graphDescription.getXDescription().paint.setTextSize(labelsTextSize);
        for (DataSeries ds : graphDescription.getDataSeriesList()) {
            ds.yDescription.paint.setTextSize(labelsTextSize);
        }
    }

    /**
     * Sets the height of the legend, applied as the X label text size.
     *
     * @param legendHeight the height of the legend
     */
    public void setLegendHeight(int legendHeight) {
        // Overwrites the X label text size set by setLabelsTextSize; the later call wins.
        graphDescription.getXDescription().paint.setTextSize(legendHeight);
    }


    /**
     * Sets antialiasing. Has no effect.
     *
     * @param aa the antialiasing flag
     */
    public void setAntialiasing(boolean aa) {

    }

    /**
     * Sets the zoom rate. Has no effect.
     *
     * @param rate the zoom rate
     */
    public void setZoomRate(float rate) {
    }

    /**
     * Sets the maximum number of X labels.
     *
     * @param XLabels the maximum number of X labels
     */
    public void setXLabels(int XLabels) {
        graphDescription.getXDescription().maxLabelCount = XLabels;
    }

    /**
     * Sets the maximum number of Y labels for all series.
     *
     * @param YLabels the maximum number of Y labels
     */
    public void setYLabels(int YLabels) {
        for (DataSeries ds : graphDescription.getDataSeriesList()) {
            // Series added after this call keep their own label count.
            ds.yDescription.maxLabelCount = YLabels;
        }
    }


    /**
     * Sets if the grid should be drawn for all the sides of the chart ( default ) or not.
     *
     * @param showGrid shows/hides the grid for all the chart's edges
     */
    public void setShowGrid(boolean showGrid) {
        graphDescription.xGridVisible = showGrid;
        graphDescription.yGridVisible = showGrid;
    }

    /**
     * Sets if the Y grid should be drawn for all the sides of the chart ( default ) or not.
     *
     * @param showGrid shows/hides the Y grid
     */
    public void setShowGridY(boolean showGrid) {
        graphDescription.yGridVisible = showGrid;
    }

    /**
     * Sets if the X grid should be drawn for all the sides of the chart ( default ) or not.
     *
     * @param showGrid shows/hides the X grid
     */
    public void setShowGridX(boolean showGrid) {
        graphDescription.xGridVisible = showGrid;
    }

    /**
     * Sets the alignment of the X labels.
     *
     * @param align the X labels alignment
     */
    public void setXLabelsAlign(Paint.Align align) {

    }

    /**
     * Sets the alignment of the Y labels.
     *
     * @param align the Y labels alignment
     */
    public void setYLabelsAlign(Paint.Align align) {

    }


    /**
     * Sets the alignment of the Y labels.
     *
     * @param align the Y labels alignment
     */
    public void setYLabelsAlign(Paint.Align align, int scale) {

    }

    public void setZoomButtonsVisible(boolean visible) {

    }

    public void setYLabelsPadding(int padding) {
        yLabelsPadding = padding;
    }

    public int getYLabelsPadding() {
        return yLabelsPadding;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    /**
     * Returns if the legend should be shown or not.
     *
     * @return showLegend flag if the legend should be shown or not
     */
    public boolean isShowLegend() {
        return showLegend;
    }

    /**
     * Adds the renderer and its DataSeries together, so its list index becomes its scale.
     */
    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        renderers.add(renderer);
        graphDescription.addDataSeries(renderer.dataSeries);
    }


    /**
     * Marks of the background color is applied or not (default).
     *
     * @param apply true if the background color is applied, or false if not
     */
    public void setApplyBackgroundColor(boolean apply) {

    }

    /**
     * Sets the color of the margins (top, left, bottom and right).
     *
     * @param color the the color of the margins
     */
    public void setMarginsColor(int color) {
        // Shares bgColor with setBackgroundColor; the later call wins.
        graphDescription.bgColor = color;
    }

    /**
     * Sets the color of the background.
     *
     * @param color the background color
     */
    public void setBackgroundColor(int color) {
        graphDescription.bgColor = color;
    }

    public void setYLabelFormat(NumberFormat format, int scale) {
    }

    /**
     * Sets the color of the Y labels depending on the scale.
     *
     * @param scale the scale index
     * @param color the scale labels color
     */
    public void setYLabelsColor(int scale, int color) {
        DataSeries defaultDataSeries = getDataSeries(scale);
        if (defaultDataSeries != null) {
            // Colors the Y title paint of that scale; nothing happens when the scale has no
            // series.
            defaultDataSeries.yDescription.titlePaint.setColor(color);
        }
    }

    /**
     * Sets the alignment of the Y axis according to the scale
     *  @param align the Y labels alignment
     * @param scale
     */
    public void setYAxisAlign(Paint.Align align, int scale) {
        DataSeries defaultDataSeries = getDataSeries(scale);
        if (defaultDataSeries != null) {
            // Any value other than LEFT, including CENTER and null, gives RIGHT.
            defaultDataSeries.yDescription.align = (align == Paint.Align.LEFT) ? YDescription.LabelAlign.LEFT : YDescription.LabelAlign.RIGHT;
        }

    }

    public void setYLabelsAlign(Enum<Paint.Align> align, int scale) {

    }

    /**
     * Sets the minimum X value to be displayed.
     *
     * @param minX the minimum X value
     */
    public void setXAxisMin(double minX) {
        // Narrowed to float. Near 1.5e12 a float is spaced 131072 apart, so larger X values are
        // rounded to that step.
        graphDescription.getXDescription().left = (float) minX;
    }

    /**
     * Sets the maximum X value to be displayed.
     *
     * @param maxX the maximum X value
     */
    public void setXAxisMax(double maxX) {
        graphDescription.getXDescription().right = (float) maxX;

    }

    /**
     * scaleValue is not read; the X range is shared by all scales.
     */
    public void setXAxisMin(double minX, Integer scaleValue) {
        graphDescription.getXDescription().left = (float) minX;
    }

    public void setXAxisMax(double maxX, Integer scaleValue) {
        graphDescription.getXDescription().right = (float) maxX;
    }

    /**
     * Sets the minimum Y value to be displayed.
     *
     * @param minY the minimum Y value
     */
    public void setYAxisMin(double minY) {
        for (DataSeries ds : graphDescription.getDataSeriesList()) {
            // Affects only series present now.
            ds.yDescription.min = (float) minY;
        }
    }

    /**
     * A null scale throws NullPointerException on unboxing to int.
     */
    public void setYAxisMin(double minY, Integer scale) {
        DataSeries defaultDataSeries = getDataSeries(scale);
        if (defaultDataSeries != null) {
            defaultDataSeries.yDescription.min = (float) minY;
        }
    }

    /**
     * Sets the maximum Y value to be displayed.
     *
     * @param maxY the maximum Y value
     */
    public void setYAxisMax(double maxY) {
        for (DataSeries ds : graphDescription.getDataSeriesList()) {
            ds.yDescription.max = (float) maxY;
        }
    }

    public void setYAxisMax(double maxY, Integer scale) {

        DataSeries defaultDataSeries = getDataSeries(scale);
        if (defaultDataSeries != null) {
            defaultDataSeries.yDescription.max = (float) maxY;
        }    }

    /**
     * Enables/disables the pan for the specified axis. Has no effect.
     *
     * @param panXEnabled the X axis panning
     * @param panYEnabled the Y axis panning
     */
    public void setPanEnabled(boolean panXEnabled, boolean panYEnabled) {
    }

    /**
     * Enables/disables the zoom for the specified axis. Has no effect.
     *
     * @param zoomXEnabled the X axis zoom
     * @param zoomYEnabled the Y axis zoom
     */
    public void setZoomEnabled(boolean zoomXEnabled, boolean zoomYEnabled) {
    }

    /**
     * Returns the minimum X value to be displayed.
     *
     * @return the minimum X value
     */
    public double getXAxisMin() {
        return graphDescription.getXDescription().left;
    }

    /**
     * Returns the maximum X value to be displayed.
     *
     * @return the maximum X value
     */
    public double getXAxisMax() {
        return graphDescription.getXDescription().right;
    }

    /**
     * Returns the minimum Y value to be displayed.
     *
     * @param scale the scale index
     * @return the minimum Y value
     */
    public double getYAxisMin(int scale) {
        DataSeries defaultDataSeries = getDataSeries(scale);
        // Returns 0 when no series exists at that scale, the same as a real minimum of 0.
        return defaultDataSeries == null ? 0 : defaultDataSeries.yDescription.min;
    }

    /**
     * Returns the maximum Y value to be displayed.
     *
     * @return the maximum Y value
     */
    public double getYAxisMax(int scale) {
        DataSeries defaultDataSeries = getDataSeries(scale);
        // Returns 0 when no series exists at that scale, the same as a real maximum of 0.
        return defaultDataSeries == null ? 0 : defaultDataSeries.yDescription.max;
    }

    /**
     * Sets the maximum and minimum values that can be panned on the x and y axes. Has no effect.
     *
     * @param limits the x and y axes pan limits
     */
    public void setPanLimits(double[] limits) {
    }


    public int getScalesCount() {
        // Counts the description's data series, not the renderers list.
        return graphDescription.getDataSeriesList().size();
    }

    public void addXTextLabel(Double position, String label) {

    }


    public XYSeriesRenderer getSeriesRendererAt(int index) {
        // Returns null past the end; a negative index throws IndexOutOfBoundsException.
        return index < renderers.size() ? renderers.get(index) : null;
    }

    public void printDebugInfo() {
        graphDescription.printDebugInfo();
    }

    public int getSeriesRendererCount() {
        return graphDescription.getDataSeriesList().size();
    }

    public void setClickEnabled(boolean enabled) {
        clickEnabled = enabled;
    }


    public void setCustomYLabelsRenderer(XYChart renderer) {
    }

    public Paint.Align getYAxisAlign(Integer scale) {
        DataSeries defaultDataSeries = scale == null ? null : getDataSeries(scale);
        if (defaultDataSeries == null) {
            return yAxisAlign;
        }
        return defaultDataSeries.yDescription.align == YDescription.LabelAlign.LEFT ? Paint.Align.LEFT : Paint.Align.RIGHT;
    }

    public int getYLabelsColor(int scale) {
        return 0;
    }

    public NumberFormat getYLabelFormat(int scale) {
        return yLabelFormat;
    }

    public void setYLabelFormat(NumberFormat format) {
        yLabelFormat = format;
    }


    public float getYLabelsVerticalPadding() {
        // Returns the same value as getYLabelsPadding, as a float.
        return yLabelsPadding;
    }

    public float getYLabelsAngle() {
        return yLabelsAngle;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public float getLegendTextSize() {
        return legendTextSize;
    }

    public void setLegendTextSize(float legendTextSize) {
        this.legendTextSize = legendTextSize;
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    public boolean isShowAxes() {
        return showAxes;
    }

    public void setShowAxes(boolean showAxes) {
        this.showAxes = showAxes;
    }

    public void removeAllRenderers() {
        // Both lists are cleared together. Otherwise getDataSeries would find renderers whose
        // series are gone.
        renderers.clear();
        graphDescription.getDataSeriesList().clear();
    }


}
