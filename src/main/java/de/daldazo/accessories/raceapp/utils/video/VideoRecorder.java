/*
 * Drives Android camera video recording into a series of numbered files through one shared
 * instance. initialize() must supply the camera, preview surface and settings before
 * startRecording(name, part, suffix) builds a MediaRecorder from the high-quality camcorder
 * profile and starts it. When the recorder reports a duration or file size limit, or a dead media
 * server, the no-argument startRecording() carries on with the stored name and suffix as the next
 * part. The object is its own recorder info and error listener and camera error callback. It
 * passes the start time of part 0 and recorder error codes to an optional listener.
 */
package de.daldazo.accessories.raceapp.utils.video;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.Surface;

import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.LocalStoreUtils;
import de.daldazo.accessories.raceapp.utils.ViewUtils;

import java.util.Date;

/**
 * Implements all three callback interfaces itself, so callbacks work on the same camera, recorder
 * and counter that startRecording() set up.
 */
public class VideoRecorder implements MediaRecorder.OnErrorListener,
        Camera.ErrorCallback, MediaRecorder.OnInfoListener {
    private static final String TAG = VideoRecorder.class.getSimpleName();
    public static final String MP4 = ".mp4";

    /**
     * Degrees used both for the preview display orientation and for the recording's orientation
     * hint; a change takes effect on the next startRecording() or camera reopen.
     */
    private int cameraRotation = 0;

    private Camera camera;
    private Surface surface;
    private SharedPreferences settings;
    /**
     * Set by initialize(); startRecording() throws while it is still false.
     */
    private boolean initialize = false;

    private MediaRecorder mediaRecorder;
    private boolean recording;
    /**
     * Part index of the file written last since the most recent part-0 start; the no-argument
     * startRecording() increments it and uses it as the next part number.
     */
    private int reTryCounter = 0;

    /**
     * Base name and suffix of the current recording, kept so restarts can build the next part's
     * file name.
     */
    private String fileName;
    private String suffix;

    private static VideoRecorder instance;

    private VideoRecorderListener videoRecorderListener;

    public void setCameraRotation(int cameraRotation) {
        this.cameraRotation = cameraRotation;
    }

    /**
     * videoStartRecording receives the wall-clock start in epoch milliseconds of part 0 only;
     * videoError receives the what code of every MediaRecorder error.
     */
    public interface VideoRecorderListener {
        void videoStartRecording(long videoStart);

        void videoError(int error);
    }

    /**
     * Stores references only and opens nothing; null arguments are accepted here but make
     * startRecording() throw.
     */
    public void initialize(Camera camera,
                           Surface surface,
                           SharedPreferences settings) {
        this.camera = camera;
        this.surface = surface;
        this.settings = settings;
        this.initialize = true;
    }


    /**
     * Creates the instance on first use; later calls return the same object together with its
     * camera, recorder and counter.
     */
    public static VideoRecorder getInstance() {
        if (instance == null) {
            instance = new VideoRecorder();
        }

        return instance;
    }

    /**
     * Continues the current recording in a new file using the name and suffix from the last named
     * call: after run_0.mp4 the counter goes from 0 to 1 and the next file is run_1.mp4.
     */
    public MediaRecorder startRecording() throws IllegalAccessError {
        reTryCounter++;
        AppLogger.i(TAG, "retry start Recording " + fileName + " index: " + this.reTryCounter);
        return startRecording(fileName, reTryCounter, suffix);
    }

    /**
     * Throws IllegalAccessError unless initialize() was called with a non-null camera, surface and
     * settings. Part 0 marks a new recording: it resets the counter and is the only part that
     * notifies videoStartRecording. The file name is fileName + "_" + part + filePartAppendix, so
     * "run", 2, ".mp4" gives "run_2.mp4". Failures after the precondition check are only logged,
     * the recorder is still returned, and recording is set to false.
     */
    public MediaRecorder startRecording(String fileName, int part, String filePartAppendix) throws IllegalAccessError {
        if (!this.initialize ||
                this.settings == null ||
                this.camera == null ||
                this.surface == null) {
            throw new IllegalAccessError("Media Recorder Instance is not initialized");
        }

        if (part == 0) {
            AppLogger.d(TAG, "reset reTryCounter to 0");
            this.reTryCounter = 0;
        }

        this.fileName = fileName;
        this.suffix = filePartAppendix;
        AppLogger.i(TAG, "start Recording " + fileName);

        // A recorder left from an earlier part is reset to its initial state and reused; after a
        // release it is null and a new one is built.
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        } else {
            mediaRecorder.reset();
        }

        // Listeners are set on every pass because the recorder may have just been created.
        mediaRecorder.setOnInfoListener(this);
        mediaRecorder.setOnErrorListener(this);        

        CamcorderProfile cpHigh = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);

        try {
            try {
                // The preview is stopped before the camera is handed to the recorder; if any of
                // these calls throws, a freshly opened camera is used from here on.
                camera.stopPreview();
                camera.setDisplayOrientation(cameraRotation);
                camera.setErrorCallback(this);
            } catch (Exception e) {
                AppLogger.w(TAG, e.getMessage(), e);
                camera = Camera.open();

            }

            Camera.Parameters parameters = camera.getParameters();

            // Infinity focus is set only when the device lists it; otherwise the focus mode stays
            // as it was.
            if (parameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_INFINITY)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
            }

            camera.setParameters(parameters);

            // Step 1: Unlock and set camera to MediaRecorder
            camera.unlock();
            // The camera is unlocked just above because the Android camera API requires it before
            // MediaRecorder can take the camera over.
            mediaRecorder.setCamera(camera);
            mediaRecorder.setOrientationHint(cameraRotation);
            mediaRecorder.setPreviewDisplay(surface);

            // Step 2: Set sources

            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            // The microphone defaults to on when the preference is missing; a failure to set the
            // audio source is logged and setup continues.
            boolean isMicrophoneEnabled = settings.getBoolean("enableVideoMicrophone", true);
            AppLogger.d(TAG, "isMicrophoneEnabled: " + isMicrophoneEnabled);
            if (isMicrophoneEnabled) {
                try {
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                } catch (Exception e) {
                    AppLogger.e(TAG, "Setting the AudioSource crashed with exception: " + e.getMessage(), e);
                }

            }

            mediaRecorder.setOutputFile(LocalStoreUtils.getVideoPathForNewVideo(fileName + "_" + part + filePartAppendix));

            // Step 3: Set format and encoders from the CamcorderProfile
            mediaRecorder.setOutputFormat(cpHigh.fileFormat);
            // Encoder settings follow setOutputFormat, as MediaRecorder requires; the audio ones
            // are applied only when the microphone is enabled.
            if (isMicrophoneEnabled) {
                mediaRecorder.setAudioEncodingBitRate(cpHigh.audioBitRate);
                mediaRecorder.setAudioChannels(cpHigh.audioChannels);
                mediaRecorder.setAudioSamplingRate(cpHigh.audioSampleRate);
                mediaRecorder.setAudioEncoder(cpHigh.audioCodec);
            }
            mediaRecorder.setVideoEncodingBitRate(cpHigh.videoBitRate);
            mediaRecorder.setVideoFrameRate(cpHigh.videoFrameRate);
            mediaRecorder.setVideoEncoder(cpHigh.videoCodec);
            // The frame size is taken from the camera's current preview size, not from the
            // profile.
            mediaRecorder.setVideoSize(parameters.getPreviewSize().width, parameters.getPreviewSize().height);

            // Step 4: Prepare and start recording
            mediaRecorder.prepare();
            // prepare() must come before start(); an exception from either falls into the catch
            // below and leaves recording false.
            mediaRecorder.start();
            this.recording = true;
            Date videoStart = new Date(System.currentTimeMillis());

            // Only part 0 reports a start time, so a listener sees one start per recording however
            // many parts follow.
            if (videoRecorderListener != null && part == 0) {
                videoRecorderListener.videoStartRecording(videoStart.getTime());
            }

            AppLogger.d(TAG, "videoStart At: " + videoStart);
        } catch (Throwable t) {
            AppLogger.e(TAG, t.getMessage(), t);
            this.recording = false;
        }
        return this.mediaRecorder;
    }

    /**
     * Clears the flag before stopping, so it is false even if stop() throws. Returns true only
     * when both stop() and reset() succeed and false when there is no recorder; the recorder
     * object is kept for reuse by the next start.
     */
    public boolean stopRecording() {
        boolean result = false;

        AppLogger.d(TAG, "stopRecording");

        if (this.mediaRecorder != null) {
            try {
                this.recording = false;
                mediaRecorder.stop();
                AppLogger.d(TAG, "reset");
                mediaRecorder.reset();
                result = true;
            } catch (Throwable t) {
                AppLogger.e(TAG, t.getMessage(), t);
            }
        }

        return result;
    }

    /**
     * Frees the native recorder and drops the reference so the next start builds a new one; if
     * release() throws, the reference is kept.
     */
    public void releaseMediaRecorder() {
        AppLogger.d(TAG, "releaseMediaRecorder");

        if (this.mediaRecorder != null) {
            try {
                AppLogger.d(TAG, "release");
                mediaRecorder.release();

                mediaRecorder = null;
            } catch (Throwable t) {
                AppLogger.e(TAG, t.getMessage(), t);
            }
        }
    }

    /**
     * True after a start that got through start(), false after a failed start or after
     * stopRecording().
     */
    public boolean isRecording() {
        return recording;
    }

    @Override
    public void onError(MediaRecorder mediaRecorder, int what, int extra) {
        AppLogger.e(TAG, "mediaRecorder error: " + what + " extra:" + extra);
        if (videoRecorderListener != null) {
            videoRecorderListener.videoError(what);
        }

        switch (what) {
            case MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN:
                ViewUtils.displayToast(RApp.getInstance(), "MEDIA_RECORDER_ERROR_UNKNOWN");
                break;
            // A dead media server leaves both the recorder and the camera unusable, so both are
            // released, the camera is reopened with the stored rotation and this callback, and
            // recording resumes as the next part.
            case MediaRecorder.MEDIA_ERROR_SERVER_DIED:
                ViewUtils.displayToast(RApp.getInstance(), "MEDIA_ERROR_SERVER_DIED");

                AppLogger.e(TAG, "try release mediaRecorder");
                try {
                    // release the recorder
                    mediaRecorder.release();
                    // a released recorder cannot be reused, so a new one is created on restart
                    this.mediaRecorder = null;
                } catch (Throwable t) {
                    AppLogger.e(TAG, t.getMessage(), t);
                }
                try {
                    AppLogger.e(TAG, "try release camera");
                    camera.release();
                    AppLogger.e(TAG, "try open camera");
                    camera = Camera.open();
                    camera.setDisplayOrientation(cameraRotation);
                    camera.setErrorCallback(this);
                } catch (Throwable t) {
                    AppLogger.e(TAG, t.getMessage(), t);
                }
                // startRecording() finds a null recorder and creates a new one, and its counter
                // increment names the next file.
                startRecording();
                break;
            // These codes also restart into the next part, as onInfo() does for them.
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                startRecording();
                break;
        }
    }

    @Override
    public void onError(int what, Camera camera) {
        AppLogger.e(TAG, "camera error: " + what);
        switch (what) {
            case Camera.CAMERA_ERROR_SERVER_DIED:
                ViewUtils.displayToast(RApp.getInstance(), "CAMERA_ERROR_SERVER_DIED");
                break;
        }
    }

    @Override
    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        AppLogger.e(TAG, "mediaRecorder info: " + what + " extra:" + extra);
        switch (what) {
            case MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN:
                ViewUtils.displayToast(RApp.getInstance(), "MEDIA_RECORDER_INFO_UNKNOWN");
                break;
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                ViewUtils.displayToast(RApp.getInstance(), "MEDIA_RECORDER_INFO_MAX_DURATION_REACHED");
                startRecording();
                break;
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                ViewUtils.displayToast(RApp.getInstance(), "MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED");
                startRecording();
                break;
        }
    }

    /**
     * May be null; each notification checks for it before calling.
     */
    public void setVideoRecorderListener(VideoRecorderListener videoRecorderListener) {
        this.videoRecorderListener = videoRecorderListener;
    }
}
