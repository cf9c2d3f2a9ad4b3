/*
 * Runs playlist load, expand and save requests on a background worker, one intent at a time, and
 * reports each result as a local broadcast. Each status change goes through setStatus, which
 * writes it both to a volatile field and to private shared preferences, so static helpers such as
 * isLoading and isBusy can read progress from any context without the service instance. The
 * playlist last loaded or expanded lives in a static field: LOAD fills it, EXPAND builds a larger
 * playlist from it and replaces it, and SAVE writes it to a file. A CANCEL intent is caught in
 * onStartCommand on the main thread, ahead of the queue, and flags the running loader and builder.
 */
package cloud.torviria.minchawitahfid;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast35209_PlaylistManager extends IntentService {
    /**
     * Shared by every instance in the process; set by a successful LOAD or EXPAND and read by
     * EXPAND and SAVE, so those two need a prior LOAD to find a playlist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Loader or saver for the current job; volatile because onStartCommand and onDestroy on the
     * main thread mark it cancelled while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirror of the last status written to preferences; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast report this value, so it has to be set before those broadcasts go out.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared here, so LOAD and EXPAND requests that pass their
     * input checks afterwards report as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Podcast35209_PlaylistManager() {
        super("Podcast35209_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "cloud.torviria.minchawitahfid.Podcast35209.PlaylistManager.";
    }

    /**
     * True while a load or an expansion is under way, read from the persisted status rather than
     * from a running instance.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return (s == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds a LOAD request for the file; a max age of 0 turns off the freshness check in
     * loadPlaylist, so a file of any age is loaded.
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        final Intent i = new Intent(
                "cloud.torviria.minchawitahfid.Podcast35209.PlaylistManager.action.LOAD",
                null,
                context,
                Podcast35209_PlaylistManager.class);
        i.putExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.FILENAME", fileName);
        i.putExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Opens the file and loads it only if its timestamp is recent enough, returning null on every
     * other path. With maxAgeMillis of one day and a file written ten minutes ago, ageMillis is
     * 600000, within range, so the playlist is loaded, marked FRESH and handed to AudioService. A
     * timestamp in the future gives a negative age and counts as STALE. If open leaves the loader
     * cancelled or failed, null comes back with the status left as the caller set it.
     */
    private Playlist loadPlaylist(String path, long maxAgeMillis) {
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null) {
            try {
                // Taken before open, so the time spent opening does not add to the measured age.
                long now = System.currentTimeMillis();
                {
                    playlistIo.open(this, path);
                    if ((playlistIo.isCancelled() == false)
                            && (playlistIo.hasFailed() == false)) {
                        long ageMillis = now - playlistIo.timestamp;
                        // A max age of zero or less accepts any age.
                        if ((maxAgeMillis <= 0)
                                || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
                            final Playlist p = playlistIo.load(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(p);
                            return p;
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file is reported as NOT_FOUND rather than as a load error, so
                // receivers can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the persisted status, giving UNKNOWN when nothing is stored yet; a stored name that
     * matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "cloud.torviria.minchawitahfid.Podcast35209.PlaylistManager", ContextWrapper.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * True while the status is SAVING or EXPANDING; unlike isLoading, LOADING alone does not
     * count.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }

    /**
     * Writes the playlist and announces PLAYLIST_SAVED; a null playlist, a null or empty filename,
     * or an IOException all end in ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistIo = new Playlist.PlaylistLoader(playlist);
            if (playlistIo != null) {
                try {
                    playlistIo.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        // Reached from every failed path above, since the success path returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * On shutdown, cancels a load still in progress and any running or pending expansion; while
     * the status is SAVING the loader is left to finish.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && (playlistIo != null)
                && (playlistIo.isLoading() || playlistIo.isSaving())) {
            playlistIo.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "cloud.torviria.minchawitahfid.Podcast35209.PlaylistManager", ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the worker moves on
                // and readers in other components see it at once.
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored copy stay the same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because the broadcast helpers use it on the worker thread, and onCreate
        // runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The status extra is taken from the current field, so callers set the failure status first;
     * fileName and playlistId are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent i = new Intent();
        i.setAction("cloud.torviria.minchawitahfid.Podcast35209.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            i.putExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            i.putExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(final String playlistFilename) {
        final Intent i = new Intent();
        i.setAction("cloud.torviria.minchawitahfid.Podcast35209.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.FILENAME", playlistFilename);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("cloud.torviria.minchawitahfid.Podcast35209.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.FILENAME");
                // A request without this extra defaults to one day, unlike buildLoadIntent which
                // sends 0.
                final long maxAgeMillis = intent.getLongExtra(
                        "cloud.torviria.minchawitahfid.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Loading counts as cancelled if the CANCEL flag was set or the loader or
                    // builder was marked cancelled while loadPlaylist ran.
                    if ((cancelled == false)
                            && ((playlistIo == null) || (playlistIo.isCancelled() == false))
                            && ((expander == null) || (expander.isCancelled() == false))) {
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction("cloud.torviria.minchawitahfid.Podcast35209.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver calling
                            // getLoadedPlaylist sees the new playlist.
                            loadedPlaylist = playlist;
                            i.putExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.FILENAME", filename);
                            i.putExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(i);
                        } else {
                            final Intent i = new Intent();
                            i.setAction("cloud.torviria.minchawitahfid.Podcast35209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason loadPlaylist set, such as NOT_FOUND, STALE or
                            // ERROR_LOADING; when open failed without a cancel the status is still
                            // LOADING.
                            i.putExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("cloud.torviria.minchawitahfid.Podcast35209.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works from the playlist already held in memory; with none loaded it fails
                // at once with ERROR_EXPANDING.
                final Playlist basePlaylist = getLoadedPlaylist();
                if (basePlaylist != null) {
                    final String playlistId = basePlaylist.id;
                    Playlist expandedPlaylist = null;
                    // Each extra names a string array resource; the four arrays are read below and
                    // passed to addTracks in this order.
                    final int filenamesArrayId = intent.getIntExtra(
                            "cloud.torviria.minchawitahfid.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayId = intent.getIntExtra(
                            "cloud.torviria.minchawitahfid.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsArrayId = intent.getIntExtra(
                            "cloud.torviria.minchawitahfid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypeArrayId = intent.getIntExtra(
                            "cloud.torviria.minchawitahfid.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.FILENAME");
                    // Saving needs a true flag and a filename that is not empty; a null filename
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(
                            "cloud.torviria.minchawitahfid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled == false) {
                        if (basePlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The new builder takes the base playlist's id and title, and the
                                // lines below copy its author, website, summary and art URL onto
                                // it.
                                expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                                if (expander != null) {
                                    String[] trackFileNames = res.getStringArray(filenamesArrayId);
                                    String[] trackTitles = res.getStringArray(titlesArrayId);
                                    String[] trackDescriptions = res.getStringArray(descriptionsArrayId);
                                    String[] trackTypes = res.getStringArray(trackTypeArrayId);
                                    final Playlist.PlaylistBuilder builder = expander;
                                    builder.author = basePlaylist.author;
                                    builder.website = basePlaylist.website;
                                    builder.summary = basePlaylist.summary;
                                    builder.artUrl = basePlaylist.artUrl;
                                    expandedPlaylist = builder
                                            .addTracks(trackFileNames, trackTitles, trackDescriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    // A CANCEL that arrived while build ran marks the builder, so this check wins
                    // over a finished result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service gets the expanded playlist, with its added tracks.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        final Intent i = new Intent();
                        i.setAction("cloud.torviria.minchawitahfid.Podcast35209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the base playlist before the broadcast is sent, so receivers
                        // and any later SAVE see the expanded one.
                        setLoadedPlaylist(expandedPlaylist);
                        i.putExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                        // Saving runs on this same thread after PLAYLIST_EXPANDED is sent, so that
                        // broadcast goes out even if the save then fails.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("cloud.torviria.minchawitahfid.Podcast35209.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist LOAD or EXPAND left in memory; with none, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getLoadedPlaylist();
                final String saveFilename = intent.getStringExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, saveFilename);
            } else if ("cloud.torviria.minchawitahfid.Podcast35209.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued, so CANCEL takes effect
     * while a long job is still running on the worker; the intent is still passed on to super
     * afterwards.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null)
                && "cloud.torviria.minchawitahfid.Podcast35209.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistIo != null) {
                playlistIo.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
