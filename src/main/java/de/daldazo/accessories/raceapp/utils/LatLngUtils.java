/*
 * Converts between map LatLng values, Android Location objects and DataObject messages carrying a
 * position. A single lazily created instance builds bounds around a list of points, projects a
 * point to screen pixels, and parses a DataObject whose value is a Location or a text sentence
 * handed to GpsHandler.sentenceToLocation. The LatLng and rotation parsers both start from
 * parseLocation.
 */
package de.daldazo.accessories.raceapp.utils;

import android.graphics.Point;
import android.location.Location;

import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;

import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.GpsHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;

import java.util.List;

public class LatLngUtils {
    
    private static LatLngUtils instance;

    private LatLngUtils(){
    }

    public static LatLngUtils getInstance() {
        if (instance == null) {
            instance = new LatLngUtils();
        }
        return instance;
    }

    public LatLngBounds generateBoundsFromList(List<LatLng> list) {
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        for (LatLng l : list) {
            b.include(l);
        }
        return b.build();
    }

    /**
     * Longitude grows x, latitude is flipped so larger latitudes get smaller y, the container
     * sizes act as offsets and the int cast truncates. E.g. width 10, longitude 13.5, minLon 13.0,
     * ratio 100 gives x = 10 + 50 = 60; maxLat 52.75 and latitude 52.5 give y = height + 25.
     */
    public Point getPoint(LatLng l, final int mContainerW, final int mContainerH, final double minLon, final double maxLat, final double viewLapRatio) {
        int x = (int) (mContainerW + (l.longitude - minLon) * viewLapRatio);
        int y = (int) (mContainerH + (maxLat - l.latitude) * viewLapRatio);
        return new Point(x, y);
    }

    /**
     * An object value of any other type yields null; a null object value falls back to the string
     * value.
     */
    Location parseLocation(DataObject lo) {
        Location l = null;
        Object objectValue = lo.getObjectValue();
        if (objectValue != null) {
            if (objectValue instanceof Location) {
                l = (Location) objectValue;
            } else if (objectValue instanceof String) {
                l = GpsHandler.sentenceToLocation((String) objectValue);
            }

        } else {
            l = GpsHandler.sentenceToLocation(lo.getStringValue());
        }
        return l;
    }

    public LatLng parseLatLng(DataObject lo) {
        LatLng latLng = null;
        Location l = parseLocation(lo);
        // This second attempt covers object values of an unexpected type by parsing the string
        // value instead.
        if (l == null && lo.getStringValue() != null) {
            l = GpsHandler.sentenceToLocation(lo.getStringValue());
        }
        if (l != null) {
            latLng = parseLatLng(l);
        }
        return latLng;
    }

    public float parseRotation(DataObject lo) {
        Location l = parseLocation(lo);
        return l.getBearing();
    }


    public LatLng parseLatLng(Location l) {
        return new LatLng(l.getLatitude(), l.getLongitude());
    }


    /**
     * Null arguments throw NullPointerException when unboxed for the setters.
     */
    public Location parseLocation(Double latitude, Double longitude) {

        Location l = new Location("START");
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        return l;
    }


}
