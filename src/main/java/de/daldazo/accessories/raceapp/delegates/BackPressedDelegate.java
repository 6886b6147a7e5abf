package de.daldazo.accessories.raceapp.delegates;

/**
 * Delegate that informs a Fragment, that the BackPressed Button was hit.
 */
public interface BackPressedDelegate {
    /**
     * Called by the host when the back button was pressed.
     */
    void onBackPress();
}
