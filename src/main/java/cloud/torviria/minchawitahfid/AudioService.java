/*
 * Screens bind to get the service object and send it PLAY, PAUSE, STOP, NEXT and PREVIOUS through
 * startService, which onStartCommand routes to play, pause, stop and playTrack. A PLAY for a
 * playlist not yet held fires that playlist's load PendingIntent and waits. The manager's static
 * onPlaylistLoaded then posts the playlist to the main thread, where adoptAwaited starts the
 * track. Each track gets a fresh MediaPlayer prepared asynchronously: onPrepared seeks and starts
 * it, and onCompletion advances through the playlist. Every state change is mirrored into the
 * shared Playlist and broadcast locally.
 */
package cloud.torviria.minchawitahfid;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The app's player. Screens bind it, hand it a playlist and send it commands by startService;
 * it plays the playlist's tracks one at a time and reports by local broadcasts. It keeps the very
 * Playlist instance it was given up to date (current index, state), since the screens share it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** What the player is doing. Sent by name in the STATE extra. */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Actions and extras are matched by exact string in the screens' intents and receivers, so any
     * change here must be made there too.
     */
    private static final String PREFIX = "cloud.torviria.minchawitahfid.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_FILE = PREFIX + "extra.FILE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** The running instance, for the playlist managers' static callbacks. */
    private static AudioService instance;

    /** Which screen family drives playback; the screens write and check 2. */
    public int playerType;
    /** Index in the playlist of the track the player holds, -1 for none. */
    public int currentTrackIndex = -1;

    /**
     * Bound to the main looper, so playlist hand-overs from the manager's thread run on the same
     * thread as onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer; getPosition, getDuration and seekTo check it
     * so they never query a player that is still preparing.
     */
    private boolean prepared;
    /**
     * streaming and playingCached are set per track in playTrack and keep their values after
     * release; their getters also require a player.
     */
    private boolean streaming;
    private boolean playingCached;
    /**
     * Defaults to false, so cached files are used only after a screen calls setUseCache(true).
     */
    private boolean useCache;
    /**
     * Applied in onPrepared; seekTo stores its position here while a track is preparing, and the
     * next playTrack replaces it with SEEK_TO.
     */
    private int pendingSeek;
    /**
     * Replaced by every PLAY and null when TITLE is absent, so a PLAY without TITLE clears the
     * override.
     */
    private String title;
    /**
     * Null until the cache binding completes, so a track started before then plays from its source
     * even when the cache holds it.
     */
    private AudioCacheService cacheService;
    /** A PLAY waiting for its playlist to be loaded: the playlist id, track and start position. */
    private String awaitedPlaylistId;
    private int awaitedTrack;
    private int awaitedSeek;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The cast holds only while AudioCacheService runs in this process and its onBind
            // returns a ServiceBinder.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // onPlaylistLoaded reaches the service through this static; onDestroy clears it only if it
        // still points here, so an older instance's destruction cannot clear a newer one.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // BIND_AUTO_CREATE starts the cache service if needed and keeps it alive while the binding
        // lasts; onDestroy unbinds it.
        bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Whatever the action (START or PLAY), binding yields the service itself. */
    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service, the same way this service
        // reaches the cache service through its binder.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // With START_NOT_STICKY the system never redelivers a null intent, so intent is used
        // without a null check.
        final String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playTrack(playlist.next(Playlist.Trigger.MANUAL), 0);
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playTrack(playlist.previous(), 0);
        }
        // If the process is killed, the service is not recreated until a new command arrives.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX (default: the playlist's current track) from SEEK_TO, or resumes it when it
     * is the track already loaded. A PLAYLIST_ID the service doesn't hold fires PLAYLIST_LOAD_INTENT
     * and the track plays once the manager hands over the playlist.
     */
    private void play(final Intent intent) {
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            // PLAYER_TYPE only overrides when present, so a PLAY without it keeps the previous
            // value.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        title = intent.getStringExtra(EXTRA_TITLE);
        final int seek = intent.getIntExtra(EXTRA_SEEK_TO, 0);
        final String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: while holding playlist "a", a PLAY with PLAYLIST_ID "b" stores "b", the track
        // and the seek, fires the load intent and returns; the track starts only when a playlist
        // with id "b" arrives through onPlaylistLoaded.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            final PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (load != null) {
                awaitedPlaylistId = id;
                awaitedTrack = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
                awaitedSeek = seek;
                try {
                    // A second PLAY before the load completes overwrites the awaited values, so
                    // only the latest request plays.
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    awaitedPlaylistId = null;
                    sendError(e.toString());
                }
            }
            // Returns even when there is no load intent, so a PLAY naming a playlist the service
            // does not hold never plays the held one.
            return;
        }
        // A PLAY with no PLAYLIST_ID does nothing when no playlist is held.
        if (playlist == null) {
            return;
        }
        // Without TRACK_INDEX, the playlist's current index is used; playTrack and resume keep it
        // in step with currentTrackIndex.
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        // Resumes only when the player is prepared and the requested track has the same values as
        // the loaded one. A Playing track just has its index updated, and SEEK_TO is ignored. A
        // track still preparing is not prepared, so it falls through to playTrack and restarts.
        if (prepared && item != null && item.isSameAs(currentItem)) {
            currentTrackIndex = index;
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            playTrack(index, seek);
        }
    }

    /** Hands over a loaded playlist that a waiting PLAY asked for. Called on the manager's thread. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // The static is read once; the Runnable keeps that instance even if instance is cleared
        // before it runs, and posting moves the hand-over onto the main thread.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adoptAwaited(loaded);
                }
            });
        }
    }

    /** As onPlaylistLoaded, for a playlist the manager has expanded. */
    static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void adoptAwaited(final Playlist loaded) {
        // A playlist no PLAY waits for is ignored, as is any after the first match, since the wait
        // is cleared here.
        if (awaitedPlaylistId != null && awaitedPlaylistId.equals(loaded.id)) {
            awaitedPlaylistId = null;
            setPlaylist(loaded);
            playTrack(awaitedTrack, awaitedSeek);
        }
    }

    /**
     * Loads the track into a new player: the cached file when the cache is in use and holds it,
     * the asset (playlist folder + uri), the local file, else the stream of its uri.
     */
    private void playTrack(final int index, final int seek) {
        // The old player is always released first, even when the index turns out invalid, so an
        // invalid NEXT or PREVIOUS stops playback.
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index)) {
            setState(PlaybackState.Stopped);
            return;
        }
        final AudioItem item = playlist.getItem(index);
        // TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED go out only when the index or the item's
        // values differ, so replaying the same track sends only state changes.
        final boolean changed = index != currentTrackIndex || !item.isSameAs(currentItem);
        currentTrackIndex = index;
        playlist.setCurrentIndex(index);
        currentItem = item;
        if (changed) {
            final Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            send(intent);
            send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        }
        pendingSeek = seek;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Uses the cache's file only when useCache is on, the cache service is bound and it
            // reports a local copy for the track's uri.
            final String cached = useCache && cacheService != null && cacheService.hasLocalCopy(item.uri)
                    ? cacheService.getFilePath(item.uri) : null;
            playingCached = cached != null;
            // Cached, asset and local tracks are not streaming; any other track, including one
            // with a null type, is.
            streaming = !playingCached && !item.isAsset() && !item.isLocalFile();
            if (playingCached) {
                player.setDataSource(cached);
            } else if (item.isAsset()) {
                // Example: folder "p1" and uri "a.mp3" open the asset "p1/a.mp3"; openFd needs the
                // asset stored uncompressed, and any exception here goes to fail().
                final AssetFileDescriptor fd = getAssets().openFd(assetPath(playlist.folder, item));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            setState(PlaybackState.Preparing);
            // Returns at once; onPrepared or onError follows later on the main looper.
            player.prepareAsync();
        } catch (Exception e) {
            // fail stops the player and broadcasts; when the exception has no message, its
            // toString is used instead.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /** The asset path of a track: its uri inside the playlist's folder, if it has one. */
    static String assetPath(final String folder, final AudioItem item) {
        // A null or empty folder uses the uri itself as the asset path.
        return folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        prepared = true;
        // A seek of 0 is skipped because playback starts at 0 anyway.
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track the playlist's repeat mode picks the next one, or none (-1): stop. */
    @Override
    public void onCompletion(final MediaPlayer mp) {
        playTrack(playlist.next(Playlist.Trigger.COMPLETION), 0);
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        fail("MediaPlayer error " + what + " (" + extra + ")");
        return true;
    }

    private void fail(final String message) {
        // The player is released and Stopped is broadcast before the ERROR broadcast, so receivers
        // see the state change first.
        stop();
        sendError(message);
    }

    private void sendError(final String message) {
        final Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void pause() {
        // Only a Playing track pauses; during Preparing the pause is ignored and playback starts
        // once prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // Screens get the position where playback stopped.
            sendPosition(getPosition());
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is reset even when there was no player, so getPosition and getDuration read -1
        // and 0 after any release.
        prepared = false;
    }

    private void setState(final PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrors the state into the shared Playlist, so screens reading the playlist see it
            // without a broadcast.
            playlist.state = newState;
        }
        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // CURRENT_ITEM carries the Parcelable item, or the empty item when nothing is loaded.
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        send(intent);
    }

    /** Tells the screens the position; after a seek, the one asked for, which the player reaches later. */
    private void sendPosition(final int position) {
        final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        // getCurrentItem never returns null, but its uri is null when nothing is loaded.
        intent.putExtra(EXTRA_FILE, getCurrentItem().uri);
        send(intent);
    }

    /** Screens' receivers filter on CATEGORY_DEFAULT. */
    private void send(final Intent intent) {
        // LocalBroadcastManager delivers only to receivers registered in this process.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Gives the service the playlist to play, which then carries the player's state. */
    public void setPlaylist(final Playlist newPlaylist) {
        playlist = newPlaylist;
        if (newPlaylist != null) {
            // The new playlist takes the service's current state at once; currentTrackIndex and
            // currentItem are left as they were.
            newPlaylist.state = state;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public PlaybackState getState() {
        return state;
    }

    /** The loaded track, or an empty item when there is none. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /** Position in ms of the loaded track, -1 when none is prepared. */
    public int getPosition() {
        // -1 tells "nothing prepared" apart from a real position of 0.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms of the loaded track, 0 when none is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public void seekTo(final int position) {
        if (prepared) {
            // The broadcast carries the requested position before the player has reached it.
            player.seekTo(position);
            sendPosition(position);
        } else {
            // Stored for onPrepared, so a seek made while the track prepares applies when playback
            // starts.
            pendingSeek = position;
        }
    }

    /** Whether a track is playing or paused, so there is a now-playing text. */
    public boolean hasNowPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The TITLE the track was started with, else the track's own title. */
    public String getNowPlayingText() {
        if (title != null && !title.isEmpty()) {
            return title;
        }
        return getCurrentItem().title;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** Whether the loaded track comes over the network. */
    public boolean isStreaming() {
        // The player check makes this read false once stopped, even though streaming keeps its
        // last value.
        return player != null && streaming;
    }

    /** Whether the loaded track plays from the cache's file. */
    public boolean isPlayingCached() {
        return player != null && playingCached;
    }

    /** Whether tracks the cache holds play from its files; the screens set it before commands. */
    public void setUseCache(final boolean use) {
        useCache = use;
    }

    public void setRepeatMode(final Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Only a held playlist is changed; with none, the mode is not kept for a later
            // playlist.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.Order getPlaylistOrder() {
        // Reads SEQUENTIAL when no playlist is held.
        return playlist != null ? playlist.order : Playlist.Order.SEQUENTIAL;
    }

    public String getPlayAction() {
        // These getters let screens build command intents without referring to the constants
        // directly.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
