/*
 * Writes an Icon element with an optional id attribute and an href; the href starts as a built-in
 * default image link until setHref replaces it.
 */
package de.daldazo.accessories.raceapp.exchange.kml;

public class Icon extends ObjectNode {

    private static final String DEFAULT_ICON_HREF = "http://maps.gstatic.com/mapfiles/ms2/micons/blue-dot.png";

    // href is required
    private String m_href = DEFAULT_ICON_HREF;

    public Icon() {
    }

    public void setHref(String href) {
        this.m_href = href;
    }

    @Override
    public String toKML() {
        String kml = "";
        kml += "<Icon";
        // The id attribute appears only after setId was called with a non-null value.
        if (m_id != null) {
            kml += " id=\"" + getId() + "\"";
        }
        kml += ">\n";
        kml += "<href>" + m_href + "</href>\n";
        kml += "</Icon>\n";
        return kml;
    }

}
