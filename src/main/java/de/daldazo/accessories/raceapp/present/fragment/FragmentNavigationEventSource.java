/*
 * Lets a package-private event source be given the sink that receives its navigation requests.
 */
package de.daldazo.accessories.raceapp.present.fragment;

interface FragmentNavigationEventSource {
    void setEventSink(FragmentNavigationEventSink eventSink);
}
