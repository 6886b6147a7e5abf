/*
 * Adds chart-library-style pan and zoom listener hooks to the graph engine view and holds at most
 * one listener of each kind. On each touch event the base handling runs first, moving the X axis
 * and refreshing. After that, the pan listener hears about each pan update, and the zoom listener
 * hears about each finished scale gesture.
 */
package de.daldazo.mobile.graphengine.compat;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceView;

import de.daldazo.mobile.graphengine.View.GraphEngineView;
import de.daldazo.mobile.graphengine.compat.chart.AbstractChart;
import de.daldazo.mobile.graphengine.compat.tools.PanListener;
import de.daldazo.mobile.graphengine.compat.tools.ZoomEvent;
import de.daldazo.mobile.graphengine.compat.tools.ZoomListener;
import de.daldazo.mobile.graphengine.opengl.util.TouchListener;

import java.util.Observable;

public class GraphicalView extends GraphEngineView {

    private PanListener panListener = null;
    private ZoomListener zoomListener = null;

    /**
     * The chart argument is ignored; what is drawn comes entirely from setGraphDescription.
     */
    public GraphicalView(Context context, AbstractChart chart) {
        super(context);

    }

    /**
     * Replaces any previous pan listener instead of adding to a list.
     */
    public void addPanListener(PanListener listener) {
        this.panListener = listener;
    }

    public void removePanListener(PanListener listener) {
        if (listener == this.panListener) {
            this.panListener = null;
        }
    }

    /**
     * onButtons and onPinch have no effect; the listener is only stored, replacing any earlier
     * one.
     */
    public void addZoomListener(ZoomListener listener, boolean onButtons, boolean onPinch) {
        this.zoomListener = listener;
    }

    public synchronized void removeZoomListener(ZoomListener listener) {
        if (listener == this.zoomListener) {
            this.zoomListener = null;
        }
    }

    public void repaint() {
        this.refreshX();
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (observable.equals(touchListener) && data != null) {
            TouchListener.ActionEvent event = (TouchListener.ActionEvent) data;

            switch (event.type) {
                case PAN_UPDATE:
                    if (this.panListener != null) {
                        this.panListener.panApplied();
                    }
                    break;
                case SCALE_FINISH:
                    if (this.zoomListener != null) {
                        // The flag is true only for a positive value, and the factor is 1 + value.
                        // For example, 0.25 gives true and 1.25, while -0.2 gives false and 0.8.
                        ZoomEvent z = new ZoomEvent(event.value > 0, 1 + event.value);
                        this.zoomListener.zoomApplied(z);
                    }
                    break;
            }
        }
    }
    /**
     * Returns the GL view attached now; a reference obtained before rebuildGLView points to a view
     * that has been removed from the layout.
     */
    public GLSurfaceView getGLView() {
        return this.graphEngineGLView;
    }
    public SurfaceView getAxisView() {
        return this.graphEngineAxisView;
    }
}
