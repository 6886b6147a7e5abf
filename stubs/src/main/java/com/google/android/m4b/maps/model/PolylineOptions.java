/*
 * Stand-in for com.google.android.m4b.maps.model.PolylineOptions of the Google Maps for Business
 * map renderer, which no registry serves.
 */
package com.google.android.m4b.maps.model;

public final class PolylineOptions {
    int color = 0xff000000;

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }
}
