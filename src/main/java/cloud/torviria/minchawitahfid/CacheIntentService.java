/*
 * Shared base of the cache's background services, each handling its queued intents one at a time
 * on a worker thread. A subclass answers a request through answer() and send(), which copy the
 * request's extras into an in-process broadcast whose action carries the concrete class's simple
 * name, so listeners can filter by service. readMap and writeMap move an AudioCacheMap to and from
 * a named private file; the temp-then-rename step in writeMap means readers find either the old
 * map or the complete new one.
 */
package cloud.torviria.minchawitahfid;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The audio cache's worker services: answers as local broadcasts named after the service, and
 * cache files in the app's private files.
 */
abstract class CacheIntentService extends IntentService {

    CacheIntentService(final String name) {
        super(name);
    }

    /** The broadcast "<package>.<Service>.broadcast.<what>" carrying the request's extras. */
    final Intent answer(final Intent request, final String what) {
        // getClass() is the running subclass, so a FileDownloader answer with what DOWNLOADED gets
        // an action ending in FileDownloader.broadcast.DOWNLOADED.
        Intent intent = new Intent(
                "cloud.torviria.minchawitahfid." + getClass().getSimpleName() + ".broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent.putExtras(request);
    }

    final void send(final Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    final void send(final Intent request, final String what) {
        send(answer(request, what));
    }

    /** For a service started with startForegroundService. */
    final void startForeground() {
        // Android requires a service started with startForegroundService to call startForeground
        // soon after it starts; a resource id serves as the fixed notification id.
        startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(getString(R.string.audio_manager_notification_channel))
                        .build());
    }

    final AudioCacheMap readMap(final String filename) throws IOException {
        try (InputStream in = new FileInputStream(getFileStreamPath(filename))) {
            return AudioCacheMap.read(in);
        }
    }

    /** Writes the map beside its file, then puts it in the file's place. */
    final void writeMap(final String filename, final AudioCacheMap map) throws IOException {
        File file = getFileStreamPath(filename);
        File temp = getFileStreamPath(filename + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            map.write(out);
        }
        // renameTo reports failure by returning false rather than throwing, so the failure is
        // turned into an IOException naming the destination.
        if (!temp.renameTo(file)) {
            throw new IOException(file.getPath());
        }
    }
}
