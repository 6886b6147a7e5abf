/*
 * Keeps a table from signal IDs to the view that shows each signal and how it is shown: refresh
 * interval, presenter class, precision, scale factor and a mode. Every put overload funnels into
 * the seven-argument put, and callers then look up ViewProperties or the instrument view per ID,
 * or walk keySet. An ID registered without a view stays as a key with a null value, so it appears
 * in keySet but gives null from every lookup. The view inside ViewProperties can be swapped or
 * cleared later while its other settings stay fixed.
 */
package de.daldazo.accessories.raceapp.utils;

import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Set;

/**
 * DataObject ID to instrument using map.
 */
// The type parameters shadow java.lang.String and java.lang.Integer, so the JDK types are written fully qualified.
public class DataObjectMap<String, Integer, BasicInstrumentView> {

    private final static java.lang.String TAG = DataObjectMap.class.getSimpleName();

    private final HashMap<String, ViewProperties> signalToView = new HashMap<String, ViewProperties>();

    /**
     * Registers the ID with no view, so the interval passed here is not stored.
     */
    public void put(String signalID, Integer interval) {
        put(signalID, interval, null, java.lang.String.class, -1);
    }

    public void put(String signalID, Integer interval, View view) {
        put(signalID, interval, view, java.lang.String.class, -1);
    }

    public void put(String signalID, Integer interval, View view, Class dataType) {
        put(signalID, interval, view, dataType, -1);
    }

    public void put(String signalID, Integer interval, View view, Class dataType, int digits) {
        put(signalID, interval, view, dataType, digits, 1.0f, null);
    }

    /**
     * Defaults used by the shorter overloads are presenter java.lang.String.class, precision -1,
     * factor 1.0f and a null mode. A repeated signalID replaces the earlier entry.
     */
    public void put(String signalID, Integer interval, View view, Class dataType, int digits, float factor, String preProcess) {
        if (view != null) {
            signalToView.put(signalID, new ViewProperties(interval, view, dataType, digits, factor, preProcess));
        } else {
            signalToView.put(signalID, null);
        }
    }

    /**
     * Returns null both for unknown IDs and for IDs registered without a view.
     */
    public ViewProperties getViewProperties(String signalID) {
        if (signalToView.containsKey(signalID)) {
            return signalToView.get(signalID);
        } else {
            return null;
        }
    }

    public BasicInstrumentView getInstrument(String signalID) {
        ViewProperties props = signalToView.get(signalID);
        if (props != null) {
            return props.getBasicInstrumentView();
        } else {
            return null;
        }
    }

    /**
     * Hands out the backing map itself, so changes made through it affect this object.
     */
    public HashMap<String, ViewProperties> getViewProperties() {
        return signalToView;
    }

    public Set<String> keySet() {
        return signalToView.keySet();
    }

    /**
     * Only entries that already have ViewProperties change; an ID put without a view stays null,
     * so its first view must come through put.
     */
    public void replace(String key, View newView) {
        ViewProperties properties = getViewProperties(key);
        if (properties != null) {
            properties.setView(newView);
        }
    }

    public class ViewProperties {

        final Integer interval;
        View view;
        final Class presenter;
        final int precision;

        public ViewProperties(Integer interval, View view, Class presenter, int precision, float factor, String mode) {
            this.interval = interval;
            this.view = view;
            this.presenter = presenter;
            this.precision = precision;
            this.factor = factor;
            this.mode = mode;
        }

        private final float factor;
        private final String mode;

        public Integer getInterval() {
            return interval;
        }

        public TextView getTextView() {
            TextView textView = null;
            if (view instanceof TextView) {
                textView = (TextView) view;
            }
            return textView;
        }

        /**
         * The cast targets a type parameter and is unchecked after erasure, so a view of another
         * class passes here and any mismatch surfaces at the caller's own use of the result.
         */
        public BasicInstrumentView getBasicInstrumentView() {
            BasicInstrumentView instrument = null;
            try {
                if (view != null) {
                    @SuppressWarnings("unchecked")
                    BasicInstrumentView tmpInstrument = (BasicInstrumentView) view;
                    instrument = tmpInstrument;
                }
            } catch (ClassCastException e) {
                AppLogger.w(TAG, e.getMessage(), e);
            }
            return instrument;
        }

        public View getView() {
            return view;
        }

        public Class getPresenter() {
            return presenter;
        }

        public int getPrecision() {
            return precision;
        }

        public float getFactor() {
            return factor;
        }

        public String getMode() {
            return mode;
        }

        /**
         * Drops only the view reference; the entry and its settings stay in the map.
         */
        public void clear() {
            this.view = null;
        }

        public void setView(View view) {
            this.view = view;
        }
    }
}
