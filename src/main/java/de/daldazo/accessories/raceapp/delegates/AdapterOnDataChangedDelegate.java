package de.daldazo.accessories.raceapp.delegates;

/**
 * Delegate that notifies the View that the underlying data changed and the view needs
 * to be updated.
 */
public interface AdapterOnDataChangedDelegate {

    /**
     * Called after the backing data changed so the view can redraw.
     */
    void onDataChanged();

}
