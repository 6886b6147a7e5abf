package de.daldazo.accessories.raceapp.utils;

import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;

public class UnitConversions {

    /**
     * @param speedInKmh
     * @return speed in mph.
     */
    public static double convertKmhToMph(double speedInKmh) {
        // One mile is exactly 1.609344 km, so 100 km/h gives about 62.14 mph.
        return speedInKmh / 1.609344D;
    }

    /**
     * @param speedInMph
     * @return speed in km/h.
     */
    public static double convertMphToKmh(double speedInMph) {
        return speedInMph * 1.609344D;
    }

    /**
     * @param meters
     * @return distance in miles.
     */
    public static double convertMetersToMiles(double meters) {
        // The factor is about 1/1609.344, so 1000 m gives about 0.621 miles.
        return 0.000621371192D * meters;
    }

    /**
     * @param distance
     * @return distance in meters.
     */
    public static Double convertMilesToMeters(double distance) {
        return distance / 0.000621371192D;
    }

    /**
     * @param meters
     * @return distance in yards.
     */
    public static double convertMetersToYards(double meters) {
        // 1.0936 is rounded, so a round trip through yards only comes back close to the start
        // value, not exact.
        return 1.0936D * meters;
    }

    /**
     * @param distance
     * @return distance in meters.
     */
    public static Double convertYardsToMeters(double distance) {
        return distance / 1.0936D;
    }

    /**
     * One bar is about 14.504 psi. psi to bar uses 0.0689475729, which is only approximately its
     * inverse, so converting back and forth drifts slightly.
     */
    public static Double convertBarToPsi(double bars) {
        return bars * 14.504D;
    }

    public static Double convertPsiToBars(double psis) {
        return psis * 0.0689475729D;
    }

    /**
     * @param cachedDataObject
     * @param metricUnitMode   true - keep unchanged, false - convert to imperial unit system.
     */
    public static void convertUnitsIfNeeded(DataObject cachedDataObject, boolean metricUnitMode) {
        // Mutates the object in place. Only speed and the two pressure signals are converted,
        // matched ignoring case. In metric mode, and for any other signal, nothing changes. The
        // string value is rewritten from the converted double so both agree. Calling this twice
        // converts twice.
        if (!metricUnitMode) {
            String signalUrl = cachedDataObject.getUrl().getSignal();
            if ("DisplayedVehicleSpeed".equalsIgnoreCase(signalUrl)) {
                cachedDataObject.setDoubleValue(convertKmhToMph(cachedDataObject.getDoubleValue()));
                cachedDataObject.setStringValue(String.valueOf(cachedDataObject.getDoubleValue()));
            } else
                if ("BoostPressure".equalsIgnoreCase(signalUrl)
                    || "BrakingPressure".equalsIgnoreCase(signalUrl)) {
                cachedDataObject.setDoubleValue(convertBarToPsi(cachedDataObject.getDoubleValue()));
                cachedDataObject.setStringValue(String.valueOf(cachedDataObject.getDoubleValue()));
            }
        }
    }

    /**
     * @param value
     * @return m/s^2
     */
    public static float convertGtoMs2(float value) {
        // Uses 9.81, so 1 g gives 9.81 m/s^2.
        return value * 9.81F;
    }

    /**
     * @param value
     * @return g's.
     */
    public static float convertMs2toG(float value) {
        return value / 9.81F;
    }
}
