/*
 * Wraps the Feature fields and up to one LookAt, LineString and Point in a Placemark element,
 * writing them in that order and skipping any that are null.
 */
package de.daldazo.accessories.raceapp.exchange.kml;

public class Placemark extends Feature {

    private LookAt m_lookAt;
    private LineString m_lineString;
    /**
     * Each setter replaces the previous object, so a placemark holds at most one of each kind.
     */
    private Point m_point;

    public Placemark() {
    }

    public void setLookAt(LookAt lookAt) {
        this.m_lookAt = lookAt;
    }

    public void setLineString(LineString lineString) {
        m_lineString = lineString;
    }

    public void setPoint(Point point) {
        this.m_point = point;
    }

    @Override
    public String toKML() {
        String kml = "";
        kml += "<Placemark>\n";
        kml += super.toKML();
        if (m_lookAt != null) {
            kml += m_lookAt.toKML();
        }
        if (m_lineString != null) {
            kml += m_lineString.toKML();
        }
        if (m_point != null) {
            kml += m_point.toKML();
        }
        kml += "</Placemark>\n";
        return kml;
    }

}
