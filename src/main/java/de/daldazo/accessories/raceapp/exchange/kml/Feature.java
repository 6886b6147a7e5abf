/*
 * Common base of the Document, Folder and Placemark nodes: it holds the optional shared KML fields
 * and a list of style selectors, and its toKML writes them as child elements that subclasses
 * insert right after their own opening tag. Visibility and open start at 1 and are written only
 * when changed, while name, description and styleUrl are written only when non-null.
 */
package de.daldazo.accessories.raceapp.exchange.kml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class Feature extends ObjectNode {

    // Default value is 1
    private static final int DEFAULT_OPEN = 1;
    private static final int DEFAULT_VISIBILITY = 1;

    // name, visibility, description, styleUrl are optional
    private String               m_name          = null;
    private int                  m_visibility    = DEFAULT_VISIBILITY;
    private String               m_description   = null;
    private String               m_styleUrl      = null;
    private int                  m_open          = DEFAULT_OPEN;
    /**
     * Kept in insertion order and allows duplicates; the selectors are written after the scalar
     * fields.
     */
    private final List<StyleSelector> m_styleSelector = new ArrayList<StyleSelector>();

    Feature() {
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public int getVisibility() {
        return m_visibility;
    }

    public void setVisibility(int visibility) {
        m_visibility = visibility;
    }

    public String getDescription() {
        return m_description;
    }

    public void setDescription(String description) {
        m_description = description;
    }

    public String getStyleUrl() {
        return m_styleUrl;
    }

    public void setStyleUrl(String style) {
        m_styleUrl = style;
    }

    public int getOpen() {
        return m_open;
    }

    public void setOpen(int open) {
        m_open = open;
    }

    /**
     * List.remove drops only the first equal entry; a null argument is ignored.
     */
    public void removeStyleSelector(StyleSelector styleSelector) {
        if (styleSelector != null) {
            m_styleSelector.remove(styleSelector);
        }
    }

    public void addStyleSelector(StyleSelector styleSelector) {
        if (styleSelector != null) {
            m_styleSelector.add(styleSelector);
        }
    }

    @Override
    public String toKML() {
        StringBuilder kml = new StringBuilder();
        if (m_name != null) {
            // The ampersand is escaped first so the entities produced by the next two replacements
            // are not escaped again, e.g. "A<B & C" becomes "A&lt;B &amp; C".
            kml.append("<name>").append(m_name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</name>");
            // Uses the platform line separator, while the subclasses append "\n".
            kml.append(System.getProperty("line.separator"));
        }
        if (m_visibility != DEFAULT_VISIBILITY) {
            kml.append("<visibility>").append(m_visibility).append("</visibility>");
            kml.append(System.getProperty("line.separator"));
        }
        if (m_open != DEFAULT_OPEN) {
            kml.append("<open>").append(m_open).append("</open>");
            kml.append(System.getProperty("line.separator"));
        }
        if (m_description != null) {
            // The description is inserted unchanged, so any markup in it reaches the output as is.
            kml.append("<description>").append(m_description).append("</description>");
            kml.append(System.getProperty("line.separator"));
        }
        if (m_styleUrl != null) {
            // The hash prefix is added here, so callers pass the bare style id; "track" is written
            // as "#track".
            kml.append("<styleUrl>#").append(m_styleUrl).append("</styleUrl>");
            kml.append(System.getProperty("line.separator"));
        }

        Iterator<StyleSelector> iter = m_styleSelector.iterator();
        while (iter.hasNext()) {
            StyleSelector cur = iter.next();
            kml.append(cur.toKML());
        }

        return kml.toString();
    }
}
