/*
 * Presents the main menu of six image buttons and launches a different activity for each one.
 * onCreateView inflates the layout and looks up the buttons. onViewCreated prepares them and
 * registers this fragment as their single click listener, and onClick dispatches on the clicked
 * view's id. A click first disables every button and onResume turns them all back on, so the menu
 * accepts one tap at a time until the fragment comes back to the foreground.
 */
package de.daldazo.accessories.raceapp.present.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.present.activity.CockpitDashboardActivity;
import de.daldazo.accessories.raceapp.present.activity.HelpActivity;
import de.daldazo.accessories.raceapp.present.activity.ProgressActivity;
import de.daldazo.accessories.raceapp.present.activity.SettingsActivity;
import de.daldazo.accessories.raceapp.present.state.TrackCatalogAnalysisState;
import de.daldazo.accessories.raceapp.present.state.TrackCatalogRecorderState;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.FontUtils;
import de.daldazo.accessories.raceapp.utils.ViewUtils;

/**
 * This class implements navigation and provides OnClick-Listeners for
 * them. The main menu navigation is implemented here.
 *
 */
public class MainFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = MainFragment.class.getSimpleName();

    /**
     * Returns a new instance on each call; no arguments bundle is attached.
     */
    public static Fragment getInstance() {
        return new MainFragment();
    }

    /**
     * Assigned in onCreateView and read by onViewCreated, onResume and the enable toggle, so they
     * are only usable once the view has been created.
     */
    ImageButton
            btnAnalysis,
            btnCockpit,
            btnAcceleration,
            btnTrackRecorder,
            btnSettings,
            btnInfo;

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Keeps this fragment instance across configuration changes such as rotation, while the
        // layout is still re-inflated and the button fields reassigned each time.
        setRetainInstance(true);
        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        view = inflater.inflate(R.layout.fragment_main, container, false);
        btnAnalysis = (ImageButton) view.findViewById(R.id.btn_analysis);
        btnCockpit = (ImageButton) view.findViewById(R.id.btn_cockpit);
        btnAcceleration = (ImageButton) view.findViewById(R.id.btn_acceleration);
        btnTrackRecorder = (ImageButton) view.findViewById(R.id.btn_track_recorder);
        btnSettings = (ImageButton) view.findViewById(R.id.btn_settings);
        btnInfo = (ImageButton) view.findViewById(R.id.btn_info);
        // Runs after every lookup, so the whole inflated hierarchy goes to FontUtils before the
        // view is returned.
        FontUtils.processViewGroup(view, getActivity());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The button fields are already set here because onCreateView runs before this callback.
        ViewUtils.generateStateSelector(btnAnalysis);
        ViewUtils.generateStateSelector(btnCockpit);
        ViewUtils.generateStateSelector(btnAcceleration);
        ViewUtils.generateStateSelector(btnTrackRecorder);
        ViewUtils.generateStateSelector(btnSettings);
        ViewUtils.generateStateSelector(btnInfo);
        btnAnalysis.setOnClickListener(this);
        btnCockpit.setOnClickListener(this);
        btnAcceleration.setOnClickListener(this);
        btnTrackRecorder.setOnClickListener(this);
        btnSettings.setOnClickListener(this);
        btnInfo.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        // Re-enables the buttons that onClick disabled, so coming back from any launched activity
        // unlocks the menu; on first display this simply enables them.
        changeMainMenuButtonsEnabledStateTo(true);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.d(TAG, "onDestroy");
        view = null;
    }

    @Override
    public void onClick(View view) {
        // Disabling all six buttons first stops a second tap from starting another activity while
        // the first launch is under way; an id that matches no branch leaves them disabled until
        // the next onResume.
        changeMainMenuButtonsEnabledStateTo(false);
        if (view.getId() == R.id.btn_analysis) {
            Intent intent = new Intent(getActivity(), ProgressActivity.class);
            // The target receives simple class names as strings under "Fragment" and "State";
            // analysis and track recorder both open TrackCatalogFragment and differ only in the
            // State value.
            intent.putExtra("Fragment", TrackCatalogFragment.class.getSimpleName());
            intent.putExtra("State", TrackCatalogAnalysisState.class.getSimpleName());
            startActivity(intent);
        } else if (view.getId() == R.id.btn_acceleration) {
            Intent intent = new Intent(getActivity(), ProgressActivity.class);
            intent.putExtra("Fragment", AccelerationFragment.class.getSimpleName());
            startActivity(intent);
        } else if (view.getId() == R.id.btn_cockpit) {
            // Cockpit is the only entry that opens CockpitDashboardActivity instead of
            // ProgressActivity.
            Intent intent = new Intent(getActivity(), CockpitDashboardActivity.class);
            intent.putExtra("Fragment", CockpitFragment.class.getSimpleName());
            startActivity(intent);
        } else if (view.getId() == R.id.btn_settings) {
            // Settings and help start their activities without any extras.
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            startActivity(intent);
        } else if (view.getId() == R.id.btn_track_recorder) {
            Intent intent = new Intent(getActivity(), ProgressActivity.class);
            intent.putExtra("Fragment", TrackCatalogFragment.class.getSimpleName());
            intent.putExtra("State", TrackCatalogRecorderState.class.getSimpleName());
            startActivity(intent);
        } else if (view.getId() == R.id.btn_info) {
            Intent intent = new Intent(getActivity(), HelpActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Applies one flag to all six buttons, so the menu is either fully usable or fully locked.
     */
    private void changeMainMenuButtonsEnabledStateTo(boolean isEnabled) {
        btnAnalysis.setEnabled(isEnabled);
        btnCockpit.setEnabled(isEnabled);
        btnAcceleration.setEnabled(isEnabled);
        btnTrackRecorder.setEnabled(isEnabled);
        btnSettings.setEnabled(isEnabled);
        btnInfo.setEnabled(isEnabled);
    }
}
