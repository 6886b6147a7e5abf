/*
 * Root KML container that writes a Document element holding the inherited Feature fields, then
 * each child feature's KML in insertion order, so nested Folders and Placemarks form the tree the
 * export task renders.
 */
package de.daldazo.accessories.raceapp.exchange.kml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Document extends Feature {

    private final List<Feature> m_features = new ArrayList<>();

    public Document() {
    }

    public void removeFeature(Feature feature) {
        if (feature != null) {
            m_features.remove(feature);
        }
    }

    public void addFeature(Feature feature) {
        if (feature != null) {
            // Features already present by equals are skipped, so adding the same Folder twice does
            // not emit it twice.
            if(!m_features.contains(feature)) {
                m_features.add(feature);
            }
        }
    }

    @Override
    public String toKML() {
        String kml = "";
        kml += "<Document>\n";
        kml += super.toKML();
        Iterator<Feature> iterator = m_features.iterator();
        while (iterator.hasNext()) {
            Feature cur = iterator.next();
            kml += cur.toKML();
        }
        kml += "</Document>\n";
        return kml;
    }
}
