/*
 * Lets the user set up video recording (on or off, microphone, resolution, storage location) while
 * showing a live camera preview. onViewCreated loads the stored values into the controls and
 * fields and registers the surface callbacks. Changes are kept in the fields and written to the
 * shared settings on back press and when the view is destroyed, except the location, which is
 * saved as soon as it is picked. The camera is reopened through restartCamera on resume, on
 * surface changes and on resolution picks, and it is stopped before the full-screen preview opens
 * or when the surface goes away.
 */
package de.daldazo.accessories.raceapp.present.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.present.activity.VideoFullScreenActivity;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.FontUtils;
import de.daldazo.accessories.raceapp.utils.LocalStoreUtils;

import java.io.File;
import java.io.IOException;

/**
 * This class is used to set up the video settings.
 */
public class VideoSettingsFragment extends BasicFragment implements
        SurfaceHolder.Callback {

    private static final String TAG = VideoSettingsFragment.class
            .getSimpleName();

    /**
     * The keys written here ("videoResolution", "videoLocation", "enableVideo",
     * "enableVideoMicrophone") are the ones read elsewhere, for example by the preview fragment
     * for the resolution.
     */
    private final SharedPreferences settings = RApp.getSettings();
    TextView videoMem;
    TextView videoLoc;
    Spinner videoResolution;
    Spinner videoLocation;
    Switch enableVideo;
    Switch enableMicrophone;
    SurfaceView surface;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    /**
     * Index into the resolution list: 0 is HD, 1 is VGA, 2 is QVGA and 3 is QCIF. It is sent to
     * the full-screen activity and saved under "videoResolution".
     */
    private int videoResolutionValue = 0;
    private int videoLocationValue = 0;
    private boolean enableMicrophoneValue = false;
    private boolean enableVideoValue = false;
    /**
     * True only between a successful start of the preview in restartCamera and the next
     * stopCamera.
     */
    private boolean isCameraRunning = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_video_settings,
                container, false);

        videoMem = (TextView) view.findViewById(R.id.videoMem);
        videoLoc = (TextView) view.findViewById(R.id.videoLoc);

        videoResolution = (Spinner) view.findViewById(R.id.videoResolution);
        videoLocation = (Spinner) view.findViewById(R.id.videoLocation);
        enableVideo = (Switch) view.findViewById(R.id.btnVideo);
        enableMicrophone = (Switch) view.findViewById(R.id.btnEnableAudio);
        surface = (SurfaceView) view.findViewById(R.id.surface_camera_settings);

        FontUtils.processViewGroup(view, getActivity());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setNavigationText(getString(R.string.settings_video_settings), getString(R.string.settings_video_settings));

        // Loads the settings before the surface is set up, so the first camera start already uses
        // the stored resolution index.
        setCurrentVideoSettings();
        initCameraSurface();
    }

    /**
     * The camera is reopened on every resume, since it is released when the surface is destroyed
     * or the full-screen view opens.
     */
    @Override
    public void onResume() {
        super.onResume();
        restartCamera();
    }

    /**
     * Registers this fragment as the surface callback and makes a tap on the preview open the
     * full-screen video view.
     */
    private void initCameraSurface() {
        surfaceHolder = surface.getHolder();

        if (surfaceHolder == null) {
            return;
        }

        // Push buffers are requested only below Android 3.0; newer versions set the surface type
        // themselves.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // deprecated setting, but required on Android versions prior to 3.0
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        surfaceHolder.addCallback(this);

        // The camera is released before the activity starts, because a camera held here cannot be
        // opened by another activity.
        surface.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // stop camera
                stopCamera();

                // The full-screen activity receives the selected resolution index under
                // "RESOLUTION", not the stored one, so an unsaved pick carries over.
                Intent fullScreenIntent = new Intent();
                fullScreenIntent.setClass(getActivity(), VideoFullScreenActivity.class);
                fullScreenIntent.putExtra("RESOLUTION", videoResolutionValue);
                startActivity(fullScreenIntent);
            }
        });

    }

    /**
     * Saves the current choices, so the host can persist them before leaving; the same save runs
     * again in onDestroyView.
     */
    public void onBackPressed() {
        saveVideoSettings();
    }

    private void saveVideoSettings() {
        SharedPreferences.Editor edit = settings.edit();
        edit.putInt("videoResolution", videoResolutionValue);
        edit.putInt("videoLocation", videoLocationValue);
        edit.putBoolean("enableVideoMicrophone", enableMicrophoneValue);
        edit.putBoolean("enableVideo", enableVideoValue);
        // commit writes synchronously, so the values are stored before the log lines run and
        // before the view is torn down.
        edit.commit();

        AppLogger.d(TAG, "videoResolutionValue: " + videoResolutionValue);
        AppLogger.d(TAG, "videoLocationValue: " + videoLocationValue);
        AppLogger.d(TAG, "enableMicrophoneValue: " + enableMicrophoneValue);
        AppLogger.d(TAG, "enableVideoValue: " + enableVideoValue);
    }

    private void setCurrentVideoSettings() {

        // Video and microphone default to on when they have never been saved. The fields start as
        // false, so they must be loaded here before any save.
        enableVideoValue = settings.getBoolean("enableVideo", true);
        enableVideo.setChecked(enableVideoValue);
        // The listener is attached after the initial setChecked, so loading the stored state does
        // not change the microphone switch.
        enableVideo
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        enableVideoValue = isChecked;
                        // Turning video on or off sets the microphone switch to the same state.
                        // When that changes its state, its own listener updates
                        // enableMicrophoneValue too.
                        enableMicrophone.setChecked(isChecked);
                    }
                });

        enableMicrophoneValue = settings.getBoolean("enableVideoMicrophone", true);
        enableMicrophone.setChecked(enableMicrophoneValue);
        enableMicrophone
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        enableMicrophoneValue = isChecked;
                    }
                });

        setupResolutionControl();
        setupLocationControl();
        setupAvailableMemoryControl();
    }

    /**
     * Also called after each location pick, so the free space and path always match the current
     * storage choice.
     */
    private void setupAvailableMemoryControl() {

        int freeMemInMb = LocalStoreUtils.getAvailableVideoStorageSizeInMB();
        
        // The megabyte count is divided with integer division before formatting, so for example
        // 3500 MB is shown as 3, and anything below 1024 MB as 0.
        videoMem.setText(getString(R.string.settings_video_freemem,
                freeMemInMb / 1024));

        File location = LocalStoreUtils.getUserSelectableStoragePath();
        videoLoc.setText(location.getPath());
    }

    private void setupResolutionControl() {

        // The resolution index defaults to 0 (HD) when none is stored.
        videoResolutionValue = settings.getInt("videoResolution", 0);
        videoResolution.setSelection(videoResolutionValue);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.dialog_settings_resolution_array,
                android.R.layout.simple_spinner_item);
        adapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        videoResolution.setAdapter(adapter);
        // The selection is applied again after the adapter is attached, since the spinner has no
        // items before this point.
        videoResolution.setSelection(videoResolutionValue);
        videoResolution
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView,
                                               View view, int position, long id) {
                        // For a resource-backed ArrayAdapter the item id equals the position, so
                        // the index matches the HD, VGA, QVGA and QCIF order used in
                        // restartCamera.
                        videoResolutionValue = (int) id;
                        restartCamera();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        // nothing to do here
                    }
                });
    }

    /**
     * Unlike the other settings, a location pick is written to the settings at once, so the
     * storage helpers read the new value when the memory display refreshes.
     */
    private void setupLocationControl() {

        videoLocationValue = settings.getInt("videoLocation", 0);
        videoLocation.setSelection(videoLocationValue);
        videoLocation
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView,
                                               View view, int position, long id) {
                        videoLocationValue = (int) id;
                        SharedPreferences.Editor edit = settings.edit();
                        edit.putInt("videoLocation", videoLocationValue);
                        edit.commit();

                        // Refreshes the free space and path for the newly chosen storage.
                        setupAvailableMemoryControl();

                        AppLogger.d(TAG, String.format("Selected item %d for video location", id));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        // nothing to do here
                    }
                });
    }

    /**
     * Always releases any open camera first, so a new resolution or a new surface starts from a
     * fresh Camera.open. Failures to open, configure or bind the camera are logged and leave the
     * preview off, with isCameraRunning still false.
     */
    private void restartCamera() {

        stopCamera();
        final boolean cameraAlreadyOpen = this.isCameraRunning;

        try {

            if (!cameraAlreadyOpen) {
                camera = Camera.open();

                if (camera != null) {

                    int degree;
                    Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                    // Maps the screen rotation to a preview rotation: 0° gives 90, 90° gives 0,
                    // 180° gives 270, and 270° gives 180. Any value not listed is treated like 0°.
                    switch (display.getRotation()) {
                        case Surface.ROTATION_90:
                            degree = 0;
                            break;
                        case Surface.ROTATION_180:
                            degree = 270;
                            break;
                        case Surface.ROTATION_270:
                            degree = 180;
                            break;
                        case Surface.ROTATION_0:
                        default:
                            degree = 90;
                    }

                    camera.setDisplayOrientation(degree);

                    Camera.Parameters param = camera.getParameters();

                    // HD
                    if (videoResolutionValue == 0) {
                        param.setPreviewSize(1280, 720);
                        // VGA
                    } else if (videoResolutionValue == 1) {
                        param.setPreviewSize(640, 480);
                        // QVGA
                    } else if (videoResolutionValue == 2) {
                        param.setPreviewSize(320, 240);
                        // QCIF
                    } else if (videoResolutionValue == 3) {
                        param.setPreviewSize(176, 144);
                    } else {
                        param.setPreviewSize(176, 144);
                    }

                    param.setPreviewSize(640, 480);
                    camera.setParameters(param);

                    surfaceHolder.setFixedSize(640, 480);

                    // The preview is bound to this fragment's surface holder, so surfaceHolder
                    // must have been set in initCameraSurface; binding can throw IOException,
                    // which is caught below.
                    camera.setPreviewDisplay(surfaceHolder);
                    camera.startPreview();

                    // Set only after startPreview returns, so an exception anywhere above leaves
                    // the flag false.
                    this.isCameraRunning = true;
                }
            }

        } catch (RuntimeException ex) {
            // RuntimeException covers a camera that is already in use or rejected parameters; both
            // cases are only logged.
            AppLogger
                    .e(TAG, "Problems with starting the camera" + ex);
        } catch (IOException ex) {
            AppLogger
                    .e(TAG, "Problems with starting the camera" + ex);
        }
    }


    /**
     * Does nothing when no camera is open, so it is safe to call it repeatedly, as restartCamera
     * and the surface callbacks do.
     */
    private void stopCamera() {

        if (camera != null) {
            camera.stopPreview();
            camera.release();

            camera = null;
            this.isCameraRunning = false;
        }
    }


    /**
     * The camera is not opened here; surfaceChanged, which follows surface creation, starts it.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * Reopens the camera whenever the surface size or format changes, through the same path as
     * onResume.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        restartCamera();
    }

    /**
     * Releases the camera as soon as the surface is gone, since the preview has nowhere to draw.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopCamera();
    }


    /**
     * Saves the settings when the view is torn down, so choices are kept even when the back-press
     * path is not taken.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        saveVideoSettings();
    }

}
