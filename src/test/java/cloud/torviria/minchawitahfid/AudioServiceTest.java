/*
 * Tests AudioService with ShadowMediaPlayer in place of real playback. Three remote mp3 URIs are
 * registered with a length of LENGTH ms and a preparation delay of 0, and a playlist is built from
 * them. The service is bound with START as the screens do and given that playlist. Commands then
 * go through controller.withIntent and startCommand. Main-looper time is advanced with idleFor to
 * move playback position and to end tracks. State, position, track and error broadcasts are
 * recorded in order so that last can return the newest one of each kind.
 */
package cloud.torviria.minchawitahfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven as the screens drive it: bound with START, commanded by startService. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "cloud.torviria.minchawitahfid.";
    /**
     * Track length in ms. Advancing the looper by LENGTH plays a track from its start to its end.
     */
    private static final int LENGTH = 10000;

    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter();
        for (final String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        final String[] files = {uri("a"), uri("b"), uri("c")};
        for (final String file : files) {
            // A MediaInfo with preparation delay 0 lets prepare finish when the looper idles.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        }
        playlist = build(files, "REMOTE_FILE");
        bind();
        service.setPlaylist(playlist);
        // Matches the PLAYER_TYPE extra that play sends.
        service.playerType = 2;
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        DataSource.reset();
    }

    @Test
    public void playsPausesResumesAndStopsTrack2() {
        play(2);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Track index 2 selects the third URI. Both the service and the playlist record it as
        // current.
        assertEquals(2, service.currentTrackIndex);
        assertEquals(2, playlist.getCurrentIndex());
        assertSame(playlist, service.getPlaylist());
        final Intent changed = last("STATE_CHANGED");
        assertEquals("Playing", changed.getStringExtra(P + "extra.STATE"));
        // assertSame holds because local broadcasts keep the extra as the same object rather than
        // a parceled copy.
        assertSame(playlist.getItem(2), changed.getParcelableExtra(P + "extra.CURRENT_ITEM"));

        // 3000 ms of looper time gives position 3000 at the pause. Playing again resumes from
        // there instead of from 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        command("PAUSE");
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(3000, service.getPosition());

        play(2);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(3000, service.getPosition());

        command("STOP");
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        // With repeat off, the end of track 1 moves to 2 and the end of track 2 stops. ONE_TRACK
        // replays track 1, and ALL_TRACKS wraps from 2 to 0.
        play(1);
        finishTrack();
        assertEquals("OFF moves on", 2, service.currentTrackIndex);
        finishTrack();
        assertEquals("OFF stops after the last", AudioService.PlaybackState.Stopped, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        finishTrack();
        assertEquals(1, service.currentTrackIndex);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        finishTrack();
        assertEquals(0, service.currentTrackIndex);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void aFailingSourceGivesAnErrorBroadcastWithItsMessage() {
        // setDataSource throws for this URI, and the exception's message reaches the ERROR
        // broadcast unchanged.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri("c")), new IOException("host unreachable"));
        play(2);
        assertEquals("host unreachable", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cacheAutoplayIntentPlaysThroughTheManagerWithNoScreenBound() throws Exception {
        final String file = "Podcast35209_playlist.json";
        // The SAVE intent is handled synchronously. The loaded playlist is then cleared and the
        // service destroyed, so only the saved file holds the playlist.
        Podcast35209_PlaylistManager.setLoadedPlaylist(playlist);
        final Intent save = new Intent(Podcast35209_PlaylistManager.getActionPrefix() + "action.SAVE", null,
                app, Podcast35209_PlaylistManager.class);
        save.putExtra(P + "PlaylistManager.extra.FILENAME", file);
        Robolectric.buildIntentService(Podcast35209_PlaylistManager.class, save).create().handleIntent();
        Podcast35209_PlaylistManager.setLoadedPlaylist(null);
        controller.destroy();

        final Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYER_TYPE", 2);
        play.putExtra(P + "extra.PLAYLIST_ID", playlist.id);
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Podcast35209_PlaylistManager.getActionPrefix());
        // The PLAY intent carries the playlist id, the manager prefix and a PendingIntent for the
        // manager's load intent, so the service can load the playlist itself.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Podcast35209_PlaylistManager.buildLoadIntent(app, file), 0));
        // Sending the PendingIntent records a started AudioService intent, which started() then
        // finds.
        PendingIntent.getService(app, 2, play, 0).send();

        controller = Robolectric.buildService(AudioService.class, started(AudioService.class))
                .create().startCommand(0, 1);
        service = controller.get();
        // Runs the load intent that the new service sent to the manager.
        Robolectric.buildIntentService(Podcast35209_PlaylistManager.class, started(Podcast35209_PlaylistManager.class))
                .create().handleIntent();
        idle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(playlist.id, service.getPlaylist().id);
        // Track index 1 selects uri("b").
        assertEquals(uri("b"), service.getCurrentItem().uri);
    }

    /** The next startService call for that class (bindService calls are recorded too). */
    private Intent started(final Class<?> service) {
        Intent intent;
        do {
            // Skips recorded intents for other classes until one for the requested class appears.
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    /** Creates the service and binds it with START as the screens do. */
    private void bind() {
        // The START action carries no component. Calling onBind directly hands back the binder
        // whose serviceRef yields the instance.
        final Intent start = new Intent(P + "audio.action.START");
        controller = Robolectric.buildService(AudioService.class, start).create();
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceRef.get();
        idle();
    }

    private void play(final int track) {
        final Intent intent = new Intent(service.getPlayAction());
        intent.putExtra(P + "extra.TRACK_INDEX", track);
        intent.putExtra(P + "extra.PLAYER_TYPE", 2);
        // withIntent replaces the controller's intent, so each command reaches onStartCommand on
        // the same instance.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    private void command(final String action) {
        controller.withIntent(new Intent(P + "audio.action." + action)).startCommand(0, 1);
        idle();
    }

    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(final String action) {
        // Searches from the end, so the newest broadcast of that action wins.
        for (int i = broadcasts.size() - 1; i >= 0; --i) {
            if ((P + "broadcast." + action).equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError("no " + action);
    }

    private static String uri(final String name) {
        return "http://localhost:8080/" + name + ".mp3";
    }

    private static Playlist build(final String[] files, final String type) {
        final String[] types = new String[files.length];
        java.util.Arrays.fill(types, type);
        // The same file strings fill each of the first three arrays, with one type for every
        // track.
        return new Playlist.PlaylistBuilder("test", "Test").addTracks(files, files, files, types).build();
    }
}
