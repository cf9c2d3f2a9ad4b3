/*
 * Shows one podcast's track list, drives playback through a bound AudioService and keeps
 * downloaded copies in step with a bound AudioCacheService. onCreate either builds the playlist
 * straight from resource arrays or asks Podcast35209_PlaylistManager to load a saved JSON copy,
 * and that manager answers by local broadcast; PlaylistManagerReceiver then swaps the new playlist
 * into the adapter and the audio service, falling back to an expand request when nothing was
 * loaded. onStart binds both services and registers four broadcast receivers, and onStop undoes
 * all of that, cancels the running CacheSyncTask and saves the playlist. Context-menu entries
 * carry the track index as item id and the action as group id, and onContextItemSelected decodes
 * both. Track info runs in two steps: a progress dialog starts a background lookup, and its
 * callback fills the trackInfo fields and shows the info dialog, whose contents survive recreation
 * through the saved instance state.
 */
package cloud.torviria.minchawitahfid;

import android.Manifest;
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

/**
 * Activity for the podcast list; it is its own click listener for the transport buttons and
 * receives the adapter's row-selection and context-menu callbacks, so the adapter is built with
 * this instance passed three times.
 */
public class Podcast35209 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.TrackSelectionListener,
        TrackListAdapter.TrackMenuListener {

    /**
     * Ids passed to showDialog and removeDialog. Showing DIALOG_TRACK_INFO_PROGRESS makes
     * onPrepareDialog start the lookup, and the lookup's callback shows DIALOG_TRACK_INFO once the
     * data has arrived.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back; a key changed on one
     * side only makes the restored value silently fall back to its default.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Static, so one value holds for every instance of this activity; when false,
     * onCreateTrackContextMenu adds neither the download nor the download-and-play entry.
     */
    private static boolean downloadActionsEnabled;
    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker =
            new AndromoActivity.ParentChecker();

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Records a refresh spinner that was asked for before the options menu existed;
     * onCreateOptionsMenu starts it once refreshMenuItem has been found, and the flag survives
     * rotation through the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for an expandable playlist; onCreateOptionsMenu keeps the refresh item when it is
     * set and removes it otherwise.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that the manager has to expand. It decides
     * whether onCreate loads or builds the list, whether onRestart reloads and whether onStop
     * saves.
     */
    private boolean playlistExpandable;
    /**
     * onCreate sets this to false. When it is true, the first track plays once both the playlist
     * and the service are present, and both onServiceConnected and setupAdapter clear it after one
     * use.
     */
    private boolean playFirstOnLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Null until the menu is created, and also null when the refresh item was removed;
     * startRefreshProgress and stopRefreshProgress test it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when the service connects and cleared in onDestroy; it can be null at any earlier point,
     * so each use checks it first.
     */
    private AudioService audioService;
    /**
     * audioBindRequested stops a second bindService while the first connection is still pending;
     * onStop clears both flags right after it unbinds.
     */
    private boolean audioServiceBound = false, audioBindRequested = false;
    /**
     * The activity's copy of the list. After a connection finds the same id in the service, this
     * field refers to the service's own object, so index and state changes are then shared.
     */
    private Playlist playlist;
    private AudioCacheService cacheService;
    /**
     * Same pair of flags as for the audio service, used by onStart and onStop around the cache
     * connection.
     */
    private boolean cacheServiceBound, cacheBindRequested;
    private AudioCacheController cacheController;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Registers and unregisters the four receivers, so they only see broadcasts sent inside this
     * process through the same manager.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * Holds only the most recently started reconciliation pass; each new start replaces the
     * reference, and onStop cancels whichever one it holds.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Last error text shown in the title view; it is saved in the bundle and shown again by
     * onCreate after recreation.
     */
    private String statusText;
    /**
     * Looked up lazily by setStatusText; onStop and playTrack clear it so that the next message
     * looks the view up again.
     */
    private TextView trackTitleView;
    /**
     * Last toolbar colour reported by onToolbarSwatchReady; a reported -1 leaves it unchanged.
     */
    private int swatchColor;
    private SeekBar seekBar;
    /**
     * Looked up lazily by the progress updater, the position broadcast and the blink timer, since
     * the view may not exist when the first update arrives.
     */
    private TextView currentTimeView;
    /**
     * Reused by setRepeatMode, so a series of taps on the repeat indicator replaces the text of
     * one toast instead of queuing several.
     */
    private Toast toast = null;

    /**
     * True while the info dialog is up. The dialog's button and cancel listeners clear it, and
     * onCreate uses its saved value to choose the playlist's maximum age.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The trackInfo strings are the contents of the info dialog: showTrackInfoDialog fills them,
     * onPrepareDialog reads them, and a null or empty value hides the matching row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description, captured in onSaveInstanceState while the dialog is up and
     * applied again by onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Track whose info is being looked up; while it is non-null the progress dialog is pending. It
     * is saved as a parcelable so that a recreated activity restarts the lookup from
     * onPrepareDialog.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task; cancelling the progress dialog or destroying the activity cancels it
     * and drops the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream uri equal to this value skips the network lookup in onPrepareDialog and shows
     * empty stream info; volatile because lookups run off the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Feature switches, all false at start. The first three gate context-menu groups 1 to 3,
     * shareEnabled gates group 4 and its menu entry, and showShareOption decides whether the
     * toolbar keeps its share item.
     */
    private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false,
            shareEnabled = false, showShareOption = false;
    /**
     * -1 until onCreate looks up the id; the generic share text uses the name that
     * ActivityIdentity returns for it.
     */
    int activityId = -1;
    /**
     * The ringtone request held across the permission dialog, the system permission prompt and the
     * write-settings screen; -1 means nothing pending, and every outcome path sets both fields
     * back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read again from PodcastPreferences on every onStart, so a change made on the preferences
     * screen applies when the user returns.
     */
    private PlayMode playMode = PlayMode.STREAM;

    private int flagsMaskPrimary = -536870913;
    private int flagsMaskSecondary = -536870913;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from a
     * lookup callback run on the main thread, where dialogs and views may be touched.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of
     * onServiceConnected and setupAdapter first has both a playlist and a service consumes it and
     * sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Screen rotation at creation time, or -1 when no default display was returned.
     */
    private int initialRotation = -1;

    /**
     * Toggled on each tick, so the time label shows on one tick and hides on the next.
     */
    private boolean blinkVisible = false;

    /**
     * Each run sets the label from the flag and then flips the flag. While the label is not found,
     * nothing changes, not even the flag, so the blinking resumes in phase once the view exists.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and the time label, then schedules itself
     * again one second later only while the service reports playing, so the loop ends by itself
     * when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int newPos = audioService.getPosition();

                    // -1 is the service's value for no position; the label then shows 0:00 instead
                    // of a formatted time.
                    if (newPos != -1) {
                        seekBar.setProgress(newPos);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(newPos));
                        }
                    }
                    else {
                        seekBar.setProgress(newPos);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    // The next tick is posted on the seek bar; it runs only while the bar is
                    // attached, and onStop drops the bar reference.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Bridges this list with the bound audio service. When the service holds a non-empty playlist
     * with the same id, that object is adopted and handed to the adapter; when the service holds
     * none or an empty one, this list is handed over. A non-empty list with another id is left in
     * place, so a different playlist keeps playing.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            audioServiceBound = true;

            // playlist is still null while an expandable list is loading; in that case the
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED handler hands the list to the service later.
            if (playlist != null && audioService != null) {

                // Get the current playlist from the service
                Playlist loadedPlaylist = audioService.getPlaylist();
                if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
                    if (playlist.hasSameId(loadedPlaylist)) {

                        // The service already holds this playlist
                        playlist = loadedPlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                }
                else {

                    // The service has no playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }

                // Starts a cache pass now that the service is known, because the pass mirrors the
                // player's state onto the playing track only when it sees a service.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // An explicit auto-play track wins over playFirstOnLoad; both are cleared so that
                // a later reconnect does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                }
                else if (playFirstOnLoad) {

                    // Start playing the first track
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }

            // The visibility of goto_current_track depends on the service, so onPrepareOptionsMenu
            // has to run again now that it is bound.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; the service reference stays until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * On connect, points the cache service at its files, turns cache use back on when the audio
     * service is already playing this playlist, gives the service to the adapter as its cache
     * controller and starts a reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            // switchFile with the shared file name, then mergeFile with this activity's own file
            // name; onStart repeats the same pair when the service is already bound, and the
            // LOADED handler reacts to either of these two names.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeFile("Podcast35209_cache.dat");

            // Limited to the case where the audio service plays this same playlist, so a different
            // playlist's cache setting is not touched.
            if (audioService != null && playlist != null) {
                if (playlist.hasSameId(audioService.getPlaylist())) {
                    audioService.setUseCache(true);
                }
            }

            TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(cacheService);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The adapter is detached from the cache controller, so its rows stop asking a service
            // that is gone for download status.
            cacheServiceBound = false;
            cacheController = null;

            TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(null);
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent. PendingIntents that differ only in their
     * extras count as the same one, so callers pass a fresh request code to keep the play intents
     * of different tracks apart.
     */
    static PendingIntent buildPlayPendingIntent(Context context,
            Playlist playlist, int trackIndex, String title,
            int requestCode) {
        Intent serviceIntent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, serviceIntent, 0);
    }

    /**
     * Builds the PLAY request for AudioService: track index, player type 2, the playlist id when
     * there is a playlist, the manager's action prefix, the title when it is not empty, and a
     * PendingIntent that, once sent, starts the manager's load of the saved playlist file.
     */
    private static Intent buildPlayIntent(Context context,
            Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("cloud.torviria.minchawitahfid.audio.action.PLAY",
                null, context, AudioService.class);
        intent.putExtra("cloud.torviria.minchawitahfid.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("cloud.torviria.minchawitahfid.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("cloud.torviria.minchawitahfid.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("cloud.torviria.minchawitahfid.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast35209_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            intent.putExtra("cloud.torviria.minchawitahfid.extra.TITLE", title);
        }

        Intent loadIntent = Podcast35209_PlaylistManager.buildLoadIntent(
                context, "Podcast35209_playlist.json");
        // A new request code from RequestCodeGenerator, so this load PendingIntent does not
        // replace one made for an earlier play request.
        PendingIntent loadPendingIntent = PendingIntent.getService(context,
                RequestCodeGenerator.next(), loadIntent, 0);
        intent.putExtra("cloud.torviria.minchawitahfid.extra.PLAYLIST_LOAD_INTENT",
                loadPendingIntent);

        return intent;
    }

    /**
     * Builds the share text: the title, then the artist, album and formatted date in parentheses
     * when any of them is set, then a space and the uri, all passed into the listening_to string.
     * Example: title Ep 1, artist Ann, no album, no date and uri a/ep1.mp3 give Ep 1 (Ann)
     * a/ep1.mp3. Without a title only the uri is used, and with neither the argument is empty.
     */
    private String describeTrack(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // The parentheses are added only when at least one of the three fields is present,
                // so a bare title gets no empty pair.
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder builder = new StringBuilder();

                    builder.append(title).append(" (");

                    if (hasArtist) {
                        builder.append(artist);
                        if (hasAlbum) {
                            builder.append(", ").append(album);
                        }
                        if (hasYear) {
                            // The date string is parsed and then formatted as an abbreviated date
                            // for the device locale.
                            Date parsedYear = DateParser.parse(year);
                            builder.append(", ").append(DateUtils.formatDateTime(
                                    Podcast35209.this, parsedYear.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    else if (hasAlbum) {
                        builder.append(album);
                        if (hasYear) {
                            Date parsedYear = DateParser.parse(year);
                            builder.append(", ").append(DateUtils.formatDateTime(
                                    Podcast35209.this, parsedYear.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    else if (hasYear) {
                        Date parsedYear = DateParser.parse(year);
                        builder.append(DateUtils.formatDateTime(
                                Podcast35209.this, parsedYear.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    }

                    builder.append(")");

                    title = builder.toString();
                }

                // The space separates the title part from the uri that follows it.
                if (title.length() > 0) {
                    title += " ";
                }
                text = title + item.uri;
            }
            else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * requestCode 1, 2 and 3 stand for ringtone, notification and alarm, and the same value serves
     * as the permission request code so that onRequestPermissionsResult can tell which sound type
     * to set. With storage permission already granted, the sound is set at once and the pending
     * pair is cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // This path runs when the system reports that the user has refused before; the
                // explanation dialog's positive button then issues the real request with the
                // pending code.
                String msg = getString(R.string.file_save_permission_request);

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Every button other than positive counts as a refusal and drops
                                // the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast35209.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {

            // Permission already granted!
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Remembers the request and explains why write-settings access is needed; the positive button
     * opens the system screen with request code 50, and onActivityResult picks the request up
     * again from the pending fields.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the system screen open this app's own
                                // entry rather than a list of apps.
                                intent.setData(Uri.parse("package:cloud.torviria.minchawitahfid"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Sends the playlist manager a LOAD request for the saved JSON file, with maxAge as the
     * age-limit extra. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and onCreate passes one day normally and 0 when track info is being shown or
     * restored.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("cloud.torviria.minchawitahfid.Podcast35209.PlaylistManager.action.LOAD", null,
                this, Podcast35209_PlaylistManager.class);
        intent.putExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.FILENAME",
                "Podcast35209_playlist.json");
        intent.putExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Puts the current playlist into the manager's static slot before the SAVE request goes out,
     * so the object is already there when the manager handles the request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("cloud.torviria.minchawitahfid.Podcast35209.PlaylistManager.action.SAVE", null,
                this, Podcast35209_PlaylistManager.class);
        intent.putExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.FILENAME",
                "Podcast35209_playlist.json");
        Podcast35209_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing unless the service is playing this playlist. STATE_CHANGED redraws every row,
     * POSITION_CHANGED moves the seek bar and the time label, and ERROR shows the message in the
     * title view; NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED are registered but match no branch.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("cloud.torviria.minchawitahfid.broadcast.STATE_CHANGED".equals(action)) {

                // Update the visible state of all list items
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("cloud.torviria.minchawitahfid.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Defaults to 0 when the extra is missing, so the bar then goes back to the
                    // start.
                    int newPos = intent.getIntExtra("cloud.torviria.minchawitahfid.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(newPos));
                    }
                }
            }
            else if ("cloud.torviria.minchawitahfid.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setStatusText(msg);
                }
            }
        }
    }

    /**
     * Reacts to the cache service's status broadcasts: STATUS_CHANGE redraws the list, DELETED
     * warns when the deleted uri belongs to this playlist, LOADED for either cache file starts a
     * new reconciliation pass, and ERROR shows a non-empty message as a toast. CANCELLED is
     * registered but matches no branch.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("cloud.torviria.minchawitahfid.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("cloud.torviria.minchawitahfid.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "cloud.torviria.minchawitahfid.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOf(uri);
                }
            }
            else if ("cloud.torviria.minchawitahfid.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    // indexOf returns -1 for a uri outside this playlist, so deletions made for
                    // other lists show no toast.
                    int trackIndex = playlist.indexOf(uri);
                    if (trackIndex != -1) {
                        Toast.makeText(Podcast35209.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("cloud.torviria.minchawitahfid.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FILENAME");
                if (filename != null) {
                    // Only the two files this activity uses trigger a new pass; a load of any
                    // other cache file is ignored.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast35209_cache.dat")) {
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }

                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("cloud.torviria.minchawitahfid.AudioCache.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(Podcast35209.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to update when a ringtone was set or failed
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's static playlist, force repeat off, apply the
     * current order, swap the list into the service and the adapter, and refresh the menu. LOADED
     * also saves the list, while EXPANDED stops the refresh spinner. NOT_LOADED starts an expand,
     * so a missing saved file falls back to building the list from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("cloud.torviria.minchawitahfid.Podcast35209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced, because it compares the service's list
                // with the old playlist's id; true when the service has no playlist or the same
                // one.
                boolean audioServiceOwnsPlaylist = false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.Order shuffleMode = getShuffleMode();

                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().hasSameId(playlist)) {
                        audioServiceOwnsPlaylist = true;
                    }
                }

                // The manager passes its result through this static slot rather than through the
                // broadcast's extras; a null slot leaves the current list untouched.
                Playlist loadedPlaylist = Podcast35209_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Reset the repeat mode
                    playlist.repeatMode = repeatMode;

                    // Apply the shuffle mode
                    playlist.order = shuffleMode;

                    // Keeps the service's selected track and playback state when the new list has
                    // the same id; when the service holds another playlist, it returns without
                    // changing anything.
                    switchServicePlaylist(playlist);

                    // Runs after the field has been replaced, so the adapter receives the new list
                    // and any pending auto-play can start.
                    setupAdapter();

                    // Save this playlist
                    savePlaylist();

                    // Covers the case where the service had no playlist at all, which
                    // switchServicePlaylist leaves to this step only in part; a service that is
                    // playing another list keeps it.
                    if (audioServiceOwnsPlaylist) {

                        // Hand the playlist to the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("cloud.torviria.minchawitahfid.Podcast35209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Expand the playlist
                expandPlaylist();
            }
            else if ("cloud.torviria.minchawitahfid.Podcast35209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioServiceOwnsPlaylist = false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.Order shuffleMode = getShuffleMode();

                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().hasSameId(playlist)) {
                        audioServiceOwnsPlaylist = true;
                    }
                }

                Playlist loadedPlaylist = Podcast35209_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Reset the repeat mode
                    playlist.repeatMode = repeatMode;

                    // Apply the shuffle mode
                    playlist.order = shuffleMode;

                    switchServicePlaylist(playlist);

                    setupAdapter();

                    if (audioServiceOwnsPlaylist) {

                        // Hand the playlist to the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The expand request sent by expandPlaylist or by the refresh item ends here, so
                // the spinner stops even when the slot was empty.
                stopRefreshProgress();
            }
            else if ("cloud.torviria.minchawitahfid.Podcast35209.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra has to be the exact name of a PlaylistStatus constant,
                    // because valueOf throws IllegalArgumentException for any other text.
                    PlaylistStatus value = PlaylistStatus.valueOf(status);
                    switch (value) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Replaces the service's playlist while keeping what is playing. Example: the old list has
     * index 3 selected and the service plays that item, so the new list gets index 3. If the
     * service is playing something else, the item is looked up in the new list first as an item
     * and then by uri, say found at 5, which gives index 5. An index the new list cannot hold is
     * not applied.
     */
    private void switchServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.verifyState();

                // Lists that count as equivalent skip the index search and only have their state
                // copied below.
                if (!oldPlaylist.isEquivalent(playlist)) {

                    // Only a fresh copy of the same playlist (same id) replaces
                    // the one in the audio service; it keeps the old selected
                    // track, or else the audio player's current item.
                    if (!oldPlaylist.hasSameId(newPlaylist)) {
                        return;
                    }

                    int oldIndex = oldPlaylist.getCurrentIndex();
                    // An old index that no longer points at the item the service is playing is not
                    // trusted, so the search below runs instead.
                    if (oldIndex == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(oldIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldIndex = newPlaylist.indexOf(currentItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            oldIndex = -1;
                        }
                    }

                    // Guards against -1 and against an index past the end after the refreshed list
                    // became shorter.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }

                // Keep the playback state
                newPlaylist.state = audioService.getState();
            }

            // Set the new playlist in the audio service
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Sets up the list view, restores the track-info and refresh state from the bundle, reads the
     * auto-play index and then either asks the manager for the saved list or builds the playlist
     * at once. It finishes with the volume stream, the banner ad and the initial rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast35209_activity_title);

        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // -1 marks activityId as not looked up yet.
        if (activityId == -1) {
            // Looked up only while the field still holds -1, the value that marks it as not
            // fetched.
            activityId = ActivityIdentity.getId(this);
        }

        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);

            // A parcelled item means a lookup was running when the state was saved; counting it as
            // restoring makes the playlist load with a maximum age of 0 below.
            trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.
                    getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);

            // Restored here, but the fresh-start branches below recompute it unless the manager is
            // still busy loading.
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            restoringTrackInfo = false;
        }

        // Get the auto-play track, if any, from the calling intent
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstOnLoad = false;

        // When the manager is already loading, for example after a rotation in the middle of a
        // load, no second request is sent and the pending broadcast delivers the list instead.
        if (!Podcast35209_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast35209_track_types,
                    R.array.Podcast35209_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day normally, 0 when the info dialog was up or its lookup was being
                // restored. Example: rotating with the info dialog open gives showingTrackInfo
                // true, so maxAge is 0.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable list is built here from the four resource arrays. Its id
                // matches the one in expandPlaylist, so the hasSameId checks against the service
                // hold whichever path built the list.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast35209/podcast_playlist_1";
                builder.addTracks(this,
                        R.array.Podcast35209_track_files,
                        R.array.Podcast35209_track_titles,
                        R.array.Podcast35209_track_descriptions,
                        R.array.Podcast35209_track_types);
                builder.type = Playlist.Type.MANUAL;
                builder.order = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivity = "cloud.torviria.minchawitahfid.Podcast35209_Episode";
                playlist = builder.build();
                setupAdapter();
            }
        }
        else {
            // Flags are recomputed only on a fresh start; after recreation the values restored
            // from the bundle above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast35209_track_types,
                        R.array.Podcast35209_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner again for an expand that is still running; if the menu does not
            // exist yet, the request is deferred through startProgressWhenReady.
            if (Podcast35209_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Ensure passive volume control is enabled
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the adaptive ad banner
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        ActivityTracker.loadBannerAd(this, adLayout);

        // Save the initial screen rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).
                getDefaultDisplay();

        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * The info dialog is inflated once and its view kept in trackInfoView for onPrepareDialog;
     * both of its exits clear showingTrackInfo. Cancelling the progress dialog cancels the lookup
     * and removes the dialog so that it is built afresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The removal happens only when a task was running; cancelling after the
                        // task has finished leaves the dialog in place.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
     * The share item is made an always-shown action only when showShareOption is set and is
     * removed otherwise. The refresh item is kept only when needRefreshAction is set, and a
     * spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareOption) {
            MenuItem shareOpt = menu.findItem(R.id.share);
            if (shareOpt != null) {
                shareOpt.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareOpt.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Show the adaptive ad banner
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        ActivityTracker.loadBannerAd(this, adLayout);
    }

    /**
     * Cancels the lookup and clears the references to it and to the service before the activity
     * goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Request code 50 comes from requestWriteSettings. When the permission is now granted, the
     * pending request resumes through setRingtoneWithPermission, which may still ask for storage
     * access; otherwise the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the transport buttons. Play hands this playlist to the service and plays its current
     * index; prev and next are sent to the service only when it is playing this list, and
     * otherwise they move the list's own selection and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // With no playlist the index falls back to 0.
                intent.putExtra("cloud.torviria.minchawitahfid.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("cloud.torviria.minchawitahfid.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.Trigger.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.Order.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            }
            else {
                getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
            // toast for the new mode; with no playlist the cycle starts from OFF, so the first tap
            // gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

    /**
     * Options menu actions. The shuffle items, repeat items without a playlist and any unknown id
     * fall through to the base class through the handled flag.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // Opens the episode screen only when the service is playing this playlist and a track
            // is selected, the same test onPrepareOptionsMenu uses to show the item; the list
            // reaches the episode screen through the manager's static slot.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    Intent intent;
                    boolean audioServiceOwnsPlaylist =
                            playlist.hasSameId(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (audioServiceOwnsPlaylist &&
                            currentTrack != -1) {
                        intent = new Intent(this, Podcast35209_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast35209_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                    }
                    else {
                        Toast.makeText(this,
                                R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;

            // The list position is saved first, so that restoreScrollPosition returns to it once
            // the expanded list has been put in the adapter.
            case R.id.refresh:
                // Save the current list position
                saveListState();

                // Start the expand process
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                handled = false;
                break;

            // The repeat items go through setRepeatMode with no message, so unlike the indicator
            // button they show no toast.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            // Share text comes from the first source that has one: the service's now-playing text,
            // unless it is the no_track placeholder, followed by a space and the current item's
            // uri; else describeTrack of this list's current item; else the generic message with
            // this activity's name.
            case R.id.share:
                String msg = "";
                if (audioService != null && audioService.hasNowPlaying()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 &&
                            !s.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, s);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeTrack(playlist.getCurrentItem());
                }

                if (msg.length() == 0) {

                    // Get a localized generic message
                    msg = getString(R.string.listening_to,
                            ActivityIdentity.getName(this, activityId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);

                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves the scroll position and the play state each time the activity leaves the foreground,
     * so a new instance can scroll back to the same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, it fills the title with a fallback text and shows or hides the heading,
     * divider and text of each row together. For the progress dialog, it picks the lookup: stream
     * info for live streams, file metadata for bundled assets and remote metadata for the rest;
     * each one reports back through showTrackInfoDialog.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The fields are applied only while showingTrackInfo is set and the view exists;
                // otherwise the dialog keeps whatever it showed last.
                if (showingTrackInfo && trackInfoView != null) {
                    View headingView;
                    TextView textView;

                    textView = (TextView)trackInfoView.
                            findViewById(R.id.title_text);
                    if (textView != null) {
                        String text = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        }
                        textView.setText(text);
                    }

                    headingView = trackInfoView.
                            findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.
                            findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.
                            findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.
                            findViewById(R.id.album_heading);
                    lineView = trackInfoView.
                            findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.
                            findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.
                            findViewById(R.id.year_heading);
                    lineView = trackInfoView.
                            findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.
                            findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.
                            findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.
                            findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.
                            findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.
                            findViewById(R.id.description_heading);
                    lineView = trackInfoView.
                            findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.
                            findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.
                                    findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so that the scroll runs after the description has been
                                // laid out; scrolling before layout would have no content height
                                // to move within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_TRACK_INFO_PROGRESS: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live-stream uri equal to lastBadHtml skips the network request and
                        // shows the dialog with empty stream info.
                        if (isNewBadHtml(item.uri)) {
                            RemoteTrackInfoTask.TrackInfoTaskCallback callback =
                                    new RemoteTrackInfoTask.TrackInfoTaskCallback() {
                                @Override
                                public void gotStreamInfo(StreamInfo info) {
                                    showTrackInfoDialog(item, info);
                                }
                            };

                            StreamInfoTask shoutcastTask = new StreamInfoTask(callback);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(item.uri);
                        }
                        else {
                            showTrackInfoDialog(item, StreamInfo.empty());
                        }
                    }
                    else {
                        RemoteTrackInfoTask.TrackInfoTaskCallback callback =
                                new RemoteTrackInfoTask.TrackInfoTaskCallback() {
                            @Override
                            public void gotStreamInfo(StreamInfo info) {
                                showTrackInfoDialog(item, info);
                            }
                        };

                        if (item.isAsset()) {
                            FileTrackInfoTask fileTask = new FileTrackInfoTask(callback);
                            trackInfoTask = fileTask;
                            try {
                                String assetPath = item.uri;
                                // A playlist folder is put in front of the asset path. Example:
                                // folder audio and uri ep1.mp3 open audio/ep1.mp3; with a null or
                                // empty folder the uri is used as it is.
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                // openFd runs on the main thread; when the asset cannot be opened,
                                // the catch below clears the lookup state and still shows the
                                // dialog, with null info.
                                fileTask.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfoDialog(item, null);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no item to look up, the progress dialog is removed through a posted
                    // runnable, which runs only after the current showDialog call has finished.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * goto_current_track is shown only when the service is playing this playlist and a track is
     * selected, which is the same test its handler uses.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean audioServiceOwnsPlaylist = playlist.hasSameId(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (audioServiceOwnsPlaylist && currentTrack != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the ones setRingtoneWithPermission passes, so each maps back to its
     * sound type; a denied or empty result sets nothing. The pending pair is cleared on every
     * path, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {

        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable list it reads the manager's stored status: EXPANDED expands the list
     * again, SAVED reloads the saved file with a one-day age limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ActivityTracker.onActivityRestart();
            PlaylistStatus status = Podcast35209_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Flags a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is written only while the info dialog is up and its view exists; otherwise
     * onCreate reads back its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Reads the play mode, binds the audio service unless it is bound or a bind is pending, and
     * starts and binds the cache service. When the cache service is already bound, it selects the
     * cache files again instead. Each receiver is created and registered only while its field is
     * null, and onStop nulls them, so every start registers each receiver once.
     */
    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getPlayMode(this);

        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent startAudioStreamer = new Intent("cloud.torviria.minchawitahfid.audio.action.START",
                    null, this, AudioService.class);
            startAudioStreamer.putExtra("cloud.torviria.minchawitahfid.extra.PLAYER_TYPE", 2);
            bindService(startAudioStreamer, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent startAudioCache = new Intent("cloud.torviria.minchawitahfid.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it stays running after onStop
            // unbinds.
            startService(startAudioCache);
            bindService(startAudioCache, cacheConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && cacheService != null) {
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeFile("Podcast35209_cache.dat");
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.minchawitahfid.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("cloud.torviria.minchawitahfid.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("cloud.torviria.minchawitahfid.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("cloud.torviria.minchawitahfid.AudioCache.broadcast.DELETED");
            filter.addAction("cloud.torviria.minchawitahfid.AudioCache.broadcast.LOADED");
            filter.addAction("cloud.torviria.minchawitahfid.AudioCache.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.minchawitahfid.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcast.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.minchawitahfid.broadcast.STATE_CHANGED");
            filter.addAction("cloud.torviria.minchawitahfid.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("cloud.torviria.minchawitahfid.broadcast.POSITION_CHANGED");
            filter.addAction("cloud.torviria.minchawitahfid.broadcast.TRACK_CHANGED");
            filter.addAction("cloud.torviria.minchawitahfid.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "cloud.torviria.minchawitahfid.SetRingtoneService.RINGTONE_SET");
            filter.addAction("cloud.torviria.minchawitahfid.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "cloud.torviria.minchawitahfid.Podcast35209.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("cloud.torviria.minchawitahfid.Podcast35209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("cloud.torviria.minchawitahfid.Podcast35209.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("cloud.torviria.minchawitahfid.Podcast35209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("cloud.torviria.minchawitahfid.Podcast35209.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Reverses onStart. It saves an expandable list unless the manager reports that it is busy,
     * cancels the cache pass, unbinds both services, unregisters the receivers, drops the views
     * and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast35209_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }

        // The adapter is detached from the cache controller before the unbind below, so no row
        // queries the service after its connection is gone.
        TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
        if (adapter != null) {
            adapter.setCacheController(null);
        }

        // Runs before cacheService is cleared below, so it gets the instance that is still bound,
        // or null if the bind never completed.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcast.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Opens the episode screen for the tapped row, skipping negative indexes. The playlist goes
     * through the manager's static slot, which is set before the launch, and
     * FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already in the task instead of stacking a
     * new one.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast35209_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast35209_PlaylistManager.setLoadedPlaylist(playlist);
        ActivityTracker.launch(this,
                new IntentRunnable(this, intent));
    }

    /**
     * The group id names the action and the item id is the track index: 4 share, 11 download and
     * play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19
     * delete. Apart from the header and share, entries appear only while the cache service is
     * bound. Remote tracks without a local copy get download and stream actions; the others get
     * play controls and delete.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem selectedItem = playlist.getItem(trackIndex);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                if (selectedItem != null &&
                        selectedItem.isRemote() &&
                        !selectedItem.isLocalFile() &&
                        !cacheService.hasLocalCopy(selectedItem.uri)) {

                    // Download actions
                    if (downloadActionsEnabled) {
                        CacheItem.CacheStatus downloadStatus = cacheService.getStatus(selectedItem.uri);
                        // Download entries appear only while the track is in none of queued,
                        // downloading, downloaded or playing; download-and-play is also left out
                        // while the track is streaming.
                        boolean canDownload = downloadStatus != CacheItem.CacheStatus.QUEUED &&
                                downloadStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                downloadStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                downloadStatus != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (cacheService.getStatus(selectedItem.uri) !=
                                    CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, trackIndex, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, trackIndex, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService.getStatus(selectedItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, trackIndex, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus streamStatus = cacheService.getStatus(selectedItem.uri);
                    boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING &&
                            streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
                            streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
                            streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, trackIndex, 0,
                                R.string.audio_context_menu_stream);
                    }

                    // Audio controls
                    boolean isFocusedItem = (audioService != null &&
                            playlist.hasSameId(audioService.getPlaylist()) &&
                            playlist.isCurrent(trackIndex));
                    // In this branch the controls follow the service's own playing and paused
                    // flags.
                    if (isFocusedItem && audioService.isPlaying()) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }

                    if (isFocusedItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);

                        // Rewind appears only when the player's position is past 0; for a track
                        // that is not focused, it appears when the cache holds saved progress for
                        // the uri.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(selectedItem.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {

                    // Audio controls
                    boolean isFocusedItem = (audioService != null &&
                            playlist.hasSameId(audioService.getPlaylist()) &&
                            playlist.isCurrent(trackIndex));
                    // This branch reads playlist.state, which switchServicePlaylist copies from
                    // the service, rather than asking the service directly.
                    AudioService.PlaybackState state = playlist.state;
                    // Play is offered for any track except the focused one while it is in the
                    // Playing state.
                    if (!isFocusedItem || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }

                    if (isFocusedItem) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, trackIndex, 0,
                                    R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, trackIndex, 0,
                                    R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(selectedItem.uri) > 0) {
                        menu.add(18, trackIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }

                    // Delete
                    if (selectedItem != null &&
                            cacheService.hasLocalCopy(selectedItem.uri)) {
                        menu.add(19, trackIndex, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Starts from SEQUENTIAL; the result sets the order of every playlist this activity builds or
     * reloads and is checked by the shuffle indicator in onClick.
     */
    private Playlist.Order getShuffleMode() {
        Playlist.Order shuffleMode = Playlist.Order.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.order;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getPlaylistOrder();
            }
            else {
                shuffleMode = Playlist.Order.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast35209_activity_title);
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

    /**
     * Delegates to the checker shared by all instances, with material as its argument.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Background pass that reconciles the cache records of this playlist's tracks with the files
     * on disk and with the player's state. It returns true when any record changed, so the list is
     * redrawn. It checks isCancelled on every track, because onStop cancels it. It works on the
     * services as they were when it began, since onStop and onDestroy clear the activity's
     * references on the main thread.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            final AudioCacheService cacheService = Podcast35209.this.cacheService;
            final AudioService audioService = Podcast35209.this.audioService;
            boolean listChanged = false;

            if (playlist == null || cacheService == null) {
                return listChanged;
            }

            boolean downloadAndDeleteEnabled = StorageUtils.isDownloadAndDeleteEnabled();
            boolean autoDownloadEnabled = StorageUtils.isAutoDownloadEnabled();

            if (audioService != null) {
                boolean listIsPlaying = playlist.hasSameId(audioService.getPlaylist());
                // When the service is playing another list, every track is compared with an empty
                // item, so no track counts as the playing one.
                AudioItem playingItem = listIsPlaying ?
                        audioService.getCurrentItem() : AudioItem.empty();

                int size = playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);

                    if (item != null) {
                        String uri = item.uri;
                        boolean matchesPlaying = item.isSameAs(playingItem);

                        if (cacheService.isRegistered(uri)) {
                            CacheItem oldItem = cacheService.getCacheItem(uri);
                            if (oldItem.downloaded) {

                                // Check to see if it exists
                                boolean exists = false;

                                // With download-and-delete turned off, the file check is skipped
                                // and the file counts as missing.
                                if (downloadAndDeleteEnabled) {
                                    if (cacheService != null &&
                                            oldItem.fileName != null &&
                                            oldItem.fileName.length() > 0) {
                                        if (new File(cacheService.getFilePath(oldItem.fileName)).exists()) {
                                            exists = true;
                                        }
                                    }
                                }

                                // A downloaded record whose file is missing loses its persistent
                                // mark.
                                if (!exists) {
                                    cacheService.setPersistent(uri, false);
                                    listChanged = true;
                                }
                            }
                            else if (oldItem.status == CacheItem.CacheStatus.DOWNLOADED) {

                                // Check to see if the file exists
                                boolean exists = false;

                                if (downloadAndDeleteEnabled) {
                                    if (cacheService != null &&
                                            oldItem.fileName != null &&
                                            oldItem.fileName.length() > 0) {
                                        if (new File(cacheService.getFilePath(oldItem.fileName)).exists()) {
                                            exists = true;
                                        }
                                    }
                                }

                                if (!exists) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                else {
                                    cacheService.setPersistent(uri, true);
                                }

                                listChanged = true;
                            }

                            CacheItem.CacheStatus status = oldItem.status;
                            // A queued track is downloaded when auto-download is on, but only for
                            // remote tracks that are not live streams. A track still marked
                            // PLAYING or STREAMING is set to STOPPED when it is not the one the
                            // service is playing. Example: the service plays track 2 while track 4
                            // was left marked STREAMING, so track 4 becomes STOPPED.
                            if (autoDownloadEnabled &&
                                    status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    cacheService.startDownload(item.uri, false);
                                }
                            }
                            else if ((status == CacheItem.CacheStatus.PLAYING ||
                                    status == CacheItem.CacheStatus.STREAMING) &&
                                    (!listIsPlaying || !matchesPlaying)) {
                                status = CacheItem.CacheStatus.STOPPED;
                                cacheService.setStatus(uri, status);
                                listChanged = true;
                            }
                        }

                        // Mirror the player state on the playing track
                        if (listIsPlaying && matchesPlaying) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(uri,
                                            CacheItem.CacheStatus.STREAMING);
                                }
                                else {
                                    cacheService.setStatus(uri,
                                            CacheItem.CacheStatus.PLAYING);
                                }
                                listChanged = true;
                            }
                            else if (audioService.isPaused()) {
                                cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                listChanged = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without a service, only the file checks run; there is no auto-download and no
                // mirroring of the player's state.
                int size = playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);

                    if (item != null) {
                        String uri = item.uri;
                        if (cacheService.isRegistered(uri)) {
                            CacheItem oldItem = cacheService.getCacheItem(uri);

                            if (oldItem.downloaded) {

                                // Check to see if it exists
                                boolean exists = false;

                                if (downloadAndDeleteEnabled) {
                                    if (cacheService != null &&
                                            oldItem.fileName != null &&
                                            oldItem.fileName.length() > 0) {
                                        if (new File(cacheService.getFilePath(oldItem.fileName)).exists()) {
                                            exists = true;
                                        }
                                    }
                                }

                                if (!exists) {
                                    cacheService.setPersistent(uri, false);
                                    listChanged = true;
                                }
                            }
                            else if (oldItem.status == CacheItem.CacheStatus.DOWNLOADED) {

                                // Check to see if the file exists
                                boolean exists = false;

                                if (downloadAndDeleteEnabled) {
                                    if (cacheService != null &&
                                            oldItem.fileName != null &&
                                            oldItem.fileName.length() > 0) {
                                        if (new File(cacheService.getFilePath(oldItem.fileName)).exists()) {
                                            exists = true;
                                        }
                                    }
                                }

                                if (!exists) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                else {
                                    cacheService.setPersistent(uri, true);
                                }

                                listChanged = true;
                            }
                        }
                    }
                }
            }

            return listChanged;
        }

        @Override
        protected void onCancelled() {
            // Do nothing
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled pass does not touch the views, since onStop may already have unbound the
            // services.
            if (!isCancelled()) {
                if (result && trackList != null) {
                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Seeds the manager's static slot with an empty playlist that carries the id, order, repeat
     * mode and detail activity, then sends EXPAND with the four resource array ids, the file name
     * and save-after-expanding set. The answer comes back as PLAYLIST_EXPANDED or ERROR, and the
     * spinner starts at once.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("cloud.torviria.minchawitahfid.Podcast35209.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast35209_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the built list in onCreate, so both paths produce playlists that hasSameId
        // treats as the same.
        builder.id = "Podcast35209/podcast_playlist_1";
        builder.type = Playlist.Type.MANUAL;
        builder.order = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivity = "cloud.torviria.minchawitahfid.Podcast35209_Episode";
        Podcast35209_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast35209_track_files);
        intent.putExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast35209_track_titles);
        intent.putExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast35209_track_descriptions);
        intent.putExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast35209_track_types);
        intent.putExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.FILENAME",
                "Podcast35209_playlist.json");
        intent.putExtra("cloud.torviria.minchawitahfid.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, plus the cache controller
     * when the service is bound. It then scrolls back to the saved row and runs any pending
     * auto-play.
     */
    private void setupAdapter() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new TrackListAdapter(this, this, this,
                    playlist, cacheService, R.layout.podcast_list_row_podcast35209));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheController(cacheService);
                }
            }
        }

        // Restore scroll position
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean audioServiceOwnsPlaylist =
                        playlist.hasSameId(audioService.getPlaylist());
                // Auto-play starts only when the player is stopped, or paused on a different
                // playlist. Example: with track 2 of this list paused, an intent asking for track
                // 5 does not interrupt it; the request is still consumed.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !audioServiceOwnsPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (playFirstOnLoad) {

                // Start playing the first track
                boolean audioServiceOwnsPlaylist =
                        playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !audioServiceOwnsPlaylist)) {
                    playTrack(0);
                }
            }

            playFirstOnLoad = false;
        }
    }

    /**
     * Selects the track, hands the list to the service and sends PLAY with the index and any saved
     * cache progress. The item comes from the adapter, so the index has to be valid there as well,
     * and nothing is sent while the adapter or the service is missing.
     */
    private void playTrack(int trackIndex) {
        AudioItem item = null;

        // Make this the current track
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
                Intent play = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                play.putExtra("cloud.torviria.minchawitahfid.extra.TRACK_INDEX", trackIndex);
                if (cacheService != null) {
                    int seekPos = cacheService.getProgress(item.uri);
                    // Negative saved progress sends no seek extra; 0 or more is passed as the
                    // position to seek to.
                    if (seekPos >= 0) {
                        play.putExtra("cloud.torviria.minchawitahfid.extra.SEEK_TO", seekPos);
                    }
                }
                startService(play);

                // If we create the service, we would also like to
                // bind to it
                trackTitleView = null;
                // The play intent doubles as the bind intent when no connection exists yet, so the
                // activity receives state updates for the playback it has just started.
                if (!audioServiceBound) {
                    audioBindRequested = true;
                    bindService(play, audioConnection,
                            Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Shared id is the test used throughout the class for the service playing this list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws for any other value;
     * the callers pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Before Android 6.0 write-settings access needs no check; from then on it depends on
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as telephony; devices that report PHONE_TYPE_NONE cannot
     * set a ringtone through setRingtone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private static String getEventName() {
        return "podcast_event";
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise the request waits in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a menu created later does not start a spinner for work
     * that has already ended.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Reads the row index that saveListState wrote, 0 when none was saved, from this activity's
     * private preferences.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, together
     * with the list's play state name and selected index. commit writes synchronously, so the
     * values are on disk before the activity can be killed.
     */
    private void saveListState() {
        final String playStateKey = "playerState";
        final String playTrackKey = "currentTrack";
        final String listIndexKey = "listIndex";

        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(listIndexKey, index);

                    if (playlist != null) {
                        editor.putString(playStateKey, playlist.state.name());
                        editor.putInt(playTrackKey, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True for any non-null uri other than the last remembered one.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * May be called from a lookup callback, so it clears the task state at once and does the UI
     * work in a runnable posted to the main thread. It removes the progress dialog, builds the
     * fields, clears artist, album and year so those rows are hidden, and shows the info dialog.
     */
    private void showTrackInfoDialog(final AudioItem item,
            final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // Compared by reference with what StreamInfo.empty() returns; that object and
                    // null both produce the plain title and an empty stream section.
                    if (info != null && info != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A song title from the stream goes on its own line, below a blank line
                        // under the track title.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine +
                                    newLine +
                                    info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Non-zero status reads as online, followed by lines for current and
                        // unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast =
                                getString(info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                newLine +
                                getString(
                                        R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                newLine +
                                getString(
                                        R.string.metadata_peak_listeners,
                                        info.peakListeners) +
                                newLine +
                                getString(
                                        R.string.metadata_max_listeners,
                                        info.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on the service and on the list, stores its name under REPEAT_MODE in a shared
     * preference file, and shows msg only when it is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences(
                "cloud.torviria.minchawitahfid.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no colour was found, so the previous colour is kept.
        if (color != -1) {
            swatchColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that holds the recycler, title and time views this class looks up by
        // id.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The one listener serves both buttons and tells them apart by the which argument; backing out
     * of the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String msg,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(clickListener)
                .setNegativeButton(clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The message is kept in statusText, so it is saved and shown again after recreation.
     */
    private void setStatusText(String msg) {
        statusText = msg;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }

    /**
     * Checks in order that storage is mounted, that a playlist exists and that the index gives an
     * item. Live streams are refused, and so is a ringtone on a device without telephony.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the type, and its
     * result broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String fmt = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, fmt,
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("cloud.torviria.minchawitahfid.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("cloud.torviria.minchawitahfid.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("cloud.torviria.minchawitahfid.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            String fmt = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, fmt, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Decodes the entries built by onCreateTrackContextMenu: the item id is the track index and
     * the group id the action. An id of -1 and any unknown group go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 only records the item and shows the progress dialog; onPrepareDialog then starts
        // the lookup for it.
        if (groupId == 6) {

            // Track Info
            if (playlist != null) {
                AudioItem selItem = playlist.getItem(trackIndex);
                if (selItem != null) {
                    trackInfoItem = selItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }

            return true;
        }

        switch (groupId) {
            case 1:
                // Groups 1 to 3 share one pattern: with write-settings access the request goes
                // straight to the storage permission step, otherwise the settings screen is
                // requested first.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent intentShare = null;

                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(trackIndex);
                        if (selItem != null) {
                            String text = describeTrack(selItem);
                            if (text.length() == 0) {

                                // Get a localized generic message
                                text = getString(R.string.listening_to,
                                        ActivityIdentity.getName(this, activityId));
                            }
                            intentShare = new Intent(Intent.ACTION_SEND);
                            intentShare.setType("text/plain");
                            intentShare.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intentShare != null) {
                        startActivity(intentShare);
                    }
                }
                break;

            case 11:

                // Download and play the selected track
                if (playlist != null) {
                    AudioItem selItem = playlist.getItem(trackIndex);
                    if (selItem != null && selItem.isRemote() && !selItem.type.isLiveStream()) {
                        // A fresh request code keeps this track's play intent apart from one built
                        // for another download.
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent playIntent = buildPlayPendingIntent(this,
                                playlist, trackIndex, selItem.title, requestCode);
                        if (playIntent != null) {
                            // With the service bound the call is direct; otherwise a DOWNLOAD
                            // intent carries the same uri, auto-play flag and play intent to the
                            // service.
                            if (cacheService != null) {
                                cacheService.startDownload(selItem.uri, false,
                                        true, playIntent);
                            }
                            else {
                                Intent intent = new Intent(
                                        "cloud.torviria.minchawitahfid.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("cloud.torviria.minchawitahfid.extra.FROM_URI",
                                        selItem.uri);
                                intent.putExtra("cloud.torviria.minchawitahfid.extra.AUTOPLAY", true);
                                intent.putExtra("cloud.torviria.minchawitahfid.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem curItem = playlist.getItem(trackIndex);
                    // Live streams and local tracks are skipped, since only remote recorded files
                    // can be downloaded.
                    if (curItem != null && curItem.isRemote() && !curItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("cloud.torviria.minchawitahfid.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("cloud.torviria.minchawitahfid.extra.FROM_URI",
                                    curItem.uri);
                            intent.putExtra("cloud.torviria.minchawitahfid.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            cacheService.startDownload(curItem.uri,
                                    false);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem curItem = playlist.getItem(trackIndex);
                        if (curItem != null) {
                            cacheService.cancelDownload(curItem.uri);
                        }
                    }
                }
                break;

            // Stream and play both run through playTrack, which resumes from any saved cache
            // progress.
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop are sent only when the service is playing this list with this track
            // selected, so an entry from a stale menu does nothing.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.hasSameId(audioService.getPlaylist()) &&
                        playlist.isCurrent(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    Intent intentPause = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intentPause);
                }
                break;

            case 17:
                if (audioService != null && playlist != null &&
                        playlist.hasSameId(audioService.getPlaylist()) &&
                        playlist.isCurrent(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    Intent intentStop = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intentStop);
                }
                break;

            // For the playing track it seeks the player to 0 and clears the saved progress; for
            // any other track only the saved progress is cleared, which needs the cache service.
            // The rows redraw when progress was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;

                    if (playlist.hasSameId(audioService.getPlaylist()) &&
                            playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);

                        // Remove any saved progress for this track
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        progressReset = true;
                    }
                    else if (cacheService != null) {

                        // Remove any saved progress for this track
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        progressReset = true;
                    }

                    if (progressReset) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy, directly through the bound service or with a DELETE intent
            // when it is not bound; the DELETED broadcast then shows the toast.
            case 19:
                if (playlist != null) {
                    AudioItem curItem = playlist.getItem(trackIndex);
                    if (curItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("cloud.torviria.minchawitahfid.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("cloud.torviria.minchawitahfid.extra.FROM_URI",
                                    curItem.uri);
                            startService(intent);
                        }
                        else {
                            cacheService.deleteCacheFile(curItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

}
