/*
 * Plays a recording stored as numbered parts, given as a map from part index to file name.
 * prepareMediaPlayer(map) builds the one MediaPlayer that is bound to the surface, for part 0. Its
 * prepared callback starts a chain in which each part's callback prepares the next part in a
 * separate MediaPlayer, reporting progress through VideoPlayerEvents. Playback reuses the single
 * current player: when a part completes, switchVideoPart resets it, loads the next file and starts
 * it. preparedList records which part indices have a prepared current player.
 */
package de.daldazo.accessories.raceapp.utils.video;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.SparseBooleanArray;
import android.view.SurfaceHolder;

import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.LocalStoreUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class VideoPlayer {

    private static final String TAG = VideoPlayer.class.getSimpleName();
    private SurfaceHolder surfaceHolder;
    /**
     * Index of the part loaded in the current player; it is a map key, not a list position.
     */
    private int currentPart = 0;
    private final VideoPlayerEvents videoPlayerEvents;
    private HashMap<Integer, String> fileNameList;
    private MediaPlayer currentMediaPlayer = null;
    /**
     * Missing keys read as false, so parts that were never prepared report as not prepared.
     */
    private SparseBooleanArray preparedList = new SparseBooleanArray();

    public VideoPlayer(VideoPlayerEvents videoPlayerEvents, SurfaceHolder surfaceHolder) {
        this.videoPlayerEvents = videoPlayerEvents;
        this.surfaceHolder = surfaceHolder;
    }
    
    public int getCurrentPart() {
        return currentPart;
    }
    
    public int getPreviousPart() {
        // Clamped at the first part: 3 gives 2, while 0 stays 0.
        return currentPart > 0 ? currentPart - 1 : currentPart;
    }

    public boolean isPrepared() {
        return preparedList.get(currentPart);
    }

    public boolean isPrepared(int part) {
        return preparedList.get(part);
    }

    /**
     * The Boolean is unboxed on storing, so a null value throws a NullPointerException.
     */
    public void setPrepared(Integer part, Boolean prepared) {
        preparedList.put(part, prepared);
    }

    /**
     * When a player exists, it is switched to the new holder's surface right away, so the holder
     * must not be null then.
     */
    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
        if (currentMediaPlayer != null)
            currentMediaPlayer.setSurface(surfaceHolder.getSurface());
    }

    /**
     * Returns null if preparing part 0 failed, because the exception is caught and
     * currentMediaPlayer is not assigned.
     */
    public MediaPlayer prepareMediaPlayer(LinkedHashMap<Integer, String> fileNameList){
        this.fileNameList = fileNameList;
        // Resets currentPart so that playback begins at part 0.
        currentPart = 0;
        prepareCurrentMediaPlayer();
        return currentMediaPlayer;
    }

    /**
     * Prepares one part in a new player that has no surface and is not stored in any field; it
     * exists only for the preparing events. Its prepared callback moves on to part + 1, so
     * finishPreparing for a part is reported only after the call for the next part returns.
     */
    public void prepareMediaPlayer(final int part){
    
        final String fileName = fileNameList.get(part);
        AppLogger.d(TAG,"init MediaPlayer: "+fileName+ " part: "+part);
    
        MediaPlayer mediaPlayer = null;
        try {
            videoPlayerEvents.startPreparing(part, getVideoPartsSize());
            mediaPlayer = new MediaPlayer();
        
            mediaPlayer.setDataSource(LocalStoreUtils.getVideoPathForExistingVideo(fileName));
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoPlayerEvents.onPrepared(mp, part);
                    if (hasVideoNextPart(part)) {
                        int nextPart = part + 1;
                        prepareMediaPlayer(nextPart);
                    } else {
                        AppLogger.d(TAG,"all Video Parts prepared!");
                    }
                    videoPlayerEvents.finishPreparing(part, getVideoPartsSize());
                }
            });
        
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    videoPlayerEvents.onError(mp, what, extra);
                    return false;
                }
            });
        
            mediaPlayer.prepare();
        } catch (Throwable e) {
            AppLogger.e(TAG,e.getMessage(), e);
            // On failure the player is released and the chain stops at this part, with no
            // finishPreparing event.
            if (mediaPlayer != null)
                mediaPlayer.release();
        }
    }

    /**
     * Always loads map key 0 and binds it to the surface. This is the only player used for
     * playback, and it is assigned only after prepare() succeeds.
     */
    private void prepareCurrentMediaPlayer() {
        MediaPlayer mediaPlayer = null;
        try{
        
            AppLogger.d(TAG,"videoFileName: "+fileNameList);
            final String fileName = fileNameList.get(0);
            videoPlayerEvents.startPreparing(0,getVideoPartsSize());
            mediaPlayer = new MediaPlayer();
        
                mediaPlayer.setDataSource(LocalStoreUtils.getVideoPathForExistingVideo(fileName));
                mediaPlayer.setSurface(surfaceHolder.getSurface());
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        videoPlayerEvents.onPrepared(mp, 0);
                        // Both the per-part and the general prepared event fire for part 0, in
                        // that order.
                        videoPlayerEvents.onPrepared(mp);
                        if (hasVideoNextPart(0)) {
                            prepareMediaPlayer(1);
                        }
                        videoPlayerEvents.finishPreparing(0, getVideoPartsSize());
                    }
                });
        
            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    videoPlayerEvents.onSeekComplete(mp);
                }
            });
        
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    videoPlayerEvents.onError(mp, what, extra);
                    return false;
                }
            });
        
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Moves to the next part first; the listener learns that playback is complete
                    // only after the last part, or when switching fails.
                    if (!startNextVideoPart())
                        videoPlayerEvents.onCompletion(mp);
                }
            });
        
            mediaPlayer.prepare();
            currentMediaPlayer = mediaPlayer;
        
        } catch (Throwable e) {
            AppLogger.e(TAG,e.getMessage(), e);
            if (mediaPlayer != null)
                mediaPlayer.release();
        }
    }

    /**
     * Returns the highest index when keys run from 0 to n-1: three files give 2, and an empty map
     * gives -1.
     */
    public int getVideoPartsSize(){
        return fileNameList.size() - 1;
    }

    /**
     * Looks only for the key part + 1, so a gap in the numbering ends both the preparing chain and
     * playback.
     */
    private boolean hasVideoNextPart(int currentPart) {
        int nextPart = currentPart + 1;
        boolean b = fileNameList.containsKey(nextPart);
        return b;
    }
    
    public void switchVideoPart(final int part) {
        switchVideoPart(part, false);
    }
    
    /**
     * Reuses the current player: stop, reset, load the new file and prepare it again. currentPart
     * is updated before the try, so after a failure it already points at the requested part. A
     * missing player fails inside the try, and the method returns false.
     */
    private boolean switchVideoPart(int part, final boolean start) {
       
        if(fileNameList.containsKey(part)) {
            currentPart = part;
        	try {
        	    // Clears the flag so isPrepared reports false while the new file loads.
        	    preparedList.delete(currentPart);
                currentMediaPlayer.stop();
                currentMediaPlayer.reset();
                currentMediaPlayer.setDataSource(LocalStoreUtils.getVideoPathForExistingVideo(fileNameList.get(currentPart)));
                currentMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Reads the field at callback time, which is the part just loaded unless
                        // another switch has happened since.
                        preparedList.put(currentPart, true);
                        if (start) {
                            mp.start();
                        }
                    }
                });
                currentMediaPlayer.prepare();
                return true;
        	} catch (Throwable e) {
                AppLogger.e(TAG,e.getMessage(), e);
        	}
        }
        return false;
    }

    public boolean startNextVideoPart() {
        if (hasVideoNextPart(currentPart)) {
            return switchVideoPart(currentPart + 1, true);
        }
        return false;
    }

    /**
     * stop() is called only while playing, then the player is reset and released. The reference
     * and all prepared flags are cleared even if one of those calls throws.
     */
    public void stopPlayback() {
        if (currentMediaPlayer != null) {
            try {
                if (currentMediaPlayer.isPlaying())
                    currentMediaPlayer.stop();
                
                currentMediaPlayer.reset();
                currentMediaPlayer.release();
                
            } catch (Exception e) {
                AppLogger.w(TAG,e.getMessage(), e);
            }
            
            currentMediaPlayer = null;
            preparedList.clear();
        }
    }
    
    /**
     * @return the currentMediaPlayer
     */
    public MediaPlayer getCurrentMediaPlayer() {
        return currentMediaPlayer;
    }
    
    public interface VideoPlayerEvents {
        void startPreparing(int part, int videoPartsSize);
        void finishPreparing(int part, int videoPartsSize);
        void onError(MediaPlayer mp, int what, int extra);
        void onSeekComplete(MediaPlayer mp);
        void onCompletion(MediaPlayer mp);
        void onPrepared(MediaPlayer mp);
        void onPrepared(MediaPlayer mp, int part);
    }
}
