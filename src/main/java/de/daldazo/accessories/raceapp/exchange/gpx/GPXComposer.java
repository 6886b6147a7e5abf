package de.daldazo.accessories.raceapp.exchange.gpx;

import de.daldazo.accessories.raceapp.BuildConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Composes a GPX 1.1 document. The schema wants all waypoints before the routes, so each kind
 * keeps its own list, in the order added.
 *
 * @see <a href="http://www.topografix.com/GPX/1/1/gpx.xsd">GPX 1.1 Schema Documentation</a>
 */
public class GPXComposer {
    public static final String LINESEPERATOR = System.getProperty("line.separator");

    private final List<WaypointType> waypoints = new ArrayList<>();
    private final List<RouteType> routes = new ArrayList<>();

    public void add(WaypointType waypoint) {
        waypoints.add(waypoint);
    }

    public void add(RouteType route) {
        routes.add(route);
    }

    /**
     * @return the whole document, starting with the XML declaration
     */
    public String toGPX() {
        StringBuilder gpx = new StringBuilder();
        gpx.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(LINESEPERATOR);
        gpx.append("<gpx version=\"1.1\" creator=\"").append(BuildConfig.APPLICATION_ID).append("\"")
                .append(" xmlns=\"http://www.topografix.com/GPX/1/1\"")
                .append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
                .append(" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">")
                .append(LINESEPERATOR);
        for (WaypointType waypoint : waypoints) {
            gpx.append(waypoint.toGPX()).append(LINESEPERATOR);
        }
        for (RouteType route : routes) {
            gpx.append(route.toGPX()).append(LINESEPERATOR);
        }
        gpx.append("</gpx>").append(LINESEPERATOR);
        return gpx.toString();
    }
}
