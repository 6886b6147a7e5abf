package de.daldazo.accessories.raceapp.present.activity;

import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.utils.AppLogger;

import java.io.IOException;

/**
 * Full-screen camera preview. The camera is opened only once the surface has a size, in
 * surfaceChanged or on resume while the surface is still valid, and is released on pause or when
 * the surface goes away. Tapping the preview
 * leaves the screen.
 */
public class VideoFullScreenActivity extends ConnectionActivity implements SurfaceHolder.Callback, View.OnClickListener {
    private static final String TAG = VideoFullScreenActivity.class.getSimpleName();

    public static final String RESOLUTION_PARAMETER = "RESOLUTION";

    // a surface holder
    private SurfaceHolder surfaceHolder;
    // a variable to control the camera
    private Camera camera;
    SurfaceView surface;

    private boolean isCameraRunning = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.d(TAG, "onCreate");

        setContentView(R.layout.activity_video_preview_settings);

        surface = (SurfaceView) findViewById(R.id.video_settings_camera_preview);
        // fullscreen flag
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        initCameraSurface();

    }

    /**
     * Initialise the surface holder
     */
    private void initCameraSurface() {
        // get a surface
        surfaceHolder = surface.getHolder();
        // just check if the the SurfaceHolder is not null
        if (surfaceHolder != null) {

            // deprecated setting, but required on Android versions prior to 3.0
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            // add a callback
            surfaceHolder.addCallback(this);
            surface.setOnClickListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Give the camera back while paused so other apps can open it. surfaceChanged opens it
        // again when the surface returns, onResume when the surface stayed alive.
        stop_camera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (surfaceHolder != null && surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid())
            restart_camera();
    }

    // method to open and start a new camera session
    private void restart_camera() {
        // surfaceChanged can fire more than once, so any camera still held is released before
        // Camera.open() is called again.
        stop_camera();

        // just to be safe
        if (!isCameraRunning) {
            try {
                // call the open() method of the Camera class
                camera = Camera.open();
                if (camera != null) {
                    int angle;
                    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

                    // Turns the display rotation into a preview rotation. For example, ROTATION_0
                    // gives 90 degrees and ROTATION_90 gives 0. Unknown values fall back to the
                    // portrait value.
                    switch (display.getRotation()) {
                    case Surface.ROTATION_0:
                        angle = 90;
                        break;
                    case Surface.ROTATION_90:
                        angle = 0;
                        break;
                    case Surface.ROTATION_180:
                        angle = 270;
                        break;
                    case Surface.ROTATION_270:
                        angle = 180;
                        break;
                    default:
                        angle = 90;
                        break;
                    }
                    camera.setDisplayOrientation(angle);

                    Camera.Parameters param = camera.getParameters();

                    // The extra is an index, not a size. A missing extra means 0, which gives
                    // 1280x720. Index 3 and any unknown value give 176x144. A size the camera does
                    // not support makes setParameters throw a RuntimeException, which is caught
                    // below.
                    int videoResolutionValue = getIntent().getIntExtra(RESOLUTION_PARAMETER, 0);

                    switch (videoResolutionValue) {
                    case 0:
                        param.setPreviewSize(1280, 720);
                        break;
                    case 1:
                        param.setPreviewSize(640, 480);
                        break;
                    case 2:
                        param.setPreviewSize(320, 240);
                        break;
                    case 3:
                        param.setPreviewSize(176, 144);
                        break;
                    default:
                        param.setPreviewSize(176, 144);
                        break;
                    }

                    camera.setParameters(param);

                    // The preview target must be set before startPreview. This call is the source
                    // of the IOException.
                    camera.setPreviewDisplay(surfaceHolder);
                    // The Surface has been created, now tell the camera where
                    // to draw the preview.
                    camera.startPreview();
                    isCameraRunning = true;
                }
            } catch (RuntimeException e) {
                // check for exceptions
                AppLogger.e(TAG, "Problems with starting the camera" + e);

            } catch (IOException e) {
                // check for exceptions
                AppLogger.e(TAG, "Problems with starting the camera" + e);
            }
        }

    }

    // method to stop the camera
    private void stop_camera() {
        // Does nothing when no camera is held, so onPause and surfaceDestroyed may both call it.
        if (camera != null) {
            // stop the preview
            camera.stopPreview();
            // release the camera see Android docs, camera should be released at the end
            camera.release();
            // unbind the camera from this object
            camera = null;
            isCameraRunning = false;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // won't do anything here
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // the surface has changed, it is safe to restart the camera
        restart_camera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stop_camera();
    }

    @Override
    public void onClick(View v) {
        // A tap on the preview acts like the back key.
        if (v.getId() == R.id.video_settings_camera_preview)
            onBackPressed();

    }

}
