/*
 * Writes an IconStyle element: an optional id attribute, then scale and heading only when they
 * differ from 1.0 and 0.0, then the nested Icon if one was set.
 */
package de.daldazo.accessories.raceapp.exchange.kml;

public class IconStyle extends ObjectNode {

    private static final float DEFAULT_HEADING = 0.0f;
    private static final float DEFAULT_SCALE   = 1.0f;

    private Icon m_icon;

    // optional scale
    private float m_scale   = DEFAULT_SCALE;
    // optional heading
    private float m_heading = DEFAULT_HEADING;

    public IconStyle() {
    }

    public void setScale(float scale) {
        m_scale = scale;
    }

    public void setHeading(float heading) {
        m_heading = heading;
    }

    /**
     * Replaces any earlier icon because only one is held; passing null removes it from the output.
     */
    public void addIcon(Icon icon) {
        m_icon = icon;
    }

    @Override
    public String toKML() {
        String kml = "";
        kml += "<IconStyle";
        if (m_id != null) {
            kml += " id=\"" + getId() + "\"";
        }
        kml += ">\n";
        // Exact float comparison: setScale(1.5f) writes <scale>1.5</scale>, while setScale(1.0f)
        // writes nothing.
        if (m_scale != DEFAULT_SCALE) {
            kml += "<scale>" + m_scale + "</scale>\n";
        }
        if (m_heading != DEFAULT_HEADING) {
            kml += "<heading>" + m_heading + "</heading>\n";
        }
        if (m_icon != null) {
            kml += m_icon.toKML();
        }
        kml += "</IconStyle>\n";
        return kml;
    }
}
