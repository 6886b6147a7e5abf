/*
 * Lays out the app's folders on external storage and manages recorded video files spread over
 * several directories. A home folder on primary external storage holds subfolders for the
 * database, its backups, logs and videos, and most path getters create their folder on demand.
 * Finding, checking, renaming and deleting videos search a list of video directories built when
 * the class loads, while new videos go to the primary videos folder or to a card folder chosen by
 * a user setting. Colons in video names become dashes both on disk, via convertFiles, and in name
 * lookups, and convertMissedVideoFiles runs that renaming plus per-recording checks and cleanup on
 * an executor.
 */
package de.daldazo.accessories.raceapp.utils;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;

import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.module.CacheModule;
import de.daldazo.accessories.raceapp.store.dao.RecDao;
import de.daldazo.accessories.raceapp.store.model.Rec;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class LocalStoreUtils {

    public static final String DATABASE_NAME = "VWRaceApp.sqlite";
    public static final String DATABASE_BACKUP_NAME = "VWRaceApp.db.backup";
    /**
     * Suffix checked by isDatabaseBackupAvailable; DATABASE_BACKUP_NAME ends with it, so a backup
     * written under that name is found.
     */
    public static final String BACKUP_POSTFIX = "db.backup";


    private static final String TAG = LocalStoreUtils.class.getSimpleName();

    // define dir structure
    private static final String APP_HOME_DIRECTORY = "VWRaceApp/";
    private static final String DATBASE_DIRECTORY_NAME = "db";
    private static final String VIDEO_DIRECTORY_NAME = "videos";
    private static final String BACKUP_DIRECTORY_NAME = "backups";
    private static final String LOGS_DIRECTORY = "logs";
    private static final String ACRA_LOG_FILE_NAME = "acra.log";

    private static final String LOCAL_REPORT_SENDER_FILE_NAME = "logfile.log";
    private static final String CCL_LOGFILE_NAME = "ccl_logfile.log";

    /**
     * Directories searched for existing videos, in this order: the primary videos folder, the
     * videos folder under the path in the SECONDARY_STORAGE environment variable, and on API 19
     * and up the second app-specific movies directory if present.
     */
    private static final ArrayList<File> videoPaths = new ArrayList();

    static{
        videoPaths.add(getVideoPath());
        videoPaths.add(new File(computeStoragePath(System.getenv("SECONDARY_STORAGE")).getPath(), VIDEO_DIRECTORY_NAME));

        if (Build.VERSION.SDK_INT >= 19) {
            // Entry 0 lies on primary storage; entry 1, when present and not null (null means that
            // storage is unavailable), is treated as the card.
            File[] externalFilesDirs = RApp.getInstance().getExternalFilesDirs(Environment.DIRECTORY_MOVIES);
            if (externalFilesDirs.length > 1  && externalFilesDirs[1] != null) {
                videoPaths.add(externalFilesDirs[1]);
            }
        }
    }

    /**
     * Initialize and creates necessary folders for application
     */
    public static void initializeDirectoryStructure() {
        computeStoragePath();
        createDirectoryStructure();
    }

    /**
     * Below API 19 this has a side effect: it creates the card's videos folder and answers false
     * when SECONDARY_STORAGE is unset or mkdirs fails. From API 19 it only checks that a second
     * app-specific movies directory exists.
     */
    public static boolean isSdCardAvailable() {
        // Stays true on the pre-19 path when the folder already exists.
        boolean status = true;
        if (Build.VERSION.SDK_INT < 19) {
            final String env = System.getenv("SECONDARY_STORAGE");
            if (env == null) {
                status = false;
                AppLogger.d(TAG, "Environment SECONDARY_STORAGE is null");
            } else {
                File dir = new File(computeStoragePath(env), VIDEO_DIRECTORY_NAME);
                if (!dir.exists()) {
                    status = dir.mkdirs();
                    AppLogger.d(TAG, "Creation of directory " + dir.getAbsolutePath() + " = " + status);
                }
            }
        } else {
            File[] externalFilesDirs = RApp.getInstance().getExternalFilesDirs(Environment.DIRECTORY_MOVIES);
            if (externalFilesDirs.length > 1 && externalFilesDirs[1] != null) {
                status= true;
            } else {
                status = false;
            }
        }
        return status;
    }

    /**
     * Generate the base storage path for application data
     *
     * @return path points to <pre>sdcard/VWRaceApp/</pre>
     */
    private static File computeStoragePath() {
        final String home = Environment.getExternalStorageDirectory() + "";
        return new File(home, APP_HOME_DIRECTORY);
    }

    private static File computeStoragePath(final String secondaryStorage) {
        final String home = secondaryStorage;
        return new File(home, APP_HOME_DIRECTORY);
    }

    /**
     * Each call creates the logs folder if needed, and the log file getters all go through here.
     */
    public static File getLogPath() {
        final File path = new File(computeStoragePath(), LOGS_DIRECTORY);
        path.mkdirs();
        return path;
    }

    public static File getACRALogFile() {
        return new File(getLogPath(), ACRA_LOG_FILE_NAME);
    }

    public static File getLocalReportFile() {
        return new File(getLogPath(), LOCAL_REPORT_SENDER_FILE_NAME);
    }

    @Deprecated
    public static File getCCLLogPath() {
        return new File(getLogPath(), CCL_LOGFILE_NAME);
    }

    /**
     * Every getter here except getStoragePath already runs mkdirs on its own folder, so one call
     * leaves the whole tree in place.
     */
    public static boolean createDirectoryStructure() {
        boolean status = getStoragePath().mkdirs();
        status &= getVideoPath().mkdirs();
        status &= getDatabasePath().mkdirs();
        status &= getDatabaseBackPath().mkdirs();
        status &= getLogPath().mkdirs();
        return status;
    }

    /**
     * Returns the base storage path for appliation data
     *
     * @return path points to <pre>sdcard/VWRaceApp/</pre>
     */
    public static File getStoragePath() {
        return computeStoragePath();
    }

    private static boolean userWantsExternalDirectory() {
        // A stored value of 0, also the default when unset, means primary storage; any other value
        // asks for the card.
        int videoLocation = RApp.getSettings().getInt("videoLocation", 0);
        return videoLocation == 0 ? false : true;
    }

    public static File getUserSelectableStoragePath() {
        File videoPath;
        // isSdCardAvailable runs only when the setting asks for the card; with no card available,
        // videos go to the primary folder instead.
        if (userWantsExternalDirectory() && isSdCardAvailable()) {
            if (Build.VERSION.SDK_INT < 19) {
                String secondaryStorage = System.getenv("SECONDARY_STORAGE");
                videoPath = new File(computeStoragePath(secondaryStorage), VIDEO_DIRECTORY_NAME);
            } else {
                // The same second entry isSdCardAvailable just checked; on API 19 and up videos go
                // straight into that directory with no videos subfolder.
                videoPath = RApp.getInstance().getExternalFilesDirs(Environment.DIRECTORY_MOVIES)[1];
            }
        } else {
            videoPath = new File(computeStoragePath(), VIDEO_DIRECTORY_NAME);
        }
        return videoPath;
    }

    /**
     * Returns the directory for video files
     *
     * @return path points to
     * <pre>sdcard/VWRaceApp/videos/</pre>
     */
    public static File getVideoPath() {
        File path = new File(getStoragePath(), VIDEO_DIRECTORY_NAME);
        path.mkdirs();
        return path;
    }

    /**
     * Returns the directory for application's database
     *
     * @return path points to <pre>sdcard/VWRaceApp/db/</pre>
     */
    public static File getDatabasePath() {
        final File path = new File(getStoragePath(), DATBASE_DIRECTORY_NAME);
        path.mkdirs();
        return path;
    }

    /**
     * Returns the directory for database backup
     *
     * @return path points to
     * <pre>/sdcard/VWRaceApp/db/backups</pre>
     */
    public static File getDatabaseBackPath() {
        final File path = new File(getDatabasePath(), BACKUP_DIRECTORY_NAME);
        path.mkdirs();
        return path;
    }

    /**
     * Returns the database file
     *
     * @return file <pre>sdcard/VWRaceApp/db/VWRaceApp.sqlite<pre>
     */
    public static File getDatabase() {
        return new File(getDatabasePath(), DATABASE_NAME);
    }


    /**
     * Returns the database backup file
     *
     * @return file <pre>sdcard/VWRaceApp/db/backups/VWRaceApp.db.backup</pre>
     */
    public static File getBackupDatabase() {
        return new File(getDatabaseBackPath(), DATABASE_BACKUP_NAME);
    }

    public static boolean isDatabaseBackupAvailable() {
        File path = getDatabaseBackPath();
        // Any file in the backup folder ending with BACKUP_POSTFIX counts; list returns null on
        // I/O errors, which is treated as no backup.
        String[] files = path.list(new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String filename) {
                return filename.endsWith(BACKUP_POSTFIX);
            }
        });

        return files != null && files.length > 0;
    }


    /**
     * Returns the video file
     *
     * @return file <pre>sdcard/VWRaceApp/videos/recId_outputSegment.mp4</pre>
     */
    public static String getVideoPathForExistingVideo(final String filename) {
        // Renames colon-containing files on disk first, so the sanitized name below can match
        // them.
        convertFiles();
        String sanitizedFilename = filename.replaceAll(":", "-");
        // The first directory in videoPaths holding the file wins; null when none does. E.g.
        // 12:30_0.mp4 is looked up as 12-30_0.mp4.
        for (File path : videoPaths) {
            File file = new File(path, sanitizedFilename);
            if (file.exists()) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    /**
         * Returns the video file
         *
         * @return file <pre>sdcard/VWRaceApp/videos/recId_outputSegment.mp4</pre>
         */
        public static String getVideoPathForNewVideo(final String filename) {
            convertFiles();
            String sanitizedFilename = filename.replaceAll(":", "-");
            // New files go only to the user-selected folder, not to every entry of videoPaths;
            // nothing is created on disk here.
            String absolutePath = new File(getUserSelectableStoragePath(), sanitizedFilename).getAbsolutePath();


        AppLogger.d(TAG, "New video file: " + absolutePath);
        return absolutePath;
    }

    /**
     * Scans each video directory recursively for .mp4 files and swaps every colon in their names
     * for a dash, e.g. a:b_0.mp4 becomes a-b_0.mp4 in the same folder; a failed rename is only
     * logged.
     */
    private static void convertFiles() {
        for (File dir : videoPaths) {
            List<File> listFiles = getListFiles(dir);
            for (File file : listFiles) {
                if (file.getName().contains(":")) {
                    boolean renamedTo = file.renameTo(new File(file.getParentFile().getAbsolutePath(), file.getName().replaceAll(":", "-")));
                    AppLogger.d(TAG, file.getName() + ": " + renamedTo);
                }
            }
        }
    }


    /**
     * Sanitizes the name as the lookups do but skips convertFiles, so a file still carrying colons
     * on disk is not found here.
     */
    public static boolean videoExists(String filename) {
        for (File path : videoPaths) {
            filename = filename.replaceAll(":", "-");
            File file = new File(path, filename);
            if (file != null && file.exists()) {
                return true;
            }

        }
        return false;
    }

    /**
     * Reports free space on the filesystem of the folder new videos go to, truncated to whole MiB.
     * E.g. 300,000 free blocks of 4096 bytes are 1,228,800,000 bytes, which divided by 1,048,576
     * gives 1171.
     */
    public static int getAvailableVideoStorageSizeInMB() {
        File videoPath = getUserSelectableStoragePath();
        StatFs stat = new StatFs(videoPath.getPath());
        long bytesAvailable;
        if (Build.VERSION.SDK_INT >= 18) {
            bytesAvailable = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } else {
            // Both factors are cast to long before multiplying so the product does not wrap at the
            // int range.
            bytesAvailable = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        }
        return (int) (bytesAvailable / (1024 * 1024));
    }


    /**
     * For segment indexes 0 to 99 in turn, tries the timestamp-prefixed name and then the
     * recording-id name (id 42 gives 42_0.mp4, 42_1.mp4); the first index where neither exists
     * ends the method, so segments after a gap remain.
     */
    public static void deleteVideo(final Rec rec) {
        /**OLD*/
        final String filePrefix = "VWRA-" + rec.getTimestampStart() + "_";
        for (int i = 0; i < 100; i++) {
            String file = filePrefix + i + ".mp4";
            if (videoExists(file)) {
                deleteVideo(file);
            } else {
                /**New*/final String recIdFilePrefix = rec.getId() + "_";
                file = recIdFilePrefix + i + ".mp4";
                if (videoExists(file)) {
                    deleteVideo(file);
                } else {
                    return;
                }
            }
        }
    }


    /**
     * The underscore is added here: prefix 42 checks 42_0.mp4, 42_1.mp4 and so on up to index 999,
     * stopping at the first missing one.
     */
    public static void deleteAllVideoFilesForPrefix(final String filePrefix) {
        for (int i = 0; i < 1000; i++) {
            String file = filePrefix + "_" + i + ".mp4";
            if (videoExists(file)) {
                deleteVideo(file);
            } else {
                return;
            }
        }
    }

    /**
     * Removes the name from every video directory holding it, not only the first; the name is used
     * as given, without colon replacement.
     */
    private static void deleteVideo(final String file) {
        for (File path1 : videoPaths) {
            File file1 = new File(path1, file);
            if (file1.exists()) {
                AppLogger.d("Video", "delete File: " + file1);
                file1.delete();
            }
        }
    }

    /**
     * Descends into subfolders and keeps only files ending in .mp4; a missing or unreadable folder
     * gives an empty list because listFiles returns null.
     */
    private static List<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<File>();
        File[] files = parentDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    inFiles.addAll(getListFiles(file));
                } else {
                    if (file.getName().endsWith(".mp4")) {
                        inFiles.add(file);
                    }
                }
            }
        }
        return inFiles;
    }

    /**
     * The old name is resolved through getVideoPathForExistingVideo, which also runs convertFiles;
     * the renamed file stays in the folder where the old one was found.
     */
    public static void renameVideo(final String oldName, final String newName) {
        final String oldVideoPath = getVideoPathForExistingVideo(oldName);
        if (oldVideoPath == null) {
            AppLogger.d(TAG, "oldVideoPath: " + oldVideoPath + " " + false);
            return;
        }
        File oldFile = new File(oldVideoPath);
        AppLogger.d(TAG, "oldVideoPath: " + oldVideoPath + " " + videoExists(oldName));
        if (videoExists(oldName)) {
            boolean renamedTo = oldFile.renameTo(new File(oldFile.getParent(), newName));
            AppLogger.d("Video", "video: " + oldVideoPath + "  renamed to " + newName + " with: " + renamedTo);
        }
    }

    /**
     * Blocks the calling thread. A single-thread executor runs the work strictly in submission
     * order: colon renaming, one existence check per recording returned by RecDao (only logged),
     * then deletion of marker-named files; the method then waits for it.
     */
    public static void convertMissedVideoFiles() {
        try {
            // currentThreadTimeMillis counts only this thread's running time, so the logged
            // duration leaves out time spent blocked in awaitTermination.
            final long currentTimeMillis = SystemClock.currentThreadTimeMillis();
            AppLogger.d(TAG, "start convertMissedVideoFiles: " + currentTimeMillis);
            final ExecutorService executorService = Executors.newFixedThreadPool(1);
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    convertFiles();
                }
            });
            HashMap<Long, Long> list = RecDao.loadAllRecIdsUndTimestampStart();
            if (list != null) {
                for (final Long recId : list.keySet()) {
                    final Long timestampStart = list.get(recId);
                    executorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            AppLogger.d(TAG, "exist recId" + recId + " result: " + CacheModule.isVideoExist(recId, timestampStart));
                        }
                    });
                }
            }
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    deleteOldVWRAFiles();
                }
            });
            // shutdown lets queued tasks finish but takes no new ones; awaitTermination waits up
            // to MAX_RUNNING_TIME seconds, and on timeout shutdownNow interrupts the running task
            // and discards the queued ones.
            executorService.shutdown();
            try {
                boolean result = executorService.awaitTermination(MAX_RUNNING_TIME, TimeUnit.SECONDS);
                AppLogger.d(TAG, "result: " + result);
                if (!result) {
                    executorService.shutdownNow();
                    AppLogger.wtf(TAG, "convertMissedVideoFiles take more then " + MAX_RUNNING_TIME + " seconds");
                }
            } catch (InterruptedException e) {
                AppLogger.e(TAG, e.getMessage(), e);
            }
            AppLogger.d(TAG, "stopped convertMissedVideoFiles: " + (SystemClock.currentThreadTimeMillis() - currentTimeMillis));
        } catch (Exception e){
            AppLogger.e(TAG, e.getMessage(), e);
        }

    }

    /**
     * Deletes every .mp4 in the video directories and their subfolders whose name contains the
     * marker string, which includes the timestamp-prefixed segment names deleteVideo(Rec) builds.
     */
    private static void deleteOldVWRAFiles() {
        for (File dir : videoPaths) {
            List<File> listFiles = getListFiles(dir);
            for (File file : listFiles) {
                if (file.getName().contains("VWRA")) {
                    boolean delete = file.delete();
                    AppLogger.d("Video", file.getName() + " deleted with result: " + delete);
                }
            }
        }
    }


    private static final int MAX_RUNNING_TIME = 5000;

    /**
     * Runs the mount command and, from each output line that matches reg and does not mention
     * asec, keeps every space-separated token that starts with a slash and does not contain vold.
     * E.g. from the line /dev/block/vold/x /mnt/card vfat rw only /mnt/card is kept.
     */
    private static HashSet<String> getExternalMounts() {
        final HashSet<String> out = new HashSet<String>();
        String reg = "(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*";
        String s = "";
        try {
            final Process process = new ProcessBuilder().command("mount")
                    .redirectErrorStream(true)
                    .start();
            process.waitFor();
            final InputStream is = process.getInputStream();
            final byte[] buffer = new byte[1024];
            while (is.read(buffer) != -1) {
                s = s + new String(buffer);
            }
            is.close();
        } catch (final Exception e) {
            // On failure the output read so far is still parsed, so the set may be partial or
            // empty.
            e.printStackTrace();
        }

        // parse output
        final String[] lines = s.split("\n");
        for (final String line : lines) {
            if (!line.toLowerCase(Locale.US)
                    .contains("asec")) {
                if (line.matches(reg)) {
                    String[] parts = line.split(" ");
                    for (final String part : parts) {
                        if (part.startsWith("/")) {
                            if (!part.toLowerCase(Locale.US)
                                    .contains("vold")) {
                                out.add(part);
                            }
                        }
                    }
                }
            }
        }
        return out;
    }
    /**
     * True only when at least one matching mount exists and primary external storage is in state
     * MEDIA_MOUNTED; read-only or any other state gives false.
     */
    private static boolean isSDCardStorageAvailable() {

        boolean exist = false;
        boolean rw = false;

        HashSet<String> externalMounts = getExternalMounts();
        if (externalMounts.size() > 0) {
            exist = true;
        }

        if (exist) {
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                rw = true;

            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                rw = false;
            }
        }

        return exist & rw;
    }
    private static File getSDCardStoragePath() {
        File file = Environment.getExternalStorageDirectory();
        return file;
    }
    /**
     * False only when external storage is both emulated and removable; every other combination
     * returns true.
     */
    private static boolean isInternalStorageAvailable() {
        boolean emu = Environment.isExternalStorageEmulated();
        boolean rem = Environment.isExternalStorageRemovable();

        if ((emu & rem)) {
            return false;
        } else {
            return true;
        }
    }
}
