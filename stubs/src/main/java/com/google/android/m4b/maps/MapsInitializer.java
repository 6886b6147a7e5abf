/*
 * Stand-in for com.google.android.m4b.maps.MapsInitializer of the Google Maps for Business map
 * renderer, which no registry serves. The stand-in map needs no services, so there is nothing to
 * initialize.
 */
package com.google.android.m4b.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
