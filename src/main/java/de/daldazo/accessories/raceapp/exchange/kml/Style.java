/*
 * A StyleSelector that writes a Style element with an optional id attribute, then its LineStyle
 * and IconStyle in that order if they are set; once attached to a Feature through
 * addStyleSelector, it is emitted inside that feature after styleUrl.
 */
package de.daldazo.accessories.raceapp.exchange.kml;

public class Style extends StyleSelector {

    private LineStyle m_lineStyle;
    private IconStyle m_iconStyle;

    public Style() {
    }

    public void setLineStyle(LineStyle lineStyle) {
        m_lineStyle = lineStyle;
    }

    public LineStyle getLineStyle() {
        return m_lineStyle;
    }

    public void setIconStyle(IconStyle iconStyle) {
        m_iconStyle = iconStyle;
    }

    public IconStyle getIconStyle() {
        return m_iconStyle;
    }

    @Override
    public String toKML() {
        String kml = "";
        kml += "<Style";
        // The id lets a feature's styleUrl refer to this style, since Feature writes that value
        // with a hash prefix.
        if (m_id != null) {
            kml += " id=\"" + getId() + "\"";
        }
        kml += ">\n";
        if (m_lineStyle != null) {
            kml += m_lineStyle.toKML();
        }
        if (m_iconStyle != null) {
            kml += m_iconStyle.toKML();
        }
        kml += "</Style>\n";
        return kml;
    }

}
