/*
 * Sets a track's audio as the device's default ringtone, notification or alarm sound, handling one
 * intent at a time on IntentService's worker thread. For a remote track, onHandleIntent calls
 * openAudio, which binds AudioCacheService and blocks on a latch until onServiceConnected fills
 * cacheService. saveToMediaStore then inserts a media store row and copies the bytes into it. Any
 * exception becomes an ERROR broadcast that carries its text, and onDestroy releases the binding
 * if one was made.
 */
package cloud.torviria.minchawitahfid;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Makes a track the device's default ringtone, notification or alarm sound: copies its audio (the
 * asset, the local file or the cache's file) to shared storage, registers it with the media store
 * and sets it as the default of that type. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Namespaces this service's extras and its answer actions; senders and receivers must build
     * the same strings.
     */
    private static final String PREFIX = "cloud.torviria.minchawitahfid.SetRingtoneService.";

    /**
     * One-shot: once the first connection has counted it down it stays open, so later intents
     * handled by the same instance do not wait.
     */
    private final CountDownLatch cacheConnected = new CountDownLatch(1);
    private AudioCacheService cacheService;
    /**
     * True only when bindService succeeded; onDestroy checks it because unbinding a connection
     * that was never bound throws IllegalArgumentException.
     */
    private boolean cacheBound;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The weak reference may already be empty, which leaves cacheService null, and
            // openAudio then treats the track as not cached.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // Wakes the worker thread blocked in openAudio; this callback runs on the main thread.
            cacheConnected.countDown();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheService = null;
        }
    };

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onDestroy() {
        if (cacheBound) {
            unbindService(cacheConnection);
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without this extra the track becomes the ringtone.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent answer;
        try {
            // openAudio runs first, so a track that can't be opened leaves no media store row
            // behind.
            final Uri uri = saveToMediaStore(item, openAudio(item, folder), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            answer = new Intent(PREFIX + "RINGTONE_SET");
        } catch (Exception e) {
            answer = new Intent(PREFIX + "ERROR");
            answer.putExtra("cloud.torviria.minchawitahfid.extra.ERROR_MESSAGE", e.toString());
        }
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Only receivers registered with LocalBroadcastManager in this process hear the answer.
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /** The track's audio: the asset, the local file, else the file the cache holds for its uri. */
    private InputStream openAudio(final AudioItem item, final String folder) throws IOException, InterruptedException {
        // Assets and local files are read directly; only remote uris need the cache service.
        if (item.isAsset()) {
            return getAssets().open(AudioService.assetPath(folder, item));
        }
        if (item.isLocalFile()) {
            return new FileInputStream(Uri.parse(item.uri).getPath());
        }
        cacheBound = bindService(new Intent("cloud.torviria.minchawitahfid.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Waits at most ten seconds and ignores whether it timed out; a timeout shows up in the
        // next check as a null cacheService.
        cacheConnected.await(10, TimeUnit.SECONDS);
        // The track can be used only if the cache already reports a local copy; nothing is
        // downloaded here.
        if (cacheService == null || !cacheService.hasLocalCopy(item.uri)) {
            throw new IOException("Not in the cache: " + item.uri);
        }
        return new FileInputStream(cacheService.getFilePath(item.uri));
    }

    /** Copies the audio into the shared folder of its type and returns its media store uri. */
    private Uri saveToMediaStore(final AudioItem item, final InputStream in, final int type) throws IOException {
        // The uri's last segment names the file, so ".../song.ogg" gives "song.ogg", and its
        // extension picks the mime type.
        final String name = Uri.parse(item.uri).getLastPathSegment();
        final String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        final String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // An unknown or missing extension falls back to audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/mpeg");
        // An alarm goes to Alarms and a notification to Notifications; every other type, ringtone
        // included, goes to Ringtones.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_ALARM
                ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
        // For the three known types, exactly one of these three flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        final ContentResolver resolver = getContentResolver();
        final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // Closes the caller's stream and the media store output even when the copy fails.
        try (InputStream input = in; OutputStream out = resolver.openOutputStream(uri)) {
            final byte[] buffer = new byte[8192];
            // Copies until read returns -1 at the end of the stream.
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return uri;
    }
}
