/*
 * Declares two unit codes, a getter for a mode's unit and a factory for the subscription map that
 * drives a drag bar view.
 */
package de.daldazo.accessories.raceapp.present.state;

import de.daldazo.accessories.raceapp.present.view.DragBarView;
import de.daldazo.accessories.raceapp.utils.DataObjectMap;

public interface AccelerationState {
    int UNIT_KMH = 1;
    int UNIT_DISTANCE = 2;

    int getUnit();

    DataObjectMap subscribe(DragBarView dragBar);
}
