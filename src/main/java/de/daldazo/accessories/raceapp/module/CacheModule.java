/*
 * Loads a lap's recorded data in the background and finds the video files for that lap's
 * recording. loadRecord remembers the lap and starts a LoadingTask, which works on the
 * CCLRecording set beforehand and posts progress-text updates to the main-thread handler for the
 * dialog. The static mappingId and videoFile are shared by every caller and read back through
 * getCurrentMappingId and getVideoFile. Methods that read lap need loadRecord to have run first.
 */
package de.daldazo.accessories.raceapp.module;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.store.dao.DataObjDao;
import de.daldazo.accessories.raceapp.store.model.Lap;
import de.daldazo.accessories.raceapp.store.model.Rec;
import de.daldazo.accessories.raceapp.store.volatiles.CCLRecording;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.LocalStoreUtils;

import java.util.LinkedHashMap;

public class CacheModule {

    public static final String MESSAGE = "Message";
    private static final String TAG = CacheModule.class.getSimpleName();
    private static final int UPDATE_PROGRESS_VIEW_TEXT_TO_PREPARE_DATA = 1;
    private static final int UPDATE_PROGRESS_VIEW_TEXT_TO_LOADING_DATA = 2;
    private static CacheModule instance;
    private static int mappingId;
    private static String videoFile;
    private CCLRecording cclRecording;
    private ProgressDialog progressDialog;
    private Lap lap;
    /**
     * Bound to the main looper so the dialog text changes on the UI thread, although the messages
     * come from the background task; when no dialog is set, the update is skipped.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_PROGRESS_VIEW_TEXT_TO_PREPARE_DATA:
                    if (progressDialog != null) {
                        progressDialog.setMessage(RApp.getStringText(R.string.dialog_prepare_record));
                    }
                    break;

                case UPDATE_PROGRESS_VIEW_TEXT_TO_LOADING_DATA:
                    if (progressDialog != null) {
                        progressDialog.setMessage(RApp.getStringText(R.string.dialog_loading_record));
                    }
                    break;

            }
        }
    };

    /**
     * Call setCCLRecording first: the task takes the current recording in its constructor, and a
     * null recording fails only later, in the background.
     */
    public void loadRecord(Lap lap) {
        this.lap = lap;
        LoadingTask loadingTask = new LoadingTask(lap);
        loadingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public int getCurrentMappingId() {
        return mappingId;
    }

    /**
     * Needs a lap with a recording, as set by loadRecord; also updates the static videoFile.
     */
    public boolean isVideoExist() {
        return isVideoExist(lap.getRec().getId(), lap.getRec().getTimestampStart());
    }

    public static boolean isVideoExist(Long recId, Long timestampStart) {

        boolean exist = true;
        // Lookup order: recId_0.mp4, then recId.mp4, then parts named
        // VWRA-timestampStart_part.mp4, which are renamed to recId_part.mp4. Example: recId 42,
        // timestampStart 1000 and files VWRA-1000_0.mp4 and VWRA-1000_1.mp4 become 42_0.mp4 and
        // 42_1.mp4; the method returns true and leaves videoFile at 42_0.mp4.
        videoFile = recId + "_0.mp4";

        // fall back to the file name without part index
        if (!LocalStoreUtils.videoExists(videoFile)) {
            videoFile = recId + ".mp4";
            if (!LocalStoreUtils.videoExists(videoFile)) {
                exist = false;

                // if rec not exist, we will try to find the video parts from rec "VWRA-timestampStart_x.mp4"
                // and rename them with recId

                // set max 1000 parts
                for (int part = 0; part < 1000; part++) {
                    // This local shadows the static videoFile, so the scan leaves the field at
                    // recId.mp4; if no part is found, it stays there and false is returned.
                    String videoFile = "VWRA-" + timestampStart + "_" + part + ".mp4";
                    if (!LocalStoreUtils.videoExists(videoFile)) {
                        // Parts must be numbered without gaps from 0, because the first missing
                        // part ends the scan.
                        break;
                    } else {
                        String dest = recId + "_" + part + ".mp4";
                        AppLogger.d(TAG, "rename video file: " + videoFile + " to: " + dest);
                        LocalStoreUtils.renameVideo(videoFile, dest);
                        exist = true;
                    }
                }

                if (exist) {
                    videoFile = recId + "_0.mp4";
                }

                return exist;
            }
        }

        return exist;
    }

    public String getVideoFile() {
        return videoFile;
    }

    /**
     * Maps part index to file name in ascending order. The result is {0=recId.mp4} when that
     * single file exists; otherwise recId_0.mp4, recId_1.mp4 and so on up to the first gap; or an
     * empty map. Unlike isVideoExist, it renames nothing.
     */
    public LinkedHashMap<Integer, String> getVideoFileList() {
        Rec rec = lap.getRec();

        LinkedHashMap<Integer, String> list = new LinkedHashMap<>();

        String videoFile = rec.getId() + ".mp4";

        // without the single file, collect the indexed parts
        if (!LocalStoreUtils.videoExists(videoFile)) {
            // set max 1000 parts
            for (int part = 0; part < 1000; part++) {
                videoFile = rec.getId() + "_" + part + ".mp4";
                if (!LocalStoreUtils.videoExists(videoFile)) {
                    break;
                } else {
                    list.put(part, videoFile);
                }
            }
        } else {
            list.put(0, videoFile);
        }

        return list;
    }

    public void clear() {
        if (cclRecording != null) {
            cclRecording.clear();
        }

        // With the reference gone, a later loadRecord hands a null recording to its task unless
        // setCCLRecording is called again.
        cclRecording = null;
    }

    public void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    public static CacheModule getInstance() {
        if (instance == null) {
            instance = new CacheModule();
        }

        return instance;
    }

    public void setCCLRecording(CCLRecording cclRecording) {
        this.cclRecording = cclRecording;
    }

    public CCLRecording getCclRecording() {
        return cclRecording;
    }

    public Lap getLap() {
        return lap;
    }

    class LoadingTask extends AsyncTask<Void, Void, Void> {

        private final Lap taskLap;
        private final int taskMappingId;
        private final CCLRecording taskRecording;

        public LoadingTask(Lap lap) {
            // Set on the calling thread, so getCurrentMappingId already returns the new id when
            // loadRecord returns, before the background work runs.
            mappingId = lap.getMappingIdRef().intValue();
            taskMappingId = mappingId;
            taskLap = lap;
            taskRecording = cclRecording;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            AppLogger.d(TAG, "check is marker required");

            // The marking step runs only when the store reports that it is needed for this mapping
            // id; it completes before loading starts, since both run in order on this thread.
            boolean setMarkerForMappingIdRequired = DataObjDao.isSetMarkerForMappingIdRequired(taskMappingId);

            if (setMarkerForMappingIdRequired) {
                AppLogger.d(TAG, "set marker is required!");
                // need set marker!
                handler.sendEmptyMessage(UPDATE_PROGRESS_VIEW_TEXT_TO_PREPARE_DATA);

                taskRecording.markStepwiseMinMaxWithMappingId(taskMappingId);
                AppLogger.d(TAG, "set marker done!... continue loading Record");
                handler.sendEmptyMessage(UPDATE_PROGRESS_VIEW_TEXT_TO_LOADING_DATA);
            }

            AppLogger.d(TAG, "start loading data");
            // Reads the lap and recording passed to the constructor, so a later loadRecord cannot
            // change which lap gets loaded or into which recording.
            taskRecording.initWithMappingIdGD(taskLap);
            AppLogger.d(TAG, "end");

            return null;
        }
    }
}
