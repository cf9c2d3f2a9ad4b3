/*
 * Records one finished download in a cache file. It takes the map registered for that file if
 * there is one, else reads the file or starts an empty map, marks the key and writes the whole map
 * back. Working on the registered map means screens reading it see the change and its status
 * listener fires.
 */
package cloud.torviria.minchawitahfid;

import android.content.Intent;

import cloud.torviria.minchawitahfid.CacheItem.CacheStatus;

import java.io.File;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file) and writes that file: SAVED, CANCELLED for a missing extra, ERROR.
 */
public class AudioCacheUpdater extends CacheIntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String filename =
                intent.getStringExtra("cloud.torviria.minchawitahfid.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.KEY");
        String path = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.PATH");
        // An empty PATH passes this check; new File("").getName() is "", which clears the entry's
        // fileName.
        if (filename == null || filename.length() == 0 || key == null || path == null) {
            send(intent, "CANCELLED");
            return;
        }
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                // A map read or created here is not registered, so it is discarded after the
                // write.
                map = getFileStreamPath(filename).exists()
                        ? readMap(filename) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // Only the last name of PATH is kept, e.g. "/x/Podcasts/ep.mp3" gives "ep.mp3",
            // because getFilePath rebuilds full paths from the download directory.
            map.setFilename(key, new File(path).getName());
            map.setDownloaded(key, true);
            // Status is set last, after fileName and downloaded, so a listener on a registered map
            // that reacts to DOWNLOADED finds both already set; each of the three calls reports
            // separately.
            map.setStatus(key, CacheStatus.DOWNLOADED);
            writeMap(filename, map);
            send(intent, "SAVED");
        } catch (Exception e) {
            send(intent, "ERROR");
        }
    }
}
