/*
 * Interpolates GPS fixes carried in DataObjects whose object value must be an android Location.
 * Position, speed, altitude and accuracy are blended linearly, either by time between two fixes or
 * by a target location's relative distance to them. Bearings go through a helper that takes the
 * shorter way round the 360-degree wrap. Results are new Locations or DataObjects with the
 * provider "interpolated", except in degenerate cases, where an input object is returned as it is.
 */
package de.daldazo.accessories.raceapp.utils;

import android.location.Location;

import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.GpsHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DataObjectUrl;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DeviceUrl;

public class CCLUtils {

    /**
     * Places timestamp between the two fixes by their DataObject timestamps, not by the Locations'
     * own times.
     */
    public static Location interpolateLocationAtTime(final long timestamp, final DataObject gpsLocation1, final DataObject gpsLocation2) {
        long gpsLocationTimestamp1 = gpsLocation1.getTimestamp();
        long gpsLocationTimestamp2 = gpsLocation2.getTimestamp();
        Location locationStruct1 = ((Location) gpsLocation1.getObjectValue());
        Location locationStruct2 = ((Location) gpsLocation2.getObjectValue());

        return interpolateLocationAtTime(timestamp, gpsLocationTimestamp1, gpsLocationTimestamp2, locationStruct1, locationStruct2);
    }

    private static Location interpolateLocationAtTime(final long timestamp, final long gpsLocationTimestamp1, final long gpsLocationTimestamp2, Location locationStruct1, Location locationStruct2) {
        Location result;
        // Example: fixes at 1000 and 2000 with timestamp 1250 give ratio 0.25, so latitudes 50.0
        // and 50.4 yield 50.1. A timestamp outside the pair is not clamped, so it extrapolates.
        long duration = gpsLocationTimestamp2 - gpsLocationTimestamp1;

        if (duration != 0) {
            double dt = (double) timestamp - (double) gpsLocationTimestamp1;
            double ratio = dt / (double) duration;

            double latitude = locationStruct1.getLatitude() + ratio * (locationStruct2.getLatitude() - locationStruct1.getLatitude());
            double longitude = locationStruct1.getLongitude() + ratio * (locationStruct2.getLongitude() - locationStruct1.getLongitude());

            double speed;

            // A negative speed on either side marks the speed as unknown, and -1 is kept instead
            // of a blended value.
            if (locationStruct1.getSpeed() < 0 || locationStruct2.getSpeed() < 0) {
                speed = -1;
            } else {
                speed = locationStruct1.getSpeed() + ratio * (locationStruct2.getSpeed() - locationStruct1.getSpeed());
            }

            // the interpolated course is applied to the result when both bearings are valid
            double bearing = Double.NaN;
            if (locationStruct1.getBearing() >= 0 && locationStruct2.getBearing() >= 0) {
                bearing = interpolatedCourseOfLocation1(locationStruct1, locationStruct2, ratio);
            }

            double altitude = locationStruct1.getAltitude() + ratio * (locationStruct2.getAltitude() - locationStruct1.getAltitude());
            double accuracy = locationStruct1.getAccuracy() + ratio * (locationStruct2.getAccuracy() - locationStruct1.getAccuracy());

            Location location = new Location("interpolated");

            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setSpeed((float) speed);
            location.setAltitude(altitude);
            location.setAccuracy((float) accuracy);
            if (!Double.isNaN(bearing)) {
                location.setBearing((float) bearing);
            }
            // The result's time is the requested timestamp, not an interpolation of the Locations'
            // times.
            location.setTime(timestamp);

            result = location;

        } else {
            // Equal timestamps return the first input Location object itself, not a copy, so
            // changes to the result also change that input.
            result = locationStruct1;
        }

        return result;
    }

    /**
     * Builds a DataObject for where location lies between the two fixes, weighting each field by
     * the distances from the fixes to location.
     */
    public static DataObject interpolateDataObjectWithLoc1(final DataObject gpsLocation1, final DataObject gpsLocation2, Location location) {
        DataObject resultObject;

        // distanceTo gives metres, and zero means the two fixes are at the same spot, which leaves
        // no usable distance ratio.
        double distanceGPSLocations = ((Location) gpsLocation1.getObjectValue()).distanceTo((Location) gpsLocation2.getObjectValue());

        if (distanceGPSLocations == 0) {
            DataObjectUrl url = gpsLocation1.getUrl();
            DeviceUrl deviceUrl = gpsLocation1.getDeviceUrl();

            // Averages in double and truncates back to long, and does the same for every other
            // field in this branch.
            long timestamp = (long) ((gpsLocation1.getTimestamp() + gpsLocation2.getTimestamp()) / 2.0);
            double distanctToLine = (gpsLocation1.getDoubleValue() + gpsLocation2.getDoubleValue()) / 2.0;

            double gpsLatitude = (((Location) gpsLocation1.getObjectValue()).getLatitude() + ((Location) gpsLocation2.getObjectValue()).getLatitude()) / 2.0;
            double gpsLongitude = (((Location) gpsLocation1.getObjectValue()).getLongitude() + ((Location) gpsLocation2.getObjectValue()).getLongitude()) / 2.0;
            long gpsTimestamp = (long) ((((Location) gpsLocation1.getObjectValue()).getTime() + ((Location) gpsLocation2.getObjectValue()).getTime()) / 2.0);
            double gpsSpeed;
            gpsSpeed = (((Location) gpsLocation1.getObjectValue()).getSpeed() + ((Location) gpsLocation2.getObjectValue()).getSpeed()) / 2.0;
            double gpsDirection = interpolatedCourseOfLocation1((Location) gpsLocation1.getObjectValue(), (Location) gpsLocation2.getObjectValue(), 0.5);

            double gpsAltitude = (((Location) gpsLocation1.getObjectValue()).getAltitude() + ((Location) gpsLocation2.getObjectValue()).getAltitude()) / 2.0;
            double gpsAccuracy = (((Location) gpsLocation1.getObjectValue()).getAccuracy() + ((Location) gpsLocation2.getObjectValue()).getAccuracy()) / 2.0;

            resultObject = createGeoLocationDataObject(url, deviceUrl, timestamp, distanctToLine, gpsLatitude, gpsLongitude, gpsTimestamp, gpsSpeed, gpsDirection, gpsAltitude, gpsAccuracy);
        } else {
            double dL1 = ((Location) gpsLocation1.getObjectValue()).distanceTo(location);
            double dL2 = ((Location) gpsLocation2.getObjectValue()).distanceTo(location);

            // When location coincides with a fix, that input DataObject is returned unchanged
            // rather than a new one.
            if (dL1 == 0) {
                resultObject = gpsLocation1;

            } else if (dL2 == 0) {
                resultObject = gpsLocation2;
            } else {
                // Example: location 30 m from the first fix and 10 m from the second gives frac
                // 0.75, three quarters of the way toward the second fix. The distances are not
                // projected onto the line between the fixes, but frac still lies between 0 and 1.
                double frac = dL1 / (dL1 + dL2);

                DataObjectUrl url = gpsLocation1.getUrl();
                DeviceUrl deviceUrl = gpsLocation1.getDeviceUrl();

                long timestamp = (long) (gpsLocation1.getTimestamp() + frac * (gpsLocation2.getTimestamp() - gpsLocation1.getTimestamp()));
                double distanctToLine = gpsLocation1.getDoubleValue() + frac * (gpsLocation2.getDoubleValue() - gpsLocation1.getDoubleValue());

                double gpsLatitude = ((Location) gpsLocation1.getObjectValue()).getLatitude() + frac * (((Location) gpsLocation2.getObjectValue()).getLatitude() - ((Location) gpsLocation1.getObjectValue()).getLatitude());
                double gpsLongitude = ((Location) gpsLocation1.getObjectValue()).getLongitude() + frac * (((Location) gpsLocation2.getObjectValue()).getLongitude() - ((Location) gpsLocation1.getObjectValue()).getLongitude());
                long gpsTimestamp = (long) (((Location) gpsLocation1.getObjectValue()).getTime() + frac * (((Location) gpsLocation2.getObjectValue()).getTime() - ((Location) gpsLocation1.getObjectValue()).getTime()));
                double gpsSpeed;
                gpsSpeed = ((Location) gpsLocation1.getObjectValue()).getSpeed() + frac * (((Location) gpsLocation2.getObjectValue()).getSpeed() - ((Location) gpsLocation1.getObjectValue()).getSpeed());
                double gpsDirection = interpolatedCourseOfLocation1((Location) gpsLocation1.getObjectValue(), (Location) gpsLocation2.getObjectValue(), frac);

                double gpsAltitude = ((Location) gpsLocation1.getObjectValue()).getAltitude() + frac * (((Location) gpsLocation2.getObjectValue()).getAltitude() - ((Location) gpsLocation1.getObjectValue()).getAltitude());
                double gpsAccuracy = ((Location) gpsLocation1.getObjectValue()).getAccuracy() + frac * (((Location) gpsLocation2.getObjectValue()).getAccuracy() - ((Location) gpsLocation1.getObjectValue()).getAccuracy());

                resultObject = createGeoLocationDataObject(url, deviceUrl, timestamp, distanctToLine, gpsLatitude, gpsLongitude, gpsTimestamp, gpsSpeed, gpsDirection, gpsAltitude, gpsAccuracy);
            }
        }

        return resultObject;
    }

    /**
     * Writes every passed field into a new Location, bearing included, and takes the string value
     * from GpsHandler.locationToSentence for that Location.
     */
    private static DataObject createGeoLocationDataObject(DataObjectUrl url, DeviceUrl deviceUrl, long timestamp, double distanctToLine, double gpsLatitude, double gpsLongitude, long gpsTimestamp, double gpsSpeed, double gpsDirection, double gpsAltitude, double gpsAccuracy) {
        Location location = new Location("interpolated");

        location.setAltitude(gpsAltitude);
        location.setLatitude(gpsLatitude);
        location.setLongitude(gpsLongitude);
        location.setAccuracy((float) gpsAccuracy);
        location.setSpeed((float) gpsSpeed);
        location.setBearing((float) gpsDirection);
        location.setTime(gpsTimestamp);

        String stringValue = GpsHandler.locationToSentence(location);

        // The result keeps the url and device url that the caller took from the first fix.
        return new DataObject(timestamp, deviceUrl, url, stringValue, distanctToLine, location);
    }


    /**
     * Bearings are in degrees. course2 gets 360 added or subtracted when that is closer to course1.
     * Example: 350 and 10 compare 20 against 340, so ratio 0.5 gives 360. The result is not wrapped
     * back into the range 0 to 360.
     */
    private static double interpolatedCourseOfLocation1(Location location1, Location location2, double ratio) {
        double interpolatedBearing;

        double course1 = location1.getBearing();
        double course2 = location2.getBearing();
        double modifiedCourseOfLocation2;
        // Shifts course2 by a full turn toward course1: down when course2 is larger, up otherwise.
        // Example: course1 10 and course2 350 give -10, whose gap of 20 beats 340, so ratio 0.5
        // yields 0.
        modifiedCourseOfLocation2 = course2 + 360;
        if (course2 > course1) {
            modifiedCourseOfLocation2 = course2 - 360;
        }


        // The shifted course is used only when it is strictly closer, so with equal gaps, such as
        // 0 and 180, the plain difference is kept.
        if (Math.abs(modifiedCourseOfLocation2 - course1) < Math.abs(course2 - course1)) {
            interpolatedBearing = course1 + ratio * (modifiedCourseOfLocation2 - course1);

        } else {
            interpolatedBearing = course1 + ratio * (course2 - course1);
        }

        return interpolatedBearing;
    }

    /**
     * Linear interpolation at timestamp t.
     */
    public static double interpolateValueAtTimestamp(final long t, final long t1, final long t2, double v1, double v2) {
        double v3;

        double dt;
        dt = t2 - t1;

        // Example: t1 0, t2 10, v1 2 and v2 4 give 3 at t 5, and extrapolate to 6 at t 20. Equal
        // t1 and t2 return v1 unchanged.
        if (dt != 0) {
            double dv = t - t1;
            double ratio = dv / dt;
            v3 = v1 + ratio * (v2 - v1);
        } else {
            v3 = v1;
        }

        return v3;
    }

    public static DataObject copyDataObject(final DataObject dataObject, final long timestamp) {
        Location locationStruct1 = ((Location) dataObject.getObjectValue());

        // Copies the Location with Location's copy constructor, so the new DataObject does not
        // share it with the original. Every other field is carried over, and only the timestamp
        // changes.
        Location location = new Location(locationStruct1);

        return new DataObject(timestamp, dataObject.getDeviceUrl(), dataObject.getUrl(), dataObject.getStringValue(), dataObject.getDoubleValue(), location);
    }

}
