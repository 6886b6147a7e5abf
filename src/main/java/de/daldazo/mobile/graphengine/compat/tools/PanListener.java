package de.daldazo.mobile.graphengine.compat.tools;

/**
 * Interface definition for a callback to be invoked when the user wants to pan the chart.
 */
public interface PanListener {

    /**
     * Is called after the pan was commited but before the result is shown.
     */
    void panApplied();
}
