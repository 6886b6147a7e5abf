package de.daldazo.accessories.raceapp.exchange.gpx;

/**
 * A point of the GPX schema. On its own it renders as a <wpt> element; inside a route RouteType
 * writes only its coordinates.
 *
 * @see <a href="http://www.topografix.com/GPX/1/1/gpx.xsd">GPX 1.1 Schema Documentation</a>
 */
public class WaypointType extends ObjectNode {
    private final double latitude;
    private final double longitude;
    private final String name;

    public WaypointType(double latitude, double longitude, String name) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * @return <wpt>, indented like RouteType's <rte>
     */
    @Override
    public String toGPX() {
        final StringBuilder gpxBuilder = new StringBuilder().append("\t");
        gpxBuilder.append("<wpt lat=\"").append(latitude).append("\" lon=\"").append(longitude).append("\">")
                .append(GPXComposer.LINESEPERATOR);
        if (name != null && !name.isEmpty()) {
            String escapedName = name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            gpxBuilder.append("\t").append("\t").append("<name>").append(escapedName).append("</name>")
                    .append(GPXComposer.LINESEPERATOR);
        }
        gpxBuilder.append("\t").append("</wpt>");
        return gpxBuilder.toString();
    }
}
