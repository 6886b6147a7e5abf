/*
 * Stand-in for com.google.android.m4b.maps.model.GroundOverlayOptions of the Google Maps for
 * Business map renderer, which no registry serves: an image laid on the ground, centred on a
 * position and sized in metres.
 */
package com.google.android.m4b.maps.model;

public final class GroundOverlayOptions {
    BitmapDescriptor image;
    LatLng location;
    float width;
    float height;
    float zIndex;

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    public GroundOverlayOptions position(LatLng location, float width, float height) {
        this.location = location;
        this.width = width;
        this.height = height;
        return this;
    }

    public GroundOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    @Override
    public String toString() {
        return "GroundOverlayOptions " + location + " " + width + "x" + height + "m z" + zIndex;
    }
}
