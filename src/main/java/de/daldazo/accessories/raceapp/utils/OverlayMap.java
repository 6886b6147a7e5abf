/*
 * Keeps one graph overlay per view id, each holding the signal shown, its value range, a color and
 * a default marker. Entries are created once by put and never replaced, and afterwards only the
 * maximum can change, through setMaximum. getDefaultOverlay then finds the entry marked as
 * default.
 */
package de.daldazo.accessories.raceapp.utils;

import java.util.HashMap;
import java.util.Iterator;

public class OverlayMap extends HashMap<Integer, OverlayMap.Overlay> {
    public static final String DEFAULT = "default";

    public void put(Integer viewId, String signal, double min, double max, int graphColor) {
        put(viewId, signal, min, max, graphColor, null);
    }

    /**
     * Inserts only when the id is absent, so a second put for the same id is ignored even if its
     * values differ. A null id throws when it is unboxed for the Overlay constructor.
     */
    public void put(Integer viewId, String signal, double min, double max, int graphColor, String _default) {
        if (!containsKey(viewId)) {
            final Overlay overlay = new Overlay(viewId, signal, min, max, graphColor, _default);
            put(viewId, overlay);
        }
    }

    public void setMaximum(Integer viewId, double max) {
        if (containsKey(viewId)) {
            Overlay overlay = get(viewId);
            overlay.setMax(max);
        }
    }

    public Overlay getDefaultOverlay() {
        // If several overlays are marked default, HashMap iteration order decides which one is
        // returned; if none is marked, the result is null.
        for (Overlay overlay : values())
            if (overlay.isDefault())
                return overlay;
        return null;
    }

    public class Overlay {
        private final int viewId;
        private final String signal, _default;
        private final double min;
        private final int graphColor;
        private double max;

        public Overlay(int viewId, String signal, double min, double max, int graphColor, String _default) {
            this.viewId = viewId;
            this.signal = signal;
            this.min = min;
            this.max = max;
            this.graphColor = graphColor;
            this._default = _default;
        }

        public int getViewId() {
            return viewId;
        }

        public String getSignal() {
            return signal;
        }

        public double getMin() {
            return min;
        }

        public double getMax() {
            return max;
        }

        public void setMax(double newMax) {
            this.max = newMax;
        }

        public boolean isDefault() {
            return _default != null && _default.equals(DEFAULT);
        }

        public int getGraphColor() {
            return graphColor;
        }
    }
}
