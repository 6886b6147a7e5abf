package de.daldazo.accessories.raceapp.exchange.gpx;

import java.util.List;

/**
 * This represents a route on the GPS. It is just used to render the actual route
 * only, instead of the start or endpoint, which is defined as WP.
 * The documentation regarding GPX is unclear regarding the "why" and "when"
 * of this complexTypes.
 * So no idea, if this is the right choice.
 *
 * @see <a href="http://www.topografix.com/GPX/1/1/gpx.xsd">GPX 1.1 Schema Documentation</a>
 */
public class RouteType extends ObjectNode {
    /**
     * Renders as a GPX <rte> element. Only latitude and longitude of each point are written; point
     * names are dropped.
     */
    private String name;
    private List<WaypointType> rtept;

    public RouteType() {
    }

    /**
     * @InheritDoc
     * @return <rte>
     */
    @Override
    public String toGPX() {
        // Indentation: <rte> at one tab, its children at two. No line separator follows the
        // closing tag.
        final StringBuilder gpxBuilder = new StringBuilder().append("\t");
        gpxBuilder.append("<rte>").append(GPXComposer.LINESEPERATOR);

        // If no name is set, do not render it.
        if (name != null && !name.isEmpty()) {
            gpxBuilder.append("\t").append("\t");
            // Escape XML special characters in the name.
            String escapedName = name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            gpxBuilder.append("<name>").append(escapedName).append("</name>").append(GPXComposer.LINESEPERATOR);
        }

        // rtept must be non-null. An empty list yields an <rte> containing only the name.
        for (WaypointType waypointType : rtept) {
            gpxBuilder.append("\t").append("\t").
                    append("<rtept lat=\"").append(waypointType.getLatitude()).append("\" ").
                    append("lon=\"").append(waypointType.getLongitude()).append("\">").
                    append(GPXComposer.LINESEPERATOR).
                    append("\t").append("\t").
                    append("</rtept>").append(GPXComposer.LINESEPERATOR);
        }

        gpxBuilder.append("\t").append("</rte>");

        return gpxBuilder.toString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<WaypointType> getRtept() {
        return rtept;
    }

    public void setRtept(List<WaypointType> rtept) {
        this.rtept = rtept;
    }

    public RouteType(String name, List<WaypointType> rtept) {
        this.name = name;
        this.rtept = rtept;
    }
}
