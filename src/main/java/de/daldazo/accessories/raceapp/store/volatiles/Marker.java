/*
 * Holds a marker's type, check type and Android Location, and bases equality on the type plus the
 * location's latitude, longitude and bearing, so markers at the same spot and heading compare
 * equal whatever their check type.
 */
package de.daldazo.accessories.raceapp.store.volatiles;

import android.location.Location;

/**
 * Marker with type and location.
 */
public class Marker {

    public enum MarkerType {
        START,
        DISTANZ_FINISH,
        RUNDKURS_FINISH
    }
    
    public enum CheckType {
        CHECK_LAT,
        CHECK_LON
    }
    
    public MarkerType type;
    public Location location;
    public CheckType checkType;
    
    public MarkerType getType() {
        return type;
    }
    
    public void setType(MarkerType type) {
        this.type = type;
    }
    
    @Override
    public boolean equals(Object o) {

        if (o == null) {
            return false;
        } else if (o instanceof Marker) {
            // Enum types compare by identity and the coordinates by Double and Float equals; both
            // markers need a non-null location.
            if (((Marker) o).type == type &&
                    ((Marker) o).getLatitude().equals(getLatitude()) &&
                    ((Marker) o).getLongitude().equals(getLongitude()) &&
                    ((Marker) o).getDirection().equals(getDirection())) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal markers hash alike; a null type counts as 0.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + getLatitude().hashCode();
        result = 31 * result + getLongitude().hashCode();
        result = 31 * result + getDirection().hashCode();
        return result;
    }

    public Double getLongitude() {
        return location.getLongitude();
    }

    public Double getLatitude() {
        return location.getLatitude();
    }

    public Float  getDirection () {
        return location.getBearing();
    }
}
