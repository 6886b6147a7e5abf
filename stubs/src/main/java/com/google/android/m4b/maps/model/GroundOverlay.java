/*
 * Stand-in for com.google.android.m4b.maps.model.GroundOverlay of the Google Maps for Business map
 * renderer, which no registry serves: an image on the ground of a map. Nothing is drawn; remove
 * takes it off the map's list of overlays.
 */
package com.google.android.m4b.maps.model;

import java.util.Collection;

public final class GroundOverlay {
    private final Collection<GroundOverlay> map;
    private final BitmapDescriptor image;
    private final LatLng location;
    private final float width;
    private final float height;
    private final float zIndex;

    /**
     * @param map the collection of the map's overlays, which this overlay joins
     */
    public GroundOverlay(GroundOverlayOptions options, Collection<GroundOverlay> map) {
        this.map = map;
        image = options.image;
        location = options.location;
        width = options.width;
        height = options.height;
        zIndex = options.zIndex;
        map.add(this);
    }

    public void remove() {
        map.remove(this);
    }
}
