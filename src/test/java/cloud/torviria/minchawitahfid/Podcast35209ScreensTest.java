/*
 * Launches Podcast35209 through the launcher intent its manifest declares, with the podcast host
 * started and the media shadows primed. It then drives the list screen, and the
 * Podcast35209_Episode screen it opens, through clicks and context and options menus. Each test
 * checks the effect on the bound AudioService and AudioCacheService. Setup registers fake media
 * lengths for the remote episode and the bundled asset, so prepared players report durations, and
 * it collects every shadow player created so tests can read the newest one's data source. Helpers
 * settle the host after each action, so asynchronous service work is done before assertions read
 * it.
 */
package cloud.torviria.minchawitahfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import podcasthost.PodcastHost;

/** Podcast35209 and its episode screen, launched as Android launches the app, with the podcast host running. */
@RunWith(RobolectricTestRunner.class)
public class Podcast35209ScreensTest {
    /**
     * Package prefix shared by the action strings the app's services send and receive, as used in
     * bound() and in the downloader broadcast below.
     */
    private static final String P = "cloud.torviria.minchawitahfid.";
    private static final String REMOTE = "http://localhost:8089/episodes/remote1.wav";
    /**
     * Dialog texts join their lines with the platform separator, so expected strings are built
     * with it rather than with a fixed newline.
     */
    private static final String NL = System.getProperty("line.separator");

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    /**
     * Filled by the create listener in launch(), in creation order, so the last entry is the
     * player made by the latest play.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private DataSource asset;
    private ActivityController<Podcast35209> listing;
    private Podcast35209 list;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void launch() throws Exception {
        // The host serves the remote episode, the live stream and the stream's page that the tests
        // below fetch.
        PodcastHost.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // A 60000 ms duration with no preparation delay; the episode screen shows it as 1:00.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Keys descriptor-based sources by offset alone, so a descriptor the app opens later for
        // the same asset maps to the same DataSource as the one registered below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor fd = app.getAssets().openFd("audio/episode1.wav")) {
            asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        // 30000 ms for the bundled asset, shown as 0:30.
        ShadowMediaPlayer.addMediaInfo(asset, new ShadowMediaPlayer.MediaInfo(30000, 0));

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent launch = null;
        // Finds Podcast35209 among this package's launcher activities; if the manifest stops
        // declaring it as a launcher, launch stays null and requireNonNull fails the setup. The
        // flags match a launcher start.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(Podcast35209.class.getName())) {
                launch = new Intent(main).setComponent(new ComponentName(app, info.activityInfo.name))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            }
        }
        // setup() runs create, start, post-create, resume and visible, so the list is on screen
        // before the services are bound.
        listing = Robolectric.buildActivity(Podcast35209.class, Objects.requireNonNull(launch)).setup();
        list = listing.get();
        host.settle();
        audio = bound(AudioService.class);
        cache = bound(AudioCacheService.class);
    }

    @After
    public void reset() {
        // Undoes the file descriptor transform set in launch(), so other tests see the shadow
        // defaults.
        DataSource.reset();
    }

    @Test
    public void listsItsFixedTracks() {
        // The rows are fixed tracks in this order; indexes 0, 1 and 2 in the other tests refer to
        // them.
        assertEquals(3, rows().getChildCount());
        assertEquals("Episode 1", title(0));
        assertEquals("Remote episode", title(1));
        assertEquals("Live stream", title(2));
    }

    @Test
    public void rowOpensTheEpisodeWhichStreamsPausesSeeksAndShowsTheTime() throws Exception {
        Activity episode = open(1);
        assertEquals("Remote episode", text(episode, R.id.title_text));
        // The shown position is 1-based: index 1 of three tracks reads 2 of 3.
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals(View.GONE, episode.findViewById(R.id.date_text).getVisibility());
        assertEquals("An episode on the podcast host", text(episode, R.id.description_text));

        click(episode.findViewById(R.id.play));
        assertTrue(audio.isPlaying() && audio.isStreaming());
        // The newest shadow player was given the remote URL itself, not a local file.
        assertEquals(DataSource.toDataSource(REMOTE), players.get(players.size() - 1).getDataSource());
        // 3500 ms of playback; the current time shows whole seconds, so it reads 0:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(episode, R.id.time_current));
        assertEquals("1:00", text(episode, R.id.time_total));

        click(episode.findViewById(R.id.pause));
        assertTrue(audio.isPaused());
        SeekBar bar = episode.findViewById(R.id.seekbar);
        // One right-arrow press is expected to move the bar by 3000 ms: from 3500 the service
        // lands at 6500, shown as 0:06.
        int target = bar.getProgress() + 3000;
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        host.settle();
        assertEquals(target, audio.getPosition());
        assertEquals("0:06", text(episode, R.id.time_current));
    }

    @Test
    public void streamTheHostCantGiveShowsTheError() throws Exception {
        // Preparing the remote source now throws, as if the host could not be reached.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("host unreachable"));
        Activity episode = open(1);
        click(episode.findViewById(R.id.play));
        assertTrue(audio.isStopped());
        // The failure ends in the stopped state; the status line shows the cache's error label and
        // Play is offered again.
        assertEquals(CacheItem.CacheStatus.ERROR.getLabel(app), text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void assetEpisodePlaysFromTheAssets() throws Exception {
        Activity episode = open(0);
        assertEquals("1 of 3", text(episode, R.id.track_text));
        click(episode.findViewById(R.id.play));
        assertTrue(audio.isPlaying() && !audio.isStreaming());
        // Equal only because of the descriptor transform in launch(), since the asset is played
        // from its descriptor at its offset.
        assertEquals(asset, players.get(players.size() - 1).getDataSource());
        assertEquals("0:30", text(episode, R.id.time_total));
    }

    @Test
    public void playerButtonsDriveTheAudioService() throws Exception {
        click(list.findViewById(R.id.play));
        assertTrue(audio.isPlaying());
        // Play on the list starts from the first track.
        assertEquals(0, audio.currentTrackIndex);
        click(list.findViewById(R.id.next));
        assertEquals(REMOTE, audio.getCurrentItem().uri);
        click(list.findViewById(R.id.prev));
        assertEquals(0, audio.currentTrackIndex);
        click(list.findViewById(R.id.pause));
        assertTrue(audio.isPaused());
        click(list.findViewById(R.id.stop));
        assertTrue(audio.isStopped());
        // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast on
        // the change.
        click(list.findViewById(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(list.findViewById(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        click(list.findViewById(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
    }

    @Test
    public void screensStoppedBeforeTheirServicesConnectLetTheBindingsGo() throws Exception {
        click(rows().getChildAt(1));
        Intent episode = shadowOf(list).getNextStartedActivity();
        // Stopped before the looper runs, so the episode screen's service connections never
        // arrive; its two bindings must still be released.
        Robolectric.buildActivity(Podcast35209_Episode.class, episode).create().start().stop();
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        // The list screen, stopped just as early, releases its two as well, which makes four.
        Robolectric.buildActivity(Podcast35209.class, listing.getIntent()).create().start().stop();
        assertEquals(4, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void anEpisodeDownloadedWhileAnotherTrackPlaysKeepsItsOwnPosition() throws Exception {
        // Plays track 0 and lets 3000 ms pass, then downloads track 1 from its episode screen
        // while track 0 keeps playing.
        choose(0, R.string.audio_context_menu_play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Activity episode = open(1);
        shadowOf(episode).clickMenuItem(R.id.download);
        assertTrue(host.settle(() -> cache.hasLocalCopy(REMOTE)));
        // The download has not reset the playing track. The downloaded episode's stored progress
        // stays 0 rather than taking the player's position.
        assertTrue(audio.getPosition() >= 3000);
        assertEquals(0, cache.getProgress(REMOTE));
    }

    @Test
    public void contextMenuPlaysPausesRewindsStopsAndStreams() throws Exception {
        choose(0, R.string.audio_context_menu_play);
        assertTrue(audio.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        choose(0, R.string.audio_context_menu_pause);
        assertTrue(audio.isPaused());
        choose(0, R.string.audio_context_menu_rewind);
        assertEquals(0, audio.getPosition());
        choose(0, R.string.audio_context_menu_stop);
        assertTrue(audio.isStopped());
        choose(1, R.string.audio_context_menu_stream);
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals(REMOTE, audio.getCurrentItem().uri);
    }

    @Test
    public void downloadThenDeleteThroughTheCache() throws Exception {
        // Context-menu group 12 on track 1 starts the download of the remote episode.
        select(12, 1);
        assertTrue(host.settle(() -> cache.hasLocalCopy(REMOTE)));
        String file = cache.getFilePath(REMOTE);
        assertTrue(new java.io.File(file).length() > 0);
        // Delete is looked up in the row's real menu, so the row must offer it once the copy
        // exists.
        choose(1, R.string.audio_context_menu_delete);
        assertTrue(host.settle(() -> !cache.hasLocalCopy(REMOTE)));
        assertFalse(new java.io.File(file).exists());
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelDownloadStopsTheDownloader() throws Exception {
        // Starts a download request without settling the host, so the downloader never runs on its
        // own.
        list.onContextItemSelected(item(12, 1));
        shadowOf(Looper.getMainLooper()).idle();
        // The request carries the extras that identify the download; they are reused in the
        // broadcast and for the FileDownloader below.
        Intent request = shadowOf(app).getNextStartedService();
        // The downloader's first word on a request, which the cache takes as DOWNLOADING.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel download can only be found in the row's menu after the broadcast above has given
        // the cache the DOWNLOADING status.
        list.onContextItemSelected(offered(1, R.string.audio_context_menu_cancel_download));
        shadowOf(Looper.getMainLooper()).idle();
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        // Builds the downloader on the original request and hands it the cancel first, so
        // handleIntent processes a download that is already cancelled.
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, request).create();
        downloader.get().onStartCommand(cancel, 0, 2);
        downloader.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // The cache learns the outcome from the downloader and ends as CANCELLED with no local
        // copy.
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(REMOTE));
        assertFalse(cache.hasLocalCopy(REMOTE));
    }

    @Test
    public void optionsMenuGoesToTheTrackRepeatsStopsAndOpensPreferences() throws Exception {
        // Streaming track 1 makes it the current track, which goto_current_track then opens with
        // TRACK_INDEX 1.
        choose(1, R.string.audio_context_menu_stream);
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast35209_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        // The menu sets each repeat mode directly, unlike the cycling indicator.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        shadowOf(list).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(audio.isStopped());
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void liveStreamInfoShowsTheHostsFigures() throws Exception {
        // Keeps one listener connected to the live stream for the whole check, reading a byte so
        // the connection is surely up. The dialog and the page read afterwards then report the
        // same counts.
        try (InputStream listener = new URL("http://localhost:8089/live").openStream()) {
            listener.read();
            Dialog dialog = trackInfo(2);
            String[] f;
            try (Scanner page = new Scanner(new URL("http://localhost:8089/7.html").openStream(), "UTF-8")) {
                // Reads the whole page (the \A delimiter makes next() return all input) and strips
                // tags. It splits into at most seven comma fields, so the last field keeps any
                // commas of its own.
                f = page.useDelimiter("\\A").next().replaceAll("<[^>]*>", "").split(",", 7);
            }
            // Field order as the dialog uses it: 0 listeners, 4 unique, 2 peak, 3 maximum, 5
            // bitrate, 6 the line under the track name.
            assertEquals("Live stream" + NL + NL + f[6], text(dialog, R.id.title_text));
            assertEquals("Stream is online" + NL + "Listeners: " + f[0] + " (" + f[4] + " unique)" + NL
                    + "Peak listeners: " + f[2] + NL + "Maximum listeners: " + f[3] + NL + "Bitrate: " + f[5] + " kbps",
                    text(dialog, R.id.shoutcast_text));
        }
    }

    @Test
    public void streamWhosePageFailsShowsNoStreamLines() throws Exception {
        ProxySelector system = ProxySelector.getDefault();
        // Sends only requests for the figures page through a proxy on port 1 of the local machine,
        // which refuses them. That fetch fails while all other requests go direct.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(final URI uri) {
                return Collections.singletonList(uri.getPath().endsWith("7.html")
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)) : Proxy.NO_PROXY);
            }

            // Nothing to record; the failure reaches the app as a failed fetch.
            @Override
            public void connectFailed(final URI uri, final SocketAddress address, final IOException e) {
            }
        });
        try {
            Dialog dialog = trackInfo(2);
            assertEquals("Live stream", text(dialog, R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        } finally {
            // The default selector is process-wide, so it is put back even when an assertion
            // fails.
            ProxySelector.setDefault(system);
        }
    }

    @Test
    public void remoteEpisodeInfoShowsItsTagTitle() throws Exception {
        // The retriever's metadata for the remote episode is keyed by its URL string.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_TITLE, "Pilot");
        // The tag title follows the track name after a blank line.
        assertEquals("Remote episode" + NL + NL + "Pilot", text(trackInfo(1), R.id.title_text));
    }

    @Test
    public void assetEpisodeInfoShowsItsTagTitle() throws Exception {
        // The asset's metadata is keyed by the descriptor-based source, which the transform in
        // launch() makes match.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Intro");
        Dialog dialog = trackInfo(0);
        assertEquals("Episode 1" + NL + NL + "Intro", text(dialog, R.id.title_text));
        assertEquals("An episode that ships with the app", text(dialog, R.id.description_text));
    }

    @Test
    public void unreadableFileShowsTheTrackAlone() throws Exception {
        // Reading the remote file's metadata throws, so the dialog falls back to the track name
        // and hides the stream lines.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE), new IllegalArgumentException("bad"));
        Dialog dialog = trackInfo(1);
        assertEquals("Remote episode", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** Track info (context-menu group 6): the progress dialog, then the info dialog once the lookup ends. */
    private Dialog trackInfo(final int track) throws Exception {
        list.onContextItemSelected(item(6, track));
        // The progress dialog shows at once, before any lookup finishes.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Waits until another dialog has replaced it as the latest one.
        assertTrue(host.settle(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** A context-menu item the row's menu doesn't offer; the screen's handler still takes it. */
    private static RoboMenuItem item(final int group, final int track) {
        // The item id carries the track index.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        return item;
    }

    private void select(final int group, final int track) throws Exception {
        // Settles after the selection so the action's service work is done.
        list.onContextItemSelected(item(group, track));
        host.settle();
    }

    /** Long-presses the row, as its context menu is built, and picks the item with that title. */
    private void choose(final int track, final int title) throws Exception {
        list.onContextItemSelected(offered(track, title));
        host.settle();
    }

    private MenuItem offered(final int track, final int title) {
        // Builds the menu the row itself creates on a long press, so only items the row offers in
        // its current state can be found.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        rows().getChildAt(track).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (list.getString(title).equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        // Fails when the row doesn't offer that title right now.
        throw new AssertionError("no " + list.getString(title));
    }

    private Activity open(final int track) throws Exception {
        click(rows().getChildAt(track));
        // Pauses the list, starts the episode screen, then stops the list, the order Android uses
        // when one screen opens another.
        listing.pause();
        Activity episode = Robolectric.buildActivity(Podcast35209_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        listing.stop();
        host.settle();
        return episode;
    }

    private void click(final View view) throws Exception {
        // performClick returns true only when a click listener ran, so this also checks the view
        // is wired.
        assertTrue(view.performClick());
        host.settle();
    }

    private ViewGroup rows() {
        // The recycler's first child is the group holding one view per track.
        return (ViewGroup) ((ViewGroup) list.findViewById(R.id.recycler)).getChildAt(0);
    }

    private String title(final int track) {
        return ((TextView) rows().getChildAt(track).findViewById(R.id.title_text)).getText().toString();
    }

    private static String text(final Object screen, final int id) {
        // Screens and dialogs are looked up by id the same way.
        View view = screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((Activity) screen).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** The running instance the screens are bound to. */
    private <T> T bound(final Class<T> type) {
        Object[] got = new Object[1];
        // Binds with the test.START action. The binder is the app's ServiceBinder, whose
        // serviceRef holds the service itself.
        app.bindService(new Intent(P + "test.START", null, app, type), new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder binder) {
                got[0] = ((ServiceBinder<?>) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(final ComponentName name) {
            }
        }, 0);
        // Runs the main looper so onServiceConnected fills got before the cast.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes one entry off the started-service queue, so the tests' own reads of that queue see
        // only the intents their actions start.
        shadowOf(app).getNextStartedService();
        // If the connection never arrived, got[0] stays null and so does the result.
        return type.cast(got[0]);
    }
}
