package de.daldazo.mobile.graphengine.compat.chart;

/**
 * The point style enum.
 *
 */
public enum PointStyle {
    /**
     * The only constant, so a renderer's style is either POINT or null.
     */
    POINT,
}
