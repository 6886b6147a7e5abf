/*
 * Default AccelerationState whose unit is -1, which matches neither declared code, and whose
 * subscribe returns null; the distance and speed states override both.
 */
package de.daldazo.accessories.raceapp.present.state;

import de.daldazo.accessories.raceapp.present.view.DragBarView;
import de.daldazo.accessories.raceapp.utils.DataObjectMap;

public class BasicAccelerationState implements AccelerationState {
    @Override
    public int getUnit() {
        return -1;
    }

    @Override
    public DataObjectMap subscribe(DragBarView dragBar) {
        return null;
    }
}
