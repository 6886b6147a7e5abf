package de.daldazo.mobile.graphengine.model;

/**
 * ChartType: The available types of charts which can be drawn in the panel class.
 */
public enum ChartType {LINE, FILLED_LINE, BAR}
