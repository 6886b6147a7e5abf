/*
 * Shows a VideoPreviewFragment full screen inside R.id.camera_preview, reusing the fragment the
 * manager already holds instead of adding another one. On back, it calls the fragment's
 * releaseCamera before the default back handling.
 */
package de.daldazo.accessories.raceapp.present.activity;

import android.app.FragmentTransaction;
import android.os.Bundle;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.present.fragment.VideoPreviewFragment;
import de.daldazo.accessories.raceapp.utils.AppLogger;

public class VideoSettingsActivity extends ConnectionActivity {
    @SuppressWarnings("hiding")
    private static final String TAG = VideoSettingsActivity.class.getSimpleName();

    private VideoPreviewFragment videoPreviewFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so the window is built
        // without an action bar.
        setTheme(android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);

        super.onCreate(savedInstanceState);
        AppLogger.d(TAG, "onCreate");

        setContentView(R.layout.activity_video_settings);

        // After recreation the fragment manager restores the fragment itself, so adding one
        // unconditionally would put a second preview into the container.
        videoPreviewFragment = (VideoPreviewFragment) getFragmentManager().findFragmentById(R.id.camera_preview);
        if (videoPreviewFragment == null) {
            videoPreviewFragment = new VideoPreviewFragment();

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(R.id.camera_preview, videoPreviewFragment);
            ft.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Runs before super.onBackPressed so the fragment gets its call while the activity is
        // still alive.
        videoPreviewFragment.releaseCamera();
        super.onBackPressed();
    };

}
