/*
 * Tests AudioCacheService against the local PodcastHost. setUp mounts storage, grants write
 * permission and records every local AudioCache and FileDownloader broadcast in seen. bind
 * reproduces the screens: it starts with START, unwraps the instance from its binder and selects a
 * map file. The AndroidHost then runs the jobs the service starts through startService. A new test
 * instance means a new AndroidHost, so static registries are cleared before each test. The seen
 * helper reads one named extra from the matching broadcasts, so assertions compare plain strings.
 */
package cloud.torviria.minchawitahfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import cloud.torviria.minchawitahfid.CacheItem.CacheStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import podcasthost.PodcastHost;

/** The audio cache's jobs, driven as the screens drive AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by the actions and extra names used below.
     */
    private static final String P = "cloud.torviria.minchawitahfid.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();

    /** Local broadcasts seen. */
    private final List<Intent> seen = new ArrayList<>();

    private String base;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        base = PodcastHost.start().baseUrl();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "LOADED", "CANCELLED", "ERROR"}) {
            // Each action gets the prefix plus "AudioCache.broadcast.", and the FileDownloader
            // progress action is added separately.
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                seen.add(intent);
            }
        }, filter);
    }

    /** Starts and binds the service with START, then selects the cache file as the screens do. */
    private ServiceController<AudioCacheService> bind(final String filename) throws Exception {
        Intent start = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
        AudioCacheService service =
                (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceRef.get();
        service.switchFile(filename);
        // Runs the load job that switchFile starts, so the map is in place before the test
        // continues.
        host.deliverStartedServices();
        return controller;
    }

    /**
     * Returns null when no service was started since the last read, which tests use to prove that
     * a call started no job.
     */
    private Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Matches on the end of the action. String.valueOf turns a missing extra into "null", so an
     * absent value shows up as a string rather than failing here.
     */
    private List<String> seen(final String action, final String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : seen) {
            if (intent.getAction().endsWith(action)) {
                values.add(String.valueOf(intent.getExtras().get(P + "extra." + extra)));
            }
        }
        return values;
    }

    private AudioCacheService download(final String uri) throws Exception {
        AudioCacheService service = bind("audio_cache.dat").get();
        assertTrue(service.startDownload(uri, false));
        host.deliverStartedServices();
        return service;
    }

    @Test
    public void downloadsAnEpisodeIntoTheCacheAndAutoplays() throws Exception {
        String uri = base + "episodes/episode1.wav";
        AudioCacheService service = bind("audio_cache.dat").get();
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);

        // The status is QUEUED before any job runs, so it is set synchronously by startDownload
        // itself.
        assertTrue(service.startDownload(uri, false, true, play));
        assertEquals(CacheStatus.QUEUED, service.getStatus(uri));
        host.deliverStartedServices();

        // The LinkedHashSet drops repeated statuses but keeps the order they were first seen in,
        // so repeated broadcasts of one status count once.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"),
                new ArrayList<>(new LinkedHashSet<>(seen("STATUS_CHANGE", "STATUS"))));
        // A single progress broadcast reports 8044 of 8044 bytes, the file length checked below.
        assertEquals(List.of("8044"), seen("FileDownloader.broadcast.PROGRESS", "PROGRESS_BYTES"));
        assertEquals(List.of("8044"), seen("FileDownloader.broadcast.PROGRESS", "TOTAL_BYTES"));
        File file = new File(service.getFilePath(uri));
        assertEquals(seen("AudioCache.broadcast.DOWNLOADED", "TO_PATH"), List.of(file.getPath()));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertEquals(8044, file.length());
        assertTrue(service.hasLocalCopy(uri));
        // Autoplay sends the supplied PendingIntent once the download ends.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Finishing the download also writes the map to the app's files.
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
    }

    @Test
    public void failedDownloadsEndAsErrorWithTheMessage() throws Exception {
        String missing = base + "episodes/missing.wav";
        String page = base + "7.html";
        // The first URL gives a 404 and the second a text/html page; both must end as ERROR with
        // the cause in the message.
        AudioCacheService service = download(missing);
        assertTrue(service.startDownload(page, false));
        host.deliverStartedServices();

        assertEquals(CacheStatus.ERROR, service.getStatus(missing));
        assertEquals(CacheStatus.ERROR, service.getStatus(page));
        List<String> messages = seen("AudioCache.broadcast.ERROR", "ERROR_MESSAGE");
        assertTrue(messages.toString(), messages.get(messages.size() - 2).contains("404"));
        assertTrue(messages.toString(), messages.get(messages.size() - 1).contains("text/html"));
        List<String> uris = seen("AudioCache.broadcast.ERROR", "FROM_URI");
        assertEquals(List.of(missing, page), uris.subList(uris.size() - 2, uris.size()));
        assertFalse(service.hasLocalCopy(page));
        // Neither failure leaves a file in the cache directory.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);

        // Without mounted storage, startDownload refuses and no foreground notification is posted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(service.startDownload(base + "episodes/episode2.wav", false));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aDownloadForTheFileSwitchedAwayFromAutoplaysAndIsAnnouncedOnce() throws Exception {
        String uri = base + "episodes/episode2.wav";
        AudioCacheService service = bind("a.dat").get();
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
        assertTrue(service.startDownload(uri, false, true, play));
        // The service moves to b.dat while the download queued for a.dat is still pending.
        service.switchFile("b.dat");
        service.setProgress(uri, 1000);
        host.deliverStartedServices();

        // The download finishes into the a.dat map found through findCache, with one DOWNLOADED
        // broadcast and one autoplay send.
        assertEquals(List.of(uri), seen("AudioCache.broadcast.DOWNLOADED", "FROM_URI"));
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(sent -> "test.PLAY".equals(sent.getAction())).count());
        assertTrue(AudioCacheService.findCache("a.dat").hasLocalCopy(uri));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceClearsTheEntryOfItsMap() throws Exception {
        String uri = base + "episodes/episode1.wav";
        ServiceController<AudioCacheService> controller = bind("audio_cache.dat");
        AudioCacheService service = controller.get();
        assertTrue(service.startDownload(uri, false));
        host.deliverStartedServices();
        File file = new File(service.getFilePath(uri));

        // The service is destroyed before the delete job has run, and settle waits until the file
        // is gone.
        assertTrue(service.deleteCacheFile(uri));
        controller.destroy();
        assertTrue(host.settle(() -> !file.exists()));
        // Idling lets the DELETED broadcast reach the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(uri), seen("DELETED", "FROM_URI"));
        assertFalse(AudioCacheService.findCache("audio_cache.dat").hasLocalCopy(uri));
    }

    @Test
    public void anEpisodeAlreadyCachedIsNotDownloadedAgain() throws Exception {
        String uri = base + "episodes/episode3.wav";
        AudioCacheService service = download(uri);

        // A DOWNLOAD intent for a URI that is already cached, sent as startService would.
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        service.onStartCommand(intent, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        // No job is started. The service answers with ALREADY_IN_CACHE and READY and posts no
        // foreground notification.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(List.of(uri), seen("ALREADY_IN_CACHE", "FROM_URI"));
        assertEquals(CacheStatus.READY, service.getStatus(uri));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void switchFileSavesTheMapAndLoadsTheOtherFile() throws Exception {
        ServiceController<AudioCacheService> first = bind("a.dat");
        first.get().setProgress("x", 5000);
        first.get().switchFile("b.dat");
        host.deliverStartedServices();
        assertTrue(app.getFileStreamPath("a.dat").exists());
        // The sleep keeps the change stamp of "y" later than the save of b.dat that switchFile
        // made.
        Thread.sleep(5); // a change stamped after the last save
        first.get().setStatus("y", CacheStatus.PAUSED);
        // The first request starts a save job. Once that job has run, a second request with no new
        // change starts none.
        AudioCacheService.requestSave(app, first.get());
        host.deliverStartedServices();
        AudioCacheService.requestSave(app, first.get());
        assertNull(next());
        first.destroy();

        // A new process: nothing registered, the maps come from their files.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        AudioCacheService service = bind("a.dat").get();
        assertEquals(List.of("a.dat"), seen("LOADED", "FILENAME"));
        assertEquals(5000, service.getProgress("x"));
        service.switchFile("b.dat");
        host.deliverStartedServices();
        // "y" was set after the switch to b.dat, so it comes back from b.dat.
        assertEquals(CacheStatus.PAUSED, service.getStatus("y"));
    }

    @Test
    public void theFirstSwitchKeepsTheEntriesAlreadyInTheMap() throws Exception {
        // A service that was never started or bound gets entries before any map file is chosen,
        // and the first switchFile must keep them.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setProgress("x", 5000);
        service.switchFile("a.dat");
        host.deliverStartedServices();
        assertEquals(5000, service.getProgress("x"));
    }

    @Test
    public void mergeFileMergesAPodcastsFileOnceAndDeletesIt() throws Exception {
        AudioCacheMap old = new AudioCacheMap(4, null);
        old.setProgress("x", 7000, CacheStatus.STOPPED);
        // Writes an older map into the file name a podcast's own cache used.
        try (FileOutputStream out = app.openFileOutput("Podcast26193_cache.dat", 0)) {
            old.write(out);
        }
        AudioCacheService service = bind("audio_cache.dat").get();
        service.setStatus("y", CacheStatus.PAUSED);

        service.mergeFile("Podcast26193_cache.dat");
        host.deliverStartedServices();
        // The merge job deletes the file after merging, and settle waits for that deletion.
        assertTrue(host.settle(() -> !app.getFileStreamPath("Podcast26193_cache.dat").exists()));

        assertEquals(7000, service.getProgress("x"));
        // Entries that exist only in the current map survive the merge.
        assertEquals(CacheStatus.PAUSED, service.getStatus("y"));
        service.mergeFile("Podcast26193_cache.dat");
        // With the file gone, a second mergeFile starts no job.
        assertNull(next());
    }
}
