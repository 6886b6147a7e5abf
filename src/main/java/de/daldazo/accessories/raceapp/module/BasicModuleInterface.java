package de.daldazo.accessories.raceapp.module;

import java.util.ArrayList;

/**
 * Common contract for modules: visibility, playback control, time updates and the signal names
 * each module needs.
 */
public interface BasicModuleInterface {

    /**
     * This method will bring the module to front.
     */
    void bringToFront();

    /**
     * Implements this method to bring something to background.
     */
    void bringToBackground();

    /**
     * It will start something.
     */
    void start();

    /**
     * Implements this method to pause something.
     */
    void pause();

    /**
     * timestamp is an int here, while setCurrentTime takes a long.
     */
    void seekTo(int timestamp);

    /**
     * This method needs to be called, to destroy something.
     */
    void destroy();

    /**
     * @return <code>true</code> in case the module is visible, <code>false</code> in other case.
     */
    boolean isVisible();

    /**
     * Please implement this method to notfy this module, that there is a new time.
     *
     * @param currentTime The actual time
     */
    void setCurrentTime(long currentTime);

    /**
     * List which contains the needed signals.
     *
     * @return The signal list for the module.
     */
    ArrayList<String> getSignalListForModule();
}
