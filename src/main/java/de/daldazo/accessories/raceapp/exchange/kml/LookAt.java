/*
 * Describes a camera view for a Placemark and writes it as a LookAt element; every numeric field
 * is written on each call, so unset values still appear with their defaults, while altitudeMode is
 * written only under a condition.
 */
package de.daldazo.accessories.raceapp.exchange.kml;

public class LookAt extends ObjectNode {

    private static final int DEFAULT_ALTITUDE = 0;
    private static final int DEFAULT_RANGE = 200;
    private static final int DEFAULT_TILT = 0;
    private static final int DEFAULT_HEADING = 0;
    private static final String DEFAULT_ALTITUDEMODE = "clampToGround";

    /* required, no default value */
    private double m_longitude;
    private double m_latitude;
    /* optional */
    private double m_altitude = DEFAULT_ALTITUDE;
    private String m_altitudeMode = DEFAULT_ALTITUDEMODE;
    /**
     * The integer defaults widen to double, so an untouched range is written as
     * <range>200.0</range>.
     */
    private double m_range = DEFAULT_RANGE;
    private double m_tilt = DEFAULT_TILT;
    private double m_heading = DEFAULT_HEADING;

    public LookAt() {
    }

    public void setLongitude(double longitude) {
        this.m_longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.m_latitude = latitude;
    }

    public void setAltitude(double altitude) {
        this.m_altitude = altitude;
    }

    public void setRange(double range) {
        this.m_range = range;
    }

    public void setTilt(double tilt) {
        this.m_tilt = tilt;
    }

    public void setHeading(double heading) {
        this.m_heading = heading;
    }

    public void setAltitudeMode(String altitudeMode) {
        this.m_altitudeMode = altitudeMode;
    }

    @Override
    public String toKML() {
        String kml = "";
        kml += "<LookAt>\n";
        // Values go through Double.toString, so very small or large numbers appear in exponent
        // form, e.g. a tilt of 0.0001 becomes 1.0E-4.
        kml += "<longitude>" + m_longitude + "</longitude>\n";
        kml += "<latitude>" + m_latitude + "</latitude>\n";
        kml += "<altitude>" + m_altitude + "</altitude>\n";
        kml += "<range>" + m_range + "</range>\n";
        kml += "<tilt>" + m_tilt + "</tilt>\n";
        kml += "<heading>" + m_heading + "</heading>\n";
        if (m_altitudeMode != DEFAULT_ALTITUDEMODE) {
            kml += "<altitudeMode>" + m_altitudeMode + "</altitudeMode>\n";
        }
        kml += "</LookAt>\n";
        return kml;
    }
}
