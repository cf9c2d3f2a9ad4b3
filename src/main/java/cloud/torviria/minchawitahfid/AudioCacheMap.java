/*
 * Holds the audio cache's per-track state in memory, guarded by the map's own monitor. Every
 * setter goes through update, which creates missing entries, compares before and after, and
 * notifies the status listener outside the lock. merge folds another map in and may delete this
 * map's superseded downloads. write and read serialise the table in a fixed field order, so the
 * two must change together.
 */
package cloud.torviria.minchawitahfid;

import android.net.Uri;
import android.os.Environment;

import cloud.torviria.minchawitahfid.AudioCacheController.StatusListener;
import cloud.torviria.minchawitahfid.CacheItem.CacheStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The audio cache's table from a track's uri (its key) to its CacheItem. Every change reaches the
 * status listener; files it deletes while merging are reported to the delete listener.
 */
public class AudioCacheMap {

    /** Told of a cached file the map deleted, and whether the deletion succeeded. */
    public interface DeleteListener {
        void onDelete(String key, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listener fields are public and unsynchronised; notifyChange and merge read each into a
     * local once, so a listener replaced mid-call cannot become a null call.
     */
    public DeleteListener deleteListener;

    public StatusListener statusListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int size, final DeleteListener deleteListener) {
        // size is only the HashMap's initial capacity; the table grows past it.
        items = new HashMap<>(size);
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(final String key) {
        return items.containsKey(key);
    }

    /** A copy of the key's entry, or an empty one. */
    public synchronized CacheItem getItem(final String key) {
        CacheItem item = items.get(key);
        // An unknown key gives CacheItem.empty() rather than null; the stored entry itself is
        // never handed out, only item.copy(), so changes go through update, which reports them.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheStatus getStatus(final String key) {
        CacheItem item = items.get(key);
        // Unknown keys read as NONE here and as 0 in getProgress, the same values merge treats as
        // carrying no information.
        return item != null ? item.status : CacheStatus.NONE;
    }

    public synchronized int getProgress(final String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : 0;
    }

    public synchronized boolean hasLocalCopy(final String key) {
        CacheItem item = items.get(key);
        return item != null && item.hasLocalCopy();
    }

    /** The key whose entry has the given file name, or "". */
    public synchronized String getKey(final String fileName) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The scan is linear in the entry count; if two entries shared a file name, HashMap
            // iteration order would decide which key comes back.
            if (entry.getValue().fileName.equals(fileName)) {
                return entry.getKey();
            }
        }
        // Returns "" rather than null; update ignores empty keys, so passing this result to a
        // setter does nothing.
        return "";
    }

    /** The download directory on external storage. */
    public String getDirectory() {
        // Not synchronized because it touches no entries; the path is recomputed on every call.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getPath();
    }

    /** The path of a key's file, or of a file name in the download directory; "" for none. */
    public synchronized String getFilePath(final String name) {
        // Example: a key whose entry has fileName "show.mp3" gives "<podcasts dir>/show.mp3"; a
        // name that is not a key is taken as a file name itself; an entry with an empty fileName
        // gives "".
        CacheItem item = name != null ? items.get(name) : null;
        String file = item != null ? item.fileName : name;
        return file == null || file.length() == 0 ? "" : new File(getDirectory(), file).getPath();
    }

    /**
     * A file name for the key from its uri's last path segment, unused by other entries and by
     * the files in the download directory ("-1", "-2"... before the extension when taken).
     */
    public synchronized String createFilename(final String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "audio";
        }
        // dot > 0 keeps a leading-dot name like ".mp3" whole, so its suffixes go at the end:
        // ".mp3-1".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        // Example: if "ep.mp3" is taken, the loop tries "ep-1.mp3", then "ep-2.mp3"; each
        // candidate is built from base, so suffixes never stack, and the loop ends only on a free
        // name.
        for (int i = 1; isTaken(key, name); ++i) {
            name = base + "-" + i + ext;
        }
        return name;
    }

    private boolean isTaken(final String key, final String name) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The key's own entry is skipped, but the disk check below has no such exception, so a
            // name whose file already exists counts as taken even when it belongs to this key.
            if (!entry.getKey().equals(key) && entry.getValue().fileName.equals(name)) {
                return true;
            }
        }
        // Files already in the download directory also block a name, even when no entry refers to
        // them.
        return new File(getDirectory(), name).exists();
    }

    public void setStatus(final String key, final CacheStatus status) {
        // Every setter funnels through update, which takes the lock, so each setter is atomic and
        // reports at most one change.
        update(key, item -> item.status = status);
    }

    public void setProgress(final String key, final int progress) {
        update(key, item -> item.progress = progress);
    }

    /**
     * Both fields change in one update, so the listener hears once, with the new status, instead
     * of twice.
     */
    public void setProgress(final String key, final int progress, final CacheStatus status) {
        update(key, item -> {
            item.progress = progress;
            item.status = status;
        });
    }

    public void setDownloaded(final String key, final boolean downloaded) {
        update(key, item -> item.downloaded = downloaded);
    }

    public void setFilename(final String key, final String fileName) {
        // null becomes "", the form getFilePath and merge treat as no file.
        update(key, item -> item.fileName = fileName != null ? fileName : "");
    }

    /** Applies a change to the key's entry, made if missing, and reports it if anything changed. */
    private void update(final String key, final Consumer<CacheItem> change) {
        // A null or empty key is ignored entirely: no entry is created and no listener is called.
        if (key == null || key.length() == 0) {
            return;
        }
        CacheStatus status;
        synchronized (this) {
            CacheItem item = items.get(key);
            boolean added = item == null;
            if (added) {
                item = CacheItem.empty();
                items.put(key, item);
            }
            CacheItem before = item.copy();
            change.accept(item);
            // A newly added entry is always reported, even when the change leaves it sameAs an
            // empty item, so listeners learn of every new key.
            if (!added && item.sameAs(before)) {
                return;
            }
            status = item.status;
        }
        // The listener runs after the lock is released, so it can call back into this map without
        // deadlock; the status it gets is the one right after this change, which another thread
        // may already have replaced.
        notifyChange(key, status);
    }

    private void notifyChange(final String key, final CacheStatus status) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Merges other's entries into this map. A key only in other is copied. For a key in both,
     * other's file wins unless only this entry has a downloaded file (this entry's own downloaded
     * file is then deleted if the names differ), and other's status and position win unless
     * NONE / 0.
     */
    public void merge(final AudioCacheMap other) {
        // other's lock is taken and released before this one is taken, so the two monitors are
        // never held together and merges in both directions at once cannot deadlock.
        Map<String, CacheItem> others = other.snapshot();
        Map<String, CacheStatus> changed = new HashMap<>();
        List<String[]> duplicates = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                String key = entry.getKey();
                CacheItem from = entry.getValue();
                CacheItem item = items.get(key);
                if (item == null) {
                    items.put(key, from);
                    // New keys are always reported, with other's status.
                    changed.put(key, from.status);
                    continue;
                }
                CacheItem before = item.copy();
                // Example: if this entry has a downloaded "a.mp3" and other has "b.mp3" not
                // downloaded, nothing changes; if other's "b.mp3" is downloaded, this entry takes
                // it and "a.mp3" is marked for deletion; an empty name in other never overrides.
                if (from.fileName.length() > 0 && (from.downloaded || !item.hasLocalCopy())) {
                    if (item.hasLocalCopy() && !item.fileName.equals(from.fileName)) {
                        // getFilePath(key) still resolves this entry's old file name, because
                        // fileName is only replaced on the next line; the file itself is deleted
                        // after the lock is released.
                        duplicates.add(new String[] {key, getFilePath(key)});
                    }
                    item.fileName = from.fileName;
                    item.downloaded = from.downloaded;
                }
                // NONE and 0 mean unknown in other, so they never erase this map's status or
                // position; the progress > 0 test also keeps negative values out.
                if (from.status != CacheStatus.NONE) {
                    item.status = from.status;
                }
                if (from.progress > 0) {
                    item.progress = from.progress;
                }
                if (!item.sameAs(before)) {
                    changed.put(key, item.status);
                }
            }
        }
        // Deletions and listener calls run outside the lock, so slow storage or a listener calling
        // back does not block the map; a file already gone is skipped with no delete report.
        for (String[] duplicate : duplicates) {
            File file = new File(duplicate[1]);
            if (file.exists()) {
                boolean result = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDelete(duplicate[0], duplicate[1], result);
                }
            }
        }
        // Status reports go out only after the deletions, one per changed key, each with the
        // status that key had at the end of the merge.
        for (Map.Entry<String, CacheStatus> entry : changed.entrySet()) {
            notifyChange(entry.getKey(), entry.getValue());
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new HashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /** Writes the entries to a cache file. */
    synchronized void write(final OutputStream out) throws IOException {
        // Record layout: an int count, then for each entry its key, fileName, downloaded, status
        // name and progress; read must follow the same order. writeUTF throws when a string
        // encodes to more than 65535 bytes.
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.fileName);
            data.writeBoolean(item.downloaded);
            data.writeUTF(item.status.name());
            data.writeInt(item.progress);
        }
        // Flushed but not closed; the caller owns the stream and closes it.
        data.flush();
    }

    /** Reads a cache file; a download that was running when it was saved is QUEUED again. */
    static AudioCacheMap read(final InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int count = data.readInt();
        // The map read from a file has no delete listener or status listener until someone assigns
        // them.
        AudioCacheMap map = new AudioCacheMap(count, null);
        for (int i = 0; i < count; ++i) {
            String key = data.readUTF();
            CacheItem item = CacheItem.empty();
            item.fileName = data.readUTF();
            item.downloaded = data.readBoolean();
            // valueOf throws IllegalArgumentException for a status name that CacheStatus does not
            // have, which fails the whole read.
            item.status = CacheStatus.valueOf(data.readUTF());
            if (item.status == CacheStatus.DOWNLOADING) {
                item.status = CacheStatus.QUEUED;
            }
            // Example: an entry saved mid-download at progress 40 comes back QUEUED, with its
            // progress of 40 kept.
            item.progress = data.readInt();
            map.items.put(key, item);
        }
        return map;
    }
}
