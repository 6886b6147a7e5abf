/*
 * Stand-in for com.google.android.m4b.maps.model.Polyline of the Google Maps for Business map
 * renderer, which no registry serves: a line through positions on a map. Nothing is drawn; the
 * line keeps its colour and a copy of its points.
 */
package com.google.android.m4b.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final int color;
    private List<LatLng> points = new ArrayList<>();

    public Polyline(PolylineOptions options) {
        color = options.color;
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }
}
