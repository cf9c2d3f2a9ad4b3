/*
 * Keeps an in-memory map of audio entries for one named cache file at a time and coordinates the
 * helper services that load, save, update and download for it. Requests arrive as start intents or
 * as direct calls from bound clients. Each helper's reply comes back as a local broadcast, which
 * one of four inner receivers turns into map changes and into this service's own broadcasts. A
 * static registry maps each cache filename to its map and outlives any one service instance.
 * loadingFilename and savingFilename block a repeat load or save of a file while one is running,
 * and lastChangeTime against lastSaveTime decides whether a save is needed. Each started download
 * raises a counter that keeps the service in the foreground with a progress notification until
 * matching finish, cancel or error replies lower it to zero.
 */
package cloud.torviria.minchawitahfid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import cloud.torviria.minchawitahfid.AudioCacheMap.DeleteListener;
import cloud.torviria.minchawitahfid.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
    implements AudioCacheController {
  /**
   * Passed as the first constructor argument of every map this class creates, and returned by
   * defaultCacheSize.
   */
  private static final int DEFAULT_SIZE = 1024;

  /**
   * Static, so entries survive onDestroy and a later instance can pick up maps by filename;
   * created lazily by registerCache and null until then, which findCache treats as no entry.
   */
  private static Map<String, AudioCacheMap> cacheRegistry;
  /**
   * Name of the cache file whose map is held in cache; the empty string means no file has been
   * chosen yet, and then switchFile merges the current map into the first file selected.
   */
  private String currentFilename = "";
  /**
   * Name of the file whose load loadFile started and that has not been answered yet; loadFile
   * skips a repeat request for it, and the loader receiver ignores cancel and error replies for
   * any other name.
   */
  private String loadingFilename;
  /**
   * Same role for saves: startSaving skips a repeat save of this name, and saver replies are acted
   * on only when their filename matches it.
   */
  private String savingFilename;
  /**
   * A file to load once the running save ends; each saver reply loads it if non-empty and then
   * clears it, and loadFile clears it when it starts that load itself.
   */
  private String pendingFilename = "";
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Count of downloads started through startDownload and not yet ended; when an ending takes it to
   * zero or below it is reset to 0, a save runs if anything changed, and the foreground
   * notification is removed.
   */
  private int activeDownloads;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Receives every status change after it has been broadcast, when non-null.
   */
  private StatusListener externalListener;
  /**
   * Wall-clock milliseconds of the last status change or load, and of the last save the saver
   * confirmed; hasPendingChanges compares the two.
   */
  private long lastChangeTime, lastSaveTime;

  /**
   * Source URIs of downloads in progress; created on first add and set back to null whenever the
   * last one is removed, so isPending can test for null first.
   */
  private Set<String> pendingDownloads;

  /**
   * Handed to every map this service creates or adopts; turns a map's report of a file deletion
   * into a DELETED broadcast, or into an error broadcast carrying the path.
   */
  private DeleteListener deleteListener = new DeleteListener() {
    @Override
    public void onDelete(String filename, String path, boolean result) {
      if (result) {
        broadcastDeleted(filename, path);
      } else {
        broadcastErrorMessage(
            filename, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * The current map; replaced by onCreate, selectCache and mergeCache, and set to null in
   * onDestroy, which is why every delegate method below checks it for null.
   */
  private AudioCacheMap cache = new AudioCacheMap(DEFAULT_SIZE, deleteListener);

  /**
   * Attached to the current map; each status change stamps lastChangeTime, which makes
   * hasPendingChanges true until a later save is confirmed, and is then broadcast.
   */
  private StatusListener statusListener = new StatusListener() {
    @Override
    public void onStatusChanged(String filename, CacheStatus status) {
      lastChangeTime = System.currentTimeMillis();
      broadcastStatusChange(filename, status);
      if (externalListener != null) {
        externalListener.onStatusChanged(filename, status);
      }
    }
  };

  /**
   * LocalBroadcastManager delivers only within this app's process; it is used both to receive
   * helper replies and to send this service's own events.
   */
  LocalBroadcastManager broadcastManager;

  /**
   * Raises the download count and shows the notification under the same id that PROGRESS updates
   * replace and stopForeground removes, so one notification serves all running downloads.
   */
  private void startForegroundNotification(Notification notification) {
    ++activeDownloads;
    startForeground(R.id.audio_download_notification, notification);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification channels are required from Android O on; this one uses the
                // audio_cache id that getNotificationBuilder posts to. Low importance with no
                // badge, lights or vibration keeps progress updates quiet, and the channel is
                // hidden on the lock screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel = new NotificationChannel(
          "audio_cache",
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setLockscreenVisibility(
          Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }
    // The field initializer runs once per instance and onDestroy sets cache to null, so a new map
    // is built here when none is usable; the status listener is attached in either case.
    if (cache == null || cache == AudioCacheMap.EMPTY) {
      cache = new AudioCacheMap(DEFAULT_SIZE, deleteListener);
    }
    cache.statusListener = statusListener;
    // Each receiver is registered at most once per instance; onDestroy unregisters it and sets the
    // field back to null.
    if (downloaderReceiver == null) {
      IntentFilter filter =
          new IntentFilter("cloud.torviria.minchawitahfid.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("cloud.torviria.minchawitahfid.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("cloud.torviria.minchawitahfid.FileDownloader.broadcast.PROGRESS");
      filter.addAction("cloud.torviria.minchawitahfid.FileDownloader.broadcast.CANCELLED");
      filter.addAction("cloud.torviria.minchawitahfid.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter filter =
          new IntentFilter("cloud.torviria.minchawitahfid.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("cloud.torviria.minchawitahfid.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("cloud.torviria.minchawitahfid.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, filter);
        savingFilename = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter filter =
          new IntentFilter("cloud.torviria.minchawitahfid.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("cloud.torviria.minchawitahfid.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("cloud.torviria.minchawitahfid.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("cloud.torviria.minchawitahfid.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFilename = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter filter =
          new IntentFilter("cloud.torviria.minchawitahfid.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("cloud.torviria.minchawitahfid.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("cloud.torviria.minchawitahfid.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Each action string selects one branch; an unknown action does nothing.
    String action = intent.getAction();
    if (action.equals("cloud.torviria.minchawitahfid.AudioCache.action.START")) {
      // nothing to do
    } else if (action.equals("cloud.torviria.minchawitahfid.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FILENAME");
      // An empty or missing FILENAME extra falls back to the current file, so SAVE_CACHE with no
      // extras saves the open cache; if both are empty, startSaving gets an empty or null name and
      // does nothing.
      if ((filename == null || filename.length() == 0)
          && currentFilename != null
          && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      // With ONLY_IF_CHANGED set, the save runs only when a status change or load came after the
      // last confirmed save; without it, only startSaving's own checks apply.
      if (!intent.getBooleanExtra("cloud.torviria.minchawitahfid.extra.ONLY_IF_CHANGED", false)
          || hasPendingChanges()) {
        saveCache(filename);
      }
    } else if (action.equals("cloud.torviria.minchawitahfid.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FILENAME");
      if ((filename == null || filename.length() == 0)
          && currentFilename != null
          && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      // loadFile ignores the request while the same file is already loading.
      loadFile(filename);
    } else if (action.equals("cloud.torviria.minchawitahfid.AudioCache.action.SET_ITEM")) {
      // nothing to do
    } else if (action.equals("cloud.torviria.minchawitahfid.AudioCache.action.DOWNLOAD")) {
      // The extras map one to one onto the four-argument startDownload; missing booleans default
      // to false and a missing autoplay intent arrives as null.
      startDownload(
          intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FROM_URI"),
          intent.getBooleanExtra("cloud.torviria.minchawitahfid.extra.OVERWRITE", false),
          intent.getBooleanExtra("cloud.torviria.minchawitahfid.extra.AUTOPLAY", false),
          intent.getParcelableExtra(
              "cloud.torviria.minchawitahfid.extra.AUTOPLAY_INTENT"));
    } else if (action.equals("cloud.torviria.minchawitahfid.AudioCache.action.DELETE")) {
      // The FROM_URI extra is the map key of the entry whose local file is deleted.
      deleteCacheFile(intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FROM_URI"));
    }
    // START_NOT_STICKY: if the system kills the service, it is not recreated until another start
    // intent arrives.
    return START_NOT_STICKY;
  }

  /**
   * Saves the current map under filename, which need not equal currentFilename.
   */
  private void saveCache(String filename) {
    startSaving(filename, cache);
  }

  /**
   * Makes filename's map current. With no registered map, a new one is registered, holding the
   * previous current map's entries with needsMerge, and a load is started for it. Otherwise the
   * listeners move onto the registered map, and with needsMerge the previous current map is merged
   * into it.
   */
  private void selectCache(String filename, boolean needsMerge) {
    AudioCacheMap map = findCache(filename);
    if (map == null) {
      AudioCacheMap previous = cache;
      cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
      if (needsMerge && previous != null) {
        cache.merge(previous);
      }
      cache.statusListener = statusListener;
      registerCache(filename, cache);
      loadFile(filename);
    } else {
      // A map taken from the registry may have had its listeners cleared by an earlier instance's
      // onDestroy, so both are attached again here.
      map.deleteListener = deleteListener;
      map.statusListener = statusListener;
      // The map != cache test stops a map from merging into itself when the current map is already
      // registered under filename.
      if (needsMerge && cache != null && map != cache) {
        map.merge(cache);
      }
      cache = map;
    }
    currentFilename = filename;
  }

  @Override
  public void onDestroy() {
    // Receivers are removed first, so replies from helpers started earlier or by saveIfChanged
    // below no longer reach this instance, and lastSaveTime is not updated for that final save.
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Saves under currentFilename if anything changed since the last confirmed save; startSaving
    // also puts the map into the static registry, where it stays after this instance is gone.
    saveIfChanged();
    if (cache != null) {
      // The map can live on in the registry, so its listeners are cleared to stop it calling back
      // into this destroyed service; selectCache and mergeCache attach new ones when a later
      // instance adopts it.
      cache.statusListener = null;
      cache.deleteListener = null;
    }
    cache = null;
    super.onDestroy();
  }

  private void saveIfChanged() {
    if (hasPendingChanges()) {
      startSaving(currentFilename, cache);
    }
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind, not onBind, when clients bind again after all
    // of them unbound.
    return true;
  }

  private void broadcastStatusChange(String file, CacheStatus status) {
    Intent intent;
    intent = new Intent();
    intent.setAction("cloud.torviria.minchawitahfid.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status travels as its enum constant name, not as the enum value.
    intent.putExtra("cloud.torviria.minchawitahfid.extra.STATUS", status.name());
    intent.putExtra("cloud.torviria.minchawitahfid.extra.FILE", file);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sent by startDownload when a local copy already exists, in place of starting the downloader.
   */
  private void broadcastAlreadyInCache(String from, String to) {
    Intent intent;
    intent = new Intent();
    intent.setAction("cloud.torviria.minchawitahfid.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("cloud.torviria.minchawitahfid.extra.FROM_URI", from);
    intent.putExtra("cloud.torviria.minchawitahfid.extra.TO_PATH", to);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * An error with no message carries only an empty FILE extra, whereas broadcastErrorMessage puts
   * the message and the source under FROM_URI; both use the same ERROR action.
   */
  final void broadcastError() {
    Intent intent;

    intent = new Intent();
    intent.setAction("cloud.torviria.minchawitahfid.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("cloud.torviria.minchawitahfid.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastErrorMessage(String filename, String message) {
    Intent intent;

    intent = new Intent();
    intent.setAction("cloud.torviria.minchawitahfid.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("cloud.torviria.minchawitahfid.extra.ERROR_MESSAGE", message);
    intent.putExtra("cloud.torviria.minchawitahfid.extra.FROM_URI", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sent after a normal load or a merge load has been applied to the maps.
   */
  final void broadcastLoaded(String filename) {
    Intent intent;

    intent = new Intent();
    intent.setAction("cloud.torviria.minchawitahfid.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("cloud.torviria.minchawitahfid.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * True only when a change is strictly later than the last confirmed save: a change at 1500 ms
   * with a save confirmed at 2000 ms gives false, and a further change at 2100 ms gives true. Both
   * start at 0, so a fresh instance reports no changes.
   */
  private boolean hasPendingChanges() {
    return lastChangeTime > lastSaveTime;
  }

  final void broadcastDeleted(String from, String to) {
    Intent intent;

    intent = new Intent();
    intent.setAction("cloud.torviria.minchawitahfid.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("cloud.torviria.minchawitahfid.extra.FROM_URI", from);
    intent.putExtra("cloud.torviria.minchawitahfid.extra.TO_PATH", to);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sent when the saver or the loader reports that the file being saved or loaded was cancelled.
   */
  final void broadcastCancelled(String filename) {
    Intent intent;

    intent = new Intent();
    intent.setAction("cloud.torviria.minchawitahfid.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("cloud.torviria.minchawitahfid.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Built once and reused, so each PROGRESS update changes only text and progress; it posts to the
   * audio_cache channel created in onCreate and alerts only once.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(
                                              getApplicationContext(), "audio_cache")
                                .setContentTitle(getString(R.string.status_downloading))
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .setSmallIcon(android.R.drawable.stat_sys_download)
                                .setTicker("")
                                .setOnlyAlertOnce(true)
                                .setOngoing(true)
                                .setShowWhen(false);
    }
    return notificationBuilder;
  }

  // Returns the part of the path after the last '/' (or '\' if there is none).
  private static String getFileName(String path) {
    if (path == null) {
      return "";
    }
    int index = path.lastIndexOf('/');
    if (index < 0) {
      index = path.lastIndexOf('\\');
    }
    // A trailing separator leaves an empty name, so "dir/" gives "". Backslashes are searched only
    // when there is no forward slash at all, so "a\b/c" gives "c".
    if (index >= 0) {
      path = path.substring(index + 1);
    }
    return path;
  }

  private void startSaving(String filename, AudioCacheMap cache) {
    Intent intent;

    // Skips an empty name, a null map and a repeat save of the file already being saved; a save of
    // a different file while one runs still starts and replaces savingFilename, so only the newer
    // save's replies are acted on.
    if (filename != null
        && filename.length() > 0
        && cache != null
        && !filename.equals(savingFilename)) {
      intent = new Intent(this, AudioCacheSaver.class);
      // The saver's intent carries only the filename, and the map is placed in the static registry
      // under that name just before the saver starts.
      registerCache(filename, cache);
      intent.putExtra("cloud.torviria.minchawitahfid.extra.FILENAME", filename);
      savingFilename = filename;
      // startForegroundService lets the saver be started while the app is in the background on
      // Android O and later, as long as the saver then calls startForeground.
      ContextCompat.startForegroundService(this, intent);
    }
  }

  final void loadFile(String filename) {
    Intent intent;

    // Same duplicate guard as startSaving, on loadingFilename; the loader runs as an ordinary
    // started service.
    if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
      intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("cloud.torviria.minchawitahfid.extra.FILENAME", filename);
      loadingFilename = filename;
      startService(intent);
      // A direct load of the file queued in pendingFilename makes the queued load unnecessary.
      if (filename.equals(pendingFilename)) {
        pendingFilename = "";
      }
    }
  }
  final void broadcastDownloaded(String from, String to) {
    Intent intent;

    intent = new Intent();
    intent.setAction("cloud.torviria.minchawitahfid.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("cloud.torviria.minchawitahfid.extra.FROM_URI", from);
    intent.putExtra("cloud.torviria.minchawitahfid.extra.TO_PATH", to);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * ArraySet holds one copy per key, so a key added by both startDownload and the DOWNLOADING
   * broadcast goes away with a single remove.
   */
  private void addPendingDownload(String from) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(from);
  }

  final boolean isPending(String filename) {
    return pendingDownloads != null && filename != null && pendingDownloads.contains(filename);
  }

  /**
   * Public and static, so code without a service instance can add or replace the map for a
   * filename; a null map removes the entry, and a null or empty filename changes nothing, which
   * also keeps null keys out of the ConcurrentHashMap.
   */
  public static void registerCache(String filename, AudioCacheMap cache) {
    if (filename != null && filename.length() > 0) {
      if (cacheRegistry == null) {
        cacheRegistry = new ConcurrentHashMap<>();
      }
      if (cacheRegistry != null) {
        if (cache != null) {
          cacheRegistry.put(filename, cache);
        } else {
          cacheRegistry.remove(filename);
        }
      }
    }
  }

  /**
   * Calls the instance directly when one is at hand; otherwise it sends a SAVE_CACHE start intent
   * with ONLY_IF_CHANGED and no FILENAME, which falls back to the receiving instance's
   * currentFilename.
   */
  static void requestSave(Context context, AudioCacheService instance) {
    if (instance != null) {
      instance.saveIfChanged();
    } else {
      Intent intent = new Intent(
                          "cloud.torviria.minchawitahfid.AudioCache.action.SAVE_CACHE", null,
                          context.getApplicationContext(), AudioCacheService.class);
      intent.putExtra("cloud.torviria.minchawitahfid.extra.ONLY_IF_CHANGED", true);
      context.startService(intent);
    }
  }

  /**
   * Returns null for a null or empty name and while no map has been registered.
   */
  public static AudioCacheMap findCache(String filename) {
    return filename != null && filename.length() > 0 && cacheRegistry != null
        ? cacheRegistry.get(filename)
        : null;
  }

  /**
   * Records in private preferences that filename has nothing left to merge; mergeFile reads the
   * same notfound_ key and skips such files, and apply writes it asynchronously.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs =
          context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Acts only on replies for savingFilename; cancel, success and error each clear it and then
   * start the load queued in pendingFilename, if any. Only SAVED moves lastSaveTime, so after a
   * cancelled or failed save hasPendingChanges stays true.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("cloud.torviria.minchawitahfid.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      } else if ("cloud.torviria.minchawitahfid.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          // Stamping the confirmation time clears hasPendingChanges for every change made before
          // this moment.
          lastSaveTime = System.currentTimeMillis();
          Intent savedIntent = new Intent();
          savedIntent.setAction("cloud.torviria.minchawitahfid.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("cloud.torviria.minchawitahfid.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(savedIntent);
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      } else if ("cloud.torviria.minchawitahfid.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      }
    }
  }

  /**
   * Replies flagged MERGE_AND_DELETE come from mergeFile and leave loadingFilename alone; other
   * replies are matched against the file loadFile started.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("cloud.torviria.minchawitahfid.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          // mergeCache returns false when filename is the current file or no map is registered
          // under it, and then nothing is stamped or broadcast.
          if (intent.getBooleanExtra("cloud.torviria.minchawitahfid.extra.MERGE_AND_DELETE", false)) {
            if (mergeCache(filename)) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else if (filename.equals(currentFilename)) {
            // Passing true merges the entries in the current map into the loaded file's map. If no
            // map is registered under filename, selectCache builds one and calls loadFile, which
            // skips because loadingFilename still names this file when loadFile started the load;
            // it is cleared only below.
            selectCache(filename, true);
            if (filename.equals(pendingFilename)) {
              pendingFilename = "";
            }
            // The load counts as a change, so a later ONLY_IF_CHANGED or saveIfChanged request
            // saves the merged result.
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadingFilename = "";
          }
        }
      } else if ("cloud.torviria.minchawitahfid.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FILENAME");
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      } else if ("cloud.torviria.minchawitahfid.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FILENAME");
        // A missing merge source is recorded so that mergeFile does not ask for it again.
        if (intent.getBooleanExtra("cloud.torviria.minchawitahfid.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, filename);
        } else if (filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      } else if ("cloud.torviria.minchawitahfid.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FILENAME");
        if (intent.getBooleanExtra("cloud.torviria.minchawitahfid.extra.MERGE_AND_DELETE", false)) {
          // errors while merging are not reported
        } else if (filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      }
    }
  }

  /**
   * Handles the outcome of handing a finished download to AudioCacheUpdater, where KEY is the
   * source URI and PATH the local file. Keys still in pendingDownloads are removed here and lower
   * activeDownloads; keys FileDownloaderReceiver already removed are only announced.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("cloud.torviria.minchawitahfid.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.PATH");
          // For handed-off downloads autoplay runs here and not in FileDownloaderReceiver;
          // CanceledException, thrown when the PendingIntent has been cancelled, is ignored.
          if (intent.getBooleanExtra("cloud.torviria.minchawitahfid.extra.AUTOPLAY", false)) {
            PendingIntent autoplayIntent =
                intent.getParcelableExtra("cloud.torviria.minchawitahfid.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException ignored) {
              }
            }
          }
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(key, path);
            --activeDownloads;
            // The last counted download has ended: the count is clamped at zero, changed statuses
            // are saved and the foreground notification is removed.
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(key, path);
          }
        }
      } else if ("cloud.torviria.minchawitahfid.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            // Same bookkeeping as SAVED, without a DOWNLOADED broadcast.
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("cloud.torviria.minchawitahfid.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }
  /**
   * AUDIO_CACHE_FILENAME names the cache file that was current when the download was requested,
   * and currentFile is true while it still is. Otherwise a reply touches the current map only if
   * that map has an entry for the source URI.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String filename =
          intent.getStringExtra("cloud.torviria.minchawitahfid.extra.AUDIO_CACHE_FILENAME");
      boolean currentFile =
          filename != null && filename.equals(AudioCacheService.this.currentFilename);

      if ("cloud.torviria.minchawitahfid.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String from = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FROM_URI");
        if (from != null && from.length() > 0) {
          String to = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.TO_PATH");
          // A download for another cache file, with its name and path, is handed off below; it is
          // announced and autoplayed by AudioCacheUpdaterReceiver once that file is saved.
          boolean handedOff = !currentFile && filename != null && !filename.isEmpty()
              && to != null && !to.isEmpty();
          // A handed-off download still updates the current map when the map holds the key, so the
          // entry shows as downloaded here as well.
          if (currentFile || AudioCacheService.this.cache.contains(from)) {
            AudioCacheService.this.cache.setDownloaded(from, true);
            AudioCacheService.this.cache.setStatus(from, CacheStatus.DOWNLOADED);
            if (!handedOff
                && intent.getBooleanExtra("cloud.torviria.minchawitahfid.extra.AUTOPLAY", false)) {
              PendingIntent autoplayIntent =
                  intent.getParcelableExtra("cloud.torviria.minchawitahfid.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException ignored) {
                }
              }
            }
            // wasActive has to be read before the key is removed from pendingDownloads below,
            // since isPending would be false afterwards.
            boolean wasActive = (currentFile || isPending(from));
            if (pendingDownloads != null) {
              pendingDownloads.remove(from);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            if (!handedOff) {
              AudioCacheService.this.broadcastDownloaded(from, to);
            }
            // The && short-circuits, so activeDownloads is decremented only when wasActive is
            // true.
            if (wasActive && --activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
          // Counting example: if the current map held the key, the count has already dropped above
          // and the updater's later SAVED finds the key gone, so it only broadcasts; if it did
          // not, the key is still pending and that SAVED lowers the count instead.
          if (handedOff) {
            Intent saveIntent =
                new Intent("cloud.torviria.minchawitahfid.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
              // All downloader extras, AUTOPLAY and AUTOPLAY_INTENT included, are copied onto the
              // updater intent; KEY and PATH repeat FROM_URI and TO_PATH under the names the
              // updater receiver reads from its SAVED reply.
              saveIntent.putExtras(intent.getExtras());
            }
            saveIntent.putExtra("cloud.torviria.minchawitahfid.extra.AUDIO_CACHE_FILENAME", filename);
            saveIntent.putExtra("cloud.torviria.minchawitahfid.extra.KEY", from);
            saveIntent.putExtra("cloud.torviria.minchawitahfid.extra.PATH", to);
            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
          }
        }
      } else if ("cloud.torviria.minchawitahfid.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String from = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FROM_URI");
        if (from != null && from.length() > 0) {
          if (currentFile || AudioCacheService.this.cache.contains(from)) {
            String to = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.TO_PATH");
            AudioCacheService.this.cache.setStatus(from, CacheStatus.DOWNLOADING);
            // DOWNLOADING marks the entry and records it as pending but does not raise
            // activeDownloads; only startDownload does that.
            addPendingDownload(from);
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("cloud.torviria.minchawitahfid.AudioCache.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadingIntent.putExtra("cloud.torviria.minchawitahfid.extra.FROM_URI", from);
            downloadingIntent.putExtra("cloud.torviria.minchawitahfid.extra.TO_PATH", to);
            broadcastManager.sendBroadcast(downloadingIntent);
          }
        }
      } else if ("cloud.torviria.minchawitahfid.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String from = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FROM_URI");
        if (from != null && from.length() > 0) {
          if (currentFile || AudioCacheService.this.cache.contains(from)) {
            long progress =
                intent.getLongExtra("cloud.torviria.minchawitahfid.extra.PROGRESS_BYTES", 0);
            long total = intent.getLongExtra("cloud.torviria.minchawitahfid.extra.TOTAL_BYTES", 0);
            String filepath = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.TO_PATH");
            String message = "";
            if (filepath != null) {
              // The notification text is the target file's name taken from the path, and the byte
              // counts become the progress bar's maximum and current value.
              message = getFileName(filepath);
            }
            Notification notification = getNotificationBuilder()
                                            .setContentText(message)
                                            .setProgress((int) total, (int) progress, false)
                                            .build();
            // Posting under the foreground notification's id replaces its contents, so no second
            // notification appears.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      } else if ("cloud.torviria.minchawitahfid.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String from = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FROM_URI");
        if (from != null && from.length() > 0) {
          if (currentFile || AudioCacheService.this.cache.contains(from)) {
            AudioCacheService.this.cache.setStatus(from, CacheStatus.CANCELLED);
            // Cancellation lowers the count under the same condition as DOWNLOADED: the download
            // belongs to the current file or is pending.
            if (currentFile || isPending(from)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(from);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              if (--activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      } else if ("cloud.torviria.minchawitahfid.FileDownloader.broadcast.ERROR".equals(action)) {
        String from = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.FROM_URI");
        if (from != null && from.length() > 0) {
          if (currentFile || AudioCacheService.this.cache.contains(from)) {
            AudioCacheService.this.cache.setStatus(from, CacheStatus.ERROR);
            // A non-empty ERROR_MESSAGE is passed on with the source URI; otherwise a bare error
            // is broadcast.
            String message = intent.getStringExtra("cloud.torviria.minchawitahfid.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0) {
              AudioCacheService.this.broadcastErrorMessage(from, message);
            } else {
              AudioCacheService.this.broadcastError();
            }
            if (currentFile || isPending(from)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(from);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              if (--activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * These accessors delegate to the current map and, while none is held as after onDestroy, return
   * a neutral value (false, empty string, -1 or CacheStatus.NONE) or do nothing.
   */
  public final boolean isRegistered(String key) {
    return cache != null && cache.contains(key);
  }

  public final boolean hasLocalCopy(String key) {
    return cache != null && cache.hasLocalCopy(key);
  }

  public final String getCacheKey(String filename) {
    return cache != null ? cache.getKey(filename) : "";
  }

  @Override
  public final int getProgress(String key) {
    return cache != null ? cache.getProgress(key) : -1;
  }

  @Override
  public final CacheStatus getStatus(String key) {
    return cache != null ? cache.getStatus(key) : CacheStatus.NONE;
  }

  public final void setStatus(String key, CacheStatus status) {
    if (cache != null) {
      cache.setStatus(key, status);
    }
  }

  public final void setProgressWithStatus(String key, int progress, CacheStatus status) {
    if (cache != null) {
      cache.setProgress(key, progress, status);
    }
  }

  public final void setProgress(String filename, int progress) {
    if (cache != null) {
      cache.setProgress(filename, progress);
    }
  }

  static int defaultCacheSize() {
    return DEFAULT_SIZE;
  }

  public final String getCacheDirectory() {
    return cache != null ? cache.getDirectory() : "";
  }
  public final String getFilePath(String filename) {
    return cache != null ? cache.getFilePath(filename) : "";
  }

  /**
   * The persistent flag is stored as the entry's downloaded flag.
   */
  public final void setPersistent(String key, boolean isPersistent) {
    if (cache != null) {
      cache.setDownloaded(key, isPersistent);
    }
  }

  /**
   * Adopts the map loaded for another file as the current one and retires that file. Example: with
   * current file "a", mergeCache("b") merges the current map into b's map, registers that map
   * under "a", deletes the file "b" in the app's private files directory, sets notfound_b and
   * removes registry entry "b".
   */
  boolean mergeCache(String filename) {
    boolean success = false;
    if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
      AudioCacheMap map = findCache(filename);
      if (map != null) {
        map.deleteListener = deleteListener;
        map.statusListener = statusListener;
        if (map != cache && cache != null) {
          map.merge(cache);
        }
        cache = map;
        registerCache(currentFilename, cache);
        File cacheFile = getFileStreamPath(filename);
        final String cachePath = cacheFile.getAbsolutePath();
        // The delete runs in the background, and its outcome does not change the returned value.
        if (cacheFile.exists()) {
          new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleted(boolean success) {
            }
          }).execute(cachePath);
        }
        markNotFound(this, filename);
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
          cacheRegistry.remove(filename);
        }
        success = true;
      }
    }
    return success;
  }

  /**
   * Returns true whenever the checks pass and the entry has a local copy, before any background
   * delete finishes; the outcome arrives later as a DELETED or ERROR broadcast. Returns false for
   * a null map, an empty name, unavailable storage or no local copy.
   */
  public final boolean deleteCacheFile(final String filename) {
    boolean success = false;
    if (cache != null
        && filename != null
        && filename.length() > 0
        && StorageUtils.isStorageAvailable()) {
      if (cache.hasLocalCopy(filename)) {
        final String path = cache.getFilePath(filename);
        if (path != null && path.length() > 0) {
          if (new File(path).exists()) {
            // The map the file belongs to, which stays set if the service switches file or ends.
            final AudioCacheMap map = cache;
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
              @Override
              public void onDeleted(boolean result) {
                if (result) {
                  map.setDownloaded(filename, false);
                  map.setStatus(filename, CacheStatus.READY);
                  broadcastDeleted(filename, path);
                } else {
                  broadcastErrorMessage(
                      filename, getString(R.string.unable_to_delete_file, path));
                }
              }
            }).execute(path);
          } else {
            // A file already missing from disk is treated as deleted: the entry is reset to READY
            // at once, without a broadcast.
            cache.setDownloaded(filename, false);
            cache.setStatus(filename, CacheStatus.READY);
          }
        }
        success = true;
      }
    }
    return success;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new ServiceBinder wrapping this instance.
    return new ServiceBinder<>(this);
  }

  /**
   * filename must be non-null. Example: from "" to "a" the current entries are merged into a's
   * map; from "a" to "b" the map of "a" is saved first and b's map is selected with needsMerge
   * false; "a" to "a" does nothing.
   */
  public final void switchFile(String filename) {
    if (filename.length() > 0) {
                        boolean needsMerge = true;
                        if (cache != null) {
        if (filename.equals(currentFilename)) {
          return;
        }
        if (currentFilename == null || currentFilename.length() <= 0) {
          selectCache(filename, needsMerge);
          return;
        }
        registerCache(currentFilename, cache);
        saveCache(currentFilename);
      }
                        // With no current map, or after the previous file has been saved, the new
                        // file's map is selected without merging.
                        needsMerge = false;
                        selectCache(filename, needsMerge);
    }
                }

  /**
   * Starts a loader run flagged MERGE_AND_DELETE for a file other than the current one, unless
   * preferences already mark it as not found; the reply goes to AudioCacheLoaderReceiver, which
   * calls mergeCache or records the file as not found.
   */
  public final void mergeFile(String filename) {
    if (filename.length() > 0) {
      boolean notFound = false;
      if (filename.length() > 0) {
        SharedPreferences prefs =
            getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
          notFound = prefs.getBoolean("notfound_" + filename, false);
        }
      }
      if (!notFound && !filename.equals(currentFilename)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("cloud.torviria.minchawitahfid.extra.FILENAME", filename);
        intent.putExtra("cloud.torviria.minchawitahfid.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
    }
  }

  public final CacheItem getCacheItem(String key) {
    return cache != null ? cache.getItem(key) : CacheItem.empty();
  }

  /**
   * Only QUEUED or DOWNLOADING entries are cancelled; any CANCELLED broadcast the downloader sends
   * back is handled by FileDownloaderReceiver.
   */
  public final void cancelDownload(String key) {

    if (cache != null && key != null && key.length() > 0) {
      CacheStatus status = cache.getStatus(key);
      if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
        Intent intent = new Intent(
            "cloud.torviria.minchawitahfid.FileDownloader.action.CANCEL", null,
            getApplicationContext(), FileDownloader.class);
        intent.putExtra("cloud.torviria.minchawitahfid.extra.FROM_URI", key);
        intent.putExtra("cloud.torviria.minchawitahfid.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("cloud.torviria.minchawitahfid.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intent);
      }
    }
  }

  /**
   * Short form: no forced overwrite and no autoplay intent.
   */
  public final boolean startDownload(String key, boolean needsAutoplay) {
    return startDownload(key, false, needsAutoplay, null);
  }

  public final boolean startDownload(
      final String key, boolean forceOverwrite, boolean needsAutoplay,
      PendingIntent autoplayIntent) {

    // A key already in pendingDownloads counts as started, so no second download or foreground
    // increment happens.
    if (isPending(key)) {
      return true;
    } else {
      if (cache != null && key != null && key.length() > 0) {
        // Without forceOverwrite an existing local file ends the call: the entry becomes READY and
        // ALREADY_IN_CACHE carries its path. If a local copy is recorded but its file is gone, a
        // fresh download follows.
        if (!forceOverwrite && cache.hasLocalCopy(key)) {
          String path = cache.getFilePath(key);
          if (new File(path).exists()) {
            cache.setStatus(key, CacheStatus.READY);
            broadcastAlreadyInCache(key, path);
            return true;
          }
        }
        // Returns false with nothing started when storage is unavailable, or earlier when there is
        // no map or the key is null or empty.
        if (StorageUtils.isStorageAvailable()) {
          cache.setStatus(key, CacheStatus.QUEUED);
          new File(cache.getDirectory()).mkdirs();
          // A new target filename is created and stored on the entry before getFilePath is read
          // for TO_PATH, so the path uses the new name.
          String filename = cache.createFilename(key);
          cache.setFilename(key, filename);
          Intent intent =
              new Intent(this, FileDownloader.class);
          intent.putExtra("cloud.torviria.minchawitahfid.extra.FROM_URI", key);
          intent.putExtra("cloud.torviria.minchawitahfid.extra.TO_PATH", cache.getFilePath(key));
          intent.putExtra("cloud.torviria.minchawitahfid.extra.ACCEPT_HEADER", "audio/*");
          intent.putExtra("cloud.torviria.minchawitahfid.extra.AUTOPLAY", needsAutoplay);
          // The current cache file name travels with the download so FileDownloaderReceiver can
          // tell whether a reply belongs to the cache still open.
          intent.putExtra("cloud.torviria.minchawitahfid.extra.AUDIO_CACHE_FILENAME",
              currentFilename);
          intent.putExtra("cloud.torviria.minchawitahfid.extra.TIMESTAMP", System.currentTimeMillis());
          if (autoplayIntent != null) {
            intent.putExtra("cloud.torviria.minchawitahfid.extra.AUTOPLAY_INTENT", autoplayIntent);
          }
          intent.putExtra("cloud.torviria.minchawitahfid.extra.OVERWRITE", false);
          ArrayList<String>
              disabledMimeTypes =
              new ArrayList<>();
          // Audio is requested through the accept header, and text/html is sent as an unacceptable
          // type.
          disabledMimeTypes.add("text/html");
          intent.putStringArrayListExtra("cloud.torviria.minchawitahfid.extra.UNACCEPTABLE_MIME_TYPES",
              disabledMimeTypes);
          // Each download sent to the downloader raises activeDownloads once and enters the
          // foreground; its DOWNLOADED, CANCELLED or ERROR lowers it again.
          startForegroundNotification(
              getNotificationBuilder().setContentText("").build());
          startService(intent);
          addPendingDownload(key);
          return true;
        }
      }
      return false;
    }
  }
}
