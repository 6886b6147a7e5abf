package de.daldazo.accessories.raceapp.exchange.gpx;

/**
 * Abstract class that represents an interface to an entity type of the GPX schema.
 * @see <a href="http://www.topografix.com/GPX/1/1/gpx.xsd">GPX 1.1 Schema Documentation</a>
 */
abstract class ObjectNode {
    /**
     * Optional identifier; RouteType.toGPX does not write it into the output.
     */
    private String mId;

    public void setId(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    /**
     * Abstract function to parse the object tree to a variation of GPX strings.
     *
     * @return String Should always be a node in a valid GPX schema.
     */
    public abstract String toGPX();
}
