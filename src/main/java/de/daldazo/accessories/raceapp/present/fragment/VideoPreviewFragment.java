/*
 * Shows a live camera preview on a SurfaceView and exposes the camera and surface to the hosting
 * code, along with a recording indicator it can show or hide. The camera follows the surface
 * lifecycle: it is opened when the surface is created, configured and started whenever the surface
 * changes, and released when the surface is destroyed. The preview size comes from the stored
 * "videoResolution" index, and the surface is fixed to the same size.
 */
package de.daldazo.accessories.raceapp.present.fragment;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.utils.AppLogger;

import java.io.IOException;

/**
 * This class is used to show the video of the camera.
 */
public class VideoPreviewFragment extends Fragment implements
        SurfaceHolder.Callback {

    private static final String TAG = VideoPreviewFragment.class.getName();

    /**
     * Only "videoResolution" is read here, and it is read on every startPreview call, so a changed
     * setting applies at the next surface change.
     */
    private final SharedPreferences settings = RApp.getSettings();
    SurfaceView previewCamera;
    ImageView recIcon;

    /**
     * Null when the camera could not be opened or has been released; every method that uses it
     * checks for null first.
     */
    private Camera camera;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_preview_video, container,
                false);

        previewCamera = (SurfaceView) view.findViewById(R.id.surface_camera);
        recIcon = (ImageView) view.findViewById(R.id.recIcon);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registers this fragment for surface callbacks, which drive the whole camera lifecycle
        // below.
        previewCamera.getHolder().addCallback(this);
        // deprecated setting, but required on Android versions prior to 3.0
        previewCamera.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * listener to create the surface
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // If opening fails, the exception is logged and camera stays null, so the later
        // startPreview does nothing.
        openCamera();
    }

    /**
     * listener for changes
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Called at least once after surfaceCreated and again on every size or format change, so
        // the parameters are set again and the preview is restarted each time.
        startPreview();
    }

    /**
     * listener for destroy
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        releaseCamera();
    }


    public void openCamera() {
        try {
            // Opens the first back-facing camera. On devices without one it returns null, and if
            // the camera is in use the exception is caught below.
            camera = Camera.open();
        } catch (Exception e) {
            AppLogger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * starts the preview
     */

    public void startPreview() {
        // Rejected parameters are logged and the camera defaults kept; other RuntimeExceptions
        // from the camera reach the caller.
        try {
            if (camera != null) {

                SurfaceHolder surfaceHolder = getSurfaceHolder();
                Camera.Parameters parameters = camera.getParameters();
                parameters
                        .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                // Index 0 (the default) is 1280x720, 1 is 640x480, 2 is 320x240 and 3 is 176x144.
                // Any other index leaves both the camera preview size and the surface size
                // unchanged.
                int videoResolution = settings.getInt("videoResolution", 0);
                // HD
                if (videoResolution == 0) {
                    parameters.setPreviewSize(1280, 720);
                    surfaceHolder.setFixedSize(1280, 720);
                    // VGA
                } else if (videoResolution == 1) {
                    parameters.setPreviewSize(640, 480);
                    surfaceHolder.setFixedSize(640, 480);
                    // QVGA
                } else if (videoResolution == 2) {
                    parameters.setPreviewSize(320, 240);
                    surfaceHolder.setFixedSize(320, 240);
                    // QCIF
                } else if (videoResolution == 3) {
                    parameters.setPreviewSize(176, 144);
                    surfaceHolder.setFixedSize(176, 144);
                }

                try {
                    camera.setParameters(parameters);
                } catch (RuntimeException e) {
                    AppLogger.e(TAG, e.getMessage(), e);
                }
                // Binding to the surface can throw IOException, which the outer catch logs; in
                // that case the preview is not started.
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();

            }
        } catch (IOException e) {
            AppLogger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Sets camera to null even when it already was, so later calls find no camera and do nothing,
     * and a repeated release is harmless.
     */
    public void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
        }
        camera = null;
    }


    /**
     * Takes back control of a camera that was unlocked for another user, such as a recorder; it
     * does nothing when no camera is open.
     */
    public void lockCamera() {
        if (camera != null) {
            camera.lock();
        }
    }

    /**
     * Returns the live camera, or null when none is open, for code that records from it.
     */
    public Camera getCamera() {
        return this.camera;
    }

    /**
     * Both accessors read the holder of the preview view, so they need onCreateView to have run.
     */
    public Surface getSurface() {
        return previewCamera.getHolder().getSurface();
    }

    public SurfaceHolder getSurfaceHolder() {
        return previewCamera.getHolder();
    }

    private void playVideo() {
    }

    /**
     * Needs onCreateView to have run, since recIcon is null before then.
     */
    public void hideRecIcon() {
        recIcon.setVisibility(View.GONE);
    }

    public void showRecIcon() {
        recIcon.setVisibility(View.VISIBLE);
    }

}
