/*
 * Stand-in for com.google.android.m4b.maps.MapView of the Google Maps for Business map renderer,
 * which no registry serves: a plain view that draws no map. onCreate makes its GoogleMap, which
 * counts as loaded once the view has a size.
 */
package com.google.android.m4b.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private GoogleMap map;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @return the map, or null before onCreate
     */
    public GoogleMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap(this);
        }
        if (getWidth() > 0 && getHeight() > 0) {
            map.onLoaded();
        }
    }

    /** Nothing is rendered, so there is nothing to resume. */
    public void onResume() {
    }

    /** Nothing is rendered, so there is nothing to pause. */
    public void onPause() {
    }

    /** Nothing is rendered, so there is nothing to release. */
    public void onDestroy() {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (map != null && w > 0 && h > 0) {
            map.onLoaded();
        }
    }
}
