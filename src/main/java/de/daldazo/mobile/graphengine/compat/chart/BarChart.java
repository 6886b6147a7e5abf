package de.daldazo.mobile.graphengine.compat.chart;

/**
 * The bar chart class.
 */
public class BarChart {
    /**
     * The chart type.
     */
    public static final String TYPE = "Bar";

    /**
     * The bar type enum.
     */
    public static enum Type {
        /**
         * Names how bars are arranged; nothing in this class acts on it.
         */
        DEFAULT, STACKED, HEAPED
    }


}
