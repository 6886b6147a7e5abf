package de.daldazo.mobile.graphengine.compat.tools;

/**
 * Interface definition for a callback
 * to be invoked when the user zoomes the chart.
 */
public interface ZoomListener {

    /**
     * Is called when the zoom was applied and dataseries have been updated but *before* the result is visible.
     *
     * @param evt the zoomevent
     */
    void zoomApplied(ZoomEvent evt);

    /**
     * Is called after the result is visible.
     */
    void zoomReset();
}
