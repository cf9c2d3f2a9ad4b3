/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, downloads and system-sound
 * settings through two bound services, a player service and an audio cache service. onCreate
 * either builds a fixed playlist from resource arrays or asks the playlist manager service to load
 * or build a saved JSON playlist; that result arrives by local broadcast at
 * PlaylistManagerReceiver and is synced into the player. onStart binds both services and registers
 * four local receivers, and onStop saves the playlist, cancels the sync task, unbinds the services
 * and unregisters the receivers. Long-press menu entries carry the action in their group ID and
 * the track index in their item ID, and lead to playTrack, cache requests, rewind, share, track
 * information dialogs or permission flows for system sounds. CacheSyncTask brings each track's
 * cache status in line with the files on disk and with the player.
 */
package cloud.torviria.minchawitahfid;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast26193 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackSelectionListener, TrackListAdapter.TrackMenuListener {

    /**
     * Values 1 to 3 are used three ways: as context-menu group IDs read in onContextItemSelected,
     * as the request code given to ActivityCompat.requestPermissions and matched in
     * onRequestPermissionsResult, and as pendingRequestCode carried through the write-settings
     * screen. requestRingtoneSave maps them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION
     * and TYPE_ALARM.
     */
    private static final int RINGTONE_REQUEST_REASON = 1;
    private static final int NOTIFICATION_REQUEST_REASON = 2;
    private static final int ALARM_REQUEST_REASON = 3;
    /**
     * Request code for the system write-settings screen opened in requestWriteSettings;
     * onActivityResult recognises the return by this value, which differs from every menu group
     * code in the range 1 to 19 declared here.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Managed dialog IDs for showDialog, onCreateDialog, onPrepareDialog and removeDialog. They
     * share the numbers 2 and 3 with NOTIFICATION_REQUEST_REASON and ALARM_REQUEST_REASON, but
     * they are used only with those dialog methods, while the reason codes are used only with
     * menus and permissions.
     */
    private final static int TRACK_INFO_DIALOG = 2;
    private final static int PROGRESS_DIALOG = 3;
    /**
     * Group IDs for entries built in onCreateTrackContextMenu; menu.add puts one of these in the
     * group slot and the track index in the item slot, and onContextItemSelected switches on
     * getGroupId to choose the action.
     */
    private final static int SHARE_REQUEST_CODE = 4;
    private final static int TRACK_INFO_REQUEST_CODE = 6;
    private final static int DOWNLOAD_AND_PLAY_REQUEST_CODE = 11;
    private final static int DOWNLOAD_REQUEST_CODE = 12;
    private final static int CANCEL_DOWNLOAD_REQUEST_CODE = 13;
    private final static int STREAM_REQUEST_CODE = 14;
    private final static int PLAY_REQUEST_CODE = 15;
    private final static int PAUSE_REQUEST_CODE = 16;
    private final static int STOP_REQUEST_CODE = 17;
    private final static int REWIND_REQUEST_CODE = 18;
    private final static int DELETE_REQUEST_CODE = 19;
    /**
     * A day, the maximum playlist age passed to the manager.
     */
    private final static long PLAYLIST_MAX_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;

    private static boolean downloadsAllowed;
    /**
     * One static checker serves every instance; isParentReachable asks it with the "material" key
     * on each call.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last text shown in the track title line. It is written to the bundle under "StatusText" and
     * put back through setTrackTitle in onCreate, so an error message from the player survives
     * recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioCacheBinding turns true when bindService is called in onStart and stays true until
     * onStop unbinds, while audioCacheBound follows only the connection callbacks. onStart binds
     * only when both are false, and onStop decides from the binding flag whether to call
     * unbindService, so a bind still waiting for its callback is released too.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Task last started by startCacheSync; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Contents of the track information dialog. They are filled on the main thread just before
     * showDialog(TRACK_INFO_DIALOG), read by onPrepareDialog, and saved in onSaveInstanceState so
     * the dialog can be filled again after recreation. A null or empty string hides the matching
     * section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched while the progress dialog is up. A non-null value
     * is saved as the "GettingTrackInfo" parcelable, which makes onCreate treat a lookup as
     * pending.
     */
    AudioItem pendingTrack;
    /**
     * Running lookup task, kept so that cancelling the progress dialog or destroying the activity
     * can stop it with cancel(true).
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose metadata lookup failed. hasNewBadHtml compares against it,
     * so the same stream is not looked up again until a different one fails. It is volatile, so a
     * write from the stream callback's thread is visible to readers on other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the resource arrays describe a playlist that the
     * playlist manager builds. It selects loading through the manager in onCreate, the reload
     * checks in onRestart and saving in onStop, and it is kept in the bundle.
     */
    private boolean playlistExpandable;
    private boolean needsAutoPlay;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before refreshMenuItem exists; onCreateOptionsMenu replays
     * it, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It starts true only for expandable
     * playlists and is saved in the bundle, so onCreateOptionsMenu removes the item for a fixed
     * resource playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while the track information dialog is open; the dialog's button and cancel listeners
     * clear it. onCreate uses it to pass a zero maximum age to loadPlaylist, and
     * onSaveInstanceState uses it to decide whether to read the live scroll position.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheController cacheController;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView; // text for status changes/song title
    private int toolbarColor;
    /**
     * Identity of this screen, fetched from ActivityIdentity in onCreate while still -1; the share
     * actions use it for the fallback text that names the screen.
     */
    int activityId = -1;
    /**
     * Ringtone action waiting for a permission answer, as a reason code and a track index; -1 in
     * both means none. Every path that finishes or abandons the request sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * One Toast reused by setRepeatMode, so repeated taps on the repeat indicator update a single
     * message instead of queueing new ones.
     */
    private Toast toast = null;
    private int flagsMaskPrimary = -536870913;
    private int flagsMaskSecondary = -536870913;
    /**
     * audioBinding is set when bindService is called, in onStart or in playTrack, and is cleared
     * only in onStop after unbindService; audioBound follows the connection callbacks. The rules
     * described for the cache flags apply to this pair too.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = false;
    private boolean shareVisible = false;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread, where dialogs and views may be touched.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 for none. Whichever of
     * onServiceConnected and setupRecyclerView first finds both the player and the playlist
     * consumes it and resets it to -1, so it is acted on at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the player service. Once bound, it reconciles which playlist the service holds
     * with this screen's playlist, starts a cache sync and honours any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object comes from the binder's serviceRef; the null test below covers
            // the case where that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            updatePlayerControls();
            // Three outcomes: if the player already holds a non-empty playlist with the same ID,
            // the activity adopts the player's copy so the list shows the live current track; if
            // it holds a different non-empty playlist, nothing changes and that playlist keeps
            // playing; if it holds none or an empty one, this playlist is handed to it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.hasSameId(servicePlaylist)) {
                        // The service already plays this playlist, so use its copy
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(useAudioCache());
                        useAudioCache();
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(useAudioCache());
                }
                useAudioCache();
                startCacheSync();
                // An explicit auto-play index wins over needsAutoPlay, and both are cleared after
                // use so a later reconnection does not start the track again. For example, a
                // launch with AutoPlayTrack 3 calls playTrack(3) and leaves autoPlayTrack at -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the player is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it points the service at the cache files, gives
     * it to the list adapter and runs a cache sync; on disconnect it detaches the adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;
            // onStart repeats these two calls when a connection already exists, so each start
            // directs the service to the same pair of cache files.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast26193_cache.dat");
            useAudioCache();
            // If the player already holds this playlist, it is told to use the cache now that the
            // cache service is reachable.
            if (audioService != null && playlist != null
                    && playlist.hasSameId(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }
            // setupRecyclerView may have built the adapter while audioCacheService was still null,
            // so the controller is passed in here once the service exists.
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(audioCacheService);
            }
            // Reconciles each track's cache status with disk and player now that the cache service
            // is reachable.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            cacheController = null;
            useAudioCache();
            // The adapter is detached from the lost service; the next successful connection
            // attaches it again.
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(null);
            }
        }
    };

    /**
     * Each tick flips the visibility of the current-time view, alternating between shown and
     * hidden through blinkVisible; nothing happens while the view has not yet been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed-time text from the player, showing "0:00" for a position
     * of -1. It schedules itself again one second later through the seek bar only while the player
     * reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
                    }
                    return;
                }
                updatePlayerControls();
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent. PendingIntents whose intents differ only
     * in extras are matched as the same one, so callers pass a fresh code from
     * RequestCodeGenerator to keep each track's own extras.
     */
    static PendingIntent buildPlayPendingIntent(final Context context, final Playlist playlist, final int trackIndex, final String title, final int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the play command for AudioService: track index, player type, playlist ID when there
     * is a playlist, the manager prefix, and the title only when it is non-empty. The nested load
     * intent also gets its own code from RequestCodeGenerator, for the same matching reason as
     * above.
     */
    private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String title) {
        final Intent intent = new Intent("cloud.torviria.minchawitahfid.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("cloud.torviria.minchawitahfid.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("cloud.torviria.minchawitahfid.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("cloud.torviria.minchawitahfid.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("cloud.torviria.minchawitahfid.extra.PLAYLIST_MANAGER_PREFIX", Podcast26193_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("cloud.torviria.minchawitahfid.extra.TITLE", title);
        }
        // Lets the service ask the playlist manager to load the playlist
        final Intent loadIntent = Podcast26193_PlaylistManager.createLoadIntent(context, "Podcast26193_playlist.json");
        intent.putExtra("cloud.torviria.minchawitahfid.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Supplies the order for playlists built in onCreate and expandPlaylist and for those taken
     * from the manager in PlaylistManagerReceiver. Callers receive SEQUENTIAL, the value the local
     * is given first.
     */
    private Playlist.Order getPlaylistOrder() {
        // By default, list order is sequential
        Playlist.Order playlistOrder = Playlist.Order.SEQUENTIAL;
        if (playlistOrder == null) {
            if (playlist != null) {
                playlistOrder = playlist.order;
            } else if (audioService != null) {
                playlistOrder = audioService.getPlaylistOrder();
            } else {
                playlistOrder = Playlist.Order.SEQUENTIAL;
            }
        }
        return playlistOrder;
    }

    /**
     * Builds the share line for one track: the title, then in brackets whichever of album, artist
     * and formatted date exist, then the URI, all placed into the listening_to string. For title
     * "Ep 1", artist "Ann", no album or date, and URI "u", the label is "Ep 1 (Ann) u". With no
     * title the label is the URI alone, and with neither it is empty.
     */
    private String buildShareText(AudioItem audioItem) {
        String trackLabel = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Album, artist and date are joined with ", " when an earlier part is present,
                // while a date standing alone follows the opening bracket directly. The date text
                // is DateParser's result shown through DateUtils with an abbreviated month.
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title = title + ", " +
                                    DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title = title + ", " +
                                    DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        title = title +
                                DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title = title + ")";
                }
                trackLabel = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                trackLabel = audioItem.uri;
            }
        }
        // The label is passed as the format argument of listening_to, so the resource's own
        // wording surrounds it even when the label is empty.
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Starts or continues setting a track as a system sound once external storage can be written.
     * The request is stored in pendingRequestCode and pendingTrackIndex first, because the
     * explanation dialog and the system prompt answer later through listeners and
     * onRequestPermissionsResult, which read those fields.
     */
    private void requestRingtoneSave(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // No permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // This branch runs when the platform says an explanation should be shown first;
                // the positive button makes the real request with the stored code, and the
                // negative button or a cancel abandons it.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast26193.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The reason code doubles as the permission request code, so
                // onRequestPermissionsResult can pick the sound type from it and the track from
                // pendingTrackIndex.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // Will wait for onRequestPermissionsResult()
            }
        } else {
            // Permission previously granted
            switch (requestCode) {
                // With permission already held, the sound is set at once and the pending fields
                // cleared; an unknown reason only clears them.
                case RINGTONE_REQUEST_REASON:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_REASON:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_REASON:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the age limit unchanged;
     * onCreate passes 0 while a track information dialog is being restored and one day otherwise,
     * and onRestart passes one day. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * at PlaylistManagerReceiver, and the second leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent("cloud.torviria.minchawitahfid.Podcast26193.PlaylistManager.action.LOAD",
                                         null,
                                         this,
                                         Podcast26193_PlaylistManager.class);
        intent.putExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.FILENAME", "Podcast26193_playlist.json");
        intent.putExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives the result of a live-stream metadata lookup. Pending state is cleared at once, so
     * onSaveInstanceState no longer records a lookup, and all dialog work is posted to
     * mainHandler: the progress dialog is removed, the dialog fields are filled and the
     * information dialog is shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        pendingTask = null;
        pendingTrack = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    final String newLine = System.getProperty("line.separator");
                    // info is compared by reference with StreamInfo.empty(); when it matches or is
                    // null, the dialog shows only the item's title and description. Otherwise a
                    // non-empty song title is added under the item title after a blank line, and
                    // the metadata text lists online status, current and unique listeners, peak,
                    // maximum and bitrate on five lines.
                    if (info != null && info != StreamInfo.empty()) {
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                     audioItem.title + newLine + newLine + info.getSongTitle() : audioItem.title;
                        trackInfoShoutcast =
                                     getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                     getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                     getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                     getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                     getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied for streams, which hides those sections
                    // in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the player and to the local playlist, then writes the enum name
     * under "REPEAT_MODE" in the preferences file named for SoundBoardActivity using commit, which
     * writes synchronously. Menu items pass null and show no toast; the repeat indicator passes a
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Remember the change for the next time user resumes playback
        SharedPreferences settings = getSharedPreferences("cloud.torviria.minchawitahfid.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener handles cancellation such as the back key.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener,
                                      final DialogInterface.OnCancelListener onCancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(onClickListener);
        builder.setNegativeButton(onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    private static boolean updatePlayerControls() {
        return false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for it. CacheSyncTask calls this from its background thread, and it
     * reads the activity's current field rather than the task's captured service.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URL that differs from the last failed stream. With lastBadHtml "a", URL
     * "a" gives false and onPrepareDialog shows empty information without a new lookup, while URL
     * "b" gives true and starts one.
     */
    private boolean hasNewBadHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.formatMillis(position);
    }

    /**
     * Shows the write_settings_permission_request message and, on the positive button, opens the
     * system write-settings screen for this package. onActivityResult receives the return under
     * WRITE_SETTINGS_REQUEST_CODE and, if access was granted, continues with requestRingtoneSave
     * using the stored request.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:cloud.torviria.minchawitahfid"));
                            // The pending request is completed in onActivityResult()
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Hands a fresh playlist to the player while keeping its current track. If the player holds no
     * playlist, the new one goes straight over. If the player's playlist is not equivalent and has
     * a different ID, the method returns and leaves the player alone. Otherwise the current index
     * is carried over, the player's state is copied into the new playlist and the player receives
     * it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // Keep the service's current track, unless it plays a different playlist
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                // The equivalence test uses the playlist field, which both callers have just set
                // to newPlaylist; when the player's copy is equivalent, no index search is needed.
                if (!servicePlaylist.isEquivalent(playlist)) {
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // The player's index is trusted only when the item at that index matches the
                    // item it reports as current. If not, that item is looked up in the new
                    // playlist, first as an object and then by URI. For example, a track at index
                    // 2 of the old list that sits at index 3 of the refreshed list becomes index
                    // 3.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrack = newPlaylist.indexOf(audioItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Shows a status or title line and remembers it in statusText for the bundle. The view lookup
     * is cached; playTrack and onStop clear that cache so the next call finds the view again.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    private static boolean updateNowPlayingText() {
        return false;
    }

    /**
     * Starts a track through the player service. The item comes from the adapter, so with no
     * adapter or no player only the local current index changes. The player receives this playlist
     * with cache use on, and a play intent carrying the index and any saved position is sent with
     * startService, which keeps the service running beyond its binding.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("cloud.torviria.minchawitahfid.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // Resume from the saved position
                int offset = audioCacheService.getProgress(audioItem.uri);
                // Only a saved offset of zero or more is sent; a stored 0, as left by the rewind
                // action, makes the track start from the beginning.
                if (offset >= 0) {
                    intent.putExtra("cloud.torviria.minchawitahfid.extra.SEEK_TO", offset);
                }
            }

            startService(intent);

            titleView = null;
            // If no connection exists yet, the same play intent is also used to bind, so the
            // activity gets the service object once it is created.
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * gives an item, that the item is not a live stream, and that a ringtone is set only on a
     * device with telephony. Each failed check shows a long toast and returns; otherwise
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setAsRingtone(final int trackIndex, final int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only TYPE_RINGTONE needs a phone; notification and alarm sounds pass this
                    // check on any device.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("cloud.torviria.minchawitahfid.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("cloud.torviria.minchawitahfid.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("cloud.torviria.minchawitahfid.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private static boolean useAudioCache() {
        return true;
    }

    /**
     * Always OFF: playlists installed from the manager get OFF, and so does the repeat indicator
     * when there is no playlist.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps the three RingtoneManager types to labels for toasts; any other value throws
     * IllegalArgumentException. Callers pass only those three constants.
     */
    private String ringtoneTypeName(int type) {
        int res;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: res = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: res = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: res = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    private static boolean updateShuffleIndicator() {
        return false;
    }

    private static String getEventName() {
        return "podcast_event";
    }

    /**
     * Asks the playlist manager to build the playlist from the four resource arrays and save it.
     * The descriptor is installed with setCurrentPlaylist before the intent is sent. Completion
     * comes back as PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING, and both stop the
     * spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("cloud.torviria.minchawitahfid.Podcast26193.PlaylistManager.action.EXPAND",
                                         null,
                                         getApplicationContext(),
                                         Podcast26193_PlaylistManager.class);
        // Tell the playlist manager which playlist to expand
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // Must match the ID used in onCreate, since hasSameId comparisons against the player's
        // playlist decide adoption, syncing and every current-track test.
        playlistBuilder.id = "Podcast26193/podcast_playlist_0";
        playlistBuilder.type = Playlist.Type.MANUAL;
        playlistBuilder.order = getPlaylistOrder();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.detailActivity = "cloud.torviria.minchawitahfid.Podcast26193_Episode";
        Podcast26193_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26193_track_files);
        intent.putExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26193_track_titles);
        intent.putExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26193_track_descriptions);
        intent.putExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26193_track_types);
        intent.putExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.FILENAME", "Podcast26193_playlist.json");
        // Ask the playlist manager to store the expanded playlist
        intent.putExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The playlist manager broadcasts when the playlist has been expanded
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call, with this activity as its listeners, and on later
     * calls swaps in the current playlist and the cache service if bound. It then restores the
     * saved scroll position and handles a pending auto-play request.
     */
    private void setupRecyclerView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this,
                                                         this,
                                                         this,
                                                         playlist,
                                                         audioCacheService,
                                                         R.layout.podcast_list_row_podcast26193));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheController(audioCacheService);
                }
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // An explicit index starts playback only if the player is stopped, or paused on a
            // different playlist; a paused session of this same playlist is left alone. The index
            // is cleared either way. For example, with the player paused on this playlist and
            // autoPlayTrack 2, nothing starts and autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!needsAutoPlay) {
                    return;
                }
                boolean isSamePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            needsAutoPlay = false;
        }
    }

    /**
     * Reads "listIndex" from this activity's private preferences, written by saveListPosition;
     * with nothing saved it scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            final int topIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, as with an empty
     * list. The playlist's state name and current index are written alongside it, and commit
     * writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1) {
                topIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Tells whether the player's playlist has this playlist's ID, not whether anything is playing;
     * AudioServiceReceiver and the previous and next buttons depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.hasSameId(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Apps can always write settings before Marshmallow
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Each call starts a new task. AsyncTask.execute runs tasks one at a time on a shared
     * background thread by default, so tasks started in quick succession run one after another.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none,
     * which blocks setting a ringtone in setAsRingtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the read-write MEDIA_MOUNTED state passes; a read-only mount fails.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view; when the menu has not been created yet, the request
     * is stored for onCreateOptionsMenu to replay.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Start it once the menu item exists
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared so a menu rebuilt later does not expand the item again.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent,
     * which names the file; the manager answers with PLAYLIST_SAVED, which the receiver ignores.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("cloud.torviria.minchawitahfid.Podcast26193.PlaylistManager.action.SAVE",
                                         null,
                                         this,
                                         Podcast26193_PlaylistManager.class);
        intent.putExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.FILENAME", "Podcast26193_playlist.json");
        Podcast26193_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Opens the episode screen for a row tap; negative indices are ignored. The playlist is
     * published to the manager first, and FLAG_ACTIVITY_CLEAR_TOP clears any activities above an
     * existing episode screen in this task instead of stacking another.
     */
    @Override
    public void onTrackSelected(final int track) {
        if (track < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast26193_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", track);
        Podcast26193_PlaylistManager.setCurrentPlaylist(playlist);
        ActivityTracker.launch(this, new IntentRunnable(this, intent));
    }

    /**
     * Builds the long-press menu for one track, with the action in each entry's group ID and the
     * track in its item ID. Remote tracks without a local copy get cache actions chosen by
     * download status; local or downloaded tracks get play controls chosen by the playlist's
     * playback state. Cache-dependent entries need the cache service bound, and an invalid index
     * adds nothing at all.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int track) {
        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean show;
                boolean isCurrentTrack;
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                        && !audioCacheService.hasLocalCopy(audioItem.uri)) {
                    if (downloadsAllowed) {
                        final String audioUri = audioItem.uri;
                        CacheItem.CacheStatus status;
                        // Download entries need downloadsAllowed and a status other than QUEUED,
                        // DOWNLOADING, DOWNLOADED or PLAYING; "download and play" is also withheld
                        // while STREAMING. With status NONE both entries appear; with STREAMING
                        // only "download" does.
                        show = audioCacheService != null &&
                                (status = audioCacheService.getStatus(audioUri)) != CacheItem.CacheStatus.QUEUED &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING;
                        if (show) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(DOWNLOAD_AND_PLAY_REQUEST_CODE, track, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(DOWNLOAD_REQUEST_CODE, track, 0, R.string.audio_context_menu_download);
                        }
                    }
                    final String audioUri = audioItem.uri;
                    // Cancel appears only while the status is DOWNLOADING.
                    show = audioCacheService != null &&
                            audioCacheService.getStatus(audioUri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (show) {
                        menu.add(CANCEL_DOWNLOAD_REQUEST_CODE, track, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // Audio may be streamed unless it is already streaming, downloading or playing
                    CacheItem.CacheStatus status;
                    show = audioCacheService != null &&
                            (status = audioCacheService.getStatus(audioUri)) != CacheItem.CacheStatus.STREAMING &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING;
                    if (show) {
                        menu.add(STREAM_REQUEST_CODE, track, 0, R.string.audio_context_menu_stream);
                    }
                    // A track is current only when the player holds this playlist and the
                    // playlist's current index is this track. Pause needs the player playing, stop
                    // needs it playing or paused, and rewind needs a position above 0; for any
                    // other track, rewind appears when the cache holds saved progress above 0.
                    isCurrentTrack = (audioService != null && playlist.hasSameId(audioService.getPlaylist()))
                            && playlist.isCurrent(track);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(PAUSE_REQUEST_CODE, track, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(STOP_REQUEST_CODE, track, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(REWIND_REQUEST_CODE, track, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(REWIND_REQUEST_CODE, track, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    isCurrentTrack = (audioService != null && playlist.hasSameId(audioService.getPlaylist()))
                            && playlist.isCurrent(track);
                    // This branch reads the playlist's own state, copied from the player in
                    // syncServicePlaylist, instead of asking the player. Play is offered unless
                    // this is the current track in state Playing; pause for Playing or Preparing;
                    // stop for any state but Stopped.
                    AudioService.PlaybackState playbackState = playlist.state;
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(PLAY_REQUEST_CODE, track, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing ||
                            playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(PAUSE_REQUEST_CODE, track, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(STOP_REQUEST_CODE, track, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(REWIND_REQUEST_CODE, track, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(REWIND_REQUEST_CODE, track, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when the cache holds a local copy of the URI.
                    if (audioItem != null && audioCacheService.hasLocalCopy(audioItem.uri)) {
                        menu.add(DELETE_REQUEST_CODE, track, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(SHARE_REQUEST_CODE, track, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast26193_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The write-settings screen's result code is not used; canWriteSettings is checked again
     * instead. If access was granted and a request is pending, requestRingtoneSave continues it
     * and may still ask for storage permission; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) { // Permission was granted
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                     requestRingtoneSave(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Permission request was denied
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play hands this playlist to the player and plays its current
     * index, or 0 without a playlist. Pause and stop send the matching action. Previous and next
     * go to the player only when it holds this playlist; otherwise they just move the local
     * current index and redraw the list without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int track = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("cloud.torviria.minchawitahfid.extra.TRACK_INDEX", track);
                    intent.putExtra("cloud.torviria.minchawitahfid.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    playlist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.Order nextOrder = getPlaylistOrder() == Playlist.Order.SEQUENTIAL ? Playlist.Order.SHUFFLE : Playlist.Order.SEQUENTIAL;
                final int res = (nextOrder == Playlist.Order.SHUFFLE) ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off;
                getString(res);
            } else if (id == R.id.indicator_repeat) {
                // The cycle is OFF to ONE_TRACK to ALL_TRACKS to OFF, from the playlist's mode.
                switch (playlist != null ? playlist.repeatMode : getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * The item ID is the track index, and -1 falls through to super. The group ID selects the
     * action set up in onCreateTrackContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int track = item.getItemId();
        if (track != -1) {
            int requestCode = item.getGroupId();
            switch(requestCode) {
            case RINGTONE_REQUEST_REASON:
                // Setting a system sound needs write-settings access and then storage permission.
                // With write-settings access already granted the flow goes straight to
                // requestRingtoneSave; otherwise requestWriteSettings runs first and
                // onActivityResult hands over later. Each sound type is gated by its own allowed
                // flag.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneSave(RINGTONE_REQUEST_REASON, track);
                    } else {
                        requestWriteSettings(RINGTONE_REQUEST_REASON, track);
                    }
                }
                break;
            case NOTIFICATION_REQUEST_REASON:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneSave(NOTIFICATION_REQUEST_REASON, track);
                    } else {
                        requestWriteSettings(NOTIFICATION_REQUEST_REASON, track);
                    }
                }
                break;
            case ALARM_REQUEST_REASON:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneSave(ALARM_REQUEST_REASON, track);
                    } else {
                        requestWriteSettings(ALARM_REQUEST_REASON, track);
                    }
                }
                break;
            case SHARE_REQUEST_CODE:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            String shareText = buildShareText(audioItem);
                            // An empty share line falls back to listening_to with this screen's
                            // name.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ActivityIdentity.getName(this, activityId));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // pendingTrack must be set before showDialog, because onPrepareDialog reads it to
            // start the lookup and shows an error toast when it is null.
            case TRACK_INFO_REQUEST_CODE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        pendingTrack = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            case DOWNLOAD_AND_PLAY_REQUEST_CODE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    // Only remote tracks that are not live streams qualify. A null PendingIntent
                    // shows a toast and sends nothing. If the cache service is not bound, the
                    // request goes by startService instead, carrying the URI, AUTOPLAY true and
                    // the PendingIntent as extras.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Download the track and let the cache service start playing it
                        int playRequestCode = RequestCodeGenerator.next();
                        PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, track, audioItem.title, playRequestCode);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else { // service may have been killed
                                Intent intent = new Intent("cloud.torviria.minchawitahfid.AudioCache.action.DOWNLOAD",
                                                           null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("cloud.torviria.minchawitahfid.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("cloud.torviria.minchawitahfid.extra.AUTOPLAY", true);
                                intent.putExtra("cloud.torviria.minchawitahfid.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            case DOWNLOAD_REQUEST_CODE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Plain download: the unbound case sends the same DOWNLOAD action with
                        // AUTOPLAY false and no play intent.
                        if (audioCacheService == null) { // service may have been killed
                            Intent intent = new Intent("cloud.torviria.minchawitahfid.AudioCache.action.DOWNLOAD",
                                                       null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("cloud.torviria.minchawitahfid.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("cloud.torviria.minchawitahfid.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.startDownload(audioItem.uri, false);
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD_REQUEST_CODE:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and play share one path through playTrack, which turns cache use on for both.
            case STREAM_REQUEST_CODE: // fall through
            case PLAY_REQUEST_CODE:
                playTrack(track);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case PAUSE_REQUEST_CODE: {
                // Pause and stop act only on the player's current track of this playlist; for any
                // other track the entry does nothing.
                boolean isCurrentTrack = (audioService != null) && (playlist != null) && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(track);
                if (isCurrentTrack) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case STOP_REQUEST_CODE: {
                boolean isCurrentTrack = (audioService != null) && (playlist != null) && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(track);
                if (isCurrentTrack) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // For the current track the player seeks to 0 and the saved cache progress is reset;
            // for another track only the saved progress is reset, which needs the cache service.
            // Rewinding a non-current track stores 0, so playTrack later sends SEEK_TO 0. The list
            // is redrawn only if something changed.
            case REWIND_REQUEST_CODE:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(track)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(track), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(track), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletion goes to the bound cache service or, when it is unbound, by a DELETE intent
            // with the URI; the DELETED broadcast then shows a toast in AudioCacheServiceReceiver
            // if the URI belongs to this playlist.
            case DELETE_REQUEST_CODE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        if (audioCacheService == null) { // service may have been killed
                            Intent intent = new Intent("cloud.torviria.minchawitahfid.AudioCache.action.DELETE",
                                                       null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("cloud.torviria.minchawitahfid.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores dialog and menu state from the bundle, reads the auto-play extra
     * and then decides where the playlist comes from. Services and receivers are bound and
     * registered later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast26193_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityId == -1) {
            activityId = ActivityIdentity.getId(this);
        }

        // trackInfoPending is true when the information dialog was open or a lookup was in
        // progress at save time; it then makes loadPlaylist use a zero maximum age.
        boolean trackInfoPending;
        if (savedState != null) {
            // Find out if we're returning from showing a track information dialog
            trackInfoPending = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Keys must match those written in onSaveInstanceState.
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingTrack = savedState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        needsAutoPlay = false;

        // While the manager is already loading or expanding, no new request is sent and its
        // broadcast is awaited. A fresh start recomputes playlistExpandable and needRefreshAction,
        // a recreated activity keeps the saved values, and the spinner is started if an expansion
        // is running.
        if (!Podcast26193_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26193_track_types, R.array.Podcast26193_track_files);
            if (playlistExpandable) {
                // Load the podcast playlist from a saved file
                needRefreshAction = true;
                // A fresh launch passes one day; a recreation with the dialog open or a lookup
                // pending passes 0.
                long maxAge = (!showingTrackInfo && !trackInfoPending) ? PLAYLIST_MAX_AGE_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, with the
                // same ID that expandPlaylist uses, and the list is set up at once.
                Playlist.PlaylistBuilder playlistBuilder =
                        new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Podcast26193/podcast_playlist_0";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this,
                        R.array.Podcast26193_track_files,
                        R.array.Podcast26193_track_titles,
                        R.array.Podcast26193_track_descriptions,
                        R.array.Podcast26193_track_types);
                tracksBuilder.type = Playlist.Type.MANUAL;
                tracksBuilder.order = getPlaylistOrder();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.detailActivity = "cloud.torviria.minchawitahfid.Podcast26193_Episode";
                playlist = tracksBuilder.build();
                setupRecyclerView();
            }
        } else {
            // The playlist will be ready later
            if (savedState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26193_track_types, R.array.Podcast26193_track_files);
            }
            if (Podcast26193_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs. The information dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog and onSaveInstanceState; closing it by the button or by
     * cancel clears showingTrackInfo so it is not restored. The progress dialog is indeterminate,
     * and cancelling it stops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case TRACK_INFO_DIALOG:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case PROGRESS_DIALOG:
            final ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrack = null;
                        // removeDialog drops the managed dialog entirely, so a later showDialog
                        // builds a new one through onCreateDialog.
                        removeDialog(PROGRESS_DIALOG);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * The share item stays, pinned to the toolbar, only when shareVisible; the refresh item stays
     * only when needRefreshAction, and a spinner request stored earlier is replayed once
     * refreshMenuItem exists. The closing three-argument super call is the base class's own
     * overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ActivityTracker.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any running lookup and drops the player reference; unbinding happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that create an intent are launched at the end, which also marks them handled.
     * Go-to-current-track opens the episode screen for the player's current track only when the
     * player holds this playlist and an index is set; otherwise a toast shows. Repeat items count
     * as handled only with a playlist, so without one they fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        Intent intent = null;
        switch (menuItem.getItemId()) {
        case R.id.goto_current_track:
            if (playlist != null && audioService != null &&
                playlist.hasSameId(audioService.getPlaylist()) &&
                playlist.getCurrentIndex() != -1) {
                int currentTrack = playlist.getCurrentIndex();
                intent = new Intent(this, Podcast26193_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", currentTrack);
                Podcast26193_PlaylistManager.setCurrentPlaylist(playlist);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        case R.id.shuffle_mode_on: {
            Playlist.Order order = Playlist.Order.SHUFFLE;
            break;
        }
        case R.id.shuffle_mode_off: {
            Playlist.Order order = Playlist.Order.SEQUENTIAL;
            break;
        }
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.share: {
            String shareText = "";
            // The share line prefers the player's now-playing text, skipped when it equals the
            // no_track placeholder, followed by the current item's URI; without a now-playing
            // entry it uses buildShareText on the playlist's current item. With now-playing "Ep 3"
            // and URI "u", the text is listening_to for "Ep 3" followed by " u".
            if (audioService != null && audioService.hasNowPlaying()) {
                final String stationTitle = audioService.getNowPlayingText();
                if (stationTitle != null && stationTitle.length() > 0 &&
                    !stationTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, stationTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (shareText.length() > 0) shareText += " ";
                    shareText += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = buildShareText(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, ActivityIdentity.getName(this, activityId));
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
            }
            handled = true;
            break;
        case R.id.refresh:
            // The scroll row is saved before expanding; setupRecyclerView restores it when the
            // expanded playlist arrives.
            saveListPosition();
            // Ask the playlist manager to expand this playlist
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        default:
            break;
        }
        if (intent != null) {
            startActivity(intent);
            handled = true;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the stored scroll row current for restoreListPosition.
        saveListPosition();
        configChanging = false;
    }

    /**
     * Fills the dialogs each time they are shown. For the information dialog, each of the five
     * sections appears with its heading and rule only when its text is non-empty and is otherwise
     * GONE, and the title falls back to track_has_no_title. For the progress dialog, this is where
     * the lookup starts, chosen by track type.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistRule = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistRule != null) artistRule.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistRule != null) artistRule.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumRule = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumRule != null) albumRule.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumRule != null) albumRule.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearRule = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearRule != null) yearRule.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearRule != null) yearRule.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastRule != null) shoutcastRule.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastRule != null) shoutcastRule.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionRule != null) descriptionRule.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // scrollTo is posted so it applies after the description text has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionRule != null) descriptionRule.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            final AudioItem audioTrack = pendingTrack;
            // Without a track the dialog is removed and an error toast shown, posted so it runs
            // after the current showDialog call completes.
            if (audioTrack == null) {
                // Nothing to look up, so just close this dialog
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PROGRESS_DIALOG);
                            Toast.makeText(Podcast26193.this, R.string.error_runtime, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else if (audioTrack.type.isLiveStream()) {
                // A live stream is looked up only when its URI is not the last failed one; on
                // failure its URI is recorded and empty information shown, so reopening the dialog
                // for the same stream skips the network.
                if (hasNewBadHtml(audioTrack.uri)) {
                    pendingTrack = audioTrack;
                    StreamInfoTask task = new StreamInfoTask(new StreamInfoCallback() {
                        @Override
                        public void onStreamInfoReady(StreamInfo info) {
                            showTrackInfo(audioTrack, info);
                        }

                        @Override
                        public void onStreamInfoFailure() {
                            lastBadHtml = audioTrack.uri;
                            showTrackInfo(audioTrack, StreamInfo.empty());
                        }
                    });
                    pendingTask = task;
                    task.execute(audioTrack.uri);
                    return;
                }
                showTrackInfo(audioTrack, StreamInfo.empty());
            } else {
                // For other tracks, both callbacks clear the pending state first and post the
                // dialog work to mainHandler, so it runs on the UI thread wherever the task
                // reports from.
                pendingTrack = audioTrack;
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfoReady(final String title, final String album, final String artist, final String year) {
                        pendingTask = null;
                        pendingTrack = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(PROGRESS_DIALOG);
                                    // An empty or missing tag title falls back to the playlist
                                    // title; missing album, artist and year become empty strings,
                                    // which hide those sections.
                                    trackInfoTitle = (title != null && title.length() > 0) ? title : audioTrack.title;
                                    trackInfoAlbum = album != null ? album : "";
                                    trackInfoArtist = artist != null ? artist : "";
                                    trackInfoYear = year != null ? year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioTrack.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }

                    @Override
                    public void onTrackInfoFailure(final String message) {
                        pendingTask = null;
                        pendingTrack = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(PROGRESS_DIALOG);
                                    Toast.makeText(Podcast26193.this, message, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                };
                // Asset tracks are read through an asset file descriptor, other tracks by URI. The
                // asset path joins the playlist folder and the URI: folder "audio" with "ep1.mp3"
                // gives "audio/ep1.mp3", and a null or empty folder gives the URI alone. openFd
                // throws IOException when the asset cannot be opened, which clears the pending
                // state and posts an error toast.
                if (audioTrack.isAsset()) {
                    FileTrackInfoTask task = new FileTrackInfoTask(callback);
                    pendingTask = task;
                    try {
                        String audioFile = audioTrack.uri;
                        String audioFolder = playlist.folder;
                        String audioPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + audioFile : audioFile;
                        task.execute(getAssets().openFd(audioPath));
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrack = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(PROGRESS_DIALOG);
                                    Toast.makeText(Podcast26193.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                } else {
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                    pendingTask = task;
                    task.execute(audioTrack.uri);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shows go-to-current-track under the same test the item handler applies.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            final boolean enabled =
                    playlist != null &&
                    audioService != null &&
                    playlist.hasSameId(audioService.getPlaylist()) &&
                    playlist.getCurrentIndex() != -1;
            item.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage permission request made by requestRingtoneSave. Only the first result is
     * checked, since one permission is asked for, and the track comes from pendingTrackIndex. The
     * pending fields are cleared after every answer, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_REASON: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case NOTIFICATION_REQUEST_REASON: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case ALARM_REQUEST_REASON: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the screen returns and the playlist is expandable, the manager's status decides:
     * EXPANDED leads to another expansion, SAVED to a reload with the one-day limit, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityTracker.onActivityRestart();
            PlaylistStatus status = Podcast26193_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, menu and status state under the keys onCreate reads. The scroll position is
     * taken from the live view only while the information dialog is showing; otherwise nothing is
     * written for it and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            // Still retrieving track information, so save the track item so
            // the progress dialog can start again on recreate
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent, which creates it for the binding only; the play
     * commands sent with startService keep it running. The cache service is both started and bound
     * with BIND_IMPORTANT, so it keeps running after onStop unbinds. Each receiver is created and
     * registered only when its field is null, matching onStop, which unregisters and nulls all
     * four.
     */
    @Override
    public void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getPlayMode(this);

        // Bind the audio service if it is not already bound
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("cloud.torviria.minchawitahfid.audio.action.START", null, this, AudioService.class);
            intent.putExtra("cloud.torviria.minchawitahfid.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("cloud.torviria.minchawitahfid.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast26193_cache.dat");
        }
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("cloud.torviria.minchawitahfid.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("cloud.torviria.minchawitahfid.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("cloud.torviria.minchawitahfid.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("cloud.torviria.minchawitahfid.AudioCache.broadcast.DELETED");
            intentFilter.addAction("cloud.torviria.minchawitahfid.AudioCache.broadcast.LOADED");
            intentFilter.addAction("cloud.torviria.minchawitahfid.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("cloud.torviria.minchawitahfid.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("cloud.torviria.minchawitahfid.broadcast.STATE_CHANGED");
            intentFilter.addAction("cloud.torviria.minchawitahfid.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("cloud.torviria.minchawitahfid.broadcast.POSITION_CHANGED");
            intentFilter.addAction("cloud.torviria.minchawitahfid.broadcast.TRACK_CHANGED");
            intentFilter.addAction("cloud.torviria.minchawitahfid.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("cloud.torviria.minchawitahfid.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("cloud.torviria.minchawitahfid.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("cloud.torviria.minchawitahfid.Podcast26193.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("cloud.torviria.minchawitahfid.Podcast26193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("cloud.torviria.minchawitahfid.Podcast26193.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("cloud.torviria.minchawitahfid.Podcast26193.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("cloud.torviria.minchawitahfid.Podcast26193.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Tears down what onStart set up, in an order that matters: the playlist is saved unless the
     * manager is busy, the sync task is cancelled, and the cache save is requested while
     * audioCacheService still holds the service, before unbinding clears it. View references are
     * dropped so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast26193_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist(); // only if not in the middle of loading, expanding or saving
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheController(null);
        }
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioCacheBinding) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchIndex) {
        // -1 means no swatch colour, which keeps the previous toolbarColor.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // BroadcastReceiver for receiving status updates from SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"cloud.torviria.minchawitahfid.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "cloud.torviria.minchawitahfid.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // BroadcastReceiver for receiving status updates from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED install the manager's
         * playlist with repeat OFF and the current order, sync it into the player and refresh the
         * list and menu; LOADED also saves it back. NOT_LOADED starts an expansion, and ERROR with
         * ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.torviria.minchawitahfid.Podcast26193.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist was loaded from disk
                boolean updateService = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.Order order = getPlaylistOrder();
                Playlist loadedPlaylist = Podcast26193_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    setupRecyclerView();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    updateShuffleIndicator();
                    updatePlayerControls();
                    useAudioCache();
                    supportInvalidateOptionsMenu();
                }
            } else if ("cloud.torviria.minchawitahfid.Podcast26193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was found, so expand it; a broadcast follows when done
                expandPlaylist();
            } else if ("cloud.torviria.minchawitahfid.Podcast26193.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Computed before the playlist is replaced, as in the LOADED branch: true when the
                // player is bound and either holds no playlist or holds one with the old
                // playlist's ID, since && binds tighter than ||. A player busy with another
                // playlist gives false, and syncServicePlaylist also returns early for it, so that
                // playback is untouched.
                boolean updateService = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.Order order = getPlaylistOrder();
                Playlist expandedPlaylist = Podcast26193_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    setupRecyclerView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    useAudioCache();
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if ("cloud.torviria.minchawitahfid.Podcast26193.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("cloud.torviria.minchawitahfid.Podcast26193.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to the cache service. STATUS_CHANGE redraws the list; DELETED shows a toast when the
     * URI belongs to this playlist; LOADED for either cache file named in onStart runs a cache
     * sync and redraws; ERROR shows a non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            useAudioCache();
            final String action = intent.getAction();
            if ("cloud.torviria.minchawitahfid.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("cloud.torviria.minchawitahfid.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "cloud.torviria.minchawitahfid.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String audioUri = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FROM_URI");
                if (audioUri != null && audioUri.length() > 0 && playlist != null) {
                    playlist.indexOf(audioUri);
                }
            } else if ("cloud.torviria.minchawitahfid.AudioCache.broadcast.DELETED".equals(action)) {
                final String audioUri = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FROM_URI");
                if (audioUri != null && audioUri.length() > 0 && playlist != null
                        && playlist.indexOf(audioUri) != -1) {
                    Toast.makeText(Podcast26193.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("cloud.torviria.minchawitahfid.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename =
                    intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FILENAME");
                if (filename != null &&
                    (filename.equals("audio_cache.dat") ||
                     filename.equals("Podcast26193_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("cloud.torviria.minchawitahfid.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            } else if ("cloud.torviria.minchawitahfid.AudioCache.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast26193.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every player broadcast unless the player holds this playlist. STATE_CHANGED redraws
     * the list, POSITION_CHANGED moves the seek bar to the SEEK_POSITION extra (0 when absent) and
     * updates the time text, and ERROR shows the message in the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("cloud.torviria.minchawitahfid.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("cloud.torviria.minchawitahfid.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("cloud.torviria.minchawitahfid.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(formatTime(progress));
                } else {
                    updatePlayerControls();
                }
            } else if ("cloud.torviria.minchawitahfid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlayingText();
            } else if ("cloud.torviria.minchawitahfid.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("cloud.torviria.minchawitahfid.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache status of every track in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        public CacheSyncTask() {
        }

        /**
         * Runs on a background thread and reconciles the cache service's record of each track with
         * the files on disk and with the player. The loop checks isCancelled() before each track,
         * so cancelling in onStop ends it between tracks. The return value is true when any status
         * changed. It works on the services as they were when it began, since onStop and onDestroy
         * clear the activity's references on the main thread.
         */
        @Override
        protected Object doInBackground(Object... params) {
            final AudioCacheService audioCacheService = Podcast26193.this.audioCacheService;
            final AudioService audioService = Podcast26193.this.audioService;
            boolean needNotification = false;
            if (playlist != null && audioCacheService != null) {
                boolean fileStorageAvailable = StorageUtils.isStorageAvailable();
                boolean autoDownloadOn = StorageUtils.isAutoDownloadEnabled();
                // With a player, registered tracks are checked against disk and their play status
                // is set from the player; without one, only the disk check runs.
                if (audioService != null) {
                    boolean isPlayingThisPlaylist =
                            playlist.hasSameId(audioService.getPlaylist());
                    // When another playlist is playing, isCurrentItem is compared against an empty
                    // item, and each use of it is combined with isPlayingThisPlaylist.
                    AudioItem currentAudioItem =
                         isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            final String audioUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);
                            if (audioCacheService.isRegistered(audioUri)) {
                                CacheItem item = audioCacheService.getCacheItem(audioUri);
                                // Two records are reconciled. A track marked downloaded whose file
                                // is gone, or whose storage is unavailable, loses its persistent
                                // flag. A track whose status says DOWNLOADED but is not marked
                                // downloaded becomes persistent when the file exists and drops to
                                // NONE when it does not. Either change marks the list for a
                                // redraw.
                                if (item.downloaded) {
                                    if (!(fileStorageAvailable && isCachedFileAvailable(item.fileName))) {
                                        // File on disk was deleted
                                        audioCacheService.setPersistent(audioUri, false);
                                        needNotification = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (fileStorageAvailable && isCachedFileAvailable(item.fileName)) {
                                        audioCacheService.setPersistent(audioUri, true);
                                    } else {
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.NONE);
                                    }
                                    needNotification = true;
                                }
                                CacheItem.CacheStatus status = item.status;
                                // A queued track starts downloading when auto download is on and
                                // it is a remote, non-live item. A track left in PLAYING or
                                // STREAMING that is not the player's current track of this
                                // playlist is set to STOPPED.
                                if (autoDownloadOn && status == CacheItem.CacheStatus.QUEUED) {
                                    // Start queued download
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.startDownload(audioItem.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                            status == CacheItem.CacheStatus.STREAMING) &&
                                           (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    // Not playing any more
                                    audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.STOPPED);
                                    needNotification = true;
                                }
                            }
                            // The current track's status is set from the player even when its URI
                            // is not registered: STREAMING or PLAYING while playing, PAUSED while
                            // paused, and nothing otherwise.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    needNotification = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.PAUSED);
                                    needNotification = true;
                                }
                            }
                        }
                    }
                } else {
                    final int trackCount = playlist.size();
                    // Without a player, a track whose record already matches the disk is skipped
                    // by continue, so only real changes mark the list for a redraw.
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            final String audioUri = audioItem.uri;
                            if (audioCacheService.isRegistered(audioUri)) {
                                CacheItem item = audioCacheService.getCacheItem(audioUri);
                                if (item.downloaded) {
                                    if (fileStorageAvailable && isCachedFileAvailable(item.fileName)) {
                                        continue;
                                    }
                                    // File on disk was deleted
                                    audioCacheService.setPersistent(audioUri, false);
                                } else {
                                    if (item.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (fileStorageAvailable && isCachedFileAvailable(item.fileName)) {
                                        audioCacheService.setPersistent(audioUri, true);
                                    } else {
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                needNotification = true;
                            }
                        }
                    }
                }
            }
            return needNotification;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread and redraws the list only when the background pass changed
            // something and the task was not cancelled.
            final Boolean isModified = (Boolean) result;
            if (!isCancelled() && isModified && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
