/*
 * Speed mode for the drag bar. getUnit reports UNIT_KMH, and subscribe registers PedalForce and
 * DisplayedVehicleSpeed and binds the speed entry to the given drag bar; it adds no TripOdometer
 * entry.
 */
package de.daldazo.accessories.raceapp.present.state;

import de.daldazo.accessories.raceapp.present.view.BasicInstrumentView;
import de.daldazo.accessories.raceapp.present.view.DragBarView;
import de.daldazo.accessories.raceapp.utils.DataObjectMap;

public class AccelerationSpeedState extends BasicAccelerationState implements AccelerationState {

    @Override
    public int getUnit() {
        return UNIT_KMH;
    }

    @Override
    public DataObjectMap subscribe(final DragBarView dragBar) {
        return new DataObjectMap<String, Integer, BasicInstrumentView>() {{
            put("PedalForce", -1, null, Integer.class);
            put("DisplayedVehicleSpeed", -1, dragBar, Integer.class);
        }};
    }
}
