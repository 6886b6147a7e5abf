/*
 * Empty interface implemented by the analysis and recorder track catalog state classes.
 */
package de.daldazo.accessories.raceapp.present.state;

public interface TrackCatalogState {
}
