/*
 * Groups child features under a Folder element after the inherited Feature fields, and writes the
 * children in the order they were added.
 */
package de.daldazo.accessories.raceapp.exchange.kml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Folder extends Feature {

    private final List m_features = new ArrayList();

    public Folder() {

    }

    public void removeFeature(Feature feature) {
        if (feature != null) {
            m_features.remove(feature);
        }
    }

    public void addFeature(Feature feature) {
        if (feature != null) {
            // Unlike Document there is no duplicate check, so a feature added twice is written
            // twice.
            m_features.add(feature);
        }
    }

    @Override
    public String toKML() {
        String kml = "";
        kml += "<Folder>\n";
        kml += super.toKML();
        Iterator iter = m_features.iterator();
        while (iter.hasNext()) {
            // The raw list only ever receives Features, because addFeature is its only writer, so
            // this cast cannot fail.
            Feature cur = (Feature) iter.next();
            kml += cur.toKML();
        }
        kml += "</Folder>\n";
        return kml;
    }
}
