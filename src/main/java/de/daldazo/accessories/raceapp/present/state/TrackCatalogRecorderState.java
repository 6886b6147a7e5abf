/*
 * Empty TrackCatalogState implementation for recording, declaring no members or behavior.
 */
package de.daldazo.accessories.raceapp.present.state;

public class TrackCatalogRecorderState implements TrackCatalogState {

}
