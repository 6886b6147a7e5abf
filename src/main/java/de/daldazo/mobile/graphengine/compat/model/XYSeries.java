package de.daldazo.mobile.graphengine.compat.model;

import de.daldazo.mobile.graphengine.model.Dataset;

/**
 * An XY series: a titled list of points, kept in the Dataset that a DataSeries shares, with the
 * range of its values. An empty series has min Double.MAX_VALUE and max -Double.MAX_VALUE.
 */
public class XYSeries {

    /**
     * Holds the points; handed to the DataSeries that draws them.
     */
    public Dataset dataset = new Dataset();

    private final String title;

    private int scaleNumber = 0;

    private double minX = Double.MAX_VALUE;
    private double maxX = -Double.MAX_VALUE;
    private double minY = Double.MAX_VALUE;
    private double maxY = -Double.MAX_VALUE;

    public XYSeries(String title) {
        this.title = title;
    }

    /**
     * Adds a point and widens the range.
     */
    public synchronized void add(double x, double y) {
        dataset.add((float) x, (float) y);
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x);
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
    }

    public String getTitle() {
        return title;
    }

    public int getScaleNumber() {
        return scaleNumber;
    }

    public void setScaleNumber(int scaleNumber) {
        this.scaleNumber = scaleNumber;
    }

    public double getMinX() {
        return minX;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMaxY() {
        return maxY;
    }
}
