/*
 * Gathers a latitude, a longitude and an optional name, then builds a WaypointType. Coordinates
 * that are never set stay 0.0 and the name stays null.
 */
package de.daldazo.accessories.raceapp.exchange.gpx;

import com.google.android.m4b.maps.model.LatLng;

public class WaypointTypeBuilder {
    private double latitude;
    private double longitude;
    private String name;

    public WaypointTypeBuilder setLatitude(double latitude) {
        this.latitude = latitude;
        return this;
    }

    public WaypointTypeBuilder setLongitude(double longitude) {
        this.longitude = longitude;
        return this;
    }

    public WaypointTypeBuilder setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Overwrites both coordinates at once from a LatLng, so it replaces any earlier setLatitude or
     * setLongitude.
     */
    public WaypointTypeBuilder setPosition(LatLng latLng) {
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
        return this;
    }

    public WaypointType createWaypointType() {
        return new WaypointType(latitude, longitude, name);
    }
}
