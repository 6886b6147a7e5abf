/*
 * Holds styling for one series (color, below-line fill and its color, point fill, point style and
 * line width) through plain setters and getters that store values without checks or links between
 * fields.
 */
package de.daldazo.mobile.graphengine.compat.renderer;

import de.daldazo.mobile.graphengine.compat.chart.PointStyle;

public class SimpleSeriesRenderer {
    private int color;

    /**
     * Independent of fillBelowLineColor, so enabling the fill leaves the fill color at 0 until it
     * is set.
     */
    private boolean fillBelowLine;

    private int fillBelowLineColor;

    private boolean fillPoints;

    /**
     * Stays null until setPointStyle is called.
     */
    private PointStyle pointStyle;

    /**
     * The only field with a non-default start value; the others begin at 0, false or null.
     */
    private float lineWidth = 1.0f;

    public SimpleSeriesRenderer() {
        // do nothing;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setFillBelowLine(boolean fill) {
        fillBelowLine = fill;
    }

    public boolean isFillBelowLine() {
        return fillBelowLine;
    }

    public void setFillBelowLineColor(int color) {
        fillBelowLineColor = color;
    }

    public int getFillBelowLineColor() {
        return fillBelowLineColor;
    }

    public void setPointStyle(PointStyle style) {
        pointStyle = style;
    }

    public PointStyle getPointStyle() {
        return pointStyle;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setFillPoints(boolean fill) {
        fillPoints = fill;
    }

    public boolean isFillPoints() {
        return fillPoints;
    }
}
