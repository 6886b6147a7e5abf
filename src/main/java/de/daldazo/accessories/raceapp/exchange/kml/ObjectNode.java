/*
 * Base of every KML node: it holds the optional id, and its toKML returns an empty string unless a
 * subclass overrides it.
 */
package de.daldazo.accessories.raceapp.exchange.kml;

abstract class ObjectNode {

    String m_id;

    public void setId(String id) {
        this.m_id = id;
    }

    String getId() {
        return m_id;
    }

    String toKML() {
        return "";
    }

}
