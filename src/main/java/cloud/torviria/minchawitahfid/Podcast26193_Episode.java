/*
 * Shows one episode of the current podcast playlist and drives its playback, streaming, download
 * and deletion. onStart fetches the playlist, loads the track into the header views, binds
 * AudioService and AudioCacheService and registers three local broadcast receivers; onStop saves
 * the cache, unbinds and unregisters them, so the two methods must stay paired. The shared state
 * is playlist plus currentTrack: getCurrentFileUrl derives the episode URI from them, and the
 * download and cache handlers ignore URI-tagged broadcasts for any other file. Playback commands
 * go to AudioService as intents, while cache commands use the bound AudioCacheService or, when
 * unbound, service intents.
 */
package cloud.torviria.minchawitahfid;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast26193_Episode extends AndromoActivity {
    /**
     * Ids for the items that onCreateContextMenu adds and onContextItemSelected switches on; they
     * must stay distinct from each other because the switch picks the action by id alone.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;
    /**
     * Read by both menus: while it is false, onPrepareOptionsMenu hides the download, cancel and
     * delete items, and onCreateContextMenu leaves out the two download entries.
     */
    private static boolean downloadsEnabled;

    /**
     * One checker shared by every instance of this activity; isParentReachable asks it whether the
     * "material" parent can be navigated to.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means the id has not been resolved yet; onCreate looks it up once through
     * ActivityIdentity and loadTrack reads it afterwards.
     */
    int sourceId = -1;
    /**
     * Index in playlist of the episode on screen, or -1 when none is loaded. Only loadTrack and
     * onCreate's restore from the "Track" key set it, and every URI, menu and status check
     * compares against it.
     */
    private int currentTrack = -1;
    private LocalBroadcastManager localBroadcastManager;
    private boolean shareEnabled = false;
    private Playlist playlist;
    private ProgressBar downloadProgress;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private SeekBar seekBar;
    /**
     * Starts as STREAM, but onStart overwrites it from PodcastPreferences each time the activity
     * becomes visible, so a changed preference applies on return.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private AudioService audioService;
    /**
     * The requested flag stops onStart from binding twice before the connection callback arrives;
     * onStop unbinds only when it is set and then clears both flags.
     */
    private boolean audioBindRequested;
    private boolean audioServiceConnected;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem goToTrackItem;
    private MenuItem deleteItem;
    private FileDownloaderReceiver downloaderReceiver;

    private TextView statusText;
    private AudioServiceReceiver audioReceiver;

    private AudioCacheService audioCacheService;
    private boolean audioCacheBindRequested;
    private boolean audioCacheConnected;
    private AudioCacheServiceReceiver audioCacheReceiver;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private int toolbarColor;
    /**
     * Flipped on every blinker tick, so consecutive ticks alternate between showing and hiding the
     * current time.
     */
    private boolean blinkVisible;
    /**
     * Created with the activity, so it runs posted work on the thread that built the activity; the
     * DELETED handler uses it to restore the status text later.
     */
    private final Handler handler = new Handler();

    // Toggles the current time text while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the flag and then inverts it: a tick with the flag true shows the
            // text, the next one hides it. Nothing happens until setCurrentTimeText or
            // updateSeekBar has looked up the view.
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself once a second while the service plays, and stops rescheduling as soon as the
     * service is paused or stopped; updateSeekBar starts the loop again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((seekBar != null) && (audioService != null) &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                // The bar only follows the service when the service holds a playlist with this
                // playlist's id and is on the track shown here; otherwise the loop keeps running
                // without touching the bar.
                boolean isPlaylistPlaying = (playlist != null) &&
                        playlist.hasSameId(audioService.getPlaylist());
                boolean isCurrentTrack = isPlaylistPlaying &&
                        (audioService.currentTrackIndex == currentTrack);
                if (isCurrentTrack) {
                    int pos = audioService.getPosition();
                    // A position of zero or below resets both the bar and the label to the start
                    // instead of formatting a meaningless value.
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatMillis(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * Handles progress, cancel and error broadcasts from the file downloader, but only for the URI
     * of the episode on screen.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("cloud.torviria.minchawitahfid.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FROM_URI");
                // The length check matters because getCurrentFileUrl returns "" when no track is
                // loaded; without it a broadcast with an empty URI would match that state.
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFileUrl())) {
                    long progress = intent.getLongExtra("cloud.torviria.minchawitahfid.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("cloud.torviria.minchawitahfid.extra.TOTAL_BYTES", 0);

                    // With a known total, both byte counts go through TimeFormatter.toKilobytes
                    // before being given to the int-based ProgressBar. The bar stays visible while
                    // progress is below total and is hidden once they are equal, so a final update
                    // with progress equal to total clears it.
                    if (total > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, total,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        int iProgress = TimeFormatter.toKilobytes(progress);
                        int iTotal = TimeFormatter.toKilobytes(total);
                        // The progress view is looked up lazily and cached; if the layout has
                        // none, only the status text is updated.
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(iTotal);
                            downloadProgress.setProgress(iProgress);
                            if (iProgress < iTotal) {
                                downloadProgress.setVisibility(View.VISIBLE);
                            }
                            else {
                                downloadProgress.setVisibility(View.GONE);
                            }
                        }
                    }
                    else {
                        setStatusMessage(TimeFormatter.formatSize(context, progress,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenuItems();
                }
            }
            else if ("cloud.torviria.minchawitahfid.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFileUrl())) {
                    // A cancelled download resets both the status label and the progress bar, and
                    // the menus are recomputed so Download can reappear.
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
            else if ("cloud.torviria.minchawitahfid.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFileUrl())) {
                    String msg = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is shown in the error format;
                    // otherwise the generic ERROR label is used.
                    if ((msg != null) && (msg.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, msg));
                    }
                    else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the seek bar, play/pause buttons, blink timer and
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("cloud.torviria.minchawitahfid.broadcast.STATE_CHANGED".equals(action)) {
                // Player State was Changed
                String sState = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.STATE");
                int playerType = intent.getIntExtra("cloud.torviria.minchawitahfid.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("cloud.torviria.minchawitahfid.extra.CURRENT_ITEM");

                boolean same = false;
                // Player type 2 is the value this activity puts in its START and PLAY intents. The
                // state only applies here when the service reports that type, the playlist's
                // current index equals the shown track, and the broadcast item matches the
                // playlist's current item.
                if (playerType == 2) {
                    if ((playlist != null) && (currentItem != null) &&
                            (playlist.getCurrentIndex() == currentTrack) &&
                            currentItem.isSameAs(playlist.getCurrentItem())) {
                        same = true;
                    }
                }

                // Any state for another player, playlist or track resets the controls to idle, so
                // this screen never shows progress that belongs to a different episode.
                if (!same) {
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlink();
                    return;
                }

                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);

                updatePlayButtons(state == AudioService.PlaybackState.Playing);

                if (state == AudioService.PlaybackState.Playing) {
                    updateSeekBar();
                    stopBlink();

                    // The cache's own status wins, so a downloaded episode keeps its cache label
                    // while playing; PLAYING is shown only when the cache reports NONE.
                    CacheItem.CacheStatus status = getCacheStateOrDefault(
                            getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING);

                    showCacheStatus(status);
                    updateGoToTrackItem();
                    return;
                }
                // Paused starts the blinking time label, and every other state stops it, so the
                // blink marks the paused state only.
                if (state == AudioService.PlaybackState.Paused) {
                    startBlink();
                    showCacheStatus(CacheItem.CacheStatus.PAUSED);
                    return;
                }
                if (state == AudioService.PlaybackState.Stopped) {
                    resetProgress();
                    stopBlink();
                    CacheItem.CacheStatus status = getCacheStateOrDefault(
                            getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED);
                    showCacheStatus(status);
                    return;
                }
                // The buffering message is shown only for remote episodes without a local copy,
                // because cached or local files don't buffer.
                if (state == AudioService.PlaybackState.Preparing) {
                    stopBlink();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(currentTrack);
                        if (item != null) {
                            if (item.isRemote() &&
                                    ((audioCacheService == null) ||
                                    (!audioCacheService.hasLocalCopy(item.uri)))) {
                                setStatusMessage(
                                        getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
            else if ("cloud.torviria.minchawitahfid.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FILE");

                // A new position moves the bar and is also stored in the cache, so reopening the
                // episode later resumes from this point.
                if (isCurrentFile(file)) {
                    int pos = intent.getIntExtra("cloud.torviria.minchawitahfid.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatMillis(pos));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, pos);
                    }
                }
            }
            else if ("cloud.torviria.minchawitahfid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            }
            else if ("cloud.torviria.minchawitahfid.broadcast.TRACK_CHANGED".equals(action)) {
                int track = intent.getIntExtra("cloud.torviria.minchawitahfid.extra.TRACK_INDEX", -1);
                // Follows the service when it moves on to another track. loadTrack ignores an
                // index with no item, so the default -1 changes nothing.
                if (track != currentTrack) {
                    loadTrack(track);
                }
            }
            else if ("cloud.torviria.minchawitahfid.broadcast.ERROR".equals(action)) {
                // The error label is shown only while an AudioService is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to AudioCacheService broadcasts: cache loading, download start and finish, deletion,
     * cancellation, errors and status changes. Each branch returns after handling its action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("cloud.torviria.minchawitahfid.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FILENAME");
                if (filename != null) {
                    // These are the two cache file names that onStart and audioCacheConnection
                    // pass to switchFile and mergeFile; a load of either can change which episodes
                    // have local copies.
                    if (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast26193_cache.dat")) {
                        // Cache loaded: refresh the download menu items
                        updateDownloadMenuItems();
                    }
                }
                return;
            }
            if ("cloud.torviria.minchawitahfid.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFileUrl())) {
                    updateDownloadMenuItems();
                }
                return;
            }
            if ("cloud.torviria.minchawitahfid.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "cloud.torviria.minchawitahfid.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String uri = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFileUrl())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
                    // The newly downloaded file is marked DOWNLOADED in the cache. When the player
                    // is on this episode, the current position is stored with that status.
                    if ((uri != null) &&
                            (audioCacheService != null) && (playlist != null)) {
                        // -1 means the player is not on this episode. In that case there is no
                        // position to store, and only the DOWNLOADED status is recorded.
                        int pos = -1;
                        // isCurrentTrackPlaying being true guarantees audioService is non-null
                        // here, so getPosition can be called.
                        if (isCurrentTrackPlaying()) {
                            pos = audioService.getPosition();
                        }
                        if (pos != -1) {
                            audioCacheService.setProgressWithStatus(uri, pos,
                                    CacheItem.CacheStatus.DOWNLOADED);
                        }
                        else {
                            audioCacheService.setStatus(uri,
                                    CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
                return;
            }
            if ("cloud.torviria.minchawitahfid.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFileUrl())) {

                    // Show deleted status for a short time, then switch
                    // to the playback or cache status
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                        } else if (audioCacheService != null) {
                                            showCacheStatus(audioCacheService.getStatus(getCurrentFileUrl()));
                                        }
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentFileUrl()));
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, 4500);
                    }
                    Toast.makeText(Podcast26193_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
                return;
            }
            // A cancel from the cache service resets the label and menus but leaves the progress
            // bar as it is; the downloader's own CANCELLED broadcast hides it.
            if ("cloud.torviria.minchawitahfid.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFileUrl())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    updateDownloadMenuItems();
                }
                return;
            }
            if ("cloud.torviria.minchawitahfid.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFileUrl())) {
                    String msg = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.ERROR_MESSAGE");
                    if ((msg != null) && (msg.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, msg));
                    }
                    else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    updateDownloadMenuItems();
                }
                return;
            }
            // valueOf throws if the STATUS extra names no CacheStatus constant; a missing extra is
            // skipped by the null check.
            if ("cloud.torviria.minchawitahfid.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FILE");
                if ((file != null) && (file.length() > 0) && file.equals(getCurrentFileUrl())) {
                    String sStatus = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.STATUS");
                    if (sStatus != null) {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(sStatus);
                        showCacheStatus(status);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Plays using whatever playMode holds when clicked, so the preference read in onStart decides
     * between streaming and downloading.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Adds an id only once, so a menu that already holds the item does not get a duplicate entry.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int textId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, textId);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int accentColor) {
        // A swatch of -1 means no colour was extracted, so the control bar and header keep their
        // layout background; the accent is applied in either case.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    /**
     * Tint for the play and pause icons and the header texts; it starts as a translucent white and
     * keeps its previous value if the theme lookup below finds nothing.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * With -1, the text colour of the theme named by the toolbar_theme attribute is used; if that
     * attribute does not resolve (id 0), the existing accentColor stays. SRC_IN keeps each icon's
     * shape and replaces its colour with the accent.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int id = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (id != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, id));
                accentColor = color;
            }
        }
        else {
            accentColor = color;
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView) findViewById(R.id.status_text);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView) findViewById(R.id.track_text);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView) findViewById(R.id.date_text);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast26193_activity_title);

        // The controls are inflated from episode_controls into the stub. setInflatedId(View.NO_ID) keeps
        // the inflated root's own id instead of assigning a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub before any control lookups below, because
        // play, pause and buttons exist only after inflation. If the inflation returns no view,
        // the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this.playClickListener);
            // A long press on play, pause or the button area opens the menu built by
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (sourceId == -1) {
            sourceId = ActivityIdentity.getId(this,
                    "cloud.torviria.minchawitahfid.Podcast26193");
        }

        // Restores the episode index after recreation, for example on rotation. onStart reloads
        // that index once it has fetched the playlist.
        if (savedInstanceState != null) {
            currentTrack = savedInstanceState.getInt("Track");

            if (playlist != null) {
                if (currentTrack != -1) {
                    loadTrack(currentTrack);
                }
            }
        }

        if ((playlist != null) && (currentTrack == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                // "TRACK_INDEX" from the launching intent selects the episode; loadTrack ignores
                // the -1 default.
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast26193_PlaylistManager.getCurrentPlaylist();
                loadTrack(track);
            }
        }

        ActivityTracker.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Routes the hardware volume keys to the music stream while this screen is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyToolbarColor to take the accent from the toolbar theme until
        // onToolbarSwatchReady supplies a colour.
        applyToolbarColor(-1);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-track is shown only when the service holds this playlist and its current index is
        // set and differs from the shown episode. For example, with the service on index 3 and
        // index 1 on screen, the item appears.
        if (goToTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean isPlaylistPlaying = playlist.hasSameId(audioService.getPlaylist());
                int currentTrackInPlaylist = playlist.getCurrentIndex();
                boolean isEnabled = isPlaylistPlaying && (currentTrackInPlaylist != -1) &&
                        (currentTrackInPlaylist != currentTrack);
                goToTrackItem.setVisible(isEnabled);
            }
            else {
                goToTrackItem.setVisible(false);
            }
        }

        if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
            String fileUrl = getCurrentFileUrl();
            AudioItem item = playlist.getItem(currentTrack);
            // An episode only qualifies for download actions if it is remote and the cache holds
            // no local copy of it.
            boolean isUncachedRemote = (item != null) && item.isRemote() && !audioCacheService.hasLocalCopy(fileUrl);
            if (downloadItem != null) {
                downloadItem.setVisible(isUncachedRemote && isDownloadable(fileUrl));
            }
            if (cancelDownloadItem != null) {
                // The rebuilt menu offers cancel for QUEUED as well as DOWNLOADING, which is wider
                // than the DOWNLOADING-only check in updateDownloadMenuItems.
                cancelDownloadItem.setVisible(isUncachedRemote && isQueuedOrDownloading(fileUrl));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(isUncachedRemote && audioCacheService.hasLocalCopy(getCurrentFileUrl()));
            }
        }
        else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        // This runs on every supportInvalidateOptionsMenu call, so the visibility computed here
        // overrides what the incremental updates set.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // save the current data, for instance when changing screen orientation
        super.onSaveInstanceState(savedInstanceState);

        // Only the track index is saved; the playlist itself is fetched again from
        // Podcast26193_PlaylistManager in onStart.
        savedInstanceState.putInt("Track", currentTrack);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a bound cache service, or without a playlist, the menu shows only its title,
        // because every entry below depends on cache status.
        if ((audioCacheService == null) || (playlist == null)) {
            return;
        }
        AudioItem item = playlist.getItem(currentTrack);
        // Remote episodes that have not been downloaded get download, cancel and stream entries;
        // local or cached episodes take the branches further down.
        if ((item != null) && item.isRemote() && !audioCacheService.hasLocalCopy(getCurrentFileUrl())) {
            if (downloadsEnabled && isDownloadable(getCurrentFileUrl())) {
                addMenuItemIfAbsent(menu, MENU_DOWNLOAD_AND_PLAY,
                        R.string.audio_context_menu_download_and_play);
                addMenuItemIfAbsent(menu, MENU_DOWNLOAD,
                        R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFileUrl())) {
                addMenuItemIfAbsent(menu, MENU_CANCEL_DOWNLOAD,
                        R.string.audio_context_menu_cancel_download);
            }

            // Stream is offered unless the cache already reports the episode as STREAMING,
            // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED; NONE or CANCELLED, for example, allow
            // it.
            boolean notDownloadedBeforeSoCanStream = false;
            if (audioCacheService != null) {
                CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFileUrl());
                notDownloadedBeforeSoCanStream = (status != CacheItem.CacheStatus.STREAMING) &&
                        (status != CacheItem.CacheStatus.DOWNLOADING) &&
                        (status != CacheItem.CacheStatus.DOWNLOADED) &&
                        (status != CacheItem.CacheStatus.PLAYING) &&
                        (status != CacheItem.CacheStatus.PAUSED);
            }
            if (notDownloadedBeforeSoCanStream) {
                addMenuItemIfAbsent(menu, MENU_STREAM, R.string.audio_context_menu_stream);
            }
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addMenuItemIfAbsent(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfAbsent(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
        }
        else if (audioService == null) {
            if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                addMenuItemIfAbsent(menu, MENU_PLAY, R.string.audio_context_menu_play);
            }
        }
        else {
            // Play, Pause and Stop depend on whether the service is on this episode: Play when it
            // isn't playing it, Pause while it plays, Stop while it plays or is paused.
            if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                addMenuItemIfAbsent(menu, MENU_PLAY, R.string.audio_context_menu_play);
            }
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addMenuItemIfAbsent(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfAbsent(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
        }
        // Rewind appears only when the bar sits past the start.
        if ((seekBar != null) && (seekBar.getProgress() > 0)) {
            addMenuItemIfAbsent(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
        }
        // audioCacheService is non-null here because of the early return above, so this check
        // cannot fail on a null service.
        if (audioCacheService.hasLocalCopy(getCurrentFileUrl())) {
            addMenuItemIfAbsent(menu, MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent cacheIntent;

        switch (item.getItemId()) {
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(currentTrack);
                    if (trackItem != null) {
                        // Each call takes a fresh request code, so this PendingIntent is not
                        // matched to an earlier one built from an equal intent.
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent intent = Podcast26193.buildPlayPendingIntent(this, playlist,
                                currentTrack, trackItem.title, requestCode);
                        // When bound, the download is started directly; otherwise a DOWNLOAD
                        // intent carrying the URI, AUTOPLAY true and the play PendingIntent starts
                        // the cache service, so the request is not lost while unbound.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFileUrl(), false,
                                    true, intent);
                        }
                        else {
                            cacheIntent = new Intent(
                                    "cloud.torviria.minchawitahfid.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("cloud.torviria.minchawitahfid.extra.FROM_URI",
                                    getCurrentFileUrl());
                            cacheIntent.putExtra("cloud.torviria.minchawitahfid.extra.AUTOPLAY", true);
                            cacheIntent.putExtra(
                                    "cloud.torviria.minchawitahfid.extra.AUTOPLAY_INTENT",
                                    intent);
                            startService(cacheIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case MENU_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUrl(), false);
                }
                else {
                    cacheIntent = new Intent(
                            "cloud.torviria.minchawitahfid.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("cloud.torviria.minchawitahfid.extra.FROM_URI",
                            getCurrentFileUrl());
                    cacheIntent.putExtra("cloud.torviria.minchawitahfid.extra.AUTOPLAY",
                            false);
                    startService(cacheIntent);
                }
                return true;
            // Cancelling needs the bound service; when it is unbound the selection does nothing.
            case MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case MENU_PLAY:
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                return true;
            // Forces streaming for this one play, whatever the stored preference is.
            case MENU_STREAM:
                startPlayback(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            // Pausing is sent only when the service is on this episode, so it cannot pause another
            // podcast's audio.
            case MENU_PAUSE:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case MENU_STOP:
                // Stop goes to the service as an intent, and only when the service holds this
                // playlist.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(
                            "cloud.torviria.minchawitahfid.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case MENU_REWIND:
                // Rewind seeks the service to 0 and stores 0 for the playlist's current item in
                // the cache. The bar resets only when the service is on the episode shown, because
                // another track's bar must keep its own position.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getCurrentItem();
                            if (trackItem != null) {
                                audioCacheService.setProgress(trackItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            case MENU_DELETE:
                // When bound, the cache service deletes the file directly; otherwise a DELETE
                // intent starts the service with the URI. Either way the DELETED broadcast updates
                // this screen.
                if (audioCacheService != null) {
                    audioCacheService.deleteCacheFile(getCurrentFileUrl());
                }
                else {
                    cacheIntent = new Intent("cloud.torviria.minchawitahfid.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("cloud.torviria.minchawitahfid.extra.FROM_URI", getCurrentFileUrl());
                    startService(cacheIntent);
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These items are kept so updateDownloadMenuItems, updateGoToTrackItem and
        // onPrepareOptionsMenu can toggle them later; they remain null until the menu is created.
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share item is pinned to the toolbar with an icon; otherwise it is
        // removed from the menu entirely.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    intent = new Intent("cloud.torviria.minchawitahfid.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;

            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getCurrentItem();
                            if (trackItem != null) {
                                audioCacheService.setProgress(trackItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                break;

            case R.id.share:
                // Builds "title (artist, album, date) uri", leaving out empty parts. For example,
                // with title T, no artist, album B and a parseable date, it yields "T (B, <date>)
                // <uri>". A date that fails to parse is dropped, but the parentheses remain: a
                // track with only such a date gives "T () <uri>".
                String title = "";
                String titleText = getTitle().toString();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(currentTrack);
                    if (track != null) {
                        title = track.title;
                        String artistStr = track.artist;
                        String albumStr = track.album;
                        String dateStr = track.date;
                        boolean hasArtist = (artistStr != null) && (artistStr.length() > 0);
                        boolean hasAlbum = (albumStr != null) && (albumStr.length() > 0);
                        boolean hasDate = (dateStr != null) && (dateStr.length() > 0);
                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artistStr;
                                if (hasAlbum) {
                                    title += ", " + albumStr;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(dateStr);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this,date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                title += albumStr;
                                if (hasDate) {
                                    Date date = DateParser.parse(dateStr);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this,date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date date = DateParser.parse(dateStr);
                                if (date != null) {
                                    title += DateUtils.formatDateTime(this,date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += track.uri;
                    }
                }
                else {
                    // Without a playlist, the activity title is shared instead of an episode line.
                    title = titleText;
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The result goes into the listening_to format and is sent as plain text, so the
                // user picks the app that receives it.
                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, title));
                startActivity(intent);
                break;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCacheFile(getCurrentFileUrl());
                }
                else {
                    intent = new Intent("cloud.torviria.minchawitahfid.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.torviria.minchawitahfid.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                break;

            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUrl(), false);
                }
                else {
                    intent = new Intent(
                            "cloud.torviria.minchawitahfid.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.torviria.minchawitahfid.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("cloud.torviria.minchawitahfid.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                break;

            // Jumps the screen to the playlist's current index, or shows a toast when that index
            // is -1 or there is no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            default:
                // Ids not handled here fall through to the base activity, which returns its own
                // result instead of true.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent activity classes, taken from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast26193_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container that onCreate filled, once the base class
        // signals a delayed load.
        ActivityTracker.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The order matters: the playlist must exist before loadTrack, and loadTrack runs before the
     * services are bound. Cache status and progress that it cannot apply yet are applied later by
     * audioCacheConnection.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast26193_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (currentTrack != -1) {
                loadTrack(currentTrack);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        loadTrack(track);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);

        // Binds only when neither connected nor already requested, so repeated starts never stack
        // bindings; onStop clears both flags.
        if (!audioServiceConnected && !audioBindRequested) {
            audioBindRequested = true;

            Intent intent = new Intent("cloud.torviria.minchawitahfid.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            // Player type 2 marks this activity's player; the receivers and audioConnection
            // compare against the same value.
            intent.putExtra("cloud.torviria.minchawitahfid.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheConnected && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            Intent intent = new Intent("cloud.torviria.minchawitahfid.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started before binding, so as a started service it keeps
            // running after onStop unbinds. BIND_IMPORTANT raises the bound service's priority
            // while this screen holds it.
            startService(intent);
            bindService(intent, audioCacheConnection,
                    Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        }
        else if (audioCacheConnected && (audioCacheService != null)){
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast26193_cache.dat");
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so each visible period has exactly one registration.
        if (audioReceiver == null) {
            final IntentFilter serviceFilter = new IntentFilter(
                    "cloud.torviria.minchawitahfid.broadcast.STATE_CHANGED");
            serviceFilter.addAction(
                    "cloud.torviria.minchawitahfid.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction(
                    "cloud.torviria.minchawitahfid.broadcast.POSITION_CHANGED");
            serviceFilter.addAction(
                    "cloud.torviria.minchawitahfid.broadcast.TRACK_CHANGED");
            serviceFilter.addAction(
                    "cloud.torviria.minchawitahfid.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, serviceFilter);
            }
        }

        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter(
                "cloud.torviria.minchawitahfid.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("cloud.torviria.minchawitahfid.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("cloud.torviria.minchawitahfid.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("cloud.torviria.minchawitahfid.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver,
                        downloaderFilter);
            }
        }

        if (audioCacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter(
                "cloud.torviria.minchawitahfid.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction(
                "cloud.torviria.minchawitahfid.AudioCache.broadcast.LOADED");
            cacheFilter.addAction(
                "cloud.torviria.minchawitahfid.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction(
                "cloud.torviria.minchawitahfid.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction(
                "cloud.torviria.minchawitahfid.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction(
                "cloud.torviria.minchawitahfid.AudioCache.broadcast.DELETED");
            cacheFilter.addAction(
                "cloud.torviria.minchawitahfid.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction(
                "cloud.torviria.minchawitahfid.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver,
                    cacheFilter);
            }
        }

        // Brings the seek bar in line with the service if it is already bound; on a first start
        // this returns early because audioService is still null.
        updateSeekBar();
    }

    /**
     * Returns "" when there is no playlist or no item at currentTrack (for example -1); the
     * receivers' non-empty checks rely on this.
     */
    private String getCurrentFileUrl() {
        if (playlist != null) {
            AudioItem track = playlist.getItem(currentTrack);
            if (track != null) {
                return track.uri;
            }
        }
        return "";
    }

    /**
     * Changes the item and rebuilds the menu only when its visibility actually flips, so repeated
     * state broadcasts do not rebuild the menu each time.
     */
    private void updateGoToTrackItem() {
        if (goToTrackItem == null) {
            return;
        }

        boolean wasVisible = goToTrackItem.isVisible();
        boolean isVisible = (audioService != null) && (currentTrack != -1) &&
                isPlaylistPlaying() && !isCurrentTrack();
        if (wasVisible != isVisible) {
            goToTrackItem.setVisible(isVisible);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * The same non-empty URI match the receivers use, for extras read from broadcasts and from the
     * service.
     */
    private boolean isCurrentFile(String file) {
        return (file != null) && (file.length() > 0) && file.equals(getCurrentFileUrl());
    }

    /**
     * serviceRef may yield null. In that case the connected flag stays false and nothing
     * else changes.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService)binder.serviceRef.get();
            if (audioService == null) {
                return;
            }

            audioServiceConnected = true;

            updateSeekBar();

            // Reconciles playlists: an empty service gets ours; a service with the same playlist
            // id hands us its instance, so current index and state are shared; a different
            // playlist is replaced only if it is not preparing, playing or paused, so another
            // podcast's active audio is not cut off.
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.hasSameId(currentPlaylist)) {
                    playlist = currentPlaylist;
                }
                else {
                    if ((currentPlaylist.state != AudioService.PlaybackState.Preparing) &&
                        (currentPlaylist.state != AudioService.PlaybackState.Playing) &&
                        (currentPlaylist.state != AudioService.PlaybackState.Paused)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Rebuilds the menu so go-to-track and the download items reflect the newly bound
                // service.
                supportInvalidateOptionsMenu();

                 if (audioService != null) {
                     // Re-entering the screen while this episode is paused restarts the blink,
                     // because the STATE_CHANGED broadcast for the pause was sent earlier.
                     if ((playlist.getCurrentIndex() == currentTrack) &&
                         (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            if (item.isSameAs(audioService.getCurrentItem())) {
                                startBlink();
                            }
                        }
                    }
                }
            }
            else {
                // Without its own playlist, the activity adopts the service's playlist only if it
                // came from player type 2 and names this class as its owner, either by exact class
                // name or by containing the owner id, and then shows its current track.
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist != null) && (currentPlaylist.size() > 0)) {
                    if (audioService.playerType == 2) {
                        String activityClassName = getClass().getName();
                        if (activityClassName.equals(currentPlaylist.ownerClassName) ||
                                activityClassName.contains(currentPlaylist.ownerId)) {
                            playlist = currentPlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag and reference are cleared; audioBindRequested stays set, so onStop
            // still unbinds the connection.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * Compares playlist ids only; it holds even when the service is stopped or on a different
     * track of this playlist.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) &&
            playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index with the shown track, without asking the service.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == currentTrack);
    }

    /**
     * Adds a track index check to isPlaylistPlaying; it still says nothing about whether audio is
     * actually playing or paused.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null) && (playlist != null) &&
                playlist.hasSameId(audioService.getPlaylist()) && (audioService.currentTrackIndex == currentTrack);
    }

    /**
     * Looks the bar up lazily, because onStop clears the cached reference.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private final ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            // The connected flag is set even when the reference is null, so onStart will not bind
            // again; the null check below guards all further use.
            audioCacheConnected = true;

            if (audioCacheService != null) {
                // Switch to cache file for this activity
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.mergeFile("Podcast26193_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrack);
                    if (item != null) {
                        // The status label is always refreshed. The stored position is restored
                        // only when the service is not on this track, because otherwise the
                        // service's position broadcasts drive the bar.
                        updateCacheStatus(item.uri);
                        boolean serviceOnThisTrack = (audioService != null) &&
                                playlist.hasSameId(audioService.getPlaylist()) &&
                                (audioService.currentTrackIndex == currentTrack);
                        if (!serviceOnThisTrack) {
                            restoreCachedProgress(item.uri);
                        }
                    }
                    // The download items depend on cache status, so they are recomputed once the
                    // cache is reachable.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheConnected = false;
            audioCacheService = null;
        }
    };

    /**
     * The service is always started first, so playback outlives the binding. It is bound only when
     * not yet connected; an existing connection just refreshes the bar.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (!audioServiceConnected) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * Returns NONE while the cache service is unbound.
     */
    private CacheItem.CacheStatus getCacheStatus(String url) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

        if (audioCacheService != null) {
            status = audioCacheService.getStatus(url);
        }

        return status;
    }

    /**
     * Counts an episode as busy whether it is queued or actively downloading; returns false while
     * unbound.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(url);
        return (status == CacheItem.CacheStatus.QUEUED) ||
               (status == CacheItem.CacheStatus.DOWNLOADING);
    }

    private boolean isDownloading(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(url);
        return (status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Downloadable means the cache knows of no pending, finished or playing download; NONE,
     * STREAMING, CANCELLED or ERROR, for example, qualify. It returns false while unbound.
     */
    private boolean isDownloadable(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(url);
        return (status != CacheItem.CacheStatus.QUEUED) &&
               (status != CacheItem.CacheStatus.DOWNLOADING) &&
               (status != CacheItem.CacheStatus.DOWNLOADED) &&
               (status != CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Hides all three items when the cache or playlist is missing; otherwise it computes each
     * visibility. Only changed items are touched, and the menu is invalidated at most once per
     * call.
     */
    private void updateDownloadMenuItems() {
        boolean needUpdate = false;

        if ((audioCacheService == null) || (playlist == null)) {
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needUpdate = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needUpdate = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needUpdate = true;
            }

            if (needUpdate) {
                supportInvalidateOptionsMenu();
            }

            return;
        }

        String fileUrl = getCurrentFileUrl();
        AudioItem item = playlist.getItem(currentTrack);
        boolean isUncachedRemote = (item != null) && item.isRemote() && !audioCacheService.hasLocalCopy(fileUrl);

        if (downloadItem != null) {
            boolean newVisible = isUncachedRemote && isDownloadable(fileUrl);
            if (downloadItem.isVisible() != newVisible) {
                downloadItem.setVisible(newVisible);
                needUpdate = true;
            }
        }
        if (cancelDownloadItem != null) {
            // This check counts only DOWNLOADING; onPrepareOptionsMenu, which runs after the
            // invalidate, also counts QUEUED.
            boolean newVisible = isUncachedRemote && isDownloading(fileUrl);
            if (cancelDownloadItem.isVisible() != newVisible) {
                cancelDownloadItem.setVisible(newVisible);
                needUpdate = true;
            }
        }
        if (deleteItem != null) {
            boolean newVisible = isUncachedRemote && audioCacheService.hasLocalCopy(getCurrentFileUrl());
            if (deleteItem.isVisible() != newVisible) {
                deleteItem.setVisible(newVisible);
                needUpdate = true;
            }
        }
        if (needUpdate) {
            supportInvalidateOptionsMenu();
        }
    }

    private void updateCacheStatus(String url) {
        if (audioCacheService == null) {
            return;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(url);
        showCacheStatus(status);
    }

    /**
     * Starts the toggling set up in the blinker field; stopBlink below ends it.
     */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the label visible, so a stop that lands on a hidden phase doesn't leave
     * the time missing. It only acts once currentTimeText has been looked up.
     */
    private void stopBlink() {
        if ((blinker != null) && (currentTimeText != null)) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * STOPPED and READY clear the label; every other status shows its own text from getLabel.
     */
    private void showCacheStatus(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((status == CacheItem.CacheStatus.STOPPED) ||
                (status == CacheItem.CacheStatus.READY)) {
                statusText.setText("");
            }
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Lets free-text messages (errors, buffering, deleted) replace the status label, using the
     * same lazily cached view as showCacheStatus.
     */
    private void setStatusMessage(String msg) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(msg);
        }
    }

    /**
     * The cache's status takes priority: a DOWNLOADED episode stays DOWNLOADED. NONE, including
     * the unbound case, falls back to the given default, for example PLAYING.
     */
    private CacheItem.CacheStatus getCacheStateOrDefault(String fileUrl,
                                                         CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(fileUrl);
        }
        if (status == CacheItem.CacheStatus.NONE) {
            status = defaultStatus;
        }
        return status;
    }

    /**
     * Cases are tried in order: invalid index; local or asset file; live or non-remote item;
     * unbound cache; cached copy; stream mode; download. Only the first match acts. The start
     * position is the bar's progress in milliseconds and is stored in the cache first, so the
     * episode resumes there later.
     */
    private void startPlayback(PlayMode playMode) {
        if ((playlist == null) || !playlist.isValidIndex(currentTrack)) {
            return;
        }
        // The service is given this playlist before the PLAY intent, so the TRACK_INDEX extra
        // refers to this list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
        }
        AudioItem item = playlist.getItem(currentTrack);
        if (item == null) {
            return;
        }

        if (item.isLocalFile() || item.isAsset()) {
            Intent intent = new Intent("cloud.torviria.minchawitahfid.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("cloud.torviria.minchawitahfid.extra.TRACK_INDEX", currentTrack);
            intent.putExtra("cloud.torviria.minchawitahfid.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            intent.putExtra("cloud.torviria.minchawitahfid.extra.SEEK_TO", seekTo);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekTo);
            }
            showCacheStatus(CacheItem.CacheStatus.PLAYING);
            startAndBindAudio(intent);
            return;
        }

        // Live streams and items that are neither local, assets nor remote are not started from
        // this screen.
        if (item.type.isLiveStream() || !item.isRemote()) {
            return;
        }

        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioCacheService.hasLocalCopy(item.uri)) {
            Intent intent = new Intent("cloud.torviria.minchawitahfid.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("cloud.torviria.minchawitahfid.extra.TRACK_INDEX", currentTrack);
            intent.putExtra("cloud.torviria.minchawitahfid.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            intent.putExtra("cloud.torviria.minchawitahfid.extra.SEEK_TO", seekTo);
            audioCacheService.setProgress(item.uri, seekTo);
            // When the service is already streaming this file, the label says STREAMING rather
            // than PLAYING; otherwise a cached episode shows PLAYING.
            showCacheStatus((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) &&
                    audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
            startAndBindAudio(intent);
            return;
        }

        if (playMode == PlayMode.STREAM) {
            Intent intent = new Intent("cloud.torviria.minchawitahfid.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("cloud.torviria.minchawitahfid.extra.TRACK_INDEX", currentTrack);
            intent.putExtra("cloud.torviria.minchawitahfid.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            intent.putExtra("cloud.torviria.minchawitahfid.extra.SEEK_TO", seekTo);
            audioCacheService.setProgress(item.uri, seekTo);
            // Streaming shows STREAMING, unless the service reports it is playing this file from
            // the cache, in which case it shows PLAYING.
            showCacheStatus((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) &&
                    audioService.isPlayingCached() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
            startAndBindAudio(intent);
            return;
        }

        // In download mode the position is saved first, and startDownload is called with true
        // where the plain download action passes false. A false result, a missing URI or
        // unavailable storage produces a toast instead.
        if (isDownloadable(item.uri)) {
            String url = item.uri;
            if ((url != null) && (url.length() > 0)) {
                if (StorageUtils.isStorageAvailable()) {
                    audioCacheService.setProgress(item.uri, getSeekPosition());
                    if (!audioCacheService.startDownload(url, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_external_storage_not_available,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * PAUSED is written to the cache before the pause intent, and nothing is sent unless the
     * service is on this episode.
     */
    private void pausePlayback() {
        if (isCurrentTrackPlaying()) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PAUSED);
            }
            startService(new Intent("cloud.torviria.minchawitahfid.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Returns the bar's position in milliseconds, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Always looks up the bar again, because onStop clears it. When the service has this episode
     * prepared, max and position come from the service; otherwise the cached position is shown,
     * for example 90000 ms as 1:30 if formatMillis uses minutes and seconds.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }
        if (audioService == null) {
            return;
        }

        boolean isCurrentTrack = isPlaylistPlaying() && (audioService.currentTrackIndex == currentTrack);

        if (audioService.isPrepared() && isCurrentTrack) {
            // getDuration is in the same milliseconds as getPosition, which matches loadTrack
            // setting max to duration * 1000 from seconds.
            seekBar.setMax(audioService.getDuration());
            int pos = audioService.getPosition();
            if (pos > 0) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.formatMillis(pos));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int total = audioService.getDuration();
            setTotalTimeText((total > 0) ? TimeFormatter.formatMillis(total) : "0:00");
            if (audioService.isPlaying()) {
                // Restarts the once-a-second progress loop that progressUpdater stops on pause.
                seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            }
        }
        else {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(currentTrack);
            }
            if ((audioCacheService != null) && (item != null)) {
                int progress = audioCacheService.getProgress(item.uri);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatMillis(progress));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            else {
                seekBar.setProgress(0);
            }
        }

        // A fresh listener replaces the previous one on every call. Only user drags act: they seek
        // the service when it is on this episode and always store the position in the cache, so a
        // drag while stopped sets the resume point.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (fromUser && (audioService != null)) {
                    boolean isCurrentTrack = isPlaylistPlaying() &&
                            (audioService.currentTrackIndex == currentTrack);
                    if (isCurrentTrack) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.formatMillis(progress));
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFileUrl(), progress);
                    }
                }
            }
        });

        // Shows pause only while the service plays this exact episode.
        updatePlayButtons(audioService.isPlaying() && isCurrentTrack);
    }

    /**
     * Pause and play are swapped by visibility, and the surrounding button area gets the matching
     * listener, so a tap anywhere in it acts like the visible button.
     */
    private void updatePlayButtons(boolean showPauseButton) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(showPauseButton ?
                    pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Switches to the manager's current playlist when one exists, then shows the requested
     * episode; with no TRACK_INDEX the screen stays as it was.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast26193_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                loadTrack(track);
            }
        }
    }

    /**
     * Returns without any change when the index has no item, so currentTrack is only ever set to a
     * valid index.
     */
    private void loadTrack(int trackPosition) {
        if (playlist == null) return;
        AudioItem item = playlist.getItem(trackPosition);
        if (item == null) return;

        currentTrack = trackPosition;
        String title = item.title;
        String description = item.description;
        int duration = item.duration;
        String artist = item.artist;
        String dateStr = "";
        Date parsedDate = null;

        // A parseable date becomes a relative span such as an abbreviated "2 days ago"; an
        // unparseable one is shown as its raw text, and an empty one hides the date view.
        if ((item.date != null) && (item.date.length() > 0)) {
            parsedDate =
               DateParser.parse(item.date);
            Date now = new Date();

            if (parsedDate != null) {
                dateStr = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
                        now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateStr = item.date;
            }
        }

        // Header...

        TextView text = (TextView) findViewById(R.id.title_text);
        if (text != null) {
            text.setText(title);
        }
        text = (TextView) findViewById(R.id.track_text);
        if ((currentTrack != -1) && (playlist != null)) {
            // The display is 1-based: index 0 in a 12-item playlist reads as 1 of 12.
            String trackStr = getString(R.string.x_of_y, currentTrack + 1,
                    playlist.size());
            if (text != null) {
                text.setText(trackStr);
                text.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
        text = (TextView) findViewById(R.id.date_text);
        if ((dateStr != null) && (dateStr.length() > 0)) {
            if (text != null) {
                text.setText(dateStr);
                text.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
        text = (TextView) findViewById(R.id.description_text);
        if (text != null) {
            // A null description shows the no_description text, but an empty one is shown as
            // empty.
            text.setText((description == null) ? getString(R.string.no_description) : description);
        }
        TextView labelText = (TextView) findViewById(R.id.artist_heading);
        View line = findViewById(R.id.artist_line);
        text = (TextView) findViewById(R.id.artist_text);
        // The heading, divider and artist text are shown or hidden together, so the artist section
        // never appears half-filled.
        if ((artist != null) && (artist.length() > 0)) {
            if (labelText != null) {
                labelText.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(artist);
                text.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (labelText != null) {
                labelText.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }

        updateCacheStatus(item.uri);
        // The download bar is kept only while this episode is downloading; loading another track
        // hides a bar left over from the previous one.
        if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        // A duration of zero or below leaves the total time and the bar's max unchanged. For
        // example, 1800 seconds sets the label from formatSeconds(1800) and the max to 1800000 ms.
        if (duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(duration));
            if (getSeekBar() != null) {
                seekBar.setMax(duration * 1000);
            }
        }

        // The stored position is applied after the duration sets the max, so SeekBar doesn't clamp
        // it to the old max.
        restoreCachedProgress(item.uri);

        updateGoToTrackItem();

        updateDownloadMenuItems();

        // Brings buttons, blink and status in line with the service after switching episode, using
        // the same rules as the STATE_CHANGED handler.
        syncPlaybackState();

        getActivityTitleForAnalytics();

        new StringBuilder("Podcast (").append(ActivityIdentity.getName(this, sourceId)).append(")");
    }

    /**
     * Repeats the STATE_CHANGED decisions for the service's current state, used when no broadcast
     * is expected, for example after loadTrack. It returns early while unbound.
     */
    private void syncPlaybackState() {
        if (audioService == null) {
            return;
        }
        updatePlayButtons(audioService.isPlaying());
        AudioService.PlaybackState state = audioService.getState();

        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();

            stopBlink();

            CacheItem.CacheStatus status = getCacheStateOrDefault(
                    getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING);
            showCacheStatus(status);
        }
        else if (state == AudioService.PlaybackState.Paused) {
            startBlink();
            showCacheStatus(CacheItem.CacheStatus.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();

            stopBlink();

            CacheItem.CacheStatus status = getCacheStateOrDefault(
                    getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED);
            showCacheStatus(status);
        }
        else if (state == AudioService.PlaybackState.Preparing) {
            stopBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(currentTrack);
                if (item != null) {
                    if (item.isRemote() &&
                            ((audioCacheService == null) ||
                                    (!audioCacheService.hasLocalCopy(item.uri)))) {
                        setStatusMessage(
                                getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Field initialisers run during construction, so both listeners exist before onCreate attaches
     * them.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Hides the download bar, using the same lazily cached view as the progress handler.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Applies only positive stored positions; unlike updateSeekBar, a stored 0 leaves the bar
     * where it is.
     */
    private void restoreCachedProgress(String url) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(url);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving is requested before the unbind below, while the bound cache instance is still
        // available to pass along; it may be null if the connection never completed.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinding follows the request flag rather than the connected flag, so a bind whose
        // callback never arrived is still released.
        if (audioBindRequested) {
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (audioCacheBindRequested) {
            unbindService(audioCacheConnection);
            audioCacheConnected = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }

        // Receivers are unregistered and nulled so onStart registers a fresh set; broadcasts sent
        // while stopped are not delivered here.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // The cached views are dropped so later lookups fetch them again; the lazy getters and
        // updateSeekBar handle the null.
        statusText = null;
        seekBar = null;
    }
}
