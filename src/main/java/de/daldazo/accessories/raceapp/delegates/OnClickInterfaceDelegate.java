/*
 * Click handler for a track entry in the track catalog; it chooses the next screen from the
 * catalog state and the current connections. In analysis state it opens the track's recording
 * view. Otherwise it opens the lap recorder only when both GPS and the vehicle box report
 * connected, and if not, it shows a toast naming what is missing. Track, context and state are
 * fields with setters, so one instance can be pointed at another track.
 */
package de.daldazo.accessories.raceapp.delegates;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.view.View;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.manager.ConnectionManager;
import de.daldazo.accessories.raceapp.present.fragment.LapRecorderFragment;
import de.daldazo.accessories.raceapp.present.fragment.TrackRecordingFragment;
import de.daldazo.accessories.raceapp.present.state.TrackCatalogAnalysisState;
import de.daldazo.accessories.raceapp.present.state.TrackCatalogState;
import de.daldazo.accessories.raceapp.store.model.Track;
import de.daldazo.accessories.raceapp.utils.ViewUtils;

/**
 * Basic handling of the click on Tracks in Trackcatalog.
 * Opens the recorded track in analysis mode, otherwise starts the lap recorder
 * if GPS and vehicle are connected.
 */
public class OnClickInterfaceDelegate implements View.OnClickListener {

    private TrackCatalogState state;
    private Track track;
    /**
     * Must be an Activity, because onClick casts it to get the FragmentManager.
     */
    private Context context;

    public OnClickInterfaceDelegate(Track track, Context context, TrackCatalogState state) {
        this.track = track;
        this.context = context;
        this.state = state;
    }

    public Track getTrack() {
        return track;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public TrackCatalogState getState() {
        return state;
    }

    public void setState(TrackCatalogState state) {
        this.state = state;
    }

    public void setTrack(Track track) {
        this.track = track;
    }

    @Override
    public void onClick(View v) {
        // The state is checked before any connection, so a recorded track opens for analysis even
        // when nothing is connected.
        if (state instanceof TrackCatalogAnalysisState) {
            FragmentManager fragmentManager = ((Activity) context).getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.llMain, TrackRecordingFragment.getInstance(track), TrackRecordingFragment.class.getSimpleName());
            // Adding to the back stack lets the back button return to the catalog.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else if (ConnectionManager.getInstance().isGpsConnected(true) && ConnectionManager.getInstance().isLogBoxConnected()) {
            FragmentManager fragmentManager = ((Activity) context).getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.llMain, LapRecorderFragment.getInstance(track), LapRecorderFragment.class.getSimpleName());
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else {
            StringBuilder message = new StringBuilder();
            if (!ConnectionManager.getInstance().isGpsConnected(true)) {
                message.append(RApp.getStringText(R.string.track_catalog_no_gps));
            }
            // The separator is added only when both connections are missing. For example, with
            // neither connected, the toast reads the no-GPS text, then " &", a line break, then
            // the no-vehicle text.
            if (!ConnectionManager.getInstance().isLogBoxConnected() && !ConnectionManager.getInstance().isGpsConnected(true)) {
                message.append(" &\n");
            }
            if (!ConnectionManager.getInstance().isLogBoxConnected()) {
                message.append(RApp.getStringText(R.string.track_catalog_no_vehicle_connection));
            }

            ViewUtils.displayToast(RApp.getInstance(), message.toString());
        }
    }


}
