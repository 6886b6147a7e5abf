/*
 * Writes a LineStyle element with width and color; unlike the other nodes, both are always written
 * even at their defaults, and no id attribute is emitted.
 */
package de.daldazo.accessories.raceapp.exchange.kml;

public class LineStyle extends ObjectNode {

    private static final String DEFAULT_COLOR = "73FF0000";
    private static final int    DEFAULT_WIDTH = 7;

    private int    m_width = DEFAULT_WIDTH;
    private String m_color = DEFAULT_COLOR;

    public LineStyle() {
    }

    public int getWidth() {
        return m_width;
    }

    public void setWidth(int width) {
        m_width = width;
    }

    public String getColor() {
        return m_color;
    }

    public void setColor(String color) {
        m_color = color;
    }

    @Override
    public String toKML() {
        String kml = "";
        kml += "<LineStyle>\n";
        kml += "<width>" + m_width + "</width>\n";
        // The color string is inserted as given, with no format check.
        kml += "<color>" + m_color + "</color>\n";
        kml += "</LineStyle>\n";
        return kml;
    }

}
