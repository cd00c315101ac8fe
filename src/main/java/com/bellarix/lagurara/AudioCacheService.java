/*
 * Keeps one in-memory audio cache map open for the current cache file and drives its downloads,
 * deletions, saves and loads through separate started services that report back by local
 * broadcast. Callers reach it by binding or through start-command actions. download() marks an
 * item queued, starts the downloader and raises a foreground notification. Four inner receivers
 * turn the helpers' result broadcasts into map updates and into this service's own AudioCache
 * broadcasts. pendingDownloads and activeDownloads track the downloads in flight; when the count
 * reaches zero, the map is saved if it changed and the foreground state ends. A static registry
 * holds maps by cache filename: saves register the map there before the saver starts, and merges
 * look maps up there.
 */
package com.bellarix.lagurara;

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

import com.bellarix.lagurara.AudioCacheMap.DeleteListener;
import com.bellarix.lagurara.CacheItem.CacheStatus;
import com.bellarix.lagurara.DeleteFileTask.DeleteResultListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheBinding, so a bound client gets this instance through the ServiceBinder that
 * onBind returns and can call the public final methods directly. The same methods also back the
 * start-command actions.
 */
public class AudioCacheService extends Service implements CacheBinding
{
    /**
     * Handles the downloader's per-download broadcasts. Each broadcast names the cache file its
     * download was started for, so the result may belong to a cache that has since been switched
     * away.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String filename =
                intent.getStringExtra("com.example.lagurara.extra.AUDIO_CACHE_FILENAME");
            // False for a null filename or a download started under another cache file. In that
            // case only isTracked in the open map can let the event change the map.
            final boolean activeCache = filename != null && filename.equals(currentFilename);

            if ("com.example.lagurara.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                // NOTE: The current cache may have changed since downloading via this intent!
                // Therefore, always check isTracked() before modifying cacheMap!
                final String key = intent.getStringExtra("com.example.lagurara.extra.FROM_URI");
                // The key is put in pendingDownloads even when this service did not start it.
                // Later terminal events then treat it as pending, and the clamp at zero keeps
                // activeDownloads from going negative.
                if (key != null && key.length() > 0 && (activeCache || cacheMap.isTracked(key)) )
                {
                    final String path = intent.getStringExtra("com.example.lagurara.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheStatus.DOWNLOADING);
                    trackDownload(key);

                    // Re-announces the event under the service's own action, so listeners need
                    // only follow AudioCache broadcasts.
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.lagurara.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.lagurara.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.example.lagurara.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.example.lagurara.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                // NOTE: The current cache may have changed since downloading via this intent!
                // Therefore, always check isTracked() before modifying cacheMap!
                final String key = intent.getStringExtra("com.example.lagurara.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    // The in-memory map changes only for the open cache or for a key it tracks.
                    // Results for other cache files are written by the updater further down.
                    if (activeCache || cacheMap.isTracked(key))
                    {
                        final String path = intent.getStringExtra("com.example.lagurara.extra.TO_PATH");
                        // The flag is set before the status change, so a listener notified of
                        // DOWNLOADED already finds the flag set.
                        cacheMap.setFlag(key, true);
                        cacheMap.setStatus(key, CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.example.lagurara.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The caller's PendingIntent runs once the file is in place. A
                            // cancelled PendingIntent is ignored, because the download itself
                            // still succeeded.
                            final PendingIntent playIntent = intent.getParcelableExtra("com.example.lagurara.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) { }
                            }
                        }

                        // For the open cache the event always counts as pending, so
                        // activeDownloads drops even if the key never reached pendingDownloads.
                        // For another cache it counts only if the key is tracked here.
                        boolean pending = activeCache ? true : isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // Setting the set back to null when it empties keeps null meaning that
                            // nothing is in flight; isPending and trackDownload both handle that
                            // case.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        // Example: two downloads started give activeDownloads 2. The first
                        // DOWNLOADED leaves 1 and the notification stays. The second gives 0,
                        // which triggers saveCache and stopForeground(true); the true also removes
                        // the notification.
                        if (pending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // The result is written into the other cache file by AudioCacheUpdater,
                    // started with all of the downloader's extras plus the cache filename, key and
                    // path. If the key was also tracked here, the block above has already taken it
                    // out of pendingDownloads, so the updater's SAVED handler then only
                    // rebroadcasts DOWNLOADED.
                    if (!activeCache) {
                        final String path = intent.getStringExtra("com.example.lagurara.extra.TO_PATH");
                        // Filename, key and path must all be non-empty to address an entry in the
                        // other file.
                        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
                            Intent updateIntent = new Intent("com.example.lagurara.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.example.lagurara.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.example.lagurara.extra.KEY", key);
                            updateIntent.putExtra("com.example.lagurara.extra.PATH", path);

                            // On Android O and later this uses startForegroundService, which
                            // obliges the started service to call startForeground soon after;
                            // earlier versions use a plain startService.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }

                return;
            }

            if ("com.example.lagurara.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // NOTE: The current cache may have changed since downloading via this intent!
                // Therefore, always check isTracked() before modifying cacheMap!
                final String key = intent.getStringExtra("com.example.lagurara.extra.FROM_URI");
                if (key != null && key.length() > 0 && (activeCache || cacheMap.isTracked(key)) )
                {
                    // Missing byte counts default to 0, which gives setProgress(0, 0, false).
                    final long current = intent.getLongExtra("com.example.lagurara.extra.PROGRESS_BYTES", 0);
                    final long max = intent.getLongExtra("com.example.lagurara.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.example.lagurara.extra.TO_PATH");
                    // Takes the last path segment for the notification text. "/a/b/song.mp3" gives
                    // "song.mp3". "C:\x\y.mp3", which has no '/', falls back to '\' and gives
                    // "y.mp3". "song.mp3" stays whole. A null path leaves the text empty.
                    String filenameOnly = "";
                    if (path != null)
                    {
                        int index = path.lastIndexOf('/');
                        if (index < 0)
                            index = path.lastIndexOf('\\');
                        filenameOnly = (index >= 0) ? path.substring(index + 1) : path;
                    }

                    // The shared builder is posted under the same id that download passes to
                    // startForeground, so the progress replaces the foreground notification
                    // instead of adding a second one.
                    final Notification notification = getNotificationBuilder()
                        .setContentText(filenameOnly)
                        .setProgress((int)max, (int)current, false)
                        .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

                return;
            }

            if ("com.example.lagurara.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // NOTE: The current cache may have changed since downloading via this intent!
                // Therefore, always check isTracked() before modifying cacheMap!
                final String key = intent.getStringExtra("com.example.lagurara.extra.FROM_URI");
                if (key != null && key.length() > 0 && (activeCache || cacheMap.isTracked(key)) )
                {
                    // Unlike DOWNLOADED, nothing is forwarded to the updater for other cache
                    // files; only a map that is open or that tracks the key gets the new status.
                    cacheMap.setStatus(key, CacheStatus.CANCELLED);
                    boolean pending = activeCache ? true : isPending(key);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            if ("com.example.lagurara.FileDownloader.broadcast.ERROR".equals(action))
            {
                // NOTE: The current cache may have changed since downloading via this intent!
                // Therefore, always check isTracked() before modifying cacheMap!
                final String key = intent.getStringExtra("com.example.lagurara.extra.FROM_URI");
                if (key != null && key.length() > 0 && (activeCache || cacheMap.isTracked(key)) )
                {
                    cacheMap.setStatus(key, CacheStatus.ERROR);
                    final String errorMessage = intent.getStringExtra("com.example.lagurara.extra.ERROR_MESSAGE");
                    // A non-empty message is forwarded on the service's ERROR broadcast. Otherwise
                    // broadcastLoadError sends the generic error with an empty FILE extra.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.lagurara.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.lagurara.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                    {
                        broadcastLoadError();
                    }

                    // Same release of the download as for CANCELLED. Without it, a failed download
                    // would keep the service in the foreground until another download ends.
                    boolean pending = activeCache ? true : isPending(key);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }
        }
    }

    /**
     * Handles the updater's reports for results written to a cache file that was not open. No map
     * is touched here; the handler only fires autoplay, releases pending downloads and
     * rebroadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.example.lagurara.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.example.lagurara.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.example.lagurara.extra.PATH");

                    // Autoplay for such downloads runs here, after the entry is written, using the
                    // AUTOPLAY extras carried on this broadcast.
                    boolean autoplay = intent.getBooleanExtra("com.example.lagurara.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent playIntent = intent.getParcelableExtra("com.example.lagurara.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches. Only a key this service still has
                    // pending also lowers activeDownloads and may end the foreground state.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }

                return;
            }

            // Only releases the pending download. No status is set and nothing is broadcast,
            // because the map for that file is not open.
            if ("com.example.lagurara.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("com.example.lagurara.extra.KEY");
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
                            saveCache();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            // Handled the same way as CANCELLED: the counter is released so the foreground state
            // can end.
            if ("com.example.lagurara.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("com.example.lagurara.extra.KEY");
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
                            saveCache();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }
        }
    }

    /**
     * Handles loader results in two modes. A plain load opens the current cache file. A
     * MERGE_AND_DELETE load, started by ensureLoaded, folds another file's entries into the open
     * cache and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.example.lagurara.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                boolean deleteAfter = false;
                final String filename =
                    intent.getStringExtra("com.example.lagurara.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    if (intent.getBooleanExtra("com.example.lagurara.extra.MERGE_AND_DELETE", false)) {
                        // A merge of the open file into itself is skipped. That leaves deleteAfter
                        // false, so no LOADED broadcast is sent.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap old = getCacheMap(filename);

                            // Nothing happens when the registry holds no map under the loaded
                            // name.
                            if (old != null)
                            {
                                // This service's listeners are attached because the loaded map is
                                // about to become the open map.
                                old.deleteListener = mapListener;
                                old.statusListener = cacheStatusListener;
                                // Calls old.merge with the current map as argument. The call is
                                // skipped when the registry returned the open map itself, or when
                                // no map is open.
                                if (old != cacheMap && cacheMap != null) {
                                    old.merge(cacheMap);
                                }

                                // The loaded map replaces the open one and is registered under the
                                // open filename, so the open cache keeps its name while holding
                                // the combined entries.
                                cacheMap = old;
                                putCacheMap(currentFilename, cacheMap);

                                // The source file sits in the app's private files directory. It is
                                // deleted in the background, and the result of the delete is
                                // ignored.
                                File f = getFileStreamPath(filename);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    DeleteFileTask task = new DeleteFileTask(new DeleteResultListener()
                                    {
                                        @Override
                                        public void onDeleteResult(boolean result) { }
                                    });
                                    task.execute(path);
                                }

                                // Marking the file not found stops ensureLoaded from requesting it
                                // again. Removing it from the registry drops its map.
                                markNotFound(AudioCacheService.this, filename);
                                putCacheMap(filename, null);
                                deleteAfter = true;
                            }
                        }

                        if (deleteAfter) {
                            // Counts as a change, so the next saveCache writes the merged map back
                            // under the open filename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename))
                    {
                        // switchCache adopts the registered map for this name and merges the
                        // in-memory map into it. loadingFilename is cleared only afterwards. So if
                        // the registry has no map and switchCache calls loadCache, that call is
                        // skipped while loadingFilename still names this file.
                        switchCache(filename, true);

                        if (filename.equals(queuedFilename))
                            queuedFilename = "";

                        // Also marks the map as changed, so a later saveCache writes it back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
                return;
            }

            if ("com.example.lagurara.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.example.lagurara.extra.FILENAME");
                // Only the load this service is waiting for is reported; a result for an earlier
                // filename is dropped.
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }

            if ("com.example.lagurara.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String filename =
                    intent.getStringExtra("com.example.lagurara.extra.FILENAME");
                // In merge mode a missing file is only recorded, so ensureLoaded stops asking for
                // it; no error reaches listeners.
                if (intent.getBooleanExtra("com.example.lagurara.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastLoadError();
                        loadingFilename = "";
                    }
                }
                return;
            }

            if ("com.example.lagurara.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.example.lagurara.extra.FILENAME");
                // Errors in merge mode are ignored and the file is not marked, so a later
                // ensureLoaded tries it again.
                if (!intent.getBooleanExtra("com.example.lagurara.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastLoadError();
                        loadingFilename = "";
                    }
                }
                return;
            }


        }
    }

    /**
     * Every outcome is matched against savingFilename and clears it, so the same file can be saved
     * again. It then starts any load that was queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.example.lagurara.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                final String filename = intent.getStringExtra("com.example.lagurara.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime advances only on success, so after a cancel or an error
                    // hasUnsavedChanges stays true. It takes the time the save started, so a
                    // change made while the save ran still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";

                    // loadCache clears queuedFilename itself when it starts that load. The
                    // assignment below also covers the case where loadCache skipped because that
                    // file was already loading.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }

                return;
            }

            if ("com.example.lagurara.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                final String filename = intent.getStringExtra("com.example.lagurara.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes still count
                    // as unsaved.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }

                return;
            }

            if ("com.example.lagurara.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                final String filename = intent.getStringExtra("com.example.lagurara.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Reported with a null message; the filename alone identifies the failed save.
                    broadcastFileError(filename, null);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }

                return;
            }
        }
    }

    /**
     * Static registry shared by every instance of the service, keyed by cache filename, so a map
     * outlives the service that opened it. Created on first put.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Null or empty filenames are ignored. A null map removes the entry, since ConcurrentHashMap
     * rejects null values.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (map != null) {
                caches.put(filename, map);
            }
            else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty or null name, before the first put, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        else {
            return null;
        }
    }

    /**
     * Non-null while registered. onCreate registers only when the field is null, and onDestroy
     * unregisters and nulls it.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * "" means no cache file is open yet; openCache then switches with a merge.
     */
    private String currentFilename = "";
    /**
     * Names a file to load after the running save ends. loadCache and the saver receiver clear it.
     */
    private String queuedFilename = "";
    /**
     * Names the file whose save or load is in progress, "" when idle. These guards drop duplicate
     * requests and stale results. They stay null until onCreate sets them.
     */
    private String savingFilename;
    private String loadingFilename;

    /**
     * Milliseconds since the epoch. Status changes and completed loads set this, and
     * hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Start time of the running save. On success it becomes lastSaveTime, so changes made during
     * the save stay unsaved.
     */
    private long saveStartTime;
    /**
     * Keys of downloads in flight; null rather than empty when there are none.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads counted toward the foreground state. It is raised by download and lowered by
     * terminal events, with a floor of zero.
     */
    private int activeDownloads;

    /**
     * Must stay declared above cacheMap: field initializers run in order, so moving this below
     * would pass null to the map's constructor.
     */
    private DeleteListener mapListener = new DeleteListener()
    {
        @Override
        public void onDelete(String key, String path, boolean result)
        {
            if (result) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Package-private map of the open cache. switchCache and merges replace it, and onDestroy sets
     * it to null, which is why every accessor checks for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    LocalBroadcastManager broadcastManager;
	/**
	 * Optional extra listener; when set, broadcastStatus calls it after each status broadcast.
	 */
	private StatusListener statusListener;

    @Override
    public IBinder onBind(Intent intent)
    {
        // A new binder wrapping this instance is returned on each bind.
        return new ServiceBinder<CacheBinding>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Uses app-specific external storage when it is available and falls back to internal
        // files; the audio_cache subfolder is the download directory for every map.
        AudioCacheMap.setDirectory(new File(getExternalFilesDir(null) != null ? getExternalFilesDir(null) : getFilesDir(), "audio_cache"));

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. This one is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration, to suit a progress display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // cacheStatusListener is assigned here rather than when the map is built, because it is
        // declared after cacheMap and is still null while cacheMap's initializer runs.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = cacheStatusListener;

        // Each receiver listens on the local broadcast manager for its helper's actions. The
        // filters include CATEGORY_DEFAULT, as do the helper broadcasts this class builds.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.lagurara.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.lagurara.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.lagurara.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.lagurara.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.lagurara.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.lagurara.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.lagurara.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.lagurara.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFilename = "";
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.lagurara.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.lagurara.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.lagurara.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.lagurara.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.lagurara.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.lagurara.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.lagurara.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();

        // START only brings the service up; the other actions map onto the public methods.
        if (action.equals("com.example.lagurara.AudioCache.action.START")) {
            // ignored
        }
        else if (action.equals("com.example.lagurara.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.lagurara.extra.FILENAME");
            // An empty or missing FILENAME falls back to the open cache file. If no file is open
            // either, startSave ignores the empty name.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED, the save runs only when hasUnsavedChanges reports edits since
            // the last successful save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.lagurara.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                queueSave(filename);
            }
        }
        else if (action.equals("com.example.lagurara.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.lagurara.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

			loadCache(filename);
        }
        else if (action.equals("com.example.lagurara.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.example.lagurara.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.example.lagurara.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.lagurara.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.lagurara.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.example.lagurara.extra.AUTOPLAY_INTENT");

            download(key, overwrite, autoplay, playIntent);
        }
        else if (action.equals("com.example.lagurara.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.example.lagurara.extra.FROM_URI");
            deleteCacheFile(key);
        }

        // The system does not recreate the service after killing it unless new start requests are
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onDestroy()
    {
       // Receivers go first, so no helper result arrives while the service is tearing down.
       if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
           downloaderReceiver = null;
       }

       if (saverReceiver != null) {
           broadcastManager.unregisterReceiver(saverReceiver);
           saverReceiver = null;
           // Clearing savingFilename before saveCache keeps startSave's duplicate guard from
           // skipping the final save when a save of the same file is still running.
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

       // The final save runs only if there are changes. Its result is not received here, because
       // the saver receiver is already gone.
       saveCache();
       // The map may stay reachable through the static registry, so its listeners are detached so
       // they no longer call into this destroyed service.
       if (cacheMap != null) {
           cacheMap.statusListener = null;
           cacheMap.deleteListener = null;
       }

       cacheMap = null;

       super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Saves even without changes, unlike saveCache.
     */
    private void queueSave(String filename)
    {
        startSave(filename, cacheMap);
    }

    /**
     * Saves the open file only if something changed after the last successful save started.
     */
    private void saveCache()
    {
        if (hasUnsavedChanges()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Records in private preferences that a cache file could not be found, under "notfound_" plus
     * its name. ensureLoaded reads the flag. apply writes it asynchronously.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences =
                context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Every status change in the open map stamps lastChangeTime and is rebroadcast, which is what
     * makes the map count as unsaved.
     */
    private StatusListener cacheStatusListener = new StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheStatus newStatus)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key, newStatus);
        }
    };


    /**
     * The saver intent carries only the filename, so the map is first registered under that name.
     * A second request for the file already saving is dropped. A different file replaces
     * savingFilename: if "a" is saving and "b" starts, a later SAVED for "a" no longer matches and
     * is ignored.
     */
    private void startSave(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename))
        {
            Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            putCacheMap(filename, map);

            saverIntent.putExtra("com.example.lagurara.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
        }
    }

    private void switchCache(String filename, boolean merge)
    {
        // A registered map is adopted and, when merge is set, absorbs the current one through
        // old.merge. Without a registered map, a fresh empty map is opened and registered, then
        // filled by a load.
        AudioCacheMap old = getCacheMap(filename);
        boolean load = (old == null);
        if (old == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = cacheStatusListener;
            putCacheMap(filename, cacheMap);
        }
        else
        {
            old.deleteListener = mapListener;
            old.statusListener = cacheStatusListener;
            if (merge && cacheMap != null && old != cacheMap) {
                old.merge(cacheMap);
            }

            cacheMap = old;
        }

        // currentFilename is set before loadCache, so the LOADED handler sees this file as current
        // and takes the plain-load branch.
        currentFilename = filename;
        if (load) {
            loadCache(filename);
        }
    }

    /**
     * Example: a change at 5000 and a save that started at 4000 give true. After a save started at
     * 6000 reports SAVED, lastSaveTime becomes 6000 and the result is false until the next change.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and shared. download and the progress handler both modify it, so values such as
     * progress carry into the next build unless they are set again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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

    /**
     * Creates the set on first use, since pendingDownloads is null when nothing is in flight.
     */
    private void trackDownload(String key)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Requests a merge of another cache file into the open one, unless that file is already open
     * or marked not found. The filename must be non-null. The loader runs with MERGE_AND_DELETE,
     * so the LOADED handler merges the entries and deletes the file.
     */
    public final void ensureLoaded(String filename)
    {
        if (filename.length() > 0) {
            boolean notfound = false;
            SharedPreferences preferences =
                getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notfound = preferences.getBoolean("notfound_" + filename, false);
            }

            if (!notfound && !filename.equals(currentFilename)) {
                Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

                loaderIntent.putExtra("com.example.lagurara.extra.FILENAME", filename);
                loaderIntent.putExtra("com.example.lagurara.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

	/**
	 * Opening the file that is already open does nothing. With no file open yet, the in-memory
	 * map, which may hold entries made before any file was chosen, is merged into the target.
	 * Otherwise the current map is registered and saved under its own name, and the switch happens
	 * without merging. The filename must be non-null.
	 */
	public final void openCache(String filename)
	{
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFilename)) {
					return;
				}
				if (currentFilename == null || currentFilename.length() <= 0) {
					switchCache(filename, true);
					return;
				}
                putCacheMap(currentFilename, cacheMap);
				queueSave(currentFilename);
			}

            switchCache(filename, false);
		}
	}

    final void loadCache(String filename)
    {
        // A repeat request for the file already loading is dropped until its result clears
        // loadingFilename.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

            loaderIntent.putExtra("com.example.lagurara.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);

            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * False for a null key or when nothing is in flight.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

	/**
	 * Starts a download without overwrite or autoplay; returns false when download declines.
	 */
	public final boolean enqueueDownload(String key)
	{
        return download(key, false, false, null);
	}

    /**
     * Works only with caching enabled and an item marked cached. It returns true when the request
     * was handled, including when there is no stored path and nothing changes. It returns false
     * when there is no map, no key, caching is off, or the item is not cached.
     */
    public final boolean deleteCacheFile(final String key) {
        if (cacheMap != null && key != null && key.length() > 0 && CachePolicy.isEnabled() && cacheMap.isCached(key)) {
            final String path = cacheMap.getPath(key);
            // The result goes to the map the file belongs to, even if the open cache changed or
            // the service ended meanwhile.
            final AudioCacheMap map = cacheMap;
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    DeleteFileTask task = new DeleteFileTask(new DeleteResultListener()
                    {
                        @Override
                        public void onDeleteResult(boolean result) {
                            if (result) {
                                map.setFlag(key, false);
                                map.setStatus(key, CacheStatus.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    task.execute(path);
                    return true;
                } else {
                    // The file is already gone, so the flags are reset right away without a
                    // background task or DELETED broadcast.
                    cacheMap.setFlag(key, false);
                    cacheMap.setStatus(key, CacheStatus.READY);
                    return true;    // redirect try delete to set cache flags
                }
            }
            else {
                return true;
            }
        }

        return false;
    }

    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        // A key already in flight is reported as accepted and not started twice, so the counter is
        // not raised again.
        if (isPending(key)) {
            return true;
        }

        // Clears the previous file name from the shared builder before it is used for
        // startForeground.
        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();

		if (cacheMap != null && key != null && key.length() > 0) {
            // overwrite skips the cache check and forces a new download.
            boolean cached = !overwrite && cacheMap.isCached(key);
            if (cached) {
                String path = cacheMap.getPath(key);
                File f = new File(path);
                // A cached entry whose file has disappeared falls through and is downloaded again.
                if (f.exists()) {
                    cacheMap.setStatus(key, CacheStatus.READY);
                    Intent alreadyInCache = new Intent();
                    alreadyInCache.setAction("com.example.lagurara.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyInCache.putExtra("com.example.lagurara.extra.FROM_URI", key);
                    alreadyInCache.putExtra("com.example.lagurara.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(alreadyInCache);

                    return true;
                }
            }

            // With caching off the method returns false, and no status or counter changes are
            // made.
            if (CachePolicy.isEnabled())
            {
                cacheMap.setStatus(key, CacheStatus.QUEUED);

                // Make sure the downloads directory exists.
                File downloadsDir = new File(cacheMap.getDirectory());
                // mkdirs also returns false when the directory already exists, so its result is
                // not checked.
                downloadsDir.mkdirs();

                // The new path is stored in the map first; the intent reads it back from there.
                String path = cacheMap.createPath(key);
                cacheMap.setPath(key, path);

                Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloaderIntent.putExtra("com.example.lagurara.extra.FROM_URI", key);
                downloaderIntent.putExtra("com.example.lagurara.extra.TO_PATH", cacheMap.getPath(key));
                downloaderIntent.putExtra("com.example.lagurara.extra.ACCEPT_HEADER", "audio/*");

                downloaderIntent.putExtra("com.example.lagurara.extra.AUTOPLAY", autoplay);

                downloaderIntent.putExtra("com.example.lagurara.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloaderIntent.putExtra("com.example.lagurara.extra.TIMESTAMP", System.currentTimeMillis());

                if (playIntent != null) {
                    downloaderIntent.putExtra("com.example.lagurara.extra.AUTOPLAY_INTENT", playIntent);
                }

                downloaderIntent.putExtra("com.example.lagurara.extra.OVERWRITE", false);

                ArrayList<String> types = new ArrayList<>();
                types.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.example.lagurara.extra.UNACCEPTABLE_MIME_TYPES", types);

                // Example: with one download running, activeDownloads goes from 1 to 2 and
                // startForeground reposts the same notification id.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);
                startService(downloaderIntent);

                trackDownload(key);
                return true;
            }
        }

        return false;
    }

    /**
     * Only queued or downloading items are cancelled. The status is not changed here; the
     * CANCELLED handler above updates it when that broadcast arrives.
     */
    public final void cancelDownload(String key)
    {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheStatus status = cacheMap.getStatus(key);
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                Intent downloaderIntent = new Intent("com.example.lagurara.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);

                downloaderIntent.putExtra("com.example.lagurara.extra.FROM_URI", key);

                downloaderIntent.putExtra("com.example.lagurara.extra.TIMESTAMP", System.currentTimeMillis());
                downloaderIntent.putExtra("com.example.lagurara.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(downloaderIntent);
            }
        }
    }

    /**
     * The accessors fall back to defaults after onDestroy has cleared cacheMap.
     */
    public final String getCachePath(String key)
    {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    public final boolean isCached(String key) {
        return cacheMap != null ? cacheMap.isCached(key) : false;
    }

    public final boolean isTracked(String key) {
        return cacheMap != null ? cacheMap.isTracked(key) : false;
    }

    public final CacheItem getCacheItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    public final void setItemStatus(String key, CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * The key goes in FILE and the text in ERROR_MESSAGE; the text may be null.
     */
    final void broadcastFileError(String fromUri, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.lagurara.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagurara.extra.FILE", fromUri);
        intent.putExtra("com.example.lagurara.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An empty FILE extra tells listeners the error is not tied to a particular item.
     */
    final void broadcastLoadError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.lagurara.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.example.lagurara.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastDownloaded(String fromUri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.lagurara.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagurara.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagurara.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.lagurara.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagurara.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagurara.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * status must be non-null, since its name() is sent. Besides the local broadcast, an optional
     * statusListener is called.
     */
    final void broadcastStatus(String key, CacheStatus status)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.lagurara.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagurara.extra.STATUS", status.name());
        intent.putExtra("com.example.lagurara.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);

		if (statusListener != null) {
			statusListener.onStatusChanged(key, status);
		}
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.lagurara.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagurara.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.lagurara.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagurara.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.lagurara.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagurara.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

}
