/*
 * Receives the backward and forward navigation requests that a FragmentNavigationEventSource
 * passes on.
 */
package de.daldazo.accessories.raceapp.present.fragment;

public interface FragmentNavigationEventSink {
    void navigateBackward();
    void navigateForward();
}
