package de.daldazo.mobile.graphengine.compat.tools;

/**
 * Holds the zoomRate and whether we zoomed in or out.
 *
 */
public class ZoomEvent {

    private boolean zoomIn = true;
    /**
     * zoomRate is public and mutable, so getZoomRate() returns whatever a caller last assigned.
     */
    public float zoomRate = 1.0f;

    public ZoomEvent(boolean zoomIn, float zoomRate) {
        this.zoomIn = zoomIn;
        this.zoomRate = zoomRate;
    }

    public boolean isZoomIn() {
        return zoomIn;
    }

    public float getZoomRate() {
        return zoomRate;
    }
}
