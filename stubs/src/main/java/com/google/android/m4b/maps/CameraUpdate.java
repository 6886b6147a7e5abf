/*
 * Stand-in for com.google.android.m4b.maps.CameraUpdate of the Google Maps for Business map
 * renderer, which no registry serves: a change of the camera. A null target or zoom keeps the
 * current one; bounds, when set, are fitted into the map view with the given padding.
 */
package com.google.android.m4b.maps;

import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLng target;
    final Float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
