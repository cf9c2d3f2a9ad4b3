/*
 * Tests drive the two playlist managers with Intents built from an action prefix and shared
 * extras. Each Intent is handled synchronously through onHandleIntent, and the main looper is then
 * idled so LocalBroadcastManager delivers what the manager sent. A receiver registered before
 * every test records each broadcast into heard as a short "ACTION STATUS" string, and the
 * assertions compare that sequence and the managers' static status queries. Both managers' static
 * playlists are cleared before each test, so an expansion or save only sees a playlist the test
 * staged itself. FeedAt points Podcast26193's feed entry at an address the test chooses, so fetch
 * failures and a silent server can be staged.
 */
package cloud.torviria.minchawitahfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserException;

import podcasthost.PodcastHost;

/** The playlist managers' jobs, driven by Intents as the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are built from these per-manager prefixes, while X prefixes the
     * extras, so both managers read the same extra keys.
     */
    private static final String A26 = "cloud.torviria.minchawitahfid.Podcast26193.PlaylistManager.";
    private static final String A35 = "cloud.torviria.minchawitahfid.Podcast35209.PlaylistManager.";
    private static final String X = "cloud.torviria.minchawitahfid.PlaylistManager.extra.";
    /**
     * The playlist ids a staged playlist must carry, and the file names the managers save to and
     * load from in the app's private files directory.
     */
    private static final String P26 = "Podcast26193/podcast_playlist_0";
    private static final String P35 = "Podcast35209/podcast_playlist_1";
    private static final String FILE26 = "Podcast26193_playlist.json";
    private static final String FILE35 = "Podcast35209_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /** Broadcasts as "ACTION STATUS" (the action's last part), in order. */
    private final List<String> heard = new ArrayList<>();

    /** Podcast26193's manager with its feed entry pointed at another address. */
    public static class FeedAt extends Podcast26193_PlaylistManager {
        /**
         * Static, so every FeedAt instance reads it; each test that builds a FeedAt sets it first,
         * because the value carries over from earlier tests.
         */
        static String url;

        @Override
        public Resources getResources() {
            final Resources res = super.getResources();
            // Built from the real object's assets, metrics and configuration so every other lookup
            // still resolves; only the track files array becomes a one-element array holding url,
            // which makes the expansion fetch from that address.
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String[] getStringArray(final int id) {
                    return id == R.array.Podcast26193_track_files ? new String[] {url} : res.getStringArray(id);
                }
            };
        }
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Broadcasts that carry CATEGORY_DEFAULT only match a filter that lists it, so the
        // category is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Two prefixes times five names gives ten actions, so one receiver hears both managers.
        for (String prefix : new String[] {A26, A35}) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                String action = intent.getAction();
                String status = intent.getStringExtra(X + "STATUS");
                // Example: action "...PlaylistManager.broadcast.ERROR" with STATUS "ERROR_SAVING"
                // is recorded as "ERROR ERROR_SAVING"; a broadcast without a status, such as
                // PLAYLIST_SAVED, is recorded by its last name alone.
                heard.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
        // Clearing both static playlists keeps a playlist staged in one test from reaching the
        // next.
        Podcast26193_PlaylistManager.setCurrentPlaylist(null);
        Podcast35209_PlaylistManager.setLoadedPlaylist(null);
    }

    private static Intent intent(final String action, final String filename) {
        Intent intent = new Intent(action);
        // The extra is left out on null so the no-file-name case can be sent.
        if (filename != null) {
            intent.putExtra(X + "FILENAME", filename);
        }
        return intent;
    }

    private static Intent expand(final String prefix, final String podcast, final String filename) {
        // The four resource ids are looked up by the podcast's name, and SAVE_AFTER_EXPANDING
        // makes the manager also write the expanded playlist to filename.
        Intent intent = intent(prefix + "action.EXPAND", filename);
        intent.putExtra(X + "FILES_RES_ID", id(podcast + "_track_files"));
        intent.putExtra(X + "TITLES_RES_ID", id(podcast + "_track_titles"));
        intent.putExtra(X + "DESCRIPTIONS_RES_ID", id(podcast + "_track_descriptions"));
        intent.putExtra(X + "TRACK_TYPES_RES_ID", id(podcast + "_track_types"));
        intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private static int id(final String name) {
        // getIdentifier returns 0 when no array of that name exists.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "array", "cloud.torviria.minchawitahfid");
    }

    /** Handles the intent on a fresh manager as its worker thread would, then delivers the broadcasts. */
    private static void handle(final Class<? extends IntentService> manager, final Intent intent) {
        // onHandleIntent runs on the test thread instead of going through onStartCommand, so the
        // work has finished before idle() delivers its broadcasts; FeedAt subclasses
        // Podcast26193_PlaylistManager and so takes the first branch.
        IntentService service = Robolectric.buildService(manager).create().get();
        if (service instanceof Podcast26193_PlaylistManager) {
            ((Podcast26193_PlaylistManager) service).onHandleIntent(intent);
        } else {
            ((Podcast35209_PlaylistManager) service).onHandleIntent(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The track-less playlist a screen stages before asking for an expansion. */
    private Playlist staged(final String id) {
        // Only the id is set, so the playlist has no tracks until a manager expands it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = id;
        return builder.build();
    }

    private void write(final String filename, final String text) throws Exception {
        // MODE_PRIVATE replaces any existing file of that name in the directory the managers load
        // from.
        try (FileOutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void anExpansionHandsTheWaitingAudioServiceItsTracks() throws Exception {
        PodcastHost.start();
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        // Each row holds the action prefix, podcast name, playlist id and file name for one
        // manager.
        String[][] podcasts = {{A26, "Podcast26193", P26, FILE26}, {A35, "Podcast35209", P35, FILE35}};
        for (String[] podcast : podcasts) {
            Intent play = new Intent(AudioService.ACTION_PLAY);
            play.putExtra(AudioService.EXTRA_PLAYLIST_ID, podcast[2]);
            // The AudioService is told which playlist id it should play and given a pending intent
            // to load it, so it waits for that playlist.
            play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getBroadcast(app, 0, new Intent("test.LOAD"), 0));
            audio.onStartCommand(play, 0, 1);
            // Both playlists are staged on every pass, so whichever manager handles the expansion
            // finds its own id.
            Podcast26193_PlaylistManager.setCurrentPlaylist(staged(P26));
            Podcast35209_PlaylistManager.setLoadedPlaylist(staged(P35));
            handle(A26.equals(podcast[0]) ? Podcast26193_PlaylistManager.class : Podcast35209_PlaylistManager.class,
                    expand(podcast[0], podcast[1], podcast[3]));
            assertEquals(podcast[2], audio.getPlaylist().id);
            // Three tracks come from the feed that PodcastHost serves.
            assertEquals(3, audio.getPlaylist().size());
        }
    }

    @Test
    public void anExpandAfterACancelIsReportedCancelledOnce() {
        Podcast26193_PlaylistManager.setCurrentPlaylist(staged(P26));
        Podcast26193_PlaylistManager manager26 = Robolectric.buildService(Podcast26193_PlaylistManager.class).create().get();
        // The cancel goes through onStartCommand before the expansion is handled, and the
        // expansion is then expected to report the cancellation exactly once, with no
        // PLAYLIST_EXPANDED.
        manager26.onStartCommand(intent(A26 + "action.CANCEL", null), 0, 1);
        manager26.onHandleIntent(expand(A26, "Podcast26193", FILE26));
        Podcast35209_PlaylistManager.setLoadedPlaylist(staged(P35));
        Podcast35209_PlaylistManager manager35 = Robolectric.buildService(Podcast35209_PlaylistManager.class).create().get();
        manager35.onStartCommand(intent(A35 + "action.CANCEL", null), 0, 1);
        manager35.onHandleIntent(expand(A35, "Podcast35209", FILE35));
        // A single idle delivers both managers' broadcasts, in the order they were sent.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_EXPANDING"), heard);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast26193_PlaylistManager.getStatus(app));
    }

    @Test
    public void aFailedFetchEndsAsErrorExpanding() throws Exception {
        // Nothing is served at this path on the PodcastHost port, so the fetch fails.
        FeedAt.url = "http://localhost:8089/missing.rss";
        PodcastHost.start();
        Podcast26193_PlaylistManager.setCurrentPlaylist(staged(P26));
        handle(FeedAt.class, expand(A26, "Podcast26193", FILE26));

        assertEquals(List.of("ERROR ERROR_EXPANDING"), heard);
        assertFalse(Podcast26193_PlaylistManager.isExpanding(app));
        // The failed expansion leaves the staged playlist in place as the current one.
        assertEquals(P26, Podcast26193_PlaylistManager.getCurrentPlaylist().id);
    }

    @Test
    public void cancelStopsAnExpansionWaitingForTheFeedsAnswer() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        List<Socket> held = new ArrayList<>();
        // Port 0 takes any free port and the backlog is 1; the server accepts one connection and
        // never answers it.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                try {
                    held.add(silent.accept());
                    // read() blocks until the first request byte arrives, so the latch opens only
                    // once the manager is waiting on the feed's answer.
                    held.get(0).getInputStream().read();
                    asked.countDown();
                } catch (Exception ignored) {
                    // the socket closes with the test
                }
            });
            server.start();
            FeedAt.url = "http://localhost:" + silent.getLocalPort() + "/feed.rss";
            Podcast26193_PlaylistManager.setCurrentPlaylist(staged(P26));
            FeedAt manager = Robolectric.buildService(FeedAt.class).create().get();
            // The expansion runs on its own thread because it blocks on the silent socket, which
            // leaves the test thread free to send the cancel.
            Thread worker = new Thread(() -> manager.onHandleIntent(expand(A26, "Podcast26193", FILE26)));
            worker.start();
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            assertTrue(Podcast26193_PlaylistManager.isExpanding(app));
            assertTrue(Podcast26193_PlaylistManager.isLoadingOrExpanding(app));
            assertTrue(Podcast26193_PlaylistManager.isSavingOrExpanding(app));

            // startId 2 follows the expansion's request; the worker must then return within ten
            // seconds instead of waiting on the socket.
            manager.onStartCommand(intent(A26 + "action.CANCEL", null), 0, 2);
            worker.join(10000);
            assertFalse(worker.isAlive());
            // Closing the held socket ends the server thread's blocking work before the
            // ServerSocket closes.
            held.get(0).close();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), heard);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast26193_PlaylistManager.getStatus(app));
    }

    @Test
    public void saveWithNothingToSaveIsAnError() {
        // listen() cleared the loaded playlist, so there is nothing to save.
        handle(Podcast35209_PlaylistManager.class, intent(A35 + "action.SAVE", FILE35));
        assertEquals(List.of("ERROR ERROR_SAVING"), heard);
        assertFalse(Podcast35209_PlaylistManager.isBusy(app));
    }

    @Test
    public void loadOfAFileOlderThanTheMaximumAgeIsStale() throws Exception {
        Podcast35209_PlaylistManager.setLoadedPlaylist(staged(P35));
        handle(Podcast35209_PlaylistManager.class, intent(A35 + "action.SAVE", FILE35));
        // Sleeping 20 ms makes the saved timestamp older than the 10 ms maximum age, so the load
        // reports STALE.
        Thread.sleep(20);
        Intent load = intent(A35 + "action.LOAD", FILE35);
        load.putExtra(X + "MAX_AGE_MILLISECS", 10L);
        handle(Podcast35209_PlaylistManager.class, load);

        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE"), heard);
        assertEquals(PlaylistStatus.STALE, Podcast35209_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        handle(Podcast35209_PlaylistManager.class, intent(A35 + "action.LOAD", FILE35));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), heard);
        assertFalse(Podcast35209_PlaylistManager.isLoading(app));
    }

    @Test
    public void loadOfAnUnreadableFileIsAnError() throws Exception {
        // The timestamp is current, so staleness is not the cause; one file is JSON whose item has
        // type TAPE and the other is not JSON at all, and both loads are expected to end as
        // ERROR_LOADING.
        write(FILE35, "{\"timestamp\": " + System.currentTimeMillis() + ", \"items\": [{\"type\": \"TAPE\"}]}");
        handle(Podcast35209_PlaylistManager.class, intent(A35 + "action.LOAD", FILE35));
        write(FILE26, "not json");
        handle(Podcast26193_PlaylistManager.class, intent(A26 + "action.LOAD", FILE26));
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_NOT_LOADED ERROR_LOADING"), heard);
        assertNull(Podcast35209_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void loadWithoutAFileNameIsAnError() {
        // With no FILENAME the manager sends an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        handle(Podcast26193_PlaylistManager.class, intent(A26 + "action.LOAD", null));
        assertEquals(List.of("ERROR ERROR_LOADING"), heard);
        assertEquals(PlaylistStatus.ERROR_LOADING, Podcast26193_PlaylistManager.getStatus(app));
    }

    @Test
    public void feedItemsWithoutAnEnclosureAreSkippedAndABrokenFeedFails() throws Exception {
        // The first item has no enclosure and is skipped; "long" is not a duration and gives 0,
        // while "1:02:03" gives 1*3600 + 2*60 + 3 = 3723 seconds; the channel title becomes each
        // item's album.
        String feed = "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>C</title>"
                + "<item><title>No audio</title></item>"
                + "<item><title>A</title><itunes:duration>long</itunes:duration><enclosure url=\"http://h/a.mp3\"/></item>"
                + "<item><title>B</title><itunes:duration>1:02:03</itunes:duration><enclosure url=\"http://h/b.mp3\"/></item>"
                + "</channel></rss>";
        List<AudioItem> items = new ArrayList<>();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", null);
        builder.parseFeed(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)), items);
        assertEquals(2, items.size());
        assertEquals("http://h/a.mp3", items.get(0).uri);
        assertEquals(0, items.get(0).duration);
        assertEquals(3723, items.get(1).duration);
        assertEquals("C", items.get(0).album);
        // A document cut off mid-item makes parseFeed throw XmlPullParserException.
        assertThrows(XmlPullParserException.class, () -> builder.parseFeed(
                new ByteArrayInputStream("<rss><channel><item><title>A".getBytes(StandardCharsets.UTF_8)), new ArrayList<>()));
        // A date in the feed's day-month-year-time-offset form parses, and free text gives null.
        assertNotNull(DateParser.parse("Mon, 07 Dec 2026 09:00:00 +0000"));
        assertNull(DateParser.parse("next Monday"));
    }
}
