/*
 * A mutable record of one cached track. copy() gives an independent snapshot, and sameAs()
 * compares all four fields by value so callers can tell whether an entry changed. Each status
 * holds a string resource id that getLabel() resolves through a Context when it is shown.
 */
package cloud.torviria.minchawitahfid;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the cached file's name, whether it is downloaded, the download or
 * playback status and the saved playback position.
 */
public class CacheItem {

    /** Status of a cached track, as the episode screens show it. */
    public enum CacheStatus {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        STREAMING(R.string.status_streaming);

        private final int label;

        CacheStatus(final int label) {
            this.label = label;
        }

        /** The status text shown to the user. */
        public String getLabel(final Context context) {
            return context.getString(label);
        }
    }

    /**
     * Starts empty rather than null, so sameAs and hasLocalCopy can call String methods on it, as
     * long as callers never assign null.
     */
    public String fileName = "";

    public boolean downloaded;

    public CacheStatus status = CacheStatus.NONE;

    /** Saved playback position in milliseconds. */
    public int progress;

    /** A new entry with no file, status NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.downloaded = downloaded;
        item.status = status;
        item.progress = progress;
        return item;
    }

    boolean sameAs(final CacheItem other) {
        return fileName.equals(other.fileName) && downloaded == other.downloaded
                && status == other.status && progress == other.progress;
    }

    /**
     * Both parts are required. A downloaded flag with an empty name points at no file, and a named
     * entry that is not marked downloaded has no copy to use.
     */
    boolean hasLocalCopy() {
        return downloaded && fileName.length() > 0;
    }
}
