/*
 * Writes a Point element with an optional id attribute and its coordinate list; the coordinates
 * start as {0.0, 0.0}, and setCoordinates swaps in the caller's array.
 */
package de.daldazo.accessories.raceapp.exchange.kml;

public class Point extends ObjectNode {

    private static final String DEFAULT_ALTITUDEMODE = "clampToGround";

    /* required */
    private double[] m_coordinates = new double[2];

    /* optional */
    private final String m_altitudeMode = DEFAULT_ALTITUDEMODE;

    public Point() {
    }

    public void setCoordinates(double[] coordinates) {
        this.m_coordinates = coordinates;
    }

    String getCoordinates() {
        String coordStr = "";
        // Separators alternate per value: a comma after each even index and a space after each odd
        // one, with none after the last, so {8.1, 49.0, 8.2, 49.1} yields "8.1,49.0 8.2,49.1".
        for (int i = 0; i < m_coordinates.length; ++i) {
            coordStr += m_coordinates[i];
            if (i < m_coordinates.length - 1) {
                if (i % 2 == 1) {
                    coordStr += " ";
                } else {
                    coordStr += ",";
                }
            }
        }

        return coordStr;
    }

    @Override
    public String toKML() {
        String kml = "";
        kml += "<Point";
        if (m_id != null) {
            kml += " id=\"" + getId() + "\"";
        }
        kml += ">\n";
        if (m_altitudeMode != DEFAULT_ALTITUDEMODE) {
            kml += "<altitudeMode>" + m_altitudeMode + "</altitudeMode>\n";
        }
        // setCoordinates(null) drops the coordinates element entirely.
        if (m_coordinates != null) {
            kml += "<coordinates>" + getCoordinates() + "</coordinates>\n";
        }
        kml += "</Point>\n";
        return kml;
    }

}
