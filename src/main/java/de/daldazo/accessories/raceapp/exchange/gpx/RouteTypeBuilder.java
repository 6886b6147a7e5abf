/*
 * Collects a name and a list of route points and builds a RouteType from them. addDataObjects
 * turns each DataObject into an unnamed waypoint through LatLngUtils, keeping the list order.
 */
package de.daldazo.accessories.raceapp.exchange.gpx;

import de.daldazo.accessories.raceapp.utils.LatLngUtils;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;

import java.util.ArrayList;
import java.util.List;

public class RouteTypeBuilder {
    private String name;
    private List<WaypointType> rtept;

    public RouteTypeBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public RouteTypeBuilder setRtept(List<WaypointType> rtept) {
        this.rtept = rtept;
        return this;
    }

    /**
     * A new list is built on each call, so it replaces any points set before instead of adding to
     * them.
     */
    public RouteTypeBuilder addDataObjects(List<DataObject> dataObjects) {
        rtept = new ArrayList<>(dataObjects.size());
        for (DataObject dataObject : dataObjects) {
            rtept.add(new WaypointTypeBuilder().
                    setPosition(LatLngUtils.getInstance().parseLatLng(dataObject)).createWaypointType());
        }
        return this;
    }

    /**
     * The builder's list itself is passed on, not a copy.
     */
    public RouteType createRouteType() {
        return new RouteType(name, rtept);
    }
}
