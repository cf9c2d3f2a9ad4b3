/*
 * Exposes the audio cache to list adapters as read-only queries by track key, plus the listener
 * type that AudioCacheMap calls after each change.
 */
package cloud.torviria.minchawitahfid;

import cloud.torviria.minchawitahfid.CacheItem.CacheStatus;

/**
 * What the list adapters read of the audio cache: each track's status and saved position.
 */
public interface AudioCacheController {

    /** Told of every change to a cache entry, with the entry's status after it. */
    interface StatusListener {
        void onStatusChanged(String key, CacheStatus status);
    }

    CacheStatus getStatus(String key);

    int getProgress(String key);
}
