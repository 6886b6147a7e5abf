/*
 * Stand-in for com.google.android.m4b.maps.model.Marker of the Google Maps for Business map
 * renderer, which no registry serves: a marker on a map. Nothing is drawn; the marker keeps its
 * state, and remove takes it off the map's list of markers.
 */
package com.google.android.m4b.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> map;
    private LatLng position;
    private final BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;
    private final boolean draggable;
    private boolean visible;
    private float rotation;
    private boolean flat;

    /**
     * @param map the collection of the map's markers, which this marker joins
     */
    public Marker(MarkerOptions options, Collection<Marker> map) {
        this.map = map;
        position = options.position;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        draggable = options.draggable;
        visible = options.visible;
        rotation = options.rotation;
        map.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }

    public void remove() {
        map.remove(this);
    }
}
