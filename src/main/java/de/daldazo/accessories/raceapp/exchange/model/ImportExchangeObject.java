/*
 * Mutable holder that pairs one imported lap with the list of data objects belonging to it. Both
 * constructors and the setters store the given references as they are, and either may be null.
 */
package de.daldazo.accessories.raceapp.exchange.model;

import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;

import java.util.List;

public class ImportExchangeObject {

	private ImportLap lap;
	private List<DataObject> dataObjectList;

	public ImportExchangeObject() {
		super();
	}

	public ImportExchangeObject(final ImportLap lap,
			final List<DataObject> dataObjectList) {
		super();
		this.lap = lap;
		this.dataObjectList = dataObjectList;
	}

	public ImportLap getLap() {
		return lap;
	}

	public void setLap(final ImportLap lap) {
		this.lap = lap;
	}

	public List<DataObject> getDataObjectList() {
		return dataObjectList;
	}

	public void setDataObjectList(final List<DataObject> dataObjectList) {
		this.dataObjectList = dataObjectList;
	}

}
