/*
 * Marks the node types a Feature accepts as style selectors; Style is one of them.
 */
package de.daldazo.accessories.raceapp.exchange.kml;

abstract class StyleSelector extends ObjectNode {
}
