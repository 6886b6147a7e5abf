/*
 * Drives one device camera and a VideoRecorder around a SurfaceView for preview and recording.
 * Registering the view makes this object its SurfaceHolder callback. Creating the surface opens
 * the camera and prepares the recorder, and destroying it discards any running recording and
 * releases the camera. A startRecording call that finds no open camera sets a pending flag, and
 * surfaceCreated picks it up later to retry with the stored name. Preview size, orientation and
 * the remaining-time estimate are read from SharedPreferences keys that other code in the app
 * writes.
 */
package de.daldazo.accessories.raceapp.utils.video;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.LocalStoreUtils;

import java.util.List;

public class VideoController implements SurfaceHolder.Callback {

    private static final String TAG = VideoController.class.getSimpleName();
    /**
     * Megabytes kept back from the free video storage before calculateRestRecordTime divides the
     * rest by a resolution rate.
     */
    public static final int SAFETY_BUFFER = 500;
    private final SharedPreferences settings;
    private SurfaceView surfaceCamera;
    private VideoRecorder videoRecorder;

    /**
     * Static, so every VideoController shares the same camera handle; null means no camera is
     * open. It is reset by releaseCamera and by the error path in surfaceChanged.
     */
    private static Camera camera;

    /**
     * Holds the most recently constructed controller; getInstance returns null until one has been
     * built.
     */
    private static VideoController instance;
    private boolean showPreview = false;
    private int rotation;
    /**
     * Degrees computed by setRotation() from the display rotation. startRecording hands this value
     * to the recorder, so it is 0 until a preview start or surface change has run setRotation().
     */
    private int cameraRotation = 0;
    private String name;
    /**
     * Set when startRecording finds no open camera; surfaceCreated clears it and retries with the
     * stored name.
     */
    private boolean startRecordingIfReady;
    private VideoControllerListener videoControllerListener;

    public VideoController(SharedPreferences settings) {
        this.settings = settings;
        instance = this;
    }

    public static VideoController getInstance(){
        return instance;
    }

    public boolean isRecordingVideo(){
        return (videoRecorder != null && videoRecorder.isRecording());
    }

    // region Getter & Setter

    public void setSurfaceView(SurfaceView surfaceCamera){
        // Adding this object as callback is what makes surfaceCreated, surfaceChanged and
        // surfaceDestroyed run for the new view; passing null only clears the reference.
        this.surfaceCamera = surfaceCamera;
        if(surfaceCamera != null) {
            surfaceCamera.getHolder().addCallback(this);
            //noinspection deprecation
            surfaceCamera.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    /**
     * Only stores the display rotation, one of the Surface.ROTATION_* constants; it takes effect
     * the next time setRotation() is called.
     */
    public void setRotation(int rotation){
        this.rotation = rotation;
    }

    // endregion

    public void startPreview() throws Exception {
        // Opens the camera without a recorder if needed. openCamera swallows failures, so the
        // camera is checked again before the preview is attached. The listener is told the preview
        // is visible even if opening fails.
        AppLogger.d(TAG, "startPreview");
        if(surfaceCamera == null){
            AppLogger.d(TAG, "SurfaceView not set");
        } else {
            showPreview = true;
            if (videoControllerListener != null)
                videoControllerListener.previewIsVisible();
            if (camera == null) {
                openCamera(false);
            }
            if (camera != null) {
                setRotation();
                camera.setPreviewDisplay(surfaceCamera.getHolder());
                camera.startPreview();
            }
        }
    }

    /**
     * Only clears the flag and notifies the listener; the camera preview is not stopped here, but
     * the flag decides whether stopCamera stops it later.
     */
    public void stopPreview(){
        AppLogger.d(TAG,"stopPreview");
        if (videoControllerListener != null)
            videoControllerListener.previewIsInVisible();
        showPreview = false;
    }

    /**
     * Returns the recorder's stop result, or false when nothing was recording; the camera is
     * stopped in either case.
     */
    public boolean stopRecording() {
        AppLogger.d(TAG, "stopping videoRecorder");
        boolean result = false;
        if (videoRecorder != null && videoRecorder.isRecording()){
            result = videoRecorder.stopRecording();
            AppLogger.d(TAG, "videoRecorder stop recording");
        }

        if(camera != null) {
            stopCamera();
            AppLogger.d(TAG,"camera stop recording");
        }
        return result;
    }

    /**
     * Same as stopRecording but leaves the camera untouched, for callers that keep using the
     * preview.
     */
    public boolean stopRecordingWithoutCamera() {
        AppLogger.d(TAG, "stopping videoRecorder");
        boolean result = false;
        if (videoRecorder != null && videoRecorder.isRecording()){
            result = videoRecorder.stopRecording();
            AppLogger.d(TAG, "videoRecorder stop recording");
        }
        return result;
    }

    public void releaseVideoRecorder() {
        if (videoRecorder != null) {
            videoRecorder.releaseMediaRecorder();
        }
    }

    /**
     * Uses the name from the last startRecording call as a file prefix, so every video part
     * recorded under that name is removed.
     */
    public void deleteRecording(){
        if (name != null) {
            LocalStoreUtils.deleteAllVideoFilesForPrefix(name);
        }
    }

    // region SURFACE HOLDER CALLBACK

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder){

        // Opens the camera and prepares the recorder only when video is enabled in the settings. A
        // pending recording is retried even when it is not, and startRecording then returns early.
        AppLogger.d(TAG, "surfaceCreated");

        if (isVideoEnabled() && camera == null) {
            openCamera(true);
        }
        if (startRecordingIfReady) {
            startRecordingIfReady = false;
            startRecording(name);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

        // Continuous video focus is requested only when the camera lists it as supported. Any
        // failure while configuring leads the catch block to release the camera and set it to
        // null, so the next open starts fresh.
        AppLogger.d(TAG, "surfaceChanged");

        try {
            if(camera != null){
                Camera.Parameters parameters = camera.getParameters();
                if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                camera.setParameters(parameters);
                setRotation();
            }

        } catch (Exception e) {
            AppLogger.e(TAG, e.getMessage(), e);

            if(camera != null) {
                try {
                    camera.stopPreview();
                    camera.release();
                } catch (Exception e1) {
                    AppLogger.e(TAG, e1.getMessage(), e1);
                }
                AppLogger.d(TAG,"set Camera to null");
                camera = null;
            }
        }
    }

    /**
     * Stops and discards a running recording, then releases the camera
     *
     * @param holder {@inheritDoc}.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        AppLogger.d(TAG, "surfaceDestroyed");

        // stopRecording already stops the camera through stopCamera, so this branch then releases
        // the recorder, deletes the partial files under the current name and frees the camera.
        // Both branches end with the camera released.
        if(videoRecorder != null && videoRecorder.isRecording()) {
            stopRecording();
            videoRecorder.releaseMediaRecorder();
            deleteRecording();
            releaseCamera();
        } else {
            releaseCamera();
        }
    }

    // endregion

    // region CAMERA
    void openCamera(boolean initVideo) {

        // Camera.open() without an argument opens the default camera. Any error is only logged, so
        // afterwards camera may still be null, and callers check for that. With initVideo true the
        // recorder is set up even when the camera was already open.
        AppLogger.d(TAG, "open Camera");
        try {
            if(camera == null)
                camera = android.hardware.Camera.open();
            if(initVideo)
                initVideoRecorder();
        } catch (Throwable e) {
            AppLogger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Initialises the VideoRecorder with the camera and the preview surface
     */
    private void initVideoRecorder() {

        AppLogger.d(TAG,"initVideoRecorder()");

        // Needs a surface to record into. Without a surface, videoRecorder keeps whatever value it
        // had, which may be null.
        if (surfaceCamera != null && surfaceCamera.getHolder() != null) {
            videoRecorder = VideoRecorder.getInstance();
            videoRecorder.initialize(camera, surfaceCamera.getHolder().getSurface(), settings);
            if (videoControllerListener != null)
                videoControllerListener.videoRecorderInitialised(videoRecorder);
        } else {
            AppLogger.e(TAG, "surfaceView is null, abort!");
        }
    }

    /**
     * Returns true once the camera is open, even if the recorder could not be set up. If the
     * camera cannot be opened, it returns false and leaves the request pending for surfaceCreated.
     * The name is stored before any checks, so deleteRecording targets it even when video is
     * disabled.
     */
    public boolean startRecording(String name){
        boolean result = false;
        this.name = name;
        if(!isVideoEnabled()){
            AppLogger.i(TAG, "Video not enabled");
        } else {
            if (camera == null)
                openCamera(true);
            if (camera == null) {
                AppLogger.wtf(TAG, "Camera is null, surfaceView not ready");
                startRecordingIfReady = true;
            } else {
                // Runs again even if openCamera(true) just initialised the recorder, so the
                // recorder always gets the current camera and surface before recording.
                initVideoRecorder();
                if (videoRecorder != null) {
                    videoRecorder.setCameraRotation(cameraRotation);
                    // Starts at part 0 with an .mp4 extension; the name is the same prefix that
                    // deleteRecording uses.
                    videoRecorder.startRecording(name, 0, ".mp4");
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Needs both camera and surfaceCamera to be non-null. It maps display rotation to camera
     * orientation as follows: ROTATION_0 gives 90, ROTATION_90 gives 0, ROTATION_180 gives 270 and
     * ROTATION_270 gives 180. Any other value keeps the previous cameraRotation.
     */
    private void setRotation(){
        Camera.Parameters params = camera.getParameters();

        switch(rotation){
            case Surface.ROTATION_0: cameraRotation = 90; break;
            case Surface.ROTATION_90: cameraRotation = 0; break;
            case Surface.ROTATION_180: cameraRotation = 270; break;
            case Surface.ROTATION_270: cameraRotation = 180; break;
        }

        // The setting selects a preview size as 0 for 1280x720, 1 for 640x480, 2 for 320x240 and 3
        // for 176x144. Any other value leaves the camera's current preview size.
        int resolutionValue = settings.getInt("videoResolution",0);
        if(resolutionValue == 0) {
            // 720p Auflosung
            params.setPreviewSize(1280, 720);
            surfaceCamera.getHolder().setFixedSize(1280, 720);
        } else if(resolutionValue == 1) {
            // VGA Auflosung
            params.setPreviewSize(640, 480);
            surfaceCamera.getHolder().setFixedSize(640, 480);
        } else if(resolutionValue == 2) {
            // QVGA Auflosung
            params.setPreviewSize(320, 240);
            surfaceCamera.getHolder().setFixedSize(320, 240);
        } else  if(resolutionValue == 3){
            // QCIF Auflosung
            params.setPreviewSize(176, 144);
            surfaceCamera.getHolder().setFixedSize(176, 144);
        }

        // if the device is rotated by 90 or 270 degrees, the preview seems to be broken
        // only works if the preview size exists
        if(cameraRotation == 90 || cameraRotation == 270) {
            Camera.Size cSize = params.getPreviewSize();
            List<Camera.Size> cSizes = params.getSupportedPreviewSizes();
            for (Camera.Size size : cSizes) {
                if(size.width == cSize.height){
                    AppLogger.d(TAG,"supportedPreviewSize found: " + size.width +" " +size.height);
                    params.setPreviewSize(size.width,size.height);
                    surfaceCamera.getHolder().setFixedSize(size.width, size.height);
                }
            }
        }

        camera.setDisplayOrientation(cameraRotation);
        camera.setParameters(params);
    }

    /**
     * lock() takes the camera back for this process after recording. The preview is stopped only
     * while the preview flag is set. The camera stays open and assigned; only releaseCamera frees
     * it.
     */
    public void stopCamera() {
        AppLogger.d(TAG, "stop camera");
        if (camera != null) {
            try {
                camera.lock();
                if (isShowPreview()) {
                    camera.stopPreview();
                }

            } catch (Throwable e) {
                AppLogger.e(TAG, e.getMessage(), e);
            }
            AppLogger.d(TAG,"camera released, set to null");
        }
    }

    /**
     * Frees the shared camera and clears it so the next openCamera call opens it again; calling it
     * twice is harmless.
     */
    public void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    // endregion

    // region Settings/VideoStats
    public boolean isShowPreview() {
        return showPreview;
    }

    /**
     * Video counts as enabled when the setting has never been written.
     */
    public boolean isVideoEnabled(){
        return settings.getBoolean("enableVideo", true);
    }

    int getAvailableVideoMem() {
        return LocalStoreUtils.getAvailableVideoStorageSizeInMB();
    }

    int getVideoResolution() {
        return settings.getInt("videoResolution",0);
    }

    boolean isMicrophoneEnabled() {
        return settings.getBoolean("enableVideoMicrophone", false);
    }

    /**
     * Divides the free megabytes, minus the safety buffer, by a rate for each resolution and
     * microphone setting. For example, 2000 MB free at 720p with the microphone gives (2000 - 500)
     * / 1.533 ≈ 978.5. Less than 500 MB free gives a negative result, and a resolution outside 0
     * to 3 gives 0.
     */
    public double calculateRestRecordTime() {
        long mem = getAvailableVideoMem() - SAFETY_BUFFER;
        int videoResolutionValue = getVideoResolution();
        boolean enableMicrophoneValue = isMicrophoneEnabled();
        double calcResult = 0;
        if (videoResolutionValue == 0) {
            if (enableMicrophoneValue) {
                calcResult = mem / 1.533;
            } else {
                calcResult = mem / 1.433;
            }
        }
        if (videoResolutionValue == 1) {
            if (enableMicrophoneValue) {
                calcResult = mem / 1.333;
            } else {
                calcResult = mem / 1.333;
            }
        }
        if (videoResolutionValue == 2) {
            if (enableMicrophoneValue) {
                calcResult = mem / 1.1;
            } else {
                calcResult = mem / 1.06;
            }
        }
        if (videoResolutionValue == 3) {
            if (enableMicrophoneValue) {
                calcResult = mem / 0.36;
            } else {
                calcResult = mem / 0.33;
            }
        }
        return calcResult;
    }


    /**
     * Listener for callbacks from VideoController
     */
    public interface VideoControllerListener {
        /**
         * Call when the preview gets visible
         */
        void previewIsVisible();

        /**
         * Call when the preview gets invisible
         */
        void previewIsInVisible();

        /**
         * Call when VideoRecorder is initialised
         */
        void videoRecorderInitialised(VideoRecorder videoRecorder);
    }

    /**
     * A null listener is allowed, since every notification checks for it first.
     */
    public void setVideoControllerListener(
            VideoControllerListener videoControllerListener) {
        this.videoControllerListener = videoControllerListener;
    }

    // endregion
}
