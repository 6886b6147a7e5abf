/*
 * Stand-in for com.google.android.m4b.maps.Projection of the Google Maps for Business map
 * renderer, which no registry serves. It converts between positions and screen pixels of the map
 * view with the Web Mercator projection, for the camera the map had when it was asked for.
 */
package com.google.android.m4b.maps;

import android.graphics.Point;

import com.google.android.m4b.maps.model.LatLng;

public final class Projection {
    /** Width in pixels of the whole world at zoom 0. */
    static final double WORLD_SIZE = 256;
    private static final double MAX_LATITUDE = 85.05112878;

    private final double centerX;
    private final double centerY;
    private final double scale;
    private final int screenX;
    private final int screenY;

    /**
     * @param target  the position shown at the screen point screenX, screenY
     * @param zoom    the zoom level; each level doubles the scale
     */
    Projection(LatLng target, float zoom, int screenX, int screenY) {
        centerX = worldX(target.longitude);
        centerY = worldY(target.latitude);
        scale = WORLD_SIZE * Math.pow(2, zoom);
        this.screenX = screenX;
        this.screenY = screenY;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round((worldX(location.longitude) - centerX) * scale) + screenX,
                (int) Math.round((worldY(location.latitude) - centerY) * scale) + screenY);
    }

    public LatLng fromScreenLocation(Point point) {
        double x = centerX + (point.x - screenX) / scale;
        double y = centerY + (point.y - screenY) / scale;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, x * 360 - 180);
    }

    /** Longitude as a fraction of the world's width, 0 at -180 degrees. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction of the world's height, 0 at the top. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
