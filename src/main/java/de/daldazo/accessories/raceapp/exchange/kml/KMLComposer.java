package de.daldazo.accessories.raceapp.exchange.kml;

/**
 * Composes a KML 2.2 document around one root feature.
 *
 * @see <a href="http://schemas.opengis.net/kml/2.2.0/ogckml22.xsd">KML 2.2 Schema</a>
 */
public class KMLComposer {
    public static final String LINESEPERATOR = System.getProperty("line.separator");

    private Feature rootFeature;

    public void setRootFeature(Feature rootFeature) {
        this.rootFeature = rootFeature;
    }

    /**
     * @return the whole document, starting with the XML declaration; without a root feature the
     * kml element is empty
     */
    public String toKML() {
        StringBuilder kml = new StringBuilder();
        kml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(LINESEPERATOR);
        kml.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">").append(LINESEPERATOR);
        if (rootFeature != null) {
            kml.append(rootFeature.toKML());
        }
        kml.append("</kml>").append(LINESEPERATOR);
        return kml.toString();
    }
}
