/*
 * Runs lap timing with video under Robolectric. Simulated GPS fixes cross the start line, which
 * starts a camera recording. A second crossing closes the lap, and confirming the back-press
 * dialog releases the recorder and stores a video timestamp on the record. The analysis screen
 * then renames the file after the record id, shows it full width and plays it to its end. A second
 * test opens the video settings with a camera that cannot be opened, and checks that the chosen
 * resolution and location are stored and restored. The helpers catalogue, pickTrack, fix and until
 * come from the statically imported LapTimingTest. surface() delivers the callbacks a device would
 * send.
 */
package de.daldazo.accessories.raceapp.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static de.daldazo.accessories.raceapp.module.LapTimingTest.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Spinner;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.module.LapRecorderModule;
import de.daldazo.accessories.raceapp.module.VideoModule;
import de.daldazo.accessories.raceapp.present.activity.AnalysisActivity;
import de.daldazo.accessories.raceapp.present.activity.ProgressActivity;
import de.daldazo.accessories.raceapp.present.activity.SettingsActivity;
import de.daldazo.accessories.raceapp.present.activity.VideoFullScreenActivity;
import de.daldazo.accessories.raceapp.present.fragment.AnalysisFragment;
import de.daldazo.accessories.raceapp.store.dao.LapDao;
import de.daldazo.accessories.raceapp.store.dao.RecDao;
import de.daldazo.accessories.raceapp.store.dao.TrackDao;
import de.daldazo.accessories.raceapp.store.model.Lap;
import de.daldazo.accessories.raceapp.store.model.Rec;
import de.daldazo.accessories.raceapp.utils.LocalStoreUtils;
import de.daldazo.accessories.raceapp.utils.video.VideoController;
import de.daldazo.accessories.raceapp.utils.video.VideoPlayer;
import de.daldazo.accessories.raceapp.utils.video.VideoRecorder;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.databox.DataBoxServer;

/** Video recorded while timing and played full screen. Camera, recorder and player are Robolectric's shadows; the test plays the host's part (surface callbacks, the recorder's file). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoTest.DeviceSurface.class, instrumentedPackages = "de.daldazo")
public class VideoTest {

    /** A surface view whose holder hands out a surface, as a device's does once it is created. */
    @Implements(SurfaceView.class)
    public static class DeviceSurface extends ShadowSurfaceView {
        /**
         * One holder per shadowed view is returned both to the app through getHolder and to the
         * test through getFakeSurfaceHolder. As a result, the callbacks the app registers are the
         * ones surface() invokes.
         */
        final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            Surface surface;
            @Override public Surface getSurface() {
                // The Surface is created on the first request and the same one is returned after
                // that.
                return surface != null ? surface : (surface = new Surface(new SurfaceTexture(0)));
            }
        };
        @Implementation protected SurfaceHolder getHolder() { return holder; }
        @Override public FakeSurfaceHolder getFakeSurfaceHolder() { return holder; }
    }

    /** A device whose camera cannot be opened. */
    @Implements(Camera.class)
    public static class NoCamera extends ShadowCamera {
        /**
         * The no-argument open always throws, so the settings test runs the path where the camera
         * cannot be acquired.
         */
        @Implementation protected static Camera open() { throw new RuntimeException("Fail to connect to camera service"); }
    }

    /**
     * Plays the platform's part for the SurfaceView with the given id. When created is true it
     * invokes surfaceCreated on each registered callback; otherwise it invokes surfaceChanged with
     * 640 x 480. It then idles the main looper so that work posted by the callbacks runs.
     */
    static void surface(Activity a, int id, boolean created) {
        SurfaceView view = a.findViewById(id);
        // The callbacks are copied to an array first, so a callback that registers or removes
        // callbacks does not disturb the loop.
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            if (created) c.surfaceCreated(view.getHolder()); else c.surfaceChanged(view.getHolder(), 0, 640, 480);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lapTimingRecordsVideoAndFullScreenPlaysIt() throws Exception {
        // Registers a single camera at index 0 and a high quality profile of 1280 x 720 for it.
        // The recorder's video width checked later comes from this profile.
        Camera.CameraInfo back = new Camera.CameraInfo();
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_HIGH, 2, 2, 8000000, 30, 1280, 720, 3, 96000, 48000, 2));
        // each test has its own storage folder, while the app keeps its video folders in a static list
        ReflectionHelpers.<java.util.List<File>>getStaticField(LocalStoreUtils.class, "videoPaths").set(0, LocalStoreUtils.getVideoPath());
        // Registers 2^20 blocks for the storage folder, all of them free and available, so the app
        // finds space there.
        ShadowStatFs.registerStats(LocalStoreUtils.getUserSelectableStoragePath(), 1 << 20, 1 << 20, 1 << 20);
        DataBoxServer box = new DataBoxServer(0, null, null, Map.of());
        ProgressActivity progress = catalogue(box, true);
        pickTrack(progress);
        // Delivers surfaceCreated for the camera preview before any GPS fix arrives.
        surface(progress, R.id.surface_camera, true);
        LapRecorderModule module = LapRecorderModule.getInstance();
        fix(51.9995, 0, 0);
        fix(52.0005, 0, 1000);   // crossing the start line starts the recording and the video
        // Timing and video start asynchronously. The test therefore waits first for a lap start
        // timestamp and then for the controller to report recording.
        until(() -> module.getStartLapRecordingTimestamp() > 0);
        long start = module.getStartLapRecordingTimestamp();
        until(() -> ((VideoController) ReflectionHelpers.getStaticField(LapRecorderModule.class, "videoController")).isRecordingVideo());
        // The MediaRecorder is a private field of the VideoRecorder singleton. Its shadow exposes
        // the state, output path and video size.
        ShadowMediaRecorder recorder = Shadow.extract(ReflectionHelpers.getField(VideoRecorder.getInstance(), "mediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // The expected name is VWRA-, then the lap start timestamp, then _0.mp4, inside the
        // user-selectable storage folder.
        File recorded = new File(LocalStoreUtils.getUserSelectableStoragePath(), "VWRA-" + start + "_0.mp4");
        assertEquals(recorded.getPath(), recorder.getOutputPath());
        assertEquals(1280, recorder.getVideoWidth());
        // createNewFile returning true also proves that no file by that name existed before.
        assertTrue(recorded.createNewFile()); // what the device's recorder writes

        // The fixes move away from the line, return south of it and cross it again. A lap start
        // later than start shows that the first lap was closed.
        fix(52.01, 0, 30000);
        fix(51.9995, 180, 30000);
        fix(52.0005, 0, 1000);   // the next crossing ends the lap
        until(() -> module.getStartLapRecordingTimestamp() > start);
        progress.onBackPressed();   // within the next lap: asks, then saves
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the save, the recorder has been released and the record carries a non-zero video
        // timestamp.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        Rec rec = RecDao.getRecListForTrack(TrackDao.loadTrackById(1L)).get(0);
        assertNotEquals(0L, (long) rec.getVideoTimestamp());
        Lap lap = LapDao.getLapListForRec(rec).get(0);
        File played = new File(recorded.getParent(), rec.getId() + "_0.mp4");   // the name the analysis renames it to

        // Gives the renamed file a duration of 30 000 ms and no preparation delay, so the shadow
        // player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(played.getPath()), new ShadowMediaPlayer.MediaInfo(30000, 0));
        Activity analysis = Robolectric.buildActivity(AnalysisActivity.class,
                new Intent(progress, AnalysisActivity.class).putExtra("LAP_ID", lap.getId())).setup().get();
        surface(analysis, R.id.surface_camera, true);
        VideoModule video = null;
        // The analysis sets its static videoModule asynchronously. Each round sleeps 50 ms in real
        // time for background work and advances the main looper by 200 ms. After 100 rounds, about
        // 5 s of real time, the loop gives up.
        for (int i = 0; i < 100 && (video = ReflectionHelpers.getStaticField(AnalysisFragment.class, "videoModule")) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // By this point the analysis has renamed the recording: the id-based file exists and the
        // timestamp-based one does not.
        assertTrue(played.exists() && !recorded.exists());
        MediaPlayer player = ((VideoPlayer) ReflectionHelpers.getStaticField(VideoModule.class, "videoPlayer")).getCurrentMediaPlayer();
        ShadowMediaPlayer shadowPlayer = Shadow.extract(player);
        assertEquals(DataSource.toDataSource(played.getPath()), shadowPlayer.getDataSource());
        // Sets the video size that the full-screen layout scales from.
        ReflectionHelpers.setField(shadowPlayer, "videoWidth", 1280);
        ReflectionHelpers.setField(shadowPlayer, "videoHeight", 720);
        analysis.findViewById(R.id.btn_video).performClick();
        SurfaceView screen = analysis.findViewById(R.id.surface_camera);
        int width = analysis.getResources().getDisplayMetrics().widthPixels;
        // Full screen takes the display width and keeps the video's aspect. For example, a width
        // of 1080 gives a height of 1080 * 720 / 1280 = 607 with integer division.
        assertEquals(width, screen.getLayoutParams().width);
        assertEquals(width * 720 / 1280, screen.getLayoutParams().height);
        analysis.findViewById(R.id.btn_play).performClick();
        // Advancing the looper by 2 s lets playback move on to at least 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(video.isPlaying());
        assertTrue(video.getCurrentPosition() >= 2000);
        // the single part plays to its end and stays ready to play again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(video.isPlaying());
        assertTrue(video.isPrepared());
        analysis.onBackPressed(); // leaves the analysis, its timer and subscriptions, as the user does
        box.close();
    }

    @Test
    @Config(shadows = {DeviceSurface.class, NoCamera.class})
    public void settingsStoreResolutionAndLocationWithoutCamera() {
        new VideoController(RApp.getSettings()).releaseCamera();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The click opens the video settings page, and idling runs the pending work so that its
        // spinners exist.
        settings.findViewById(R.id.txtResolution).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings preview is given its size through surfaceChanged rather than
        // surfaceCreated.
        surface(settings, R.id.surface_camera_settings, false);
        Spinner resolution = settings.findViewById(R.id.videoResolution);
        Spinner location = settings.findViewById(R.id.videoLocation);
        // Four resolutions and two storage locations are offered. Entries 2 and 1 are then chosen.
        assertEquals(4, resolution.getCount());
        assertEquals(2, location.getCount());
        resolution.setSelection(2);
        location.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the preview starts the full-screen activity with the selected resolution index 2
        // in its intent.
        settings.findViewById(R.id.surface_camera_settings).performClick();
        Intent fullScreen = shadowOf(settings).getNextStartedActivity();
        assertEquals(2, fullScreen.getIntExtra(VideoFullScreenActivity.RESOLUTION_PARAMETER, -1));
        Activity full = Robolectric.buildActivity(VideoFullScreenActivity.class, fullScreen).setup().get();
        surface(full, R.id.video_settings_camera_preview, false);
        // A tap on the full-screen preview finishes that activity.
        full.findViewById(R.id.video_settings_camera_preview).performClick();
        assertTrue(full.isFinishing());

        // After the page is popped, both choices are found in the settings under videoResolution
        // and videoLocation.
        assertTrue(settings.getFragmentManager().popBackStackImmediate());
        assertEquals(2, RApp.getSettings().getInt("videoResolution", -1));
        assertEquals(1, RApp.getSettings().getInt("videoLocation", -1));
        // no SD card: the chosen location falls back to the internal folder
        assertEquals(LocalStoreUtils.getVideoPath(), LocalStoreUtils.getUserSelectableStoragePath());
        // Reopening the page restores both spinners from the stored values.
        settings.findViewById(R.id.txtResolution).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((Spinner) settings.findViewById(R.id.videoResolution)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) settings.findViewById(R.id.videoLocation)).getSelectedItemPosition());

        // lap timing without a camera: no recording starts, it waits for the surface
        VideoController controller = new VideoController(RApp.getSettings());
        // With NoCamera in place, startRecording returns false and no recording is flagged.
        assertFalse(controller.startRecording("VWRA-1"));
        assertFalse(controller.isRecordingVideo());
    }
}
