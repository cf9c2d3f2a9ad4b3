/*
 * Runs as a foreground service while it writes: onCreate calls startForeground before any intent
 * is handled. Each intent then writes the map currently registered under its file name.
 */
package cloud.torviria.minchawitahfid;

import android.content.Intent;

/**
 * Writes the cache map registered under FILENAME to that file: SAVED, CANCELLED when none is
 * registered, ERROR.
 */
public class AudioCacheSaver extends CacheIntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String filename = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FILENAME");
        // Only a map already registered, as AudioCacheLoader does after reading, can be saved;
        // this service never creates one.
        AudioCacheMap map = AudioCacheService.findCache(filename);
        if (map == null) {
            send(intent, "CANCELLED");
            return;
        }
        try {
            writeMap(filename, map);
            send(intent, "SAVED");
        } catch (Exception e) {
            send(intent, "ERROR");
        }
    }
}
