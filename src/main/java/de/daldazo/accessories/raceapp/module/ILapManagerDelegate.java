/*
 * Callbacks that report when a lap or sector starts or finishes; each one carries a time value,
 * the Marker involved and a DataObject.
 */
package de.daldazo.accessories.raceapp.module;

import de.daldazo.accessories.raceapp.store.volatiles.Marker;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;

public interface ILapManagerDelegate {
	
	public void hasFinishedLapAt(long lapTime, Marker marker, DataObject dataObject);
	public void hasStartedLapAt(long timestamp, Marker marker, DataObject dataObject);
	public void hasFinishedSectorAt(long sectorTime, Marker marker, DataObject dataObject);
	public void hasStartedSectorAt(long currentSectorTime, Marker marker, DataObject dataObject);

}
