/*
 * Starts Podcast26193 from the package's launch intent with PodcastHost serving the feed and
 * episodes, and waits through AndroidHost.settle until rows appear. Each test then drives clicks,
 * context menus and options items and checks the ShadowMediaPlayer state, toasts, dialogs, the
 * audio cache and the playlist broadcasts the manager sent. setUp gives every episode URL a 60000
 * ms media entry and captures each MediaPlayer that is created, so player() always means the
 * newest one. Some tests first save a playlist through the manager so the launch loads it, or run
 * a local socket server to control what a live stream page or a slow download returns. tearDown
 * unregisters the listener and closes any server, which ends that server's thread.
 */
package cloud.torviria.minchawitahfid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import podcasthost.PodcastHost;

/** Podcast26193 and its episode screen, from the app's start, with the podcast host running. */
@RunWith(RobolectricTestRunner.class)
public class Podcast26193ScreensTest {
    /**
     * Episode URLs are EP plus the episode number plus ".wav"; FEED is the row order the screen is
     * expected to show.
     */
    private static final String EP = "http://localhost:8089/episodes/episode";
    private static final String M = "cloud.torviria.minchawitahfid.Podcast26193.PlaylistManager.";
    private static final List<String> FEED = Arrays.asList(
            "Episode 3: Field Recordings", "Episode 2: The Studio", "Episode 1: Welcome");

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    /** The playlist manager's answers, by the broadcast's last name. */
    private final List<String> heard = new ArrayList<>();
    private final List<MediaPlayer> players = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // M.length() + 10 also skips "broadcast.", so
            // "...PlaylistManager.broadcast.PLAYLIST_LOADED" is recorded as "PLAYLIST_LOADED".
            heard.add(intent.getAction().substring(M.length() + 10));
        }
    };
    /**
     * Set only by serve(); closing it in tearDown makes accept() throw, which ends the serving
     * thread.
     */
    private ServerSocket server;

    @Before
    public void setUp() throws IOException {
        PodcastHost.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 1; i <= 3; i++) {
            // Each episode gets a 60000 ms duration and no preparation delay, so it starts as soon
            // as it is asked to.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP + i + ".wav"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // The listener runs for every MediaPlayer that is created, which lets the tests read the
        // newest player's shadow.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Only PLAYLIST_LOADED and PLAYLIST_EXPANDED are heard, which tells a load from a fresh
        // expansion.
        IntentFilter filter = new IntentFilter(M + "broadcast.PLAYLIST_LOADED");
        filter.addAction(M + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
    }

    @After
    public void tearDown() throws IOException {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        if (server != null) {
            server.close();
        }
    }

    private ActivityController<Podcast26193> start() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The app's launch intent must resolve to Podcast26193.
        assertEquals(Podcast26193.class.getName(), launch.getComponent().getClassName());
        ActivityController<Podcast26193> controller = Robolectric.buildActivity(Podcast26193.class, launch).setup();
        // The first settle waits until rows exist; the second lets the work still pending after
        // that finish.
        host.settle(() -> rows(controller.get()).getChildCount() > 0);
        host.settle();
        return controller;
    }

    private static ViewGroup rows(final Podcast26193 list) {
        // The first child of R.id.recycler is taken as the container holding one view per row.
        return (ViewGroup) ((ViewGroup) list.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static List<String> titles(final Podcast26193 list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows(list).getChildCount(); i++) {
            titles.add(text(rows(list).getChildAt(i), R.id.title_text));
        }
        return titles;
    }

    private static String text(final View view, final int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and answers its context menu with the item so labelled, if any; returns the labels. */
    private List<String> menu(final Podcast26193 list, final int track, final String choice) throws Exception {
        // A long press must be handled, and the latest AlertDialog is then the row's menu; a null
        // or unknown choice just dismisses it, so the labels can be read without acting.
        assertTrue(rows(list).getChildAt(track).performLongClick());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            labels.add(items.getItem(i).toString());
        }
        if (labels.contains(choice)) {
            shadowOf(dialog).clickOnItem(labels.indexOf(choice));
        } else {
            dialog.dismiss();
        }
        return labels;
    }

    private static boolean select(final Podcast26193 list, final int group, final int track) {
        // The track index is the item id, and the group id chooses which of the screen's context
        // actions runs.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        return list.onContextItemSelected(item);
    }

    private ShadowMediaPlayer player() {
        // The newest created player is the one the audio service is using.
        return shadowOf(players.get(players.size() - 1));
    }

    private int position() {
        return players.get(players.size() - 1).getCurrentPosition();
    }

    private void assertPlayer(final String uri, final ShadowMediaPlayer.State state) {
        assertEquals(DataSource.toDataSource(uri), player().getDataSource());
        assertEquals(state, player().getState());
    }

    private Podcast26193_Episode open(final Podcast26193 list, final int track) throws Exception {
        rows(list).getChildAt(track).performClick();
        // The click only records the started activity, so the episode screen is built and set up
        // from that intent here.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast26193_Episode.class.getName(), intent.getComponent().getClassName());
        Podcast26193_Episode episode = Robolectric.buildActivity(Podcast26193_Episode.class, intent).setup().get();
        host.settle();
        return episode;
    }

    /** A playlist saved through the manager, as the screen saves one, that the next launch loads. */
    private void stage(final String uri, final String title, final String type) throws Exception {
        // A one-track playlist is set as current, saved under the file the screen loads, and the
        // settle lets the save finish before the next start() reads it.
        Podcast26193_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Podcast26193/podcast_playlist_0", "Staged")
                .addTracks(new String[] {uri}, new String[] {title}, new String[] {"Staged track"}, new String[] {type}).build());
        app.startService(new Intent(M + "action.SAVE", null, app, Podcast26193_PlaylistManager.class)
                .putExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.FILENAME", "Podcast26193_playlist.json"));
        host.settle();
    }

    /** A local server answering each request with head, then (after hold) more bytes; counts requests. */
    private AtomicInteger serve(final String head, final CountDownLatch hold) throws IOException {
        // Port 0 takes any free port, with a backlog of 5 on loopback only; each accepted
        // connection increments the counter before head is written.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        AtomicInteger asked = new AtomicInteger();
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    asked.incrementAndGet();
                    socket.getOutputStream().write(head.getBytes(StandardCharsets.UTF_8));
                    // With a hold the connection stalls after head; once released it sends 8192
                    // zero bytes and then blocks on read() until the client closes.
                    if (hold != null) {
                        hold.await();
                        socket.getOutputStream().write(new byte[8192]);
                        socket.getInputStream().read();
                    }
                } catch (IOException | InterruptedException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return asked;
    }

    private Dialog trackInfo() throws Exception {
        // Waits until the latest dialog contains shoutcast_text, which marks it as the track info
        // dialog and not an earlier one.
        assertTrue(host.settle(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void launchExpandsTheFeedAndLaunchesWithinADayReloadTheSavedJson() throws Exception {
        // With no saved file the first launch expands the feed, and the second launch loads the
        // JSON that expansion saved.
        ActivityController<Podcast26193> first = start();
        assertEquals(FEED, titles(first.get()));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), heard);
        first.pause().stop().destroy();
        host.settle();
        heard.clear();
        ActivityController<Podcast26193> second = start();
        assertEquals(FEED, titles(second.get()));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), heard);
        second.pause().stop().destroy();
        host.settle();
        // A day and an hour later:
        Path json = app.getFileStreamPath("Podcast26193_playlist.json").toPath();
        // The pattern matches the saved file's timestamp written without a space; it is set 25
        // hours back, 90,000,000 ms, so the third launch expands again.
        Files.write(json, new String(Files.readAllBytes(json), StandardCharsets.UTF_8).replaceFirst("\"timestamp\":\\d+",
                "\"timestamp\":" + (System.currentTimeMillis() - 25 * DateUtils.HOUR_IN_MILLIS)).getBytes(StandardCharsets.UTF_8));
        heard.clear();
        assertEquals(FEED, titles(start().get()));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), heard);
    }

    @Test
    public void refreshFetchesTheFeedAgain() throws Exception {
        Podcast26193 list = start().get();
        heard.clear();
        // Refresh is expected to expand again even though a fresh file was just saved.
        assertTrue(list.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), heard);
        assertEquals(FEED, titles(list));
    }

    @Test
    public void tappingARowOpensItsEpisodeWhichStreamsSeeksAndPauses() throws Exception {
        Podcast26193_Episode episode = open(start().get(), 1);
        View screen = episode.getWindow().getDecorView();
        assertEquals("Episode 2: The Studio", text(screen, R.id.title_text));
        assertEquals("2 of 3", text(screen, R.id.track_text));
        assertTrue(text(screen, R.id.date_text).startsWith("Nov 30"));
        // 2:00 comes from the episode's own data, while after play the seek bar's max is the
        // player's 60000 ms.
        assertEquals("2:00", text(screen, R.id.time_total));
        assertEquals("A visit to the studio and the gear in it.", text(screen, R.id.description_text));
        assertEquals("Sam Rivera", text(screen, R.id.artist_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.artist_heading).getVisibility());
        episode.findViewById(R.id.play).performClick();
        host.settle();
        assertPlayer(EP + "2.wav", ShadowMediaPlayer.State.STARTED);
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        // A right key press moves the bar forward by more than a second; after one second of main
        // looper time the player must be at that target plus less than two seconds, and the bar
        // within 100 ms of it.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        int target = seekBar.getProgress();
        assertTrue(target > 1000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(position() >= target && position() < target + 2000);
        assertEquals(position(), seekBar.getProgress(), 100);
        assertEquals(TimeFormatter.formatMillis(seekBar.getProgress()), text(screen, R.id.time_current));
        episode.findViewById(R.id.pause).performClick();
        host.settle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void anEpisodeShownInPlaceOfAShorterOneWhilePausedKeepsItsSavedPosition() throws Exception {
        Podcast26193 list = start().get();
        // Row 0, episode 3, is streamed and then paused, so the paused player holds the 60000 ms
        // media.
        menu(list, 0, "Stream");
        host.settle();
        menu(list, 0, "Pause");
        host.settle();
        Podcast26193_Episode episode = open(list, 0);
        // Episode 2 gets a saved position of 90000 ms before the episode screen switches to it
        // through onNewIntent.
        AudioCacheService.findCache("audio_cache.dat").setProgress(EP + "2.wav", 90000);
        rows(list).getChildAt(1).performClick();
        episode.onNewIntent(shadowOf(list).getNextStartedActivity());
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // The bar takes the shown episode's 120000 ms length and saved 90000 ms position, not the
        // paused player's, shown as 1:30.
        assertEquals(120000, seekBar.getMax());
        assertEquals(90000, seekBar.getProgress());
        assertEquals("1:30", text(episode.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void anEpisodeDownloadedWhileAnotherPlaysKeepsItsOwnPosition() throws Exception {
        Podcast26193 list = start().get();
        menu(list, 0, "Stream");
        host.settle();
        // Three seconds of playback put row 0's player at 3000 ms or more before episode 2 is
        // downloaded.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Podcast26193_Episode episode = open(list, 1);
        shadowOf(episode).clickMenuItem(R.id.download);
        AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
        assertTrue(host.settle(() -> cache.hasLocalCopy(EP + "2.wav")));
        assertTrue(position() >= 3000);
        // The download must not copy the playing episode's position into episode 2's saved
        // progress.
        assertEquals(0, cache.getProgress(EP + "2.wav"));
    }

    @Test
    public void screensStoppedBeforeTheirServicesConnectLetTheBindingsGo() throws Exception {
        Podcast26193 list = start().get();
        rows(list).getChildAt(1).performClick();
        // Each screen is created, started and stopped before any service connects; every such
        // screen adds two unbound connections, for 2 and then 4.
        Robolectric.buildActivity(Podcast26193_Episode.class, shadowOf(list).getNextStartedActivity()).create().start().stop();
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        Robolectric.buildActivity(Podcast26193.class, list.getIntent()).create().start().stop();
        assertEquals(4, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void playerButtonsCommandTheAudioService() throws Exception {
        Podcast26193 list = start().get();
        // Play starts the first row, episode 3; next moves to episode 2 and prev returns to
        // episode 3.
        list.findViewById(R.id.play).performClick();
        host.settle();
        assertPlayer(EP + "3.wav", ShadowMediaPlayer.State.STARTED);
        list.findViewById(R.id.next).performClick();
        host.settle();
        assertPlayer(EP + "2.wav", ShadowMediaPlayer.State.STARTED);
        list.findViewById(R.id.prev).performClick();
        host.settle();
        assertPlayer(EP + "3.wav", ShadowMediaPlayer.State.STARTED);
        list.findViewById(R.id.pause).performClick();
        host.settle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        list.findViewById(R.id.stop).performClick();
        host.settle();
        assertEquals(ShadowMediaPlayer.State.END, player().getState());
        // Each press of the repeat indicator moves to the next mode and announces it in a toast,
        // ending with repeat off.
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuStreamsPausesRewindsAndStops() throws Exception {
        Podcast26193 list = start().get();
        assertTrue(menu(list, 1, "Stream").contains("Stream"));
        host.settle();
        assertPlayer(EP + "2.wav", ShadowMediaPlayer.State.STARTED);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(menu(list, 1, "Pause").containsAll(Arrays.asList("Pause", "Stop", "Rewind")));
        host.settle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        menu(list, 1, "Rewind");
        host.settle();
        assertEquals(0, position());
        menu(list, 1, "Stop");
        host.settle();
        assertEquals(ShadowMediaPlayer.State.END, player().getState());
    }

    @Test
    public void optionsMenuGoesToTheTrackRepeatsStopsAndOpensPreferences() throws Exception {
        Podcast26193 list = start().get();
        menu(list, 2, "Stream");
        host.settle();
        // Going to the current track opens the episode screen at row 2, the one streaming.
        assertTrue(list.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track)));
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast26193_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));
        int[] modes = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off};
        // Each repeat mode item stores its mode's name under REPEAT_MODE in the named shared
        // preferences.
        for (int i = 0; i < modes.length; i++) {
            assertTrue(list.onOptionsItemSelected(new RoboMenuItem(modes[i])));
            assertEquals(new String[] {"ALL_TRACKS", "ONE_TRACK", "OFF"}[i], app.getSharedPreferences(
                    "cloud.torviria.minchawitahfid.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        }
        assertTrue(list.onOptionsItemSelected(new RoboMenuItem(R.id.stop)));
        host.settle();
        assertEquals(ShadowMediaPlayer.State.END, player().getState());
        assertTrue(list.onOptionsItemSelected(new RoboMenuItem(R.id.preferences)));
        Intent preferences = shadowOf(list).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), preferences.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(PodcastPreferences.class, preferences).setup().get().isFinishing());
    }

    @Test
    public void trackInfoShowsTheEpisodesTags() throws Exception {
        String[] tags = {"Walk", "Sound Walks", "Sam Rivera", "2026"};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ALBUM,
            MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int i = 0; i < 4; i++) {
            // The tags belong to episode 3, which is row 0, the row the info is opened for.
            ShadowMediaMetadataRetriever.addMetadata(EP + "3.wav", keys[i], tags[i]);
        }
        assertTrue(select(start().get(), 6, 0));
        View info = trackInfo().getWindow().getDecorView();
        assertArrayEquals(tags, new String[] {text(info, R.id.title_text), text(info, R.id.album_text),
            text(info, R.id.artist_text), text(info, R.id.year_text)});
        // The shoutcast line stays hidden for a track that is not a live stream.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoLookupThatFailsShowsItsMessage() throws Exception {
        // The retriever throws for episode 2, and the screen is expected to show the exception's
        // message in a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(EP + "2.wav"), new IllegalArgumentException("unreadable"));
        assertTrue(select(start().get(), 6, 1));
        assertTrue(host.settle(() -> ShadowToast.getTextOfLatestToast() != null));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("unreadable"));
    }

    @Test
    public void liveStreamWhosePageFailsShowsNoStreamLinesAndIsNotAskedAgain() throws Exception {
        // The page the server returns is HTML, so no stream lines can be read from it.
        AtomicInteger asked = serve("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html><body>Server full</body></html>", null);
        stage("http://localhost:" + server.getLocalPort() + "/live", "On air", "LIVE_STREAM");
        Podcast26193 list = start().get();
        assertEquals(Arrays.asList("On air"), titles(list));
        for (int i = 0; i < 2; i++) {
            // Resetting dialogs makes trackInfo() wait for the new dialog instead of the one from
            // the first pass.
            ShadowDialog.reset();
            assertTrue(select(list, 6, 0));
            View info = trackInfo().getWindow().getDecorView();
            assertEquals("On air", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        }
        // Only one request reached the server, so the second info dialog did not ask again.
        assertEquals(1, asked.get());
    }

    @Test
    public void contextMenuDeletesADownloadedEpisode() throws Exception {
        Podcast26193 list = start().get();
        // After this selection settles, the row's menu offers Play and Delete download.
        assertTrue(select(list, 12, 0));
        host.settle();
        assertTrue(menu(list, 0, "Delete download").containsAll(Arrays.asList("Play", "Delete download")));
        host.settle();
        assertTrue(host.settle(() -> app.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast())));
        // Once the deletion is reported, the menu offers Stream again in place of Play.
        assertTrue(menu(list, 0, null).contains("Stream"));
    }

    @Test
    public void contextMenuCancelsADownload() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        // The response promises 100000 bytes but sends only four until the hold is released, so
        // the download stays in progress.
        serve("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: 100000\r\n\r\nRIFF", hold);
        stage("http://localhost:" + server.getLocalPort() + "/slow.wav", "Slow", "REMOTE_FILE");
        Podcast26193 list = start().get();
        assertTrue(select(list, 12, 0));
        Intent download = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        // The download runs on its own thread because it blocks on the held connection, leaving
        // the test thread free to cancel it.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        String downloading = CacheItem.CacheStatus.DOWNLOADING.getLabel(app);
        assertTrue(host.settle(() -> downloading.equals(text(rows(list).getChildAt(0), R.id.status_text))));
        assertTrue(menu(list, 0, "Cancel download").contains("Cancel download"));
        // The cancel chosen from the menu started a service; its intent is delivered here with
        // startId 2 while the download is still running.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Releasing the hold lets the blocked read return, so the worker can see the cancel and
        // finish within ten seconds.
        hold.countDown();
        worker.join(10000);
        assertFalse(worker.isAlive());
        host.settle();
        // The row then shows the cancelled label, and its menu no longer offers cancelling.
        assertEquals(CacheItem.CacheStatus.CANCELLED.getLabel(app), text(rows(list).getChildAt(0), R.id.status_text));
        assertFalse(menu(list, 0, null).contains("Cancel download"));
    }
}
