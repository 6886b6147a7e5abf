/*
 * Keeps a public graph description and offers a label method that ignores its arguments and
 * returns an empty string.
 */
package de.daldazo.mobile.graphengine.compat.chart;

import de.daldazo.mobile.graphengine.model.GraphDescription;

import java.text.NumberFormat;

public class AbstractChart {
    public GraphDescription graphDescription;

    public String getLabel(NumberFormat format, double label) {
        return "";
    }


}
