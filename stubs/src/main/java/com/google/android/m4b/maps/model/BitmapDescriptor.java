/*
 * Stand-in for com.google.android.m4b.maps.model.BitmapDescriptor of the Google Maps for Business
 * map renderer, which no registry serves: the image of a marker or overlay, given either as a
 * drawable resource id or as a bitmap.
 */
package com.google.android.m4b.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    public final int resourceId;
    public final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
