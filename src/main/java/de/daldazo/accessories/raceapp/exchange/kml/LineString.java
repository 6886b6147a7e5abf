package de.daldazo.accessories.raceapp.exchange.kml;

/**
 * Container for line strings
 */
public class LineString extends ObjectNode {

    private static final int DEFAULT_EXTRUDE = 0;
    private static final int DEFAULT_TESSELLATE = 0;
    private static final String DEFAULT_ALTITUDEMODE = "clampToGround";

    /**
     * All coordinates of the line, stored in one array
     */
    /* required */
    private double[] m_coordinates;
    /**
     * If the LineString's <altitudeMode> is clampedToGround, setting <extrude> to 1
     * will connect the line to the ground with curtains or walls.
     */
    /* optional */
    private int m_extrude = DEFAULT_EXTRUDE;
    /**
     * Line string is connected to the terrain
     */
    /* optional */
    private int m_tessellate = DEFAULT_TESSELLATE;
    /**
     * Specifies where the ccordinates are releative to
     */
    /* optional */
    private String m_altitudeMode = DEFAULT_ALTITUDEMODE;

    /**
     * Creates a container for a LineString
     */
    public LineString() {
    }

    /**
     * Sets the extrude flag
     */
    public void setExtrude(int extrude) {
        m_extrude = extrude;
    }

    /**
     * Sets the tessellate flag
     */
    public void setTessellate(int tessellate) {
        m_tessellate = tessellate;
    }

    /**
     * Sets the altitudeMode flag
     */
    public void setAltitudeMode(String altitudeMode) {
        m_altitudeMode = altitudeMode;
    }

    /**
     * Sets the coordinates that represents the LineString
     */
    public void setCoordinates(double[] coordinates) {
        // The caller's array is kept by reference, not copied. Its length must be a multiple of
        // three.
        m_coordinates = coordinates;
    }

    /**
     * returns m_coordinates as KML
     */
    String getCoordinates() {
        StringBuilder coordStr = new StringBuilder();
        // Each tuple gets its own line, followed by a space, which KML treats as the tuple
        // separator.
        coordStr.append(KMLComposer.LINESEPERATOR);
        // Steps three values at a time. A length that is not a multiple of three makes i + 1 or i
        // + 2 run past the end and throw. For example, {8.1, 52.3, 0} yields "8.1,52.3,0.0 ".
        for (int i = 0; i < m_coordinates.length; i = i + 3) {
            coordStr.append(m_coordinates[i]);
            coordStr.append(",");
            coordStr.append(m_coordinates[i + 1]);
            coordStr.append(",");
            coordStr.append(m_coordinates[i + 2]);
            coordStr.append(" ");
            coordStr.append(KMLComposer.LINESEPERATOR);
        }
        return coordStr.toString();
    }

    @Override
    public String toKML() {
        StringBuilder kml = new StringBuilder();
        kml.append("<LineString>");
        kml.append(KMLComposer.LINESEPERATOR);

        // Extrude and tessellate are written only when they are non-zero.
        if (m_extrude != DEFAULT_EXTRUDE) {
            kml.append("<extrude>").append(m_extrude).append("</extrude>");
            kml.append(KMLComposer.LINESEPERATOR);
        }

        if (m_tessellate != DEFAULT_TESSELLATE) {
            kml.append("<tessellate>").append(m_tessellate).append("</tessellate>");
            kml.append(KMLComposer.LINESEPERATOR);
        }
        // identity check against the default instance
        if (m_altitudeMode != DEFAULT_ALTITUDEMODE) {
            // An equal but distinct String, such as one built at runtime, is still written. The
            // literal "clampToGround" is interned and is omitted.
            kml.append("<altitudeMode>").append(m_altitudeMode).append("</altitudeMode>");
            kml.append(KMLComposer.LINESEPERATOR);
        }

        // Without coordinates, the LineString is written with no coordinates element.
        if (m_coordinates != null) {
            kml.append("<coordinates>").append(getCoordinates()).append("</coordinates>");
            kml.append(KMLComposer.LINESEPERATOR);
        }
        kml.append("</LineString>");
        kml.append(KMLComposer.LINESEPERATOR);
        return kml.toString();
    }
}
