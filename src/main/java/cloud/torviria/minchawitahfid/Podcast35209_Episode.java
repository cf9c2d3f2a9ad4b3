/*
 * Shows one podcast episode from a shared playlist and drives its playback through a bound
 * AudioService, while a bound AudioCacheService tracks each URI's download status and saved
 * listening position. onStart loads the playlist, shows the requested track, binds both services
 * and registers three local broadcast receivers. onStop saves the cache, unbinds both services and
 * unregisters the receivers, so the service fields can be null at many points, and the code checks
 * them before use. showTrack fills the text views and then reconciles the seek bar, the status
 * line and the menus with what the services report. Broadcasts about playback state, position,
 * track changes and downloads update the same views, but only when they concern the episode on
 * screen.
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

public class Podcast35209_Episode extends AndromoActivity {

    /**
     * Stays -1 until onCreate resolves it through ActivityIdentity with this podcast's class name.
     * showTrack then uses it to build an identity string.
     */
    int podcastId = -1;

    /**
     * Index into playlist of the episode on screen, with -1 meaning none chosen yet. showTrack
     * assigns it only after confirming the item exists. onSaveInstanceState stores it under
     * "Track" so onStart can show the same episode after recreation.
     */
    private int trackIndex = -1;

    /**
     * With this false, onCreateOptionsMenu removes the share entry instead of promoting it to an
     * always-shown action.
     */
    private boolean showShareItem = false;

    /**
     * Decides how playTrack treats a remote track with no local copy. onStart reloads it from
     * PodcastPreferences each time, so STREAM only applies before the first start.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    /**
     * Static and defaulting to false. While it is false, onPrepareOptionsMenu hides the download,
     * cancel and delete items, and the context menu leaves out both download entries.
     */
    private static boolean autoDownloadEnabled;

    /**
     * The playlist that trackIndex indexes. When the bound service holds a playlist with the same
     * id, this field is replaced by the service's own instance, so current index and state are
     * shared with playback.
     */
    private Playlist playlist;
    /**
     * Captured from the inflated menu in onCreateOptionsMenu. They are null until the menu exists,
     * which is why every updater checks them before use.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Looked up lazily by hideDownloadProgress or the download receiver, because the view may sit
     * in the inflated controls stub.
     */
    private ProgressBar downloadProgress;
    /**
     * Main-thread handler that posts the delayed status revert after a cached file is deleted.
     */
    private final Handler uiHandler = new Handler();

    /**
     * View references found lazily through findViewById. onStop clears seekBar and statusText, so
     * they are found again on the next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Default tint for the controls until applyTintColor replaces it with the toolbar theme's text
     * color or a swatch color.
     */
    private int tintColor = 0xDFFFFFFF;
    private int headerColor;

    /**
     * audioServiceBound is true only between a successful onServiceConnected and a disconnect or
     * onStop. audioBindRequested blocks a second bindService while a bind is pending, and tells
     * onStop whether unbindService must be called.
     */
    private AudioService audioService;
    private boolean audioServiceBound;
    private boolean audioBindRequested;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Same bound/requested pair for the cache service. Unlike the audio pair, cacheServiceBound is
     * set even when the service reference resolves to null.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Flipped by statusBlinker on each tick so the current-time text alternates between visible
     * and invisible while paused.
     */
    private boolean statusVisible;

    /**
     * One listener instance of each kind, so updateControls can swap the buttons container's click
     * handler without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Assigns the field as a side effect. That is why callers test getSeekBar() and then use
     * seekBar directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is delegated to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        // Return true if this is a detail activity.
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast35209_activity_title);
    }

    /**
     * Start playing an audio track
     *
     * @param playerType how the track should be played if it is not cached
     */
    private void playTrack(PlayMode playerType) {

        // Nothing plays without a playlist and a valid index, so a tap before the playlist loads
        // is silently ignored.
        if (playlist == null) return;
        if (!playlist.isValidIndex(trackIndex)) return;

        int seekPos;
        CacheItem.CacheStatus status;

        // A bound service is handed this playlist, player type 2 and caching before any intent is
        // sent, so the TRACK_INDEX in the PLAY intent refers into this same playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
        }

        final AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;

        // Bundled assets and local files skip the cache lookup and play straight away from the
        // seek bar's position. That position is also stored as cache progress for the URI.
        if (item.isAsset() || item.isLocalFile()) {
            Intent intent = new Intent("cloud.torviria.minchawitahfid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("cloud.torviria.minchawitahfid.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("cloud.torviria.minchawitahfid.extra.PLAYER_TYPE", 2);
            seekPos = getSeekPosition();
            intent.putExtra("cloud.torviria.minchawitahfid.extra.SEEK_TO", seekPos);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekPos);
            }
            setStatusText(CacheItem.CacheStatus.PLAYING);
            startAndBindAudio(intent);
            return;
        }

        // Live streams match none of the branches and nothing happens. Remote non-live items need
        // the cache service to choose between a local copy, streaming and a download.
        if (!item.type.isLiveStream() && item.isRemote()) {
            if (audioCacheService != null) {
                if (audioCacheService.hasLocalCopy(item.uri)) {
                    Intent intent = new Intent("cloud.torviria.minchawitahfid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("cloud.torviria.minchawitahfid.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("cloud.torviria.minchawitahfid.extra.PLAYER_TYPE", 2);
                    seekPos = getSeekPosition();
                    intent.putExtra("cloud.torviria.minchawitahfid.extra.SEEK_TO", seekPos);
                    audioCacheService.setProgress(item.uri, seekPos);
                    // The label stays STREAMING only when the service is already streaming this
                    // same file, even though a local copy now exists. In every other case,
                    // including an unbound service, it reads PLAYING.
                    if (audioService == null || !isCurrentFile(audioService.getCurrentItem().uri) || !audioService.isStreaming()) {
                        status = CacheItem.CacheStatus.PLAYING;
                    }
                    else {
                        status = CacheItem.CacheStatus.STREAMING;
                    }

                    setStatusText(status);
                    startAndBindAudio(intent);
                }
                else {
                    // With no local copy, STREAM mode plays from the network. The label reads
                    // PLAYING only if the service is already playing this exact file from the
                    // cache.
                    if (playerType == PlayMode.STREAM) {
                        Intent intent = new Intent("cloud.torviria.minchawitahfid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("cloud.torviria.minchawitahfid.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("cloud.torviria.minchawitahfid.extra.PLAYER_TYPE", 2);
                        seekPos = getSeekPosition();
                        intent.putExtra("cloud.torviria.minchawitahfid.extra.SEEK_TO", seekPos);
                        audioCacheService.setProgress(item.uri, seekPos);
                        if (audioService == null || !isCurrentFile(audioService.getCurrentItem().uri) || !audioService.isPlayingCached()) {
                            status = CacheItem.CacheStatus.STREAMING;
                        }
                        else {
                            status = CacheItem.CacheStatus.PLAYING;
                        }

                        setStatusText(status);
                        startAndBindAudio(intent);
                    }
                    else if (isDownloadable(item.uri)) {
                        String filename = item.uri;
                        if (filename != null && filename.length() > 0) {
                            if (StorageUtils.isStorageAvailable()) {
                                seekPos = getSeekPosition();
                                audioCacheService.setProgress(item.uri, seekPos);
                                // A false return from startDownload means the request was refused,
                                // and the user is told through a long toast.
                                if (!audioCacheService.startDownload(filename, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            else {
                // Reached only when the cache service is not bound yet, so remote episodes cannot
                // be played or downloaded from here at that moment.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The service is started before binding so it keeps running after this screen unbinds. When
     * already bound, onServiceConnected will not fire again, so the progress display is refreshed
     * directly.
     */
    private void startAndBindAudio(Intent intent) {

        startService(intent);

        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateProgressDisplay();
        }
    }

    /**
     * Null or empty names never match. getCurrentFile returns "" when no track is shown, and an
     * empty name is rejected before the comparison, so broadcasts cannot match a missing track.
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
    }

    /**
     * These status helpers return false whenever the cache service is unbound, so the menus built
     * from them hide download actions until it connects.
     */
    private boolean isQueuedOrDownloading(String filename) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus cacheItemStatus = audioCacheService.getStatus(filename);
        return cacheItemStatus == CacheItem.CacheStatus.QUEUED || cacheItemStatus == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isDownloading(String filename) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus cacheItemStatus = audioCacheService.getStatus(filename);
        return cacheItemStatus == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * True for every status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE, PAUSED,
     * CANCELLED, ERROR and STREAMING all allow a download.
     */
    private boolean isDownloadable(String filename) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus cacheItemStatus = audioCacheService.getStatus(filename);
        return cacheItemStatus != CacheItem.CacheStatus.QUEUED
                && cacheItemStatus != CacheItem.CacheStatus.DOWNLOADING
                && cacheItemStatus != CacheItem.CacheStatus.DOWNLOADED
                && cacheItemStatus != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * NONE stands in for the status whenever the cache service is not bound.
     */
    private CacheItem.CacheStatus getCacheItemStatus(String filename) {
        if (audioCacheService != null)
            return audioCacheService.getStatus(filename);
        else
            return CacheItem.CacheStatus.NONE;
    }

    /**
     * Only checks that the service holds this playlist (matched by id) and sits on this index, not
     * that audio is sounding. Callers add isPlaying or isPaused when they need that.
     */
    private boolean isThisTrackPlaying() {
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Same playlist test without the index, so it is true while the service plays any episode of
     * this podcast.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Compares against the playlist's own current index, which follows the service only once this
     * field holds the service's shared instance.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Returns milliseconds, because seek bar max is set from durations in milliseconds. Returns 0
     * when no seek bar is found.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        else
            return 0;
    }

    /**
     * Uses the same test as isThisTrackPlaying. PAUSED is written to the cache before the PAUSE
     * intent goes out, so the saved status does not wait for the service's broadcast.
     */
    private void pausePlayback() {

        boolean onThisTrack = audioService != null && playlist != null
                && playlist.hasSameId(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

        if (onThisTrack) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }

            Intent intent = new Intent("cloud.torviria.minchawitahfid.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns "" rather than null when there is no playlist or item, so string comparisons against
     * it are null-free.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem currentAudioItem = playlist.getItem(trackIndex);
            if (currentAudioItem != null)
                return currentAudioItem.uri;
        }

        return "";
    }

    /**
     * Unlike getSeekBar this lookup does not return early, and the time text is reset even when no
     * seek bar is found.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Leaves the status line untouched while the cache service is unbound.
     */
    private void updateStatusFor(String fileName) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileName);
            setStatusText(cacheStatus);
        }
    }

    /**
     * Restore the seek bar to the position saved in the cache for the given file (if any).
     *
     * @param filename the filename to check
     */
    private void restoreCacheProgress(String filename) {
        // Only positive saved positions are applied. A saved 0, or no entry, leaves the seek bar
        // where it was. A saved 95000 sets progress to 95000 ms.
        if (audioCacheService != null) {
            final int audioProgress = audioCacheService.getProgress(filename);
            if (audioProgress > 0 && getSeekBar() != null) {
                seekBar.setProgress(audioProgress);
                setCurrentTime(TimeFormatter.formatMillis(audioProgress));
            }
        }
    }

    /**
     * Re-finds the seek bar on every call because onStop clears the field. Does nothing until the
     * audio service is bound. The position comes from the live service when it is prepared on this
     * track, and otherwise from the cache's saved progress.
     */
    private void updateProgressDisplay() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean playListIsPlaying = playlist != null && playlist.hasSameId(audioService.getPlaylist());
            boolean trackMatches = playListIsPlaying && audioService.currentTrackIndex == trackIndex;

            // Duration is read only once the player is prepared. Max is set before progress so a
            // position past the old max is not clamped.
            if (audioService.isPrepared() && trackMatches) {
                seekBar.setMax(audioService.getDuration());
                int audioProgress = audioService.getPosition();
                String timeText;
                if (audioProgress > 0) {
                    seekBar.setProgress(audioProgress);
                    timeText = TimeFormatter.formatMillis(audioProgress);
                }
                else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);

                int duration = audioService.getDuration();
                timeText = (duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
                setTotalTime(timeText);

                // One-second polling starts only while audio is actually playing. progressUpdater
                // then reposts itself.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
            else {
                AudioItem currentAudioItem = null;
                if (playlist != null) currentAudioItem = playlist.getItem(trackIndex);
                // Not on this track or not prepared: shows the saved cache progress for the
                // displayed item instead of a live position.
                if (audioCacheService != null && currentAudioItem != null) {
                    final int audioProgress = audioCacheService.getProgress(currentAudioItem.uri);
                    String timeText;
                    if (audioProgress > 0) {
                        seekBar.setProgress(audioProgress);
                        timeText = TimeFormatter.formatMillis(audioProgress);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                }
                else {
                    // With no cache data the bar goes to 0, but the current-time text keeps
                    // whatever it showed before.
                    seekBar.setProgress(0);
                }
            }

            // The listener is replaced on every call. A user drag seeks the service only when it
            // is on this track, but progress is stored in the cache either way, so a spot picked
            // before pressing play is what getSeekPosition sends next.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean playListIsPlaying = playlist != null && playlist.hasSameId(audioService.getPlaylist());
                        boolean trackMatches = playListIsPlaying && audioService.currentTrackIndex == trackIndex;

                        if (trackMatches) {
                            audioService.seekTo(progress);
                        }

                        String position = TimeFormatter.formatMillis(progress);
                        setCurrentTime(position);

                        if (audioCacheService != null) {
                            // Update the cache manager
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // updateControls takes the inverse of showPlayButton, so
            // the pause button appears only while the service is actually playing this track of
            // this playlist.
            boolean showPlayButton = (!audioService.isPlaying() || !(playlist != null && playlist.hasSameId(audioService
                    .getPlaylist())) || audioService.currentTrackIndex != trackIndex);
            updateControls(!showPlayButton);
        }
    }

    /**
     * An index whose item is missing is ignored, leaving trackIndex and all views unchanged.
     */
    private void showTrack(int requestedTrackIndex) {

        if (playlist == null) return;

        final AudioItem item = playlist.getItem(requestedTrackIndex);
        if (item == null) return;

        trackIndex = requestedTrackIndex;

        String title = item.title;
        String description = item.description;

        // Show the relative date, or the raw date string when it can't be parsed

        String date = "";
        // A parsable date is shown relative to now at minute resolution with abbreviated units and
        // month. An unparsable one is shown as the raw string.
        if (item.date != null && item.date.length() > 0) {
            final Date pubDate = DateParser.parse(item.date);
            Date currentDate = new Date();

            if (pubDate != null) {
                // Get the relative time string
                date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), currentDate.getTime(),
                        DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else {
                // Use the item.pubDate string as a fallback
                date = item.date;
            }
        }

        TextView text;

        text = (TextView) findViewById(R.id.title_text);
        if (text != null) text.setText(title);

        // Show the track index of the track
        text = (TextView) findViewById(R.id.track_text);
        // For example, trackIndex 2 in a 10-item playlist formats x_of_y with 3 and 10, because
        // the index is zero-based.
        if (trackIndex != -1 && playlist != null) {
            String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

            if (text != null) {
                text.setText(trackText);
                text.setVisibility(View.VISIBLE);
            }
        }
        else if (text != null)
            text.setVisibility(View.GONE);

        text = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (text != null) {
                text.setText(date);
                text.setVisibility(View.VISIBLE);
            }
        }
        else if (text != null)
            text.setVisibility(View.GONE);

        text = (TextView) findViewById(R.id.description_text);
        if (text != null) {
            // Only null falls back to the no-description string. An empty description is set as
            // is.
            text.setText(description == null ? getString(R.string.no_description) : description);
        }

        TextView headingText = (TextView) findViewById(R.id.artist_heading);
        View divider = findViewById(R.id.artist_line);
        text = (TextView) findViewById(R.id.artist_text);

        String artist = item.artist;
        // The artist heading, divider and text are shown or hidden together, so no empty artist
        // section appears.
        if (artist != null && artist.length() > 0) {
            if (headingText != null) headingText.setVisibility(View.VISIBLE);
            if (divider != null) divider.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(artist);
                text.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (headingText != null) headingText.setVisibility(View.GONE);
            if (divider != null) divider.setVisibility(View.GONE);
            if (text != null) text.setVisibility(View.GONE);
        }

        // The progress bar stays visible only while this item is DOWNLOADING, so switching to
        // another episode hides a bar left over from a different download.
        updateStatusFor(item.uri);

        // If the current CacheItem is not DOWNLOADING, make sure the download progress bar is hidden
        if (getCacheItemStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        // The item duration is in seconds. 1800 shows as the total time and sets the seek bar max
        // to 1800000 ms, matching the millisecond positions the service reports.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null)
                seekBar.setMax(item.duration * 1000);
        }

        // Restored once the max is set, so a saved position beyond the old max isn't clamped.
        restoreCacheProgress(item.uri);

        // syncWithService runs last, so live playback state overrides the cached status written by
        // updateStatusFor above.
        updateGotoItem();
        updateDownloadMenu();
        syncWithService();

        getActivityTitleForAnalytics();
        String currentActivityIdentity =
                "Podcast (" + ActivityIdentity.getName(this, podcastId) + ")";
    }

    /**
     * Shown only while the service plays this playlist on some other episode. The menu is
     * invalidated only when visibility actually changes.
     */
    private void updateGotoItem() {
        if (gotoTrackItem == null)
            return;

        boolean newVisible = false;
        if (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack()) {
            newVisible = true;
        }

        if (gotoTrackItem.isVisible() != newVisible) {
            gotoTrackItem.setVisible(newVisible);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * The download actions apply only to remote items with no local copy. Each item's visibility
     * is changed only when it differs, and the menu is invalidated once at the end if anything
     * changed.
     */
    private void updateDownloadMenu() {
        boolean needInvalidate = false;

        if (audioCacheService != null && playlist != null) {
            boolean newVisible = false;
            String currentFile = getCurrentFile();

            AudioItem currentAudioItem = playlist.getItem(trackIndex);
            if (currentAudioItem != null && currentAudioItem.isRemote()) {
                if (!audioCacheService.hasLocalCopy(currentFile))
                    newVisible = true;
            }

            if (downloadItem != null) {
                boolean visible = newVisible && isDownloadable(currentFile);
                if (downloadItem.isVisible() != visible) {
                    downloadItem.setVisible(visible);
                    needInvalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                // Cancel is offered here only while DOWNLOADING, whereas onPrepareOptionsMenu also
                // offers it for QUEUED.
                boolean visible = newVisible && isDownloading(currentFile);
                if (cancelDownloadItem.isVisible() != visible) {
                    cancelDownloadItem.setVisible(visible);
                    needInvalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = newVisible && audioCacheService.hasLocalCopy(getCurrentFile());
                if (deleteItem.isVisible() != visible) {
                    deleteItem.setVisible(visible);
                    needInvalidate = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needInvalidate = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needInvalidate = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needInvalidate = true;
            }
        }

        if (needInvalidate)
            supportInvalidateOptionsMenu();
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * These setters find their view on first use and silently skip when the layout lacks it.
     */
    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) currentTimeText.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) totalTimeText.setText(time);
    }

    private void setStatusMessage(String message) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(message);
    }

    /**
     * STOPPED and READY blank the status line, and every other status shows the label the enum
     * supplies for this context.
     */
    private void setStatusText(CacheItem.CacheStatus cacheStatus) {

        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            if (cacheStatus == CacheItem.CacheStatus.STOPPED ||
                    cacheStatus == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            }
            else
                statusText.setText(cacheStatus.getLabel(this));
        }
    }

    /**
     * A value of -1 asks for the toolbar theme's text color. If the theme attribute is missing
     * (resource 0), tintColor keeps its previous value. The result tints the play and pause icons
     * with SRC_IN and colors five text views.
     */
    private void applyTintColor(int newColor) {
        if (newColor == -1) {
            int themeResource = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                Context themedContext = ThemeUtils.wrapTheme(this, themeResource);
                newColor = ThemeUtils.getTextColor(themedContext);
                tintColor = newColor;
            }
        }
        else {
            tintColor = newColor;
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView currentTimeTextView =
                ((TextView) findViewById(R.id.time_current));
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(tintColor);
        }

        TextView statusTextView =
                ((TextView) findViewById(R.id.status_text));
        if (statusTextView != null) {
            statusTextView.setTextColor(tintColor);
        }

        TextView totalTimeTextView =
                ((TextView) findViewById(R.id.time_total));
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(tintColor);
        }

        TextView trackTextView =
                ((TextView) findViewById(R.id.track_text));
        if (trackTextView != null) {
            trackTextView.setTextColor(tintColor);
        }

        TextView dateTextView =
                ((TextView) findViewById(R.id.date_text));
        if (dateTextView != null) {
            dateTextView.setTextColor(tintColor);
        }
    }

    /**
     * true shows pause, hides play, and makes a tap anywhere on the buttons container pause. false
     * does the reverse.
     */
    private void updateControls(boolean isPlaying) {

        // Make sure this ImageButton is correct, since we can have an ViewStub that might not be loaded yet
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    private void startStatusBlink() {
        if (statusBlinker != null)
            statusBlinker.start();
    }

    /**
     * Does nothing until currentTimeText has been found. When it does act, it forces the text
     * visible so a blink stopped mid-cycle cannot leave the time hidden.
     */
    private void stopStatusBlink() {
        if (statusBlinker != null && currentTimeText != null) {
            statusBlinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick sets the current-time visibility from statusVisible and then flips the flag, so
     * successive ticks alternate between shown and hidden.
     */
    private BlinkTimer statusBlinker =
            new BlinkTimer(new Runnable() {

                public void run() {
                    if (currentTimeText != null) {
                        currentTimeText.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                        statusVisible = !statusVisible;
                    }
                }
            });

    /**
     * Updates only while the service is playing or paused, and only moves the bar when the service
     * is on this track. It reposts only while playing, so pausing ends the loop after one final
     * update.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying()
                    || audioService.isPaused())) {
                boolean trackMatches = playlist != null && playlist.hasSameId(audioService.getPlaylist()) &&
                        audioService.currentTrackIndex == trackIndex;

                if (trackMatches) {
                    int audioProgress = audioService.getPosition();
                    if (audioProgress > 0) {
                        seekBar.setProgress(audioProgress);
                        setCurrentTime(TimeFormatter.formatMillis(audioProgress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    // Post again
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * Mirrors the service's state into the buttons and status line without checking which track
     * the service is on. It is called from showTrack after a track switch.
     */
    private void syncWithService() {
        if (audioService == null) return;

        updateControls(audioService.isPlaying());
        AudioService.PlaybackState audioState = audioService.getState();
        if (audioState == AudioService.PlaybackState.Playing) {
            updateProgressDisplay();
            stopStatusBlink();
            // The cache's own status, such as DOWNLOADED or STREAMING, wins over the generic
            // PLAYING label.
            setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
        }
        else if (audioState == AudioService.PlaybackState.Paused) {
            startStatusBlink();
            setStatusText(CacheItem.CacheStatus.PAUSED);
        }
        else if (audioState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopStatusBlink();
            setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
        }
        else if (audioState == AudioService.PlaybackState.Preparing) {
            // Preparing shows "buffering" only for a remote item with no local copy. Other items
            // keep their previous status text.
            stopStatusBlink();
            if (playlist != null) {
                AudioItem currentTrack = playlist.getItem(trackIndex);
                if (currentTrack != null) {
                    boolean isCached = false;
                    if (currentTrack.isRemote()) {
                        if (audioCacheService != null) {
                            isCached = audioCacheService.hasLocalCopy(currentTrack.uri);
                        }
                    }

                    if (currentTrack.isRemote() && !isCached) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * If the cache reports DOWNLOADING, that is returned. If it reports NONE or is unbound,
     * defaultStatus is returned instead.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String fileName, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus result;
        if (audioCacheService != null) {
            result = audioCacheService.getStatus(fileName);
        }
        else {
            result = CacheItem.CacheStatus.NONE;
        }

        if (result != CacheItem.CacheStatus.NONE) return result;

        return defaultStatus;
    }

    /**
     * An existing id is left alone, so building the context menu again does not duplicate entries.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResourceId) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleResourceId);
        }
    }

    final private class PlayClickListener implements View.OnClickListener {

        public void onClick(View v) {
            // Uses the preference-driven mode, unlike the context menu's stream entry, which
            // forces STREAM.
            playTrack(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    final private class PauseClickListener implements View.OnClickListener {

        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {

            // If the reference inside the binder is already empty, the connection is ignored and
            // audioServiceBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) {
                return;
            }

            audioServiceBound = true;
            // The progress display is refreshed before the playlists are reconciled, so it
            // compares against this screen's playlist as it stood on arrival.
            updateProgressDisplay();
            // See if the service is playing something that our activity needs to show
            if (playlist != null) {
                boolean attachPlayListToService = false;

                Playlist servicePlaylist = audioService.getPlaylist();
                // The service gets this playlist if it has none or an empty one. The screen adopts
                // the service's instance when the ids match. It replaces another podcast's
                // playlist only when that one is not preparing, playing or paused.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Need to attach to service
                    attachPlayListToService = true;
                }
                else if (playlist.hasSameId(servicePlaylist)) {
                    playlist = servicePlaylist;
                }
                else if (servicePlaylist.state != AudioService.PlaybackState.Preparing && servicePlaylist.state != AudioService.PlaybackState.Playing &&
                        servicePlaylist.state != AudioService.PlaybackState.Paused) {
                    // The service is not doing anything, so attach to it
                    attachPlayListToService = true;
                }

                if (attachPlayListToService) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Lets onPrepareOptionsMenu recompute the go-to-track item now that the service is
                // known.
                supportInvalidateOptionsMenu();

                // On returning to a paused episode that is the service's current item, the time
                // starts blinking straight away.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    // Blink the position of the paused track
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        startStatusBlink();
                    }
                }
            }
            else {
                // Without a playlist of its own, the screen adopts the service's playlist only
                // when the service uses player type 2 and the playlist's owner matches this class,
                // either by exact name or by containing its ownerId. It then shows the service's
                // current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.playerType == 2) {
                        String activityClassName = getClass().getName();
                        if (activityClassName.equals(servicePlaylist.ownerClassName) || activityClassName.contains(servicePlaylist.ownerId)) {
                            playlist = servicePlaylist;
                            // Shows the service's current episode, which also sets trackIndex.
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clears both fields so every service check falls back to its unbound path.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference that may already be empty, so the service field can be
            // null even though bound is set.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheServiceBound = true;

            if (audioCacheService != null) {
                // Selects the shared cache file and then merges this podcast's file into it.
                // onStart repeats the same pair when it finds the service still bound.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.mergeFile("Podcast35209_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);
                        // Try to restore the progress from the last time user played the episode
                        boolean showCachedProgress = true;
                        // A live position from the service wins. Saved progress is restored only
                        // when the service is not on this episode.
                        if (audioService != null) {
                            boolean playListIsPlaying = playlist.hasSameId(audioService.getPlaylist());
                            boolean trackMatches = playListIsPlaying && audioService.currentTrackIndex == trackIndex;
                            if (trackMatches) {
                                showCachedProgress = false;
                            }
                        }
                        if (showCachedProgress)
                            restoreCacheProgress(item.uri);
                    }

                    // Reached even when the item is missing, so the download items are hidden
                    // until a valid track is shown.
                    updateDownloadMenu();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Listen for broadcasts from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles state, position, track and error broadcasts. The now-playing text action it
            // is registered for falls through without effect.
            String action = intent.getAction();

            if ("cloud.torviria.minchawitahfid.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.STATE");
                int requestingPlayer = intent.getIntExtra("cloud.torviria.minchawitahfid.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("cloud.torviria.minchawitahfid.extra.CURRENT_ITEM");

                // Requires player type 2, and requires the broadcast item to equal the playlist's
                // current item at the index on screen. Anything else means other audio is playing,
                // so the seek bar resets and the play button returns.
                boolean isForThisTrack = requestingPlayer == 2 && playlist != null && item != null
                        && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem());

                if (isForThisTrack) {
                    // Enum valueOf throws if the STATE extra is missing or names no PlaybackState
                    // constant.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    updateControls(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateProgressDisplay();
                        stopStatusBlink();
                        String currentFile = getCurrentFile();
                        CacheItem.CacheStatus defaultStatus = CacheItem.CacheStatus.PLAYING;
                        CacheItem.CacheStatus cacheStatus = resolveCacheStatus(currentFile, defaultStatus);
                        setStatusText(cacheStatus);

                        if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                            // Re-evaluates the go-to-track item once this episode is confirmed
                            // playing.
                            updateGotoItem();
                        }
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused) {
                        startStatusBlink();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopStatusBlink();
                        String currentFile = getCurrentFile();
                        CacheItem.CacheStatus defaultStatus = CacheItem.CacheStatus.STOPPED;
                        CacheItem.CacheStatus cacheStatus = resolveCacheStatus(currentFile, defaultStatus);
                        setStatusText(cacheStatus);
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopStatusBlink();
                        if (playlist != null) {
                            AudioItem currentTrack = playlist.getItem(trackIndex);
                            if (currentTrack != null) {
                                boolean isCached = false;
                                if (currentTrack.isRemote()) {
                                    if (audioCacheService != null) {
                                        isCached = audioCacheService.hasLocalCopy(currentTrack.uri);
                                    }
                                }

                                if (currentTrack.isRemote() && !isCached) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }
                else {
                    resetSeekBar();
                    updateControls(false);
                    stopStatusBlink();
                }
            }
            else if ("cloud.torviria.minchawitahfid.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FILE");
                // Only the shown file is handled: the seek bar and time follow the service, and
                // the same position is saved as cache progress.
                if (isCurrentFile(fileName)) {
                    int seekPosition = intent.getIntExtra("cloud.torviria.minchawitahfid.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, seekPosition);
                    }
                }
            }
            else if ("cloud.torviria.minchawitahfid.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("cloud.torviria.minchawitahfid.extra.TRACK_INDEX", -1);
                // The local trackIndex shadows the field, hence the qualified comparison. On a
                // change the screen follows the service to its new episode.
                if (trackIndex != Podcast35209_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }
            }
            else if ("cloud.torviria.minchawitahfid.broadcast.ERROR".equals(action)) {
                // Handle error
                if (audioService != null) {
                    // Error status is shown only while the audio service is bound.
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Listen for broadcasts from the file downloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Progress for the shown file only. With a known total, the text reads bytes of total
            // and the bar counts kilobytes. The bar hides once downloaded kilobytes reach the
            // total.
            if ("cloud.torviria.minchawitahfid.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Update an indication of download progress
                String fileName = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentFile())) {
                        long progressBytes = intent.getLongExtra("cloud.torviria.minchawitahfid.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("cloud.torviria.minchawitahfid.extra.TOTAL_BYTES", 0);
                        if (totalBytes > 0) {
                            String statusText = TimeFormatter
                                    .formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(statusText);

                            int kilobytesDownloaded = TimeFormatter.toKilobytes(progressBytes);
                            int totalKilobytes = TimeFormatter.toKilobytes(totalBytes);

                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalKilobytes);
                                downloadProgress.setProgress(kilobytesDownloaded);

                                // Hide the download progress bar when the download is complete
                                downloadProgress.setVisibility((kilobytesDownloaded < totalKilobytes ? View.VISIBLE : View.GONE));
                            }
                        }
                        else {
                            // A total of 0 means the size is unknown, so only the byte count is
                            // shown and the bar is left as it was.
                            String statusText = TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(statusText);
                        }

                        // Refreshed on every progress tick so cancel and download stay in step
                        // with the cache status.
                        updateDownloadMenu();
                    }
                }
            }
            else if ("cloud.torviria.minchawitahfid.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Show an indication that the download was canceled
                String fileName = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentFile())) {

                        // A cancelled download of the shown file clears the bar and restores the
                        // download items.
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenu();
                    }
                }
            }
            else if ("cloud.torviria.minchawitahfid.FileDownloader.broadcast.ERROR".equals(action)) {
                // Show an indication download error
                String fileName = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.ERROR_MESSAGE");
                        // A non-empty message from the downloader is wrapped in the error_message
                        // format. Otherwise the generic ERROR label is shown.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            String statusText = context.getString(R.string.error_message, errorMessage);
                            setStatusMessage(statusText);
                        }
                        else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }

                        hideDownloadProgress();
                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    /**
     * Listen for broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;

            if ("cloud.torviria.minchawitahfid.AudioCache.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FILENAME");
                if (fileName != null) {
                    // Only the two cache files this screen selects cause a menu refresh. Loads of
                    // other cache files are ignored.
                    boolean shouldUpdate =
                            fileName.equals("audio_cache.dat") ||
                                    fileName.equals("Podcast35209_cache.dat");
                    if (shouldUpdate) {
                        updateDownloadMenu();
                    }
                }
            }
            else if ("cloud.torviria.minchawitahfid.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A download of the shown file starting means cancel should appear and download
                // disappear.
                fileName = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentFile())) {
                        updateDownloadMenu();
                    }
                }
            }
            else if ("cloud.torviria.minchawitahfid.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "cloud.torviria.minchawitahfid.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished or already-cached download of the shown file hides the bar, refreshes
                // the menu and shows DOWNLOADED before the cache entry is written.
                fileName = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateDownloadMenu();
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                        // The service's current position is stored together with the DOWNLOADED
                        // status so listening progress is kept. -1 means the service is not on this
                        // track, and then only the status is written.
                        if (audioCacheService != null && playlist != null) {
                            int seekPosition = -1;
                            if (isThisTrackPlaying()) {
                                seekPosition = audioService.getPosition();
                            }
                            if (seekPosition != -1) {
                                audioCacheService.setProgressWithStatus(fileName, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
                            }
                            else {
                                audioCacheService.setStatus(fileName, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("cloud.torviria.minchawitahfid.AudioCache.broadcast.DELETED".equals(action)) {
                // The shown file's deletion message is held for 4.5 s. The delayed task then
                // restores the status from the service's state or the cache. If both services are
                // gone by then, only the menu refresh runs, which hides the download items.
                fileName = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentFile())) {
                        setStatusMessage(context.getString(R.string.status_deleted));

                        // 4.5 seconds
                        final long revertDelay = 4500;
                        if (uiHandler != null)
                            uiHandler.postDelayed(new Runnable() {
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheStatus.PLAYING);
                                        }
                                        else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheStatus.PAUSED);
                                        }
                                        else if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                    else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }

                                    updateDownloadMenu();
                                }
                            }, revertDelay);
                        // The toast appears at once, independent of the delayed revert above.
                        Toast.makeText(Podcast35209_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("cloud.torviria.minchawitahfid.AudioCache.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentFile())) {
                        // The cache service's cancel is handled like the downloader's, minus
                        // hiding the bar.
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateDownloadMenu();
                    }
                }
            }
            else if ("cloud.torviria.minchawitahfid.AudioCache.broadcast.ERROR".equals(action)) {
                // Show an indication download error
                fileName = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // Same message choice as the downloader's error branch, but the
                            // progress bar is left as it is.
                            String statusText = context.getString(R.string.error_message, errorMessage);
                            setStatusMessage(statusText);
                        }
                        else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }

                        updateDownloadMenu();
                    }
                }
            }
            else if ("cloud.torviria.minchawitahfid.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Applies any status the cache reports for the shown file. valueOf throws if the
                // name matches no CacheStatus constant.
                fileName = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FILE");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentFile())) {
                        String cacheStatusName =
                                intent.getStringExtra("cloud.torviria.minchawitahfid.extra.STATUS");
                        if (cacheStatusName != null) {
                            CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(cacheStatusName);
                            setStatusText(cacheStatus);
                            updateDownloadMenu();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is fetched here, before onStart registers the receivers with
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Include the music controls if necessary
        setToolbarTitle(R.string.Podcast35209_activity_title);
        // The episode controls are inflated from a stub, so the buttons below can only be found
        // after this.
        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View episodeView = musicControlsViewStub.inflate();
            if (episodeView == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // Play, pause and their container open the context menu on long-press, and get the click
        // listeners that updateControls later swaps.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolves the numeric id from this podcast's class name once per instance.
        if (podcastId == -1) {
            podcastId = ActivityIdentity.getId(this, "cloud.torviria.minchawitahfid.Podcast35209");
        }

        // Are we being restored?
        if (savedInstanceState != null) {
            // Get the previous track index
            trackIndex = savedInstanceState.getInt("Track");

            // The restored index is also what onStart shows once it has loaded the playlist.
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            // Get intent data
            Intent intent = getIntent();
            if (intent != null) {
                int startingPosition = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast35209_PlaylistManager.getLoadedPlaylist();
                showTrack(startingPosition);
            }
        }

        // Requests the content ad into its layout slot. onDelayedAdLoad makes the same call again
        // later.
        ActivityTracker.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyTintColor(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist comes from the playlist manager, which holds the loaded instance shared
        // with the list screen.
        if (playlist == null)
            playlist = Podcast35209_PlaylistManager.getLoadedPlaylist();

        if (playlist != null) {
            // Show the track if we were supplied a track index
            int startingPosition = trackIndex;
            // An index already in use, whether restored or shown before, wins over the intent
            // extra. A stop and start therefore keeps the current episode.
            if (startingPosition != -1) {
                showTrack(startingPosition);
            }
            else {
                // Get intent data
                Intent intent = getIntent();
                if (intent != null) {
                    startingPosition = intent.getIntExtra("TRACK_INDEX", -1);
                    if (startingPosition != -1) {
                        showTrack(startingPosition);
                    }
                }
            }
        }

        // Re-read on every start so a change made on the preferences screen applies on return.
        playbackMode = PodcastPreferences.getPlayMode(this);

        // Binds with BIND_AUTO_CREATE but does not start the service here. playTrack starts it
        // when playback begins.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;

            Intent intent = new Intent("cloud.torviria.minchawitahfid.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("cloud.torviria.minchawitahfid.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound with BIND_IMPORTANT. If still bound, the
        // cache files are just reselected.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent intent = new Intent("cloud.torviria.minchawitahfid.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);

            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE |
                            Context.BIND_IMPORTANT);

        }
        else if (cacheServiceBound) {
            if (audioCacheService != null) {
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.mergeFile("Podcast35209_cache.dat");
            }
        }

        // onStop nulls each receiver, so each start registers exactly one of each kind.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.minchawitahfid.broadcast.STATE_CHANGED");
            filter.addAction("cloud.torviria.minchawitahfid.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("cloud.torviria.minchawitahfid.broadcast.POSITION_CHANGED");
            filter.addAction("cloud.torviria.minchawitahfid.broadcast.TRACK_CHANGED");
            filter.addAction("cloud.torviria.minchawitahfid.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.minchawitahfid.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("cloud.torviria.minchawitahfid.FileDownloader.broadcast.PROGRESS");
            filter.addAction("cloud.torviria.minchawitahfid.FileDownloader.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.minchawitahfid.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.minchawitahfid.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("cloud.torviria.minchawitahfid.AudioCache.broadcast.LOADED");
            filter.addAction("cloud.torviria.minchawitahfid.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("cloud.torviria.minchawitahfid.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("cloud.torviria.minchawitahfid.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("cloud.torviria.minchawitahfid.AudioCache.broadcast.DELETED");
            filter.addAction("cloud.torviria.minchawitahfid.AudioCache.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.minchawitahfid.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Acts only if the audio service is already bound. Otherwise onServiceConnected makes the
        // same call once binding completes.
        updateProgressDisplay();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving runs before the cache field is cleared below, so it still receives the bound
        // instance, or null if none.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinds only after a bind request. Resetting both flags lets the next onStart bind
        // again.
        if (audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared view references are found again lazily on their next use.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the track index
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // OPTIONS MENU

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These fields feed updateGotoItem, updateDownloadMenu and onPrepareOptionsMenu.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When enabled, share is forced onto the toolbar with its own icon. Otherwise it is
        // removed entirely.
        if (showShareItem) {

            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Delegates to the base activity's three-argument variant with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Go-to-track is shown when the service holds this playlist, the playlist has a current
        // index, and that index differs from the episode on screen.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean sameAsServicePlaylist = playlist.hasSameId(audioService.getPlaylist());
                int serviceTrackIndex = playlist.getCurrentIndex();
                boolean hasCurrentTrack = serviceTrackIndex != -1;
                boolean showsOtherTrack = serviceTrackIndex != trackIndex;

                gotoTrackItem.setVisible(sameAsServicePlaylist && hasCurrentTrack && showsOtherTrack);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Download items appear only when the static flag is set, the cache is bound and a
        // playlist is loaded. They cover remote items without a local copy.
        if (autoDownloadEnabled &&
                audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();

            boolean showItems = false;

            AudioItem currentAudioItem = playlist.getItem(trackIndex);
            if (currentAudioItem != null && currentAudioItem.isRemote()) {
                if (!audioCacheService.hasLocalCopy(currentFile))
                    showItems = true;
            }

            if (downloadItem != null) {
                downloadItem.setVisible(showItems && isDownloadable(currentFile));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(showItems && isQueuedOrDownloading(currentFile));
            }
            if (deleteItem != null) {
                boolean visible = showItems && audioCacheService.hasLocalCopy(getCurrentFile());
                deleteItem.setVisible(visible);
            }
        }
        else {
            // Hide them if downloads are disabled or the audio cache service is not ready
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

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;

        switch (item.getItemId()) {

            // Restarts the playlist's current item, not necessarily the one on screen. The seek
            // bar resets only if this screen shows that item. isPlaylistPlaying guarantees
            // audioService is not null here.
            case R.id.rewind:
                /**
                 * Menu item for restarting the current audio item
                 */
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) audioCacheService.setProgress(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null)
                        if (isThisTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                }
                return true;

            // The STOP intent is sent only while the service holds this podcast's playlist.
            case R.id.stop:
                /**
                 * Menu item for manually stopping playback
                 */
                if (isPlaylistPlaying()) {
                    intent = new Intent("cloud.torviria.minchawitahfid.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Jumps to the playlist's current index. A toast explains when there is no current
            // track or no playlist.
            case R.id.goto_current_track:
                /**
                 * Menu item for going to the currently-playing track
                 */
                if (playlist != null) {
                    int newTrackIndex = playlist.getCurrentIndex();
                    if (newTrackIndex != -1) {
                        showTrack(newTrackIndex);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }

                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            // Calls the bound cache directly, or else starts the cache service with a DOWNLOAD
            // intent carrying the URI and AUTOPLAY false.
            case R.id.download:

                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                }
                else {
                    intent = new Intent("cloud.torviria.minchawitahfid.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.torviria.minchawitahfid.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("cloud.torviria.minchawitahfid.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Cancelling needs the bound service. With no cache service bound the request is
            // dropped.
            case R.id.cancel_download:

                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            // Like download, deletes through the bound service or else sends a DELETE intent with
            // the URI.
            case R.id.delete:

                if (audioCacheService != null) {
                    audioCacheService.deleteCacheFile(getCurrentFile());
                }
                else {
                    intent = new Intent("cloud.torviria.minchawitahfid.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.torviria.minchawitahfid.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }

                return true;

            // Opens the preferences screen. The play mode chosen there is picked up again in
            // onStart.
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            // Builds "title (artist, album, date) uri", keeping only the parts present. For
            // example, a title and an artist plus a parsable date give "title (artist, date) uri".
            // Without a playlist, the activity title is shared instead.
            case R.id.share:

                String shareText = getTitle().toString();
                String title = "";

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        title = audioItem.title;
                        String artist;
                        String album;
                        String pubDate;
                        boolean haveArtist;
                        boolean haveAlbum;
                        boolean havePubDate;
                        artist = audioItem.artist;
                        album = audioItem.album;
                        pubDate = audioItem.date;

                        haveArtist = artist != null && artist.length() > 0;
                        haveAlbum = album != null && album.length() > 0;
                        havePubDate = pubDate != null && pubDate.length() > 0;

                        if (haveArtist || haveAlbum || havePubDate) {
                            title += " (";

                            if (haveArtist) {
                                title += artist;

                                if (haveAlbum)
                                    title += ", " + album;

                                if (havePubDate) {
                                    Date pDate = DateParser.parse(pubDate);
                                    if (pDate != null)
                                        title += ", " + DateUtils.formatDateTime(this, pDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (haveAlbum) {
                                title += album;
                                if (havePubDate) {
                                    Date pDate = DateParser.parse(pubDate);
                                    if (pDate != null)
                                        title += ", " + DateUtils.formatDateTime(this, pDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (havePubDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null)
                                    title += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }

                            title += ")";
                        }

                        title += " ";
                        title += audioItem.uri;
                    }
                    else {
                        title = "";
                    }
                    shareText = title;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                // The text is wrapped in the listening_to format and sent through a plain-text
                // ACTION_SEND intent.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));

                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // CONTEXT MENU

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // The header and entries are added only when a menu is supplied.
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Entries exist only with a bound cache and a playlist. Remote items without a local copy
        // get the download and stream choices, and other items get plain play, pause and stop.
        if (audioCacheService != null && playlist != null) {
            String currentFile;
            AudioItem currentAudioItem;
            boolean showItems;

            currentFile = getCurrentFile();
            currentAudioItem = playlist.getItem(trackIndex);
            showItems = false;
            if (currentAudioItem != null && currentAudioItem.isRemote()) {
                if (!audioCacheService.hasLocalCopy(currentFile))
                    showItems = true;
            }

            if (showItems) {
                boolean canStream = false;

                if (autoDownloadEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheStatus streamStatus = getCacheItemStatus(getCurrentFile());
                // Streaming is offered unless the item is already streaming, downloading,
                // downloaded, playing or paused.
                canStream = streamStatus != CacheItem.CacheStatus.STREAMING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                        && streamStatus != CacheItem.CacheStatus.PLAYING
                        && streamStatus != CacheItem.CacheStatus.PAUSED;

                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isThisTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isThisTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else {
                // With no service, isThisTrackPlaying is false, so the short-circuit adds play
                // without calling audioService.
                if (audioService == null) {
                    if (!isThisTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    if (!isThisTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isThisTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isThisTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind appears only when the seek bar shows a position past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete appears whenever a local copy of the shown file exists.
            if (audioCacheService.hasLocalCopy(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent intent;

        switch (item.getItemId()) {

            // 14 streams regardless of the preferred mode, while 15 uses it.
            case 14:
                playTrack(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;

            case 15:
                playTrack(playbackMode);
                getActivityTitleForAnalytics();
                return true;

            // 12 downloads without autoplay, through the bound service or an intent like the
            // options menu's.
            case 12:

                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                }
                else {
                    intent = new Intent("cloud.torviria.minchawitahfid.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.torviria.minchawitahfid.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("cloud.torviria.minchawitahfid.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // 11 builds a play PendingIntent for this episode with a fresh request code, so
            // separate requests get distinct PendingIntents. It is passed with the download
            // request, or as AUTOPLAY_INTENT when the service is unbound.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent autoPlayPendingIntent =
                                Podcast35209.buildPlayPendingIntent(Podcast35209_Episode.this, playlist,
                                        trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFile(), false, true, autoPlayPendingIntent);
                        }
                        else {
                            intent = new Intent("cloud.torviria.minchawitahfid.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("cloud.torviria.minchawitahfid.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("cloud.torviria.minchawitahfid.extra.AUTOPLAY", true);
                            intent.putExtra("cloud.torviria.minchawitahfid.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // 13 cancels only through a bound cache service.
            case 13:

                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            // 16 pauses only when the service is on this episode.
            case 16:

                if (isThisTrackPlaying()) {
                    pausePlayback();
                }

                return true;

            // 17 stops whichever episode of this playlist the service is playing.
            case 17:

                if (isPlaylistPlaying()) {
                    intent = new Intent("cloud.torviria.minchawitahfid.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // 18 mirrors the options-menu rewind.
            case 18:

                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) audioCacheService.setProgress(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null)
                        if (isThisTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                }
                return true;

            // 19 deletes the local copy, like the options-menu delete.
            case 19:

                if (audioCacheService != null) {
                    audioCacheService.deleteCacheFile(getCurrentFile());
                }
                else {
                    intent = new Intent("cloud.torviria.minchawitahfid.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.torviria.minchawitahfid.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(int themeFor, int newColor) {
        // -1 means no header color. Otherwise it is stored and painted on the controls and header
        // layouts, which are cast to LinearLayout.
        if (themeFor != -1) {
            headerColor = themeFor;
            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(headerColor);

            controlsLayout =
                    (LinearLayout) findViewById(R.id.episode_header);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(headerColor);
        }

        // Passing -1 through makes applyTintColor fall back to the toolbar theme's text color.
        applyTintColor(newColor);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        // The layout must contain the music_controls stub that onCreate inflates.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad once the base class signals delayed ad loading.
        super.onDelayedAdLoad();

        ActivityTracker.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null)
            return;

        // Replacing the intent means a later onStart that reads it sees the new extras.
        setIntent(intent);

        // The playlist is replaced only when the manager has one loaded, and a missing TRACK_INDEX
        // (-1) keeps the current episode.
        Playlist newPlaylist = Podcast35209_PlaylistManager.getLoadedPlaylist();
        if (newPlaylist != null)
            playlist = newPlaylist;

        int requestedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        if (requestedTrackIndex != -1)
            showTrack(requestedTrackIndex);
    }

}
