/*
 * Keeps a map of cached audio items keyed by URL and drives their download, deletion, saving and
 * loading through separate services. Requests arrive as start intents in onStartCommand or as
 * direct calls on the bound instance; they change cacheMap and start FileDownloader,
 * AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater. Four inner receivers, registered in
 * onCreate and removed in onDestroy, take those services' replies, update the map, the
 * pending-download set and the foreground count, and re-broadcast under AudioCache actions. Change
 * and save timestamps decide whether a save is due, and the saving and loading file names drop
 * duplicate requests while one runs.
 */
package com.jalvodex.song.kpop.dynamite;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {

    /**
     * Size handed to each AudioCacheMap this class constructs: the field initialiser, the fallback
     * in onCreate and the fresh map in switchToFile.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Attached to each map this service builds or adopts, so the map can report a finished delete.
     * Success becomes a DELETED broadcast with the file and path; failure becomes an ERROR
     * broadcast whose message is the formatted unable_to_delete_file string containing the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(final String file, final String path, boolean success) {
            if (success) {
                // The file was successfully removed from the file system.
                broadcastDeleted(file, path);
            } else {
                broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /* package */ AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Installed as the statusListener of each map made current. A status change stamps
     * lastChangeTime, which makes hasUnsavedChanges true until a save that started later is
     * confirmed. The change then goes out as a STATUS_CHANGE broadcast, and finally to the
     * optional statusListener field.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public final void onStatusChanged(final String file, final CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            // Forward the event to registered listeners.
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.jalvodex.song.kpop.dynamite.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The status travels as its enum constant name, so a receiver can turn it back with
            // CacheItem.CacheStatus.valueOf.
            statusIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.STATUS", status.name());
            statusIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.FILE", file);
            broadcastManager.sendBroadcast(statusIntent);

            // A null statusListener skips the direct call; the broadcast above has already been
            // sent either way.
            if (statusListener != null) {
                statusListener.onStatusChanged(file, status);
            }
        }
    };
    private StatusListener statusListener;

    /**
     * Wall-clock time of the latest change, set by statusCallback and by the loader receiver after
     * a load or merge. It is zero until the first change.
     */
    private long lastChangeTime;
    /**
     * Set only when a SAVED reply matches savingFileName, and then to saveStartTime rather than to
     * the time the reply arrives.
     */
    private long lastSaveTime;
    /**
     * When the save in savingFileName started. A confirmed save counts as of this time, so a change
     * made while it runs still counts as unsaved.
     */
    private long saveStartTime;
    /**
     * Count of downloads holding the foreground notification. It goes up in
     * startDownloadForeground and down in the receivers, or in endDownloadForeground for a request
     * that starts no download, where it is clamped at zero.
     */
    private int activeDownloads;
    /**
     * Name of the file whose save is in flight, or "" when none. startSave refuses a second save
     * of this name, each saver reply for it clears the field, and saver replies naming another
     * file are ignored.
     */
    private String savingFileName;
    /**
     * Name of the file whose load is in flight, or "". requestLoad drops repeats of this name.
     * Loader CANCELLED, FILE_NOT_FOUND and ERROR replies are acted on only when they name it,
     * except in merge-and-delete mode.
     */
    private String loadingFileName;
    /**
     * A load to run once the in-flight save ends: each saver reply starts it and clears it.
     * requestLoad and a plain LOADED reply for the same name clear it too, so it is not started
     * twice.
     */
    private String pendingLoadFileName = "";
    /* package */ String currentFileName = "";
    /* package */ LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused for the starting notification and each
     * progress update.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs with a download in flight as this service sees them. The field is null rather than
     * empty, since each removal site drops the set once it empties and addPendingDownload
     * recreates it.
     */
    private Set<String> pendingDownloads;
    /**
     * Each receiver field is null while unregistered, which lets onCreate register it once and
     * onDestroy unregister it once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Static registry of the cache maps, keyed by filename.
    private static Map<String, AudioCacheMap> cacheRegistry;

    @Override
    public void onCreate() {
        super.onCreate();

        // System services.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The maps and the connectivity check are built without a context, so hand them theirs.
        AudioCacheMap.cacheDirectory = new File(getFilesDir(), "audio_cache").getPath();
        // The application context is stored rather than the service itself, so this static field
        // keeps no reference to the service after it is destroyed.
        ConnectivityChecker.context = getApplicationContext();

        // Notification channels exist from API 26 on. The id "audio_cache" matches the one
        // getNotificationBuilder passes, so the download notification posts to this low-importance
        // channel, which makes no sound, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Create the map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // The field initialiser normally provides the map already; a new one is built only
            // when the map is null or the shared EMPTY instance.
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // Hooking statusCallback here is what lets status changes on the starting map stamp
        // lastChangeTime and reach listeners.
        cacheMap.statusListener = statusCallback;

        // Register the handlers for various broadcasts.

        // Listen for messages from the FileDownloader service.
        if (downloaderReceiver == null) {
            // All five FileDownloader actions land in FileDownloaderReceiver, which tells them
            // apart by action string.
            IntentFilter statusFilter = new IntentFilter("com.jalvodex.song.kpop.dynamite.FileDownloader.broadcast.DOWNLOADED");
            statusFilter.addAction("com.jalvodex.song.kpop.dynamite.FileDownloader.broadcast.DOWNLOADING");
            statusFilter.addAction("com.jalvodex.song.kpop.dynamite.FileDownloader.broadcast.PROGRESS");
            statusFilter.addAction("com.jalvodex.song.kpop.dynamite.FileDownloader.broadcast.CANCELLED");
            statusFilter.addAction("com.jalvodex.song.kpop.dynamite.FileDownloader.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            // Registered through LocalBroadcastManager, so only broadcasts sent through it inside
            // this process reach the receiver.
            broadcastManager.registerReceiver(downloaderReceiver, statusFilter);
        }

        // Listen for status messages from the AudioCacheSaver service.
        if (saverReceiver == null) {
            IntentFilter statusFilter = new IntentFilter("com.jalvodex.song.kpop.dynamite.AudioCacheSaver.broadcast.SAVED");
            statusFilter.addAction("com.jalvodex.song.kpop.dynamite.AudioCacheSaver.broadcast.CANCELLED");
            statusFilter.addAction("com.jalvodex.song.kpop.dynamite.AudioCacheSaver.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, statusFilter);
            // Starts as "", so "no save running" reads the same here as after each saver reply.
            savingFileName = "";
        }

        // Listen for status messages from the AudioCacheLoader service.
        if (loaderReceiver == null) {
            IntentFilter statusFilter = new IntentFilter("com.jalvodex.song.kpop.dynamite.AudioCacheLoader.broadcast.LOADED");
            statusFilter.addAction("com.jalvodex.song.kpop.dynamite.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            statusFilter.addAction("com.jalvodex.song.kpop.dynamite.AudioCacheLoader.broadcast.CANCELLED");
            statusFilter.addAction("com.jalvodex.song.kpop.dynamite.AudioCacheLoader.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, statusFilter);
            loadingFileName = "";
        }

        // Listen for status messages from the AudioCacheUpdater service.
        if (updaterReceiver == null) {
            IntentFilter statusFilter = new IntentFilter("com.jalvodex.song.kpop.dynamite.AudioCacheUpdater.broadcast.SAVED");
            statusFilter.addAction("com.jalvodex.song.kpop.dynamite.AudioCacheUpdater.broadcast.CANCELLED");
            statusFilter.addAction("com.jalvodex.song.kpop.dynamite.AudioCacheUpdater.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, statusFilter);
        }
    }

    /**
     * Dispatches on the start intent's action. An unknown action, START and SET_ITEM do nothing
     * beyond keeping the service started. START_NOT_STICKY means the system does not restart the
     * service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        final String action = startIntent.getAction();

        if (action.equals("com.jalvodex.song.kpop.dynamite.AudioCache.action.START")) {
            // Nothing to do; the service is now running.
        } else if (action.equals("com.jalvodex.song.kpop.dynamite.AudioCache.action.SAVE_CACHE")) {
            String file = startIntent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.FILENAME");

            // A missing or empty FILENAME falls back to currentFileName. When both are empty, file
            // stays null or "" and startSave returns without doing anything.
            if (file == null || file.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    file = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED false the save is requested unconditionally. With it true the
            // save happens only if hasUnsavedChanges: a change at 1000 ms saves when lastSaveTime
            // is 900, but not when lastSaveTime is 1200.
            if (!startIntent.getBooleanExtra("com.jalvodex.song.kpop.dynamite.extra.ONLY_IF_CHANGED", false)
                    || hasUnsavedChanges()) {
                requestSave(file);
            }
        } else if (action.equals("com.jalvodex.song.kpop.dynamite.AudioCache.action.LOAD_CACHE")) {
            String file = startIntent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.FILENAME");

            if (file == null || file.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    file = currentFileName;
                }
            }

            // Same fallback as SAVE_CACHE; requestLoad returns on an empty name.
            requestLoad(file);
        } else if (action.equals("com.jalvodex.song.kpop.dynamite.AudioCache.action.SET_ITEM")) {
            // Not handled here.
        } else if (action.equals("com.jalvodex.song.kpop.dynamite.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false and a missing play intent to null, which
            // startDownload accepts.
            String from = startIntent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.FROM_URI");
            boolean overwrite = startIntent.getBooleanExtra("com.jalvodex.song.kpop.dynamite.extra.OVERWRITE", false);
            boolean autoPlay = startIntent.getBooleanExtra("com.jalvodex.song.kpop.dynamite.extra.AUTOPLAY", false);
            PendingIntent playIntent = startIntent.getParcelableExtra("com.jalvodex.song.kpop.dynamite.extra.AUTOPLAY_INTENT");

            startDownload(from, overwrite, autoPlay, playIntent);
        } else if (action.equals("com.jalvodex.song.kpop.dynamite.AudioCache.action.DELETE")) {
            // DELETE names the item by URL under FROM_URI, the same key the map uses.
            String file = startIntent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.FROM_URI");

            deleteCachedFile(file);
        }

        return START_NOT_STICKY;
    }

    /**
     * Each call counts one more download and posts the notification under the one id; repeated
     * startForeground calls with the same id replace that notification.
     */
    private void startDownloadForeground(final Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Takes back the count of a request that starts no download, and leaves the foreground when
     * no downloads are left.
     */
    private void endDownloadForeground() {
        // Decrement first, then clamp. A count of 1 drops to 0, which leaves the foreground and
        // removes the notification, while a count of 3 drops to 2 and keeps it. Unlike the
        // receivers, this path starts no save.
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * Saves the current file only if something changed since the last confirmed save start. It is
     * called when the download count reaches zero and from onDestroy. With currentFileName empty,
     * startSave returns without doing anything.
     */
    private void flushPendingSave() {
        if (hasUnsavedChanges()) {
            startSave(currentFileName, cacheMap);
        }
    }

    /* package */ final void requestSave(final String file) {
        // The current cacheMap is saved under the given name even when that name differs from
        // currentFileName.
        startSave(file, cacheMap);
    }

    // Starts the saver service for the given file and map.
    private void startSave(final String file, final AudioCacheMap cacheMap) {
        // An empty name, a missing map or a save of this name already running each return
        // silently. A skipped duplicate is not queued, so changes made meanwhile stay unsaved
        // until a later save.
        if (file == null || file.length() == 0) {
            return;
        }

        if (cacheMap == null) {
            return;
        }

        if (file.equals(savingFileName)) {
            // We're already saving this file.
            return;
        }

        final Intent saveIntent = new Intent(this, AudioCacheSaver.class);

        // Remember this map so we can get its contents in the service.
        registerCacheMap(file, cacheMap);

        // savingFileName and saveStartTime are set before the saver starts. A repeat call
        // therefore returns early, and a SAVED reply credits changes only up to this moment.
        saveIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.FILENAME", file);
        savingFileName = file;
        saveStartTime = System.currentTimeMillis();
        // On API 26 and up ContextCompat uses startForegroundService, which obliges the saver to
        // call startForeground shortly after starting; earlier versions use startService.
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /* package */ final void requestLoad(final String file) {
        // Empty names and a repeat of the load in flight are dropped; loadingFileName stays set
        // until a loader reply for it clears it.
        if (file == null || file.length() == 0) {
            return;
        }

        if (file.equals(loadingFileName)) {
            // We're already loading this file.
            return;
        }

        final Intent loadIntent = new Intent(this, AudioCacheLoader.class);

        loadIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.FILENAME", file);
        loadingFileName = file;
        // The loader is started with plain startService, unlike the saver and the updater.
        startService(loadIntent);

        // Assume we'll be getting the load initiated by this call.
        if (file.equals(pendingLoadFileName)) {
            // Clearing a matching pending load here keeps the saver receiver from starting the
            // same load again when the save ends.
            pendingLoadFileName = "";
        }
    }

    // Associates the specified file with its cache map, or removes the association
    // when the map is null.  A single cache map can be associated with several files.
    public static void registerCacheMap(final String file, final AudioCacheMap cacheMap) {
        // The registry is static, so entries outlive any service instance and stay until a null
        // map is registered for that name. Names and maps are checked first because
        // ConcurrentHashMap rejects null keys and values.
        if (file == null || file.length() == 0) {
            return;
        }

        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }

        if (cacheRegistry != null) {
            if (cacheMap != null) {
                cacheRegistry.put(file, cacheMap);
            } else {
                // Remove the existing cache map (if any) from the registry.
                cacheRegistry.remove(file);
            }
        }
    }

    // Gets the cache map associated (registered) with the specified file.
    public static AudioCacheMap lookupCacheMap(final String file) {
        // Returns null for an empty name, before anything is registered, or for a name with no
        // entry.
        if (file == null || file.length() == 0) {
            return null;
        }

        if (cacheRegistry != null) {
            return cacheRegistry.get(file);
        }

        return null;
    }

    /* package */ final void switchToFile(final String file, boolean merge) {
        // With no map registered, a fresh one is registered and a load is requested; its contents
        // arrive later through the loader receiver, and the previous map is not merged into it.
        // With a registered map, its callbacks are re-pointed at this service and, if merge is
        // set, the current map's entries are merged in. Either way the result becomes cacheMap
        // under file, and the old map keeps any listeners it had.
        AudioCacheMap currentMap = lookupCacheMap(file);

        if (currentMap == null) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            currentMap.statusListener = statusCallback;

            // Register the map to the specified file.
            registerCacheMap(file, currentMap);

            // Kick off the loader.
            requestLoad(file);
        } else {
            // We found a map for this file.
            currentMap.deleteCallback = deleteCallback;
            currentMap.statusListener = statusCallback;

            if (merge) {
                // Merge the contents of the current in-memory map into the one
                // registered for this file.
                if (cacheMap != null) {
                    // The identity check keeps a map from being merged into itself when it is
                    // registered under both names.
                    if (currentMap != cacheMap) {
                        currentMap.mergeFrom(cacheMap);
                    }
                }
            }
        }

        cacheMap = currentMap;
        currentFileName = file;
    }

    /**
     * A map change at 1000 ms followed by a save started at 1200 ms and confirmed later gives
     * false. Another change at 1300 ms gives true again.
     */
    private boolean hasUnsavedChanges() {
        // The comparison is strict, so a change in the same millisecond as the save start counts
        // as saved. Both times start at 0, so a new instance reports no unsaved changes until a
        // status change or a load.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the set on first use. The set ignores a URL already present, so DOWNLOADING replies
     * can re-add it freely.
     */
    private void addPendingDownload(final String url) {
        Set<String> pending = pendingDownloads;

        if (pending == null) {
            pending = new ArraySet<>();
            pendingDownloads = pending;
        }
        pending.add(url);
    }

    /* package */ final boolean isPendingDownload(final String from) {
        // False for a null URL, or while no set exists.
        boolean pending = false;

        if (pendingDownloads != null && from != null) {
            pending = pendingDownloads.contains(from);
        }

        return pending;
    }

    /**
     * A plain download with no overwrite or autoplay, with the same return rules as startDownload.
     */
    public final boolean download(final String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * The builder is shared, so values set by one call carry into later builds: startDownload
     * clears the text but keeps any progress bar left by a PROGRESS broadcast.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        NotificationCompat.Builder builder = notificationBuilder;

        if (builder == null) {
            // The channel id matches the one created in onCreate. Ongoing keeps the notification
            // from being swiped away, and alert-once keeps progress updates from alerting again.
            builder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
            notificationBuilder = builder;
        }

        return builder;
    }

    /**
     * Returns true when the URL is already pending, already on disk, or handed to the downloader,
     * and false for a missing map, an empty URL or no connectivity. The foreground notification
     * goes up first, and each early exit after it calls endDownloadForeground, so each exit takes
     * back its own increment.
     */
    public final boolean startDownload(final String url, final boolean overwrite, final boolean autoPlay, PendingIntent autoPlayIntent) {
        // Checked before the foreground call, so a duplicate request adds nothing to
        // activeDownloads.
        if (isPendingDownload(url)) {
            // There is already a pending download of the specified URL.
            return true;
        }

        // Put up the notification.
        startDownloadForeground(getNotificationBuilder().setContentText("").build());

        if (cacheMap == null) {
            endDownloadForeground();
            return false;
        }

        if (url == null || url.length() == 0) {
            endDownloadForeground();
            return false;
        }

        // Check with the cache map first to see if there is already
        // a file in the cache with this URL...
        if (!overwrite && cacheMap.hasCachedItem(url)) {
            // The map's record alone is not enough; the file also has to exist. An entry whose
            // file is gone falls through to a fresh download, and its path is reset from
            // makeLocalPath.
            final String path = cacheMap.getItemPath(url);
            if (new File(path).exists()) {
                // Already downloaded.
                cacheMap.setItemStatus(url, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(url, path);
                endDownloadForeground();
                return true;
            }
        }

        // Checked after the cache lookup, so an item already on disk is served with no network.
        if (!ConnectivityChecker.isAvailable()) {
            endDownloadForeground();
            return false;
        }

        cacheMap.setItemStatus(url, CacheItem.CacheStatus.QUEUED);

        // Otherwise, just start the download...
        new File(cacheMap.getCacheDirectory()).mkdirs();
        // The cache directory is created first. The new local path is stored in the map so that
        // TO_PATH below and the later receivers agree on it.
        final String localFile = cacheMap.makeLocalPath(url);

        // Record the new location in the map.
        cacheMap.setItemPath(url, localFile);

        final Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.FROM_URI", url);
        downloadIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.TO_PATH", cacheMap.getItemPath(url));
        downloadIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.AUTOPLAY", autoPlay);
        // Tags the download with the file that is current now. The receivers compare it with
        // currentFileName when replies come in, and a completion for another file is handed to
        // AudioCacheUpdater.
        downloadIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoPlayIntent != null) {
            downloadIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }

        downloadIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.OVERWRITE", overwrite);
        ArrayList<String> unacceptableMimes = new ArrayList<>();
        unacceptableMimes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.jalvodex.song.kpop.dynamite.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);

        // The URL is marked pending only after the downloader starts, so no early return above
        // leaves it pending.
        startService(downloadIntent);
        addPendingDownload(url);

        return true;
    }

    /**
     * Returns false for a missing map, an empty URL, no connectivity or a URL without a cached
     * item. It returns true otherwise, even when the path is empty or the background delete later
     * fails.
     */
    public final boolean deleteCachedFile(final String url) {
        if (cacheMap == null) {
            return false;
        }

        if (url == null || url.length() == 0) {
            return false;
        }

        if (!ConnectivityChecker.isAvailable()) {
            return false;
        }

        // Check with the cache map first.
        boolean exists = cacheMap.hasCachedItem(url);

        if (!exists) {
            // Ignore the request if there is no such file in the cache.
            return false;
        }

        final String path = cacheMap.getItemPath(url);

        if (path != null && path.length() > 0) {
            // If the file is there, then delete the file and update the map.
            final File file = new File(path);

            if (file.exists()) {
                // The file is deleted off the calling thread. The map entry changes only once the
                // delete reports success, in the map held now, which stays even after onDestroy.
                final AudioCacheMap map = cacheMap;
                // FileDeleteTask takes the path and reports the outcome to the listener. Success
                // clears the cached flag, sets READY and broadcasts DELETED; failure broadcasts
                // ERROR with the formatted message and leaves the entry as it was.
                new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                    @Override
                    public void onDeleteFinished(boolean success) {
                        if (success) {
                            // The file was successfully removed from the file system.
                            // Now we can update the entry in the cache map.
                            map.setItemCached(url, false);
                            map.setItemStatus(url, CacheItem.CacheStatus.READY);
                            broadcastDeleted(url, path);
                        } else {
                            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // There's no such file, so just reset the cache entry.
                cacheMap.setItemCached(url, false);
                // With no file on disk the entry is reset at once, and no DELETED broadcast is
                // sent.
                cacheMap.setItemStatus(url, CacheItem.CacheStatus.READY);
            }
        }

        return true;
    }

    /**
     * The accessors from here on forward to cacheMap. After onDestroy sets it to null, they return
     * "", an empty CacheItem or false, and the setters do nothing.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getCacheDirectory();
        } else {
            return "";
        }
    }

    public final CacheItem getCacheItem(final String url) {
        if (cacheMap != null) {
            return cacheMap.getCacheItem(url);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(final String url) {
        if (cacheMap != null) {
            return cacheMap.isTracked(url);
        } else {
            return false;
        }
    }

    public final boolean hasCachedItem(final String url) {
        if (cacheMap != null) {
            return cacheMap.hasCachedItem(url);
        } else {
            return false;
        }
    }

    /**
     * Pinning is stored through setItemCached, the same flag that a DOWNLOADED reply sets and
     * deleteCachedFile clears.
     */
    public final void setItemPinned(final String url, final boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setItemCached(url, pinned);
        }
    }

    public final void setItemProgress(final String url, final int progress) {
        if (cacheMap != null) {
            cacheMap.setItemProgress(url, progress);
        }
    }

    public final void setItemStatus(final String url, final CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(url, status);
        }
    }

    public final void setItemProgressStatus(final String url, final int progress, final CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemProgressStatus(url, progress, status);
        }
    }

    public final String getItemPath(final String url) {
        if (cacheMap != null) {
            return cacheMap.getItemPath(url);
        } else {
            return "";
        }
    }

    public final String getItemName(final String url) {
        if (cacheMap != null) {
            return cacheMap.getItemName(url);
        } else {
            return "";
        }
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent unbindIntent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent removedIntent) {
        super.onTaskRemoved(removedIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The receivers are removed first, so no reply can change state during teardown. The pending
     * save starts before cacheMap is dropped, because startSave needs the map and registers it,
     * which leaves the registry's reference for the saver. The callbacks are then detached so that
     * map no longer calls back into this destroyed service.
     */
    @Override
    public void onDestroy() {
        // Unregister the handlers for the broadcasts.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName before flushPendingSave means a save still running for the
            // current file no longer blocks the final save, so a second save can start.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        flushPendingSave();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind wraps this instance in a new binder, giving clients direct access to the
        // public methods.
        return new ServiceBinder<>(this);
    }

    /* package */ final void broadcastDownloaded(final String url, final String path) {
        Intent downloadIntent = new Intent();
        // Sent by both the downloader receiver and the updater receiver, with the URL under
        // FROM_URI and the local path under TO_PATH.
        downloadIntent.setAction("com.jalvodex.song.kpop.dynamite.AudioCache.broadcast.DOWNLOADED");
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);

        downloadIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.FROM_URI", url);
        downloadIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(downloadIntent);
    }

    private void broadcastAlreadyInCache(final String url, final String path) {
        Intent downloadIntent = new Intent();
        // Carries the same two extras as DOWNLOADED, under its own action.
        downloadIntent.setAction("com.jalvodex.song.kpop.dynamite.AudioCache.broadcast.ALREADY_IN_CACHE");
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);

        downloadIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.FROM_URI", url);
        downloadIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(downloadIntent);
    }

    /* package */ final void broadcastLoaded(final String file) {
        // Forward the event to registered listeners.
        Intent statusIntent = new Intent();
        // Loaded and cancelled broadcasts name the cache file under FILENAME, while status and
        // error broadcasts use FILE.
        statusIntent.setAction("com.jalvodex.song.kpop.dynamite.AudioCache.broadcast.LOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

        statusIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.FILENAME", file);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /* package */ final void broadcastCancelled(final String file) {
        // Forward the event to registered listeners.
        Intent statusIntent = new Intent();
        // One CANCELLED action covers both cancelled saves and cancelled loads.
        statusIntent.setAction("com.jalvodex.song.kpop.dynamite.AudioCache.broadcast.CANCELLED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

        statusIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.FILENAME", file);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /* package */ final void broadcastDeleted(final String url, final String path) {
        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.jalvodex.song.kpop.dynamite.AudioCache.broadcast.DELETED");
        deleteIntent.addCategory(Intent.CATEGORY_DEFAULT);

        deleteIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.FROM_URI", url);
        deleteIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(deleteIntent);
    }

    /* package */ final void broadcastError() {
        Intent statusIntent = new Intent();
        // A bare error: FILE is "" and there is no ERROR_MESSAGE. A listener therefore cannot tell
        // a failed save, a failed load or a download error without a message apart.
        statusIntent.setAction("com.jalvodex.song.kpop.dynamite.AudioCache.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.FILE", "");
        broadcastManager.sendBroadcast(statusIntent);
    }

    /* package */ final void broadcastErrorMessage(final String url, final String msg) {
        Intent statusIntent = new Intent();
        // Same action as broadcastError, but with the message and the URL or file it concerns.
        statusIntent.setAction("com.jalvodex.song.kpop.dynamite.AudioCache.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.ERROR_MESSAGE", msg);
        statusIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.FILE", url);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Records a true flag under "notfound_" plus the file name in the private preferences file
     * named AudioCacheService. apply writes it asynchronously. Null or empty names are ignored.
     */
    private static void markNotFound(final Context context, final String file) {
        // Stores a "notfound_" flag for the file in the service's preferences.
        if (file != null && file.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A downloader reply is acted on when the AUDIO_CACHE_FILENAME it carries equals
     * currentFileName, or else when the current map tracks its URL. A handled completion, cancel
     * or error takes back one foreground count only if the reply is for the current file or its
     * URL is still pending. When the count reaches zero, it saves and leaves the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.AUDIO_CACHE_FILENAME");
            // Worked case: a download starts while "a" is current, then the user switches to "b".
            // Replies carry "a", so current is false, and here only a URL tracked by b's map is
            // updated.
            final boolean current = filename != null && filename.equals(currentFileName);

            // The action checks are separate ifs, but the action strings differ, so at most one
            // branch runs.
            if ("com.jalvodex.song.kpop.dynamite.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.FROM_URI");
                boolean handling = false;

                if (url == null || url.length() == 0) {
                    return;
                }

                if (current) {
                    // Always handle updating the map if it's for the current cache file.
                    handling = true;
                } else {
                    // Otherwise handle it only if the current map tracks the URL.
                    if (cacheMap.isTracked(url)) {
                        handling = true;
                    }
                }

                if (!handling) {
                    return;
                }

                final String path = intent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.TO_PATH");

                // DOWNLOADING sets the status and re-adds the URL to the pending set, but leaves
                // activeDownloads untouched.
                cacheMap.setItemStatus(url, CacheItem.CacheStatus.DOWNLOADING);

                addPendingDownload(url);

                // Forward the event to registered listeners.
                Intent statusIntent = new Intent();
                statusIntent.setAction("com.jalvodex.song.kpop.dynamite.AudioCache.broadcast.DOWNLOADING");
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

                statusIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.FROM_URI", url);
                statusIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(statusIntent);
            }

            // A non-current completion can update the current map here if that map tracks the URL,
            // and it is also passed to AudioCacheUpdater below for the map of the file that asked.
            if ("com.jalvodex.song.kpop.dynamite.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url = intent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.FROM_URI");
                boolean handling = false;

                if (url == null || url.length() == 0) {
                    return;
                }

                if (current) {
                    // Always handle if the download completion applies to the current cache file.
                    handling = true;
                } else {
                    // Otherwise handle it only if the current map tracks the URL.
                    if (cacheMap.isTracked(url)) {
                        handling = true;
                    }
                }

                if (handling) {
                    final String path = intent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.TO_PATH");

                    // Now update the cache in memory.
                    cacheMap.setItemCached(url, true);

                    cacheMap.setItemStatus(url, CacheItem.CacheStatus.DOWNLOADED);

                    // Autoplay fires the caller's PendingIntent once the map is updated; a
                    // cancelled one is skipped without notice.
                    if (intent.getBooleanExtra("com.jalvodex.song.kpop.dynamite.extra.AUTOPLAY", false)) {
                        final PendingIntent playIntent = intent.getParcelableExtra("com.jalvodex.song.kpop.dynamite.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (final PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // Decided before the URL leaves pendingDownloads below; once it is removed,
                    // isPendingDownload would return false.
                    boolean decrementCount = current;

                    if (!current) {
                        if (isPendingDownload(url)) {
                            decrementCount = true;
                        }
                    }

                    // Now it's safe to update the set of pending downloads and
                    // forward the completion status.
                    Set<String> pending = pendingDownloads;
                    if (pending != null) {
                        pending.remove(url);
                        if (pending.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Forward the event to registered listeners.
                    broadcastDownloaded(url, path);

                    // Example: two downloads give a count of 2. The first completion drops it to 1
                    // and the notification stays; the second drops it to 0, which flushes any
                    // unsaved changes and removes the notification. The clamp absorbs decrements
                    // that have no matching increment.
                    if (decrementCount) {
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // No downloads left: save any changes and leave the foreground.
                            flushPendingSave();

                            stopForeground(true);
                        }
                    }
                }

                // Runs whether or not the map above was updated, so the file that started the
                // download gets its own map updated through AudioCacheUpdater.
                if (!current) {
                    final String path = intent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.TO_PATH");

                    // Without all three values the updater has nothing to key on, so the update is
                    // dropped.
                    if (filename == null || filename.isEmpty()
                            || url == null || url.isEmpty()
                            || path == null || path.isEmpty()) {
                        return;
                    }

                    // It's not related to the current cache, so we need to launch a service
                    // to look up the specified cache map and update the status for the URL.
                    final Intent updateIntent = new Intent("com.jalvodex.song.kpop.dynamite.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);

                    if (intent != null) {
                        // All downloader extras are copied, including AUTOPLAY and the play
                        // intent. The updater's own FILENAME, KEY and PATH names are then added on
                        // top.
                        updateIntent.putExtras(intent.getExtras());
                    }

                    updateIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.AUDIO_CACHE_FILENAME", filename);
                    updateIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.KEY", url);
                    updateIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.PATH", path);

                    // Started as a foreground service, so on API 26 and up the updater must call
                    // startForeground shortly after starting.
                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                }
                return;
            }

            // PROGRESS changes no map state; it only redraws the shared notification.
            if ("com.jalvodex.song.kpop.dynamite.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String url = intent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.FROM_URI");
                boolean handling = false;

                if (url == null || url.length() == 0) {
                    return;
                }

                if (current) {
                    handling = true;
                } else {
                    // Otherwise handle it only if the current map tracks the URL.
                    if (cacheMap.isTracked(url)) {
                        handling = true;
                    }
                }

                if (handling) {
                    // Missing counts default to 0, and both are cast to int for setProgress.
                    final long progress_bytes = intent.getLongExtra("com.jalvodex.song.kpop.dynamite.extra.PROGRESS_BYTES", 0);
                    final long total_bytes = intent.getLongExtra("com.jalvodex.song.kpop.dynamite.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.TO_PATH");
                    // The text is the part after the last separator, trying forward slash first
                    // and backslash only when there is none. So "cache/song.mp3" shows "song.mp3",
                    // a bare "song.mp3" shows itself, and a missing path shows "".
                    String text = "";

                    // Show only the file name part of the path.
                    if (path != null) {
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            text = path.substring(pos + 1);
                        } else {
                            text = path;
                        }
                    }

                    final Notification notification = getNotificationBuilder()
                            .setContentText(text)
                            .setProgress((int) total_bytes, (int) progress_bytes, false)
                            .build();
                    // Notifying under the foreground notification's id updates that one
                    // notification instead of adding a second.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            // Unlike DOWNLOADED, a cancel sends no AudioCache broadcast of its own and starts no
            // updater. The pending entry is removed only together with the count.
            if ("com.jalvodex.song.kpop.dynamite.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.FROM_URI");
                boolean handling = false;

                if (url == null || url.length() == 0) {
                    return;
                }

                if (current) {
                    handling = true;
                } else {
                    // Otherwise handle it only if the current map tracks the URL.
                    if (cacheMap.isTracked(url)) {
                        handling = true;
                    }
                }

                if (handling) {
                    cacheMap.setItemStatus(url, CacheItem.CacheStatus.CANCELLED);

                    boolean decrementCount = false;

                    // For the current file the count drops even when the URL is no longer pending.
                    if (current) {
                        // Always handle if this applies to the current cache file.
                        decrementCount = true;
                    } else {
                        // The download was cancelled, so remove it from the set of pending
                        // downloads if it's there.
                        if (isPendingDownload(url)) {
                            decrementCount = true;
                        }
                    }

                    if (decrementCount) {
                        Set<String> pending = pendingDownloads;

                        if (pending != null) {
                            pending.remove(url);
                            if (pending.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // No downloads left: save any changes and leave the foreground.
                            flushPendingSave();

                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // An error sets status ERROR and sends one ERROR broadcast. It carries the
            // downloader's message and the URL when a message came, and uses the bare form
            // otherwise.
            if ("com.jalvodex.song.kpop.dynamite.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.FROM_URI");
                boolean handling = false;

                if (url == null || url.length() == 0) {
                    return;
                }

                if (current) {
                    handling = true;
                } else {
                    // Otherwise handle it only if the current map tracks the URL.
                    if (cacheMap.isTracked(url)) {
                        handling = true;
                    }
                }

                if (handling) {
                    cacheMap.setItemStatus(url, CacheItem.CacheStatus.ERROR);

                    final String message = intent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.ERROR_MESSAGE");

                    if (message != null && message.length() > 0) {
                        Intent statusIntent = new Intent();
                        statusIntent.setAction("com.jalvodex.song.kpop.dynamite.AudioCache.broadcast.ERROR");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.ERROR_MESSAGE", message);
                        statusIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.FILE", url);
                        broadcastManager.sendBroadcast(statusIntent);
                    } else {
                        broadcastError();
                    }

                    boolean decrementCount = false;

                    if (current) {
                        // Always handle if this applies to the current cache file.
                        decrementCount = true;
                    } else {
                        if (isPendingDownload(url)) {
                            decrementCount = true;
                        }
                    }

                    if (decrementCount) {
                        Set<String> pending = pendingDownloads;

                        if (pending != null) {
                            pending.remove(url);
                            if (pending.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushPendingSave();
                            stopForeground(true);
                        }
                    }
                }
            }
        } // end:  FileDownloaderReceiver.onReceive
    }

    /**
     * A saver reply counts only when its FILENAME equals savingFileName. Each of the three
     * outcomes clears that name and then starts any pending load, so a load waiting on the save
     * runs however the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.jalvodex.song.kpop.dynamite.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.FILENAME");

                // A reply naming anything other than the save in flight is dropped, including a
                // late one after the name was cleared.
                if (filename == null || !filename.equals(savingFileName)) {
                    return;
                }

                // Only a successful save advances lastSaveTime, to the time the save started. A
                // cancelled or failed save leaves the changes counted as unsaved.
                lastSaveTime = saveStartTime;

                // Forward the event to registered listeners.
                Intent statusIntent = new Intent();
                statusIntent.setAction("com.jalvodex.song.kpop.dynamite.AudioCache.broadcast.SAVED");
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(statusIntent);

                // Cleared only after lastSaveTime moves, so a new save of the same file can start
                // from here on.
                savingFileName = "";

                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    requestLoad(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }

            if ("com.jalvodex.song.kpop.dynamite.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.FILENAME");

                if (filename == null || !filename.equals(savingFileName)) {
                    return;
                }

                broadcastCancelled(filename);

                savingFileName = "";

                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    requestLoad(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }

            if ("com.jalvodex.song.kpop.dynamite.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.FILENAME");

                if (filename == null || !filename.equals(savingFileName)) {
                    return;
                }

                broadcastError();

                savingFileName = "";

                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    requestLoad(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * LOADED has two modes. With MERGE_AND_DELETE, the loaded file's registered map absorbs the
     * current map and takes its place under currentFileName, and the loaded file is deleted,
     * flagged not found and unregistered. Otherwise the reply is taken only for the current or
     * loading file, and switchToFile merges and switches. In merge mode FILE_NOT_FOUND only sets
     * the not-found flag and ERROR is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.jalvodex.song.kpop.dynamite.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.FILENAME");
                AudioCacheMap cache = null;

                if (filename == null || filename.length() == 0) {
                    return;
                }

                final boolean merging = intent.getBooleanExtra("com.jalvodex.song.kpop.dynamite.extra.MERGE_AND_DELETE", false);

                if (merging) {
                    // If the merged file is the current one, cache stays null and the reply is
                    // dropped, so this path cannot merge a file into itself.
                    if (!filename.equals(currentFileName)) {
                        cache = lookupCacheMap(filename);
                    }

                    // The reply is also dropped when no map is registered under that name.
                    if (cache == null) {
                        return;
                    }

                    // Merge the current map into the loaded one and make it current.
                    if (cache != null) {
                        cache.deleteCallback = deleteCallback;
                        cache.statusListener = statusCallback;

                        if (cache != cacheMap && cacheMap != null) {
                            cache.mergeFrom(cacheMap);
                        }
                        cacheMap = cache;
                        // The merged map is registered under the current name, so that name now
                        // resolves to it. With currentFileName empty, registerCacheMap ignores the
                        // call.
                        registerCacheMap(currentFileName, cacheMap);
                    }

                    // And delete the merged file.
                    final File file = getFileStreamPath(filename);
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory. The delete result is not used.
                    final String path = file.getAbsolutePath();
                    if (file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                            @Override
                            public void onDeleteFinished(boolean success) {
                            }
                        }).execute(path);
                    }

                    // The merged file's name is flagged not found and its registry entry is
                    // removed, so later lookups for it return null.
                    markNotFound(AudioCacheService.this, filename);
                    registerCacheMap(filename, null);

                    // Stamped so the merged contents count as unsaved and are written by the next
                    // flush or ONLY_IF_CHANGED save.
                    lastChangeTime = System.currentTimeMillis();

                    // Pass the file on to any listeners who might want to do something when
                    // the load is done.
                    broadcastLoaded(filename);
                } else {
                    // A plain LOADED reply for any file other than the current one or the one
                    // being loaded is ignored.
                    if (filename.equals(currentFileName) || filename.equals(loadingFileName)) {
                        // For loads we always want to merge with the current in-memory map.
                        switchToFile(filename, true);

                        // By now the file is current. For "b" loading while "a" is current,
                        // switchToFile merged a's map into b's registered one. Alternatively it
                        // registered a fresh map, and that map's requestLoad("b") returned at once
                        // because "b" was already loading. A matching pending load is dropped as
                        // done.
                        if (filename.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }

                        // Stamped so the merged result counts as unsaved; loadingFileName is
                        // cleared only after the LOADED broadcast has been sent.
                        lastChangeTime = System.currentTimeMillis();

                        // Pass the file on to any listeners who might want to do something when
                        // the load is done.
                        broadcastLoaded(filename);

                        // Reset this after the broadcast.
                        loadingFileName = "";
                    }
                }
            }

            // Only the load in flight can be cancelled, and clearing its name lets it be requested
            // again.
            if ("com.jalvodex.song.kpop.dynamite.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.FILENAME");

                if (filename == null || !filename.equals(loadingFileName)) {
                    return;
                }

                broadcastCancelled(filename);

                loadingFileName = "";
            }

            if ("com.jalvodex.song.kpop.dynamite.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.FILENAME");

                // In merge mode the missing file is only flagged not found, whatever name the
                // reply carries; markNotFound skips a null or empty one.
                if (intent.getBooleanExtra("com.jalvodex.song.kpop.dynamite.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename == null || !filename.equals(loadingFileName)) {
                        return;
                    }

                    broadcastError();

                    loadingFileName = "";
                }
            }

            if ("com.jalvodex.song.kpop.dynamite.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.FILENAME");

                // Merge-mode errors are ignored entirely; otherwise only the load in flight is
                // reported and cleared.
                if (!intent.getBooleanExtra("com.jalvodex.song.kpop.dynamite.extra.MERGE_AND_DELETE", false)) {
                    if (filename == null || !filename.equals(loadingFileName)) {
                        return;
                    }

                    broadcastError();

                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Replies from AudioCacheUpdater, which is started for completed downloads whose file was not
     * current; they carry the URL under KEY. Each reply settles a download still in
     * pendingDownloads by removing it and taking back one foreground count. SAVED also runs
     * autoplay and broadcasts DOWNLOADED whether or not the URL was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.jalvodex.song.kpop.dynamite.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String url = intent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.KEY");

                if (url == null || url.length() == 0) {
                    return;
                }

                final String path = intent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.PATH");

                if (intent.getBooleanExtra("com.jalvodex.song.kpop.dynamite.extra.AUTOPLAY", false)) {
                    final PendingIntent playIntent = intent.getParcelableExtra("com.jalvodex.song.kpop.dynamite.extra.AUTOPLAY_INTENT");
                    if (playIntent != null) {
                        try {
                            playIntent.send();
                        } catch (final PendingIntent.CanceledException ex) {
                        }
                    }
                }

                // Worked case: if the current map tracked the URL, the DOWNLOADED reply already
                // removed it and took back the count, so this finds it not pending and only
                // broadcasts. If the map did not track it, the URL is still pending and the count
                // drops here instead.
                if (isPendingDownload(url)) {
                    // A pending download completed.
                    Set<String> pending = pendingDownloads;
                    if (pending != null) {
                        pending.remove(url);

                        if (pending.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Forward the event to registered listeners.
                    broadcastDownloaded(url, path);

                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        // No downloads left: save any changes and leave the foreground.
                        flushPendingSave();

                        stopForeground(true);
                    }
                } else {
                    // Forward the event to registered listeners.
                    broadcastDownloaded(url, path);
                }
            }

            // Cancel and error replies send no broadcast; they only settle the pending entry and
            // the count.
            if ("com.jalvodex.song.kpop.dynamite.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.KEY");

                if (url == null || url.length() == 0) {
                    return;
                }

                // Check to see if we were waiting on this URL.
                if (isPendingDownload(url)) {
                    Set<String> pending = pendingDownloads;

                    if (pending != null) {
                        pending.remove(url);

                        if (pending.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        // No downloads left: save any changes and leave the foreground.
                        flushPendingSave();

                        stopForeground(true);
                    }
                }
            }

            if ("com.jalvodex.song.kpop.dynamite.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.KEY");

                if (url == null || url.length() == 0) {
                    return;
                }

                if (isPendingDownload(url)) {
                    Set<String> pending = pendingDownloads;

                    if (pending != null) {
                        pending.remove(url);

                        if (pending.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        // No downloads left: save any changes and leave the foreground.
                        flushPendingSave();

                        stopForeground(true);
                    }
                }
            }
        }
    }
}
