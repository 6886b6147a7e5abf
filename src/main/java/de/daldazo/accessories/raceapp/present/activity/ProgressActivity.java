/*
 * Hosts either the acceleration screen or the track catalog. The choice comes from the "Fragment"
 * string extra and, for the catalog, the "State" extra naming TrackCatalogAnalysisState or
 * TrackCatalogRecorderState. The chosen name is kept in lastFragment and decides which help
 * anchors a long press on the logo opens. A short press on the logo goes home unless a lap
 * recording is running. onBackPressed lets several hosted fragments handle the back key before the
 * default handling, and onDestroy goes home when MainActivity is reported as not running.
 */
package de.daldazo.accessories.raceapp.present.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.present.fragment.AccelerationFragment;
import de.daldazo.accessories.raceapp.present.fragment.LapRecorderFragment;
import de.daldazo.accessories.raceapp.present.fragment.TrackCatalogFragment;
import de.daldazo.accessories.raceapp.present.fragment.TrackRecordingFragment;
import de.daldazo.accessories.raceapp.present.fragment.TrackStatisticFragment;
import de.daldazo.accessories.raceapp.present.fragment.VideoSettingsFragment;
import de.daldazo.accessories.raceapp.present.state.TrackCatalogAnalysisState;
import de.daldazo.accessories.raceapp.present.state.TrackCatalogRecorderState;
import de.daldazo.accessories.raceapp.utils.AppLogger;

/**
 * Activity hosting the acceleration and track catalog fragments, chosen by the
 * "Fragment" extra of the starting intent.
 */
public class ProgressActivity extends ConnectionActivity {
    private static final String TAG = ProgressActivity.class.getSimpleName();

    ImageView logo;

    /**
     * Simple class name from the "Fragment" extra; it is read again after recreation because the
     * intent is still available.
     */
    private String lastFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        logo = (ImageView) findViewById(R.id.logo);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The transaction runs only on first creation; after recreation the fragment manager
        // restores the fragments and only lastFragment is read again.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // The value is compared against simple class names, for example
            // "AccelerationFragment".
            String lastFragment = intent.getStringExtra("Fragment");
            // Without the extra no fragment is added, and the container stays as the layout
            // defines it.
            if (lastFragment != null) {
                this.lastFragment = lastFragment;
                AppLogger.d(TAG, "onCreate " + lastFragment);
                FragmentManager supportFragmentManager = getFragmentManager();
                FragmentTransaction supportFragmentTransaction = supportFragmentManager.beginTransaction();
                if (lastFragment.equals(AccelerationFragment.class.getSimpleName())) {
                    supportFragmentTransaction.replace(R.id.llMain, AccelerationFragment.createNewInstance(),
                            AccelerationFragment.class.getSimpleName());
                }

                // If the catalog is requested without a recognised "State" extra, the transaction
                // is committed with nothing in it.
                if (lastFragment.equals(TrackCatalogFragment.class.getSimpleName())) {
                    String state = intent.getStringExtra("State");
                    if (state != null) {
                        if (state.equals(TrackCatalogAnalysisState.class.getSimpleName())) {
                            supportFragmentTransaction.replace(R.id.llMain,
                                    TrackCatalogFragment.createNewInstance(new TrackCatalogAnalysisState()),
                                    TrackCatalogFragment.class.getSimpleName());
                        }
                        if (state.equals(TrackCatalogRecorderState.class.getSimpleName())) {
                            supportFragmentTransaction.replace(R.id.llMain,
                                    TrackCatalogFragment.createNewInstance(new TrackCatalogRecorderState()),
                                    TrackCatalogFragment.class.getSimpleName());
                        }
                    }
                }
                supportFragmentTransaction.commit();
            }
        } else {
            lastFragment = getIntent().getStringExtra("Fragment");
        }

        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LapRecorderFragment lapRecorderFragment = (LapRecorderFragment) getFragmentManager()
                        .findFragmentByTag(LapRecorderFragment.class.getSimpleName());
                // A running lap recording handles the click with the flag true; in every other
                // case the activity goes back home.
                if (lapRecorderFragment != null) {
                    if (lapRecorderFragment.hasStartedRecording()) {
                        lapRecorderFragment.onBackPressed(true);
                    } else {
                        backToHome();
                    }
                } else {
                    backToHome();
                }
            }
        });

        logo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                Intent help = new Intent(ProgressActivity.this, HelpActivity.class);
                // The acceleration screen gets a single anchor, while the catalog or lap recorder
                // gets a list of two anchors. Any other name opens help with neither extra.
                if (lastFragment.equals(AccelerationFragment.class.getSimpleName())) {
                    help.putExtra("anchor", "Gruppierung_2");
                }
                if (lastFragment.equals(TrackCatalogFragment.class.getSimpleName())
                        || lastFragment.equals(LapRecorderFragment.class.getSimpleName())) {
                    help.putExtra("anchorList", (new String[]{"Gruppierung_3", "Gruppierung_3_1"}));
                }
                startActivity(help);
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When isActivityRunning reports MainActivity as not running, backToHome is called as this
        // activity is destroyed.
        if (!isActivityRunning(MainActivity.class)) {
            backToHome();
        }
    }

    @Override
    /**
     * Handles back press of an application in the following order:
     * <ol>
     * <li>TrackRecordingFragment</li>
     * <li>LapRecorderFragment</li>
     * <li>TrackCatalogFragment</li>
     * <li>AccelerationFragment</li>
     * <li>VideoSettingsFragment</li>
     * </ol>
     */
    public void onBackPressed() {
        // Each check below can set this to false to consume the press. The checks run one after
        // another rather than as alternatives, so several fragments can react to a single press.
        boolean callActivityBackPress = true;

        TrackCatalogFragment trackCatalogFragment = ((TrackCatalogFragment) getFragmentManager()
                .findFragmentByTag(TrackCatalogFragment.class.getSimpleName()));
        TrackRecordingFragment trackRecordingFragment = ((TrackRecordingFragment) getFragmentManager()
                .findFragmentByTag(TrackRecordingFragment.class.getSimpleName()));
        LapRecorderFragment lapRecorderFragment = ((LapRecorderFragment) getFragmentManager()
                .findFragmentByTag(LapRecorderFragment.class.getSimpleName()));
        AccelerationFragment accelerationFragment = ((AccelerationFragment) getFragmentManager()
                .findFragmentByTag(AccelerationFragment.class.getSimpleName()));
        TrackStatisticFragment trackStatisticFragment = ((TrackStatisticFragment) getFragmentManager()
                .findFragmentByTag(TrackStatisticFragment.class.getSimpleName()));
        VideoSettingsFragment videoSettingsFragment = ((VideoSettingsFragment) getFragmentManager()
                .findFragmentByTag(VideoSettingsFragment.class.getSimpleName()));


        if (trackRecordingFragment != null) {
            // Delete mode counts as active when group delete options are shown, or when child
            // delete options are shown and the last expanded group position differs from the
            // constant 0xdeadbeef.
            boolean isInDeleteMode = trackRecordingFragment.isShowGroupDeleteOption()
                    || (trackRecordingFragment.isShowChildDeleteOption()
                    && trackRecordingFragment.getLastExpandedGroupPosition() != 0xdeadbeef);

            if (isInDeleteMode) {
                trackRecordingFragment.onBackPress();
                callActivityBackPress = false;
            }
        }

        // isInLayout is false for fragments added by a transaction rather than inflated from
        // layout XML. The catalog, if present, is refreshed before the recorder handles back with
        // the flag false.
        if (lapRecorderFragment != null && !lapRecorderFragment.isInLayout()) {
            if (trackCatalogFragment != null) {
                trackCatalogFragment.refreshData();
            }
            lapRecorderFragment.onBackPressed(false);
            callActivityBackPress = false;
        }

        if (trackCatalogFragment != null) {
            TrackCatalogFragment.TrackAdapter adapter = ((TrackCatalogFragment.TrackAdapter) trackCatalogFragment.getListAdapter());
            // Edit mode is left here only when the catalog is visible and its adapter has at least
            // one item.
            if (adapter != null && trackCatalogFragment.isVisible() && adapter.getCount() != 0) {
                if (trackCatalogFragment.listIsInEditMode()) {
                    trackCatalogFragment.onBackPressed();
                    callActivityBackPress = false;
                }
            }
        }

        // During a traffic-light start the fragment consumes the press. Otherwise it is removed
        // and the activity finishes, and callActivityBackPress keeps its earlier value, so the
        // default back handling can still run.
        if (accelerationFragment != null && !accelerationFragment.isInLayout()) {
            if (accelerationFragment.isTrafficLightStart()) {
                accelerationFragment.onBackPressed();
                callActivityBackPress = false;
            } else {
                FragmentTransaction supportFragmentTransaction = getFragmentManager().beginTransaction();
                supportFragmentTransaction.remove(accelerationFragment);
                supportFragmentTransaction.commit();
                finish();
            }
        }

        // The video settings fragment is told about the press, but it does not stop the default
        // back handling.
        if (videoSettingsFragment != null) {
            videoSettingsFragment.onBackPressed();
        }

        // A statistic fragment overrides every earlier decision and always lets the default back
        // handling run.
        if (trackStatisticFragment != null) {
            callActivityBackPress = true;
        }

        if (callActivityBackPress) {
            // An IllegalStateException from the default back handling, such as one from the
            // fragment manager after the state has been saved, is logged and does not crash the
            // app.
            try {
                super.onBackPressed();
            } catch (IllegalStateException e) {
                AppLogger.e(TAG, e.getMessage(), e);
            }
        }
    }
}
