/*
 * Synchronises playback of a recorded video, possibly split into several parts, with a lap timer.
 * setLap derives the offset between video start and lap start. initVideoModule either reuses the
 * static VideoPlayer or builds one from the cached file list. VideoPlayer callbacks fill a static
 * map of cumulative part durations and update the bottom indicator bar and the lap timer task. The
 * timer drives setCurrentTime, which starts or pauses the player, while seekTo maps a timeline
 * position to a part and an in-part position. The player and duration map are static, so a new
 * module instance shares them with earlier ones.
 */
package de.daldazo.accessories.raceapp.module;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import de.daldazo.accessories.raceapp.present.fragment.BottomIndicatorBarFragment;
import de.daldazo.accessories.raceapp.store.dao.RecDao;
import de.daldazo.accessories.raceapp.store.model.Lap;
import de.daldazo.accessories.raceapp.store.model.Rec;
import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.video.VideoPlayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class VideoModule extends BasicModule implements BasicModuleInterface, VideoPlayer.VideoPlayerEvents {

    private static final String TAG = VideoModule.class.getSimpleName();

    /**
     * Shared by all instances so a prepared player survives the module being recreated;
     * initVideoModule reuses it when isPrepared() is true.
     */
    private static VideoPlayer videoPlayer = null;

    /**
     * Keyed by part number in insertion order; each value is the end time of that part on the lap
     * timeline (sum of all durations so far), which getVideoPartForProgress relies on when
     * scanning in order.
     */
    private static final LinkedHashMap<Integer, Integer> partDuration = new LinkedHashMap<>();

    private final DatabaseManager databaseManager = DatabaseManager.getInstance();

    /**
     * Added to each part's duration when the cumulative end times are built in onPrepared.
     */
    private static final int MEDIA_PLAYER_INIT_DELAY = 1000;

    /**
     * Working copy of the video offset; setCurrentTime sets it to 0 once playback may begin, so
     * later ticks pass its check at once.
     */
    private long videoStartTimestamp;

    /**
     * Offset kept unchanged after setLap, used by every seek and position calculation to translate
     * between video and timeline milliseconds.
     */
    private long videoStartTimestampInit;

    private LinearLayout screenLoading;

    private boolean videoIsVisible;

    private SurfaceView surfaceView;

    private LinkedHashMap<Integer, String> videoFileList;

    private BottomIndicatorBarFragment bottomIndicatorFragment;

    /**
     * While true, start() does nothing and onPrepared seeks to progress instead of the lap offset;
     * onSeekComplete clears it.
     */
    private boolean seekProgress;

    private Context context;

    /**
     * Last timeline position in milliseconds passed to seekTo(int).
     */
    private int progress;

    private int lastMediaPlayerDuration = 0;

    @SuppressWarnings("deprecation")
    public void initVideoModule(final Context context, FragmentManager fragmentManager, SurfaceView surfaceView) {
        super.setFragmentManager(fragmentManager);

        this.surfaceView = surfaceView;
        this.context = context;

        if (this.surfaceView == null) {
            return;
        }

        // shrink surface to 1 x 1 until its size is set in setSurfaceSize()
        this.surfaceView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));

        // A player already prepared by an earlier instance only needs the new surface holder; the
        // file list and durations are kept.
        if (isPrepared()) {

            AppLogger.d(TAG, "try to reuse MediaPlayer");
            videoPlayer.setSurfaceHolder(surfaceView.getHolder());

            BottomIndicatorBarFragment bottomIndicatorFragment = getBottomIndicatorFragment();

            bottomIndicatorFragment.enablePlayButton();

        } else {

            videoFileList = CacheModule.getInstance().getVideoFileList();

            prepareVideoPlayback();
        }
    }

    private void prepareVideoPlayback() {

        // The fragment is fetched before preparing so it is available if preparation yields no
        // player.
        BottomIndicatorBarFragment bottomIndicatorFragment = getBottomIndicatorFragment();

        videoPlayer = new VideoPlayer(this, surfaceView.getHolder());

        MediaPlayer mediaPlayer = videoPlayer.prepareMediaPlayer(videoFileList);

        // Without a media player the video button is switched off but play stays usable, so the
        // lap can still be replayed on the timer alone.
        if (mediaPlayer == null) {

            AppLogger.d(TAG, "video button disabled");

            bottomIndicatorFragment.disableVideoButton();

            // enable play button because of missing video
            bottomIndicatorFragment.enablePlayButton();
        }
    }

    void stopPlayback() {
        if (videoPlayer != null) {
            videoPlayer.stopPlayback();
        }
    }

    @Override
    public void bringToBackground() {
        this.videoIsVisible = false;
        this.screenLoading.setVisibility(View.VISIBLE);

        // shrink surface to 1 x 1 while in background
        surfaceView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
    }

    /**
     * Called with the timer's current milliseconds. Example: offset -600 waits until currentTime
     * reaches 600, then sets the working offset to 0 and starts the player unless the timer is
     * paused.
     */
    @Override
    public void setCurrentTime(long currentTime) {

        MediaPlayer mediaPlayer = videoPlayer.getCurrentMediaPlayer();

        // Wenn der Timer auf null springt oder wieder anläuft
        // dann wird das timing wieder mit dem init wert gesetzt
        if (currentTime == 0 && this.videoStartTimestamp == 0) {
            this.videoStartTimestamp = videoStartTimestampInit;
        }

        // Da die Startzeit negativ sein kann, muss entweder geprüft werden ob die Startzeit
        // >= 0 ist ODER die aktuelle Zeit >= der negierte Wert der Startzeit ist.
        if ((this.videoStartTimestamp >= 0 || currentTime >= this.videoStartTimestamp * -1) && mediaPlayer != null) {

            // Zeroing here makes the offset check pass on every later tick, so play and pause
            // follow the timer from now on.
            this.videoStartTimestamp = 0;

            try {

                // Both checks run on every tick: the player is started when the timer runs and
                // paused when the timer is paused.
                if (!TimerTaskModule.isPause() && !isPlaying() && isPrepared()) {
                    AppLogger.d(TAG, "video starts at " + currentTime);
                    mediaPlayer.start();
                }

                if (TimerTaskModule.isPause() && isPlaying() && isPrepared()) {
                    mediaPlayer.pause();
                }

            } catch (IllegalStateException e) {
                // ignorieren
            }

        }
    }

    @Override
    public ArrayList<String> getSignalListForModule() {
        return null;
    }

    @Override
    public void bringToFront() {
        videoIsVisible = true;
        screenLoading.setVisibility(View.GONE);

        setSurfaceSize();
    }

    /**
     * Picks the part that covers the new position; within the current part it seeks directly,
     * otherwise the VideoPlayer switches parts.
     */
    @Override
    public void seekTo(int progress) {

        this.progress = progress;

        MediaPlayer currentMediaPlayer = videoPlayer.getCurrentMediaPlayer();
        int videoPartForProgress = getVideoPartForProgress();
        int currentPart = videoPlayer.getCurrentPart();

        if (videoPartForProgress == currentPart) {
            seekTo(currentPart, currentMediaPlayer);
        } else {
            videoPlayer.switchVideoPart(videoPartForProgress);
        }
    }

    private void seekTo(int currentPart, MediaPlayer mediaPlayer) {
        try {
            if (videoPlayer.isPrepared(currentPart)) {

                // For part 0 the timeline position maps to offset plus progress. Example: offset
                // 2900, progress 1000 gives seek 3900; a result of 0 or less seeks to the offset
                // itself.
                if (currentPart == 0) {
                    int seek = (int)videoStartTimestampInit + progress;

                    if (seek > 0) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                        }
                        mediaPlayer.seekTo(seek);
                    } else {
                        mediaPlayer.seekTo((int)videoStartTimestampInit);
                    }
                } else {
                    // For later parts the end time of the previous part is subtracted. Example:
                    // offset 2900, progress 70000, previous end 61000 gives seek 11900.
                    Integer lastDuration = partDuration.get(videoPlayer.getPreviousPart());
                    int seek = (int) videoStartTimestampInit + progress - lastDuration;
                    if (seek > 0) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                        }
                        mediaPlayer.seekTo(seek);
                    }
                }
            }

        } catch (Throwable throwable) {
            AppLogger.e(TAG, throwable.getMessage(), throwable);
        }

    }

    @Override
    public void start() {

        MediaPlayer mediaPlayer = videoPlayer.getCurrentMediaPlayer();

        try {
            // Skipped during a seek, since onSeekComplete resumes playback itself once the seek
            // has finished.
            if (!seekProgress && mediaPlayer != null && !mediaPlayer.isPlaying()) {

                mediaPlayer.start();
            }
        } catch (IllegalStateException e) {
            AppLogger.w(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void pause() {
        MediaPlayer mediaPlayer = videoPlayer.getCurrentMediaPlayer();

        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                    mediaPlayer.pause();
                }
            } catch (IllegalStateException e) {
                AppLogger.w(TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    public void destroy() {
        stopPlayback();
    }

    @Override
    public boolean isVisible() {
        return videoIsVisible;
    }

    /**
     * Scales by the smaller of the two display-to-video ratios. Example: display 1920x1080, video
     * 720x1280 gives fw 2.667 and fh 0.84375, so the surface becomes 607x1080 (607.5 truncated by
     * intValue).
     */
    @SuppressWarnings("deprecation")
    private void setSurfaceSize() {

        // scales the video to fit the display while keeping its aspect ratio
        MediaPlayer mediaPlayer = videoPlayer.getCurrentMediaPlayer();

        if (mediaPlayer != null) {

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            Point size = new Point();
            display.getSize(size);

            try {
                int width = size.x;
                int height = size.y;

                AppLogger.d(TAG, "width: " + width);
                AppLogger.d(TAG, "height: " + height);
                AppLogger.d(TAG, "media width: " + mediaPlayer.getVideoWidth());
                AppLogger.d(TAG, "media height: " + mediaPlayer.getVideoHeight());
                AppLogger.d(TAG, "media portrait: " + isVideoInPortrait());

                double fw = (double) width / mediaPlayer.getVideoWidth();
                double fh = (double) height / mediaPlayer.getVideoHeight();

                AppLogger.d(TAG, "fw: " + fw);
                AppLogger.d(TAG, "fh: " + fh);

                double factor = fh;
                if (fw < factor) {
                    factor = fw;
                }

                Double lpWidth = mediaPlayer.getVideoWidth() * factor;
                Double lpHeight = mediaPlayer.getVideoHeight() * factor;

                AppLogger.d(TAG, "new media width: " + lpWidth);
                AppLogger.d(TAG, "new media height: " + lpHeight);

                surfaceView.setLayoutParams(new LinearLayout.LayoutParams(lpWidth.intValue(), lpHeight.intValue()));

            } catch (IllegalStateException e) {
                AppLogger.w(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Returns the current position of the video in
     * milliseconds.
     * @return the current position, or 0 if no media is available
     */
    public int getCurrentPosition() {

        if (videoPlayer != null) {

            MediaPlayer mediaPlayer = videoPlayer.getCurrentMediaPlayer();

            if (mediaPlayer != null) {

                try {
                    // The inverse of seekTo: previous part's end time plus the player position
                    // minus the offset. Example: 61000 + 11900 - 2900 = 70000.
                    Integer duration = 0;
                    if (videoPlayer.getCurrentPart() > 0) {
                        duration = partDuration.get(videoPlayer.getPreviousPart());
                    }
                    int currentPosition = (int) (mediaPlayer.getCurrentPosition() - videoStartTimestampInit);
                    return duration + currentPosition;
                } catch (Throwable throwable) {
                    AppLogger.e(TAG, throwable.getMessage(), throwable);
                }
            }
        }

        return 0;
    }

    /**
     * Returns true, if media is playing.
     */
    public boolean isPlaying() {

        MediaPlayer mediaPlayer = videoPlayer.getCurrentMediaPlayer();

        if (mediaPlayer != null) {
            try {
                    // Returns false whenever there is no player or the player throws
                    // IllegalStateException.
                    return mediaPlayer.isPlaying();
            } catch (IllegalStateException ex) {
                // ignore exception here because of async behaviour between
                // timeline and media player
            }
        }
        return false;
    }

    public void setScreenLoading(LinearLayout screenLoading) {
        this.screenLoading = screenLoading;
    }

    /**
     * Reloads the recording to read the video start time. Example: lap start 5000, video start
     * 2000 gives offset 2900, so the video is positioned at 2900 ms; lap start 2000, video start
     * 2500 gives -600, a delayed start.
     */
    public void setLap(Lap lap) {

        Rec rec = RecDao.loadRecById(lap.getRec().getId());

        if (rec != null) {

            Long videoStart = rec.getVideoTimestamp();
            Long lapStart = lap.getTimestampStart();

            // A missing or zero video timestamp means the video and lap are treated as starting
            // together.
            if(videoStart != null && videoStart!= 0) {
                // Das Video startet 100 ms vor dem Rundenbeginn.
                this.videoStartTimestamp = (lapStart - videoStart) - 100;
                this.videoStartTimestampInit = this.videoStartTimestamp;
            } else {
                this.videoStartTimestampInit = 0;
                this.videoStartTimestamp = 0;
            }
        }
    }

    public boolean isSeekProgress() {
        return seekProgress;
    }

    /**
     * Returns false when there is no current player; square videos count as not portrait.
     */
    boolean isVideoInPortrait() {
        MediaPlayer mediaPlayer = videoPlayer.getCurrentMediaPlayer();
        return mediaPlayer != null && mediaPlayer.getVideoHeight() > mediaPlayer.getVideoWidth();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer, int part) {
        try {
            if (partDuration.size() == 0) {
                putDurationForPart(part, mediaPlayer.getDuration() + MEDIA_PLAYER_INIT_DELAY);
                lastMediaPlayerDuration = mediaPlayer.getDuration() + MEDIA_PLAYER_INIT_DELAY;
            } else if (!partDuration.containsKey(part)) {
                putDurationForPart(part,  lastMediaPlayerDuration + mediaPlayer.getDuration() + MEDIA_PLAYER_INIT_DELAY);
                lastMediaPlayerDuration = lastMediaPlayerDuration + mediaPlayer.getDuration() + MEDIA_PLAYER_INIT_DELAY;
            }

            // Players for parts after 0 are reset and released once their duration has been taken.
            if (part > 0) {
                mediaPlayer.reset();
                mediaPlayer.release();
            }

        } catch (Throwable throwable) {
            AppLogger.e(TAG, throwable.getMessage(), throwable);
        }
    }

    private void putDurationForPart(int part, int duration) {
        AppLogger.d(TAG, String.format("put duration %d for part %d", duration, part));
        partDuration.put(part, duration);
    }

    /**
     * Runs when the active player is ready.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        try {
            if (seekProgress) {
                mediaPlayer.seekTo((int) (videoStartTimestampInit + progress));
            } else {

                // With a non-negative offset the player is started, paused, positioned at the
                // offset, and resumed only if the lap timer runs.
                if (videoStartTimestampInit >= 0) {

                    AppLogger.d(TAG, "Video seek to: " + videoStartTimestampInit);
                    mediaPlayer.start();
                    mediaPlayer.pause();
                    mediaPlayer.seekTo((int) videoStartTimestampInit);

                    TimerTaskModule.LapTimerTask lapTimerTask = TimerTaskModule.getLapTimerTask();

                    if (!lapTimerTask.isPause()) {
                        mediaPlayer.start();
                    }
                }

                // With a negative offset the player is started and paused but not positioned;
                // setCurrentTime starts it once the timer reaches the delay.
                if (videoStartTimestampInit < 0) {

                    AppLogger.d(TAG, "Video start with delay: " + videoStartTimestampInit);
                    mediaPlayer.start();
                    mediaPlayer.pause();
                }

                // Marked prepared only on this path; during a seek the flag is left unchanged.
                videoPlayer.setPrepared(0, true);
            }

        } catch (Throwable throwable) {
            AppLogger.e(TAG, throwable.getMessage(), throwable);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {

        // Converts the player position back to timeline milliseconds, adding the previous part's
        // end time for parts after 0, and pushes the result into the lap timer and the indicator
        // bar.
        long currentTime = mediaPlayer.getCurrentPosition() - videoStartTimestampInit;

        int currentPart = videoPlayer.getCurrentPart();
        Integer duration = 0;
        if (currentPart > 0) {
            duration = partDuration.get(videoPlayer.getPreviousPart());
        }
        currentTime = currentTime + duration;
        TimerTaskModule.getLapTimerTask().setCurrentMillis((int) currentTime);

        if (bottomIndicatorFragment != null) {
            bottomIndicatorFragment.setCurrentTime(currentTime);
            bottomIndicatorFragment.displayTime();
        }

        if (!TimerTaskModule.getLapTimerTask().isPause()) {
            mediaPlayer.start();
        }

        // Cleared last, after playback has been resumed if the timer runs.
        this.seekProgress = false;
    }

    @Override
    public void onError(MediaPlayer mediaPlayer, int what, int extra) {

        AppLogger.e(TAG, "onError: " + what + " " + extra);
    }

    @Override
    public void startPreparing(int part, int size) {
        // Play is blocked from the start of preparing the first part, only if there are parts to
        // prepare.
        if (part == 0 && size > 0) {
            getBottomIndicatorFragment().disablePlayButton();
        }
    }

    @Override
    public void finishPreparing(int part, int size) {

        AppLogger.d(TAG, "part: " + part + " size: " + size);

        // Play is enabled again once the reported part number equals size.
        if (part == size) {
            if (bottomIndicatorFragment != null) {
                bottomIndicatorFragment.enablePlayButton();
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The timer is reset to 0 only when an indicator bar is attached.
        if (bottomIndicatorFragment != null) {
            bottomIndicatorFragment.pause();
            TimerTaskModule.getLapTimerTask().setCurrentMillis(0);
        }
    }

    public boolean isPrepared() {
        return videoPlayer != null && videoPlayer.isPrepared();
    }

    /**
     * Returns the first video part whose accumulated duration
     * exceeds the current progress, or 0 if there is none.
     */
    public int getVideoPartForProgress() {
        // Returns the first part whose end time is strictly greater than progress. Example: ends
        // 61000 and 92000 with progress 70000 give part 1; progress 100000 or an empty map give 0.
        for (int part : partDuration.keySet()) {
            Integer duration = partDuration.get(part);
            if (duration > progress) {
                return part;
            }
        }
        return 0;
    }

    public void setBottomIndicatorFragment(BottomIndicatorBarFragment bottomIndicatorFragment) {
        // A null fragment is ignored, keeping any previous one; otherwise the fragment gets a back
        // reference to this module and its video button is enabled.
        if (bottomIndicatorFragment != null) {
            this.bottomIndicatorFragment = bottomIndicatorFragment;
            bottomIndicatorFragment.setVideoModule(this);
            bottomIndicatorFragment.enableVideoButton();
        }
    }
}
