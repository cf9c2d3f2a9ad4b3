/*
 * Answers the audio cache's questions about storage. Whether external storage is mounted and
 * writable is read live from Environment. The other two checks always return true, so callers that
 * branch on them always take the enabled path.
 */
package cloud.torviria.minchawitahfid;

import android.os.Environment;

/**
 * Where the audio cache may keep and fetch files.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /** External storage is mounted and writable. */
    public static boolean isStorageAvailable() {
        // MEDIA_MOUNTED_READ_ONLY, like every other state, gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads are started when a list is synced. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }

    /** Downloaded files are checked on disk, and their records dropped when gone. */
    public static boolean isDownloadAndDeleteEnabled() {
        return true;
    }
}
