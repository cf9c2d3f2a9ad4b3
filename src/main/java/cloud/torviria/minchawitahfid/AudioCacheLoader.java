/*
 * Handles one request per intent: it reads a saved cache file from the app's private files and
 * registers the resulting map with AudioCacheService under that file name. It replies through send
 * with the outcome's name.
 */
package cloud.torviria.minchawitahfid;

import android.content.Intent;

/**
 * Reads the cache file FILENAME and registers its map under that name: LOADED, FILE_NOT_FOUND,
 * CANCELLED for no name, ERROR.
 */
public class AudioCacheLoader extends CacheIntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String filename = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FILENAME");
        if (filename == null || filename.length() == 0) {
            send(intent, "CANCELLED");
        } else if (!getFileStreamPath(filename).exists()) {
            send(intent, "FILE_NOT_FOUND");
        } else {
            try {
                AudioCacheService.registerCache(filename, readMap(filename));
                send(intent, "LOADED");
            } catch (Exception e) {
                send(intent, "ERROR");
            }
        }
    }
}
