package com.valtavel.khaled.aljelel;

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

/**
 * This bound and started service keeps one current AudioCacheMap and tracks downloads through
 * local broadcasts. It stays in the foreground while counted transfers are active, and saves
 * changes when the last one ends.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * The default cache size.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * The local broadcast manager.
     */
    LocalBroadcastManager localBroadcaster;
    /**
     * The broadcast receiver of events sent from the background saver.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * The broadcast receiver of events sent from the background loader.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * The broadcast receiver of events sent from the background downloader.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * The broadcast receiver of events sent from the background updater.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * A static map of the caches available.<br>
     * The key is a filename to load the cache from. The value is the cache map.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * The filename currently being saved.
     */
    private String savingFile;

    /**
     * The filename currently being loaded.
     */
    private String loadingFile;

    /**
     * The queued filename.
     */
    private String queuedFile = "";

    /**
     * The current filename cache.
     */
    String currentFile = "";

    /**
     * The single instance of the StatusListener that listens to changes in the status
     * of items in the cache.
     */
    private StatusListener serviceListener = new StatusListener() {

        @Override
        public final void onStatusChanged(String fileName, CacheItem.Status status) {
            // Every status change counts as activity, which makes the next conditional save go
            // ahead.
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.player.extra.STATUS", status.name());
            intent.putExtra("com.example.player.extra.FILE", fileName);
            // The change is broadcast locally first, then forwarded to the bound listener if there
            // is one.
            localBroadcaster.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * The current listener.
     */
    private StatusListener listener;

    /**
     * The NotificationManager
     */
    private NotificationManager notificationManager;

    /**
     * The NotificationCompat.Builder for the notifications for this service
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The currently active transfers
     */
    private int activeTransfers;

    /**
     * The timestamp of the last activity.<br>
     * An activity is a load of the cache or a change of an item status
     */
    private long lastActivityTime;

    /**
     * The timestamp of the last save of this cache.
     */
    private long lastSaveTime;

    /**
     * The set of pending downloads
     */
    private Set<String> pendingDownloads;

    /**
     * The {@link AudioCacheMap.DeleteListener} instance used by the {@link AudioCacheMap} instances
     * created in this service.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {

        @Override
        public final void onFileDeleted(String fileName, String path, boolean success) {
            if (success) {
                broadcastDeleted(fileName, path);
            } else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The current cache, also stored under 'caches' for the current filename.
     */
    AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);

    /**
     * The entry point to start the service and use its binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Every onBind returns a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Return the default cache size.
     * @return The default cache size.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Save the {@link AudioCacheMap} instance to the static cache maps under the given filename.<br>
     * Replaces any existing map stored. When 'cacheMap' is null, the stored map for the filename
     * is deleted.
     * @param filename The filename of the cache
     * @param cacheMap The cache map
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        // A null or empty filename is ignored. The static map is created lazily and is shared by
        // every instance in the process, so it outlives onDestroy.
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cacheMap != null) {
                    caches.put(filename, cacheMap);
                } else {
                    // remove the map
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Return true if requested item is marked as not found
     * @param context The current context
     * @param filename The filename of the item requested item
     * @return {@code true} if the file was not found, {@code false} otherwise.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean notFound = false;
        // The filename must not be null here. An empty filename returns false.
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                                                                   Context.MODE_PRIVATE);
            if (prefs != null) {
                // This reads the same "notfound_" key that markNotFound writes, and it defaults to
                // false.
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Start an AudioCacheSaver background service that will save the map content under the given
     * filename. If a saver is already in progress, ignore the request.
     * @param filename The filename
     * @param map The cache map
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            // A repeated request for the file already being saved is ignored. A save for a
            // different file replaces savingFile, so only the newest save's SAVED, CANCELLED or
            // ERROR result is acted on.
            if (!filename.equals(savingFile)) {
                Intent i = new Intent(this, AudioCacheSaver.class);
                // The intent carries only the filename, so the map is published under that name in
                // the static caches before the saver starts.
                putCacheMap(filename, map);
                i.putExtra("com.example.player.extra.FILENAME", filename);
                savingFile = filename;
                // On API 26 and above, a service started this way has to call startForeground
                // shortly after it starts.
                ContextCompat.startForegroundService(this, i);
            }
        }
    }

    /**
     * Return the {@link AudioCacheMap} instance stored in the static cache Map for the given
     * filename. May return null.
     * @param filename The filename
     * @return The cache map stored for the filename or null.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Place a flag saying the requested item was not found
     * @param context The current context
     * @param filename The filename of the item requested item
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                                                                   Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes the flag to disk asynchronously. Reads made through the same
                    // preferences object see the flag immediately.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Save the cache of items but only when changes happened since its last stored state
     */
    private void saveIfChanged() {
        if (hasActivitySinceSave()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Broadcast the fact that an item is already present in the cache.
     * @param fromUri The download Uri
     * @param toPath  The file to save to
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.player.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Return true if there was activity since the last save
     * @return true if there was activity since the last save, false otherwise.
     */
    private boolean hasActivitySinceSave() {
        // This is true only if some item status change or load happened after the last successful
        // save. For example, activity at 5000 ms and a save at 4000 ms gives true.
        return (lastActivityTime > lastSaveTime);
    }

    /**
     * Return the NotificationCompat.Builder used to build the notification icon.
     * @return The Builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is created once and reused, so the content text and progress set on it carry
        // over into later builds. Its channel id must match the channel created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                                                                 "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Add the given downloading item
     * @param fromUri The item downloading
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        // Adding an existing uri again has no effect.
        pendingDownloads.add(fromUri);
    }

    /**
     * Save a cache to the given filename
     * @param filename The filename to use for the cache
     */
    final void save(String filename) {
        startSaver(filename, cache);
    }

    @Override
    public final void setItemProgress(String fileName, int progress) {
        if (cache != null) {
            cache.setProgress(fileName, progress);
        }
    }

    @Override
    public final void setItemProgressState(String fileName, int progress,
                                           CacheItem.Status state) {
        if (cache != null) {
            cache.setProgressAndStatus(fileName, progress, state);
        }
    }

    @Override
    public final void setItemState(String fileName, CacheItem.Status state) {
        if (cache != null) {
            cache.setStatus(fileName, state);
        }
    }

    /**
     * Broadcast that the download was successful
     */
    final void broadcastDownloaded(String fileName, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", fileName);
        intent.putExtra("com.example.player.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Set the current cache to the given filename 'filename'.<br>
     * Load the given filename cache only if 'filename' cache is not already in the static map.
     * @param filename The filename to load the cache of
     * @param merge true to merge the current cache into the stored one
     */
    final void setCurrentFile(String filename, boolean merge) {
        // Retrieve the cache map for the given filename
        AudioCacheMap currentMap = getCacheMap(filename);
        // A map taken from the static store may have had its listeners cleared by an earlier
        // onDestroy, so both listeners are attached again before it becomes the current cache.
        if (currentMap != null) {
            currentMap.deleteListener = mapListener;
            currentMap.statusListener = serviceListener;

            if (merge) {
                // The identity check stops a map from being merged into itself. The items
                // collected in the current cache are folded into the stored map, and that map then
                // becomes the current one.
                if (cache != null && currentMap != cache) {
                    currentMap.merge(cache);
                }
            }

            // Set the current map to the given one
            cache = currentMap;
        } else {
            // Create a new empty cache map
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
            cache.statusListener = serviceListener;
            putCacheMap(filename, cache);

            // and try to load it from the file 'filename'
            loadFile(filename);
        }
        // Set the current filename
        currentFile = filename;
    }

    /**
     * Enqueue a download for the given uri. Return false if it could not be enqueued.
     * @param uri The download uri
     * @param overwrite A boolean true if the download should be redone even if the file exists
     * @param autoplay Send the autoplay intent when done
     * @param autoplayIntent The intent to start after the download is done
     * @return true if the download was enqueued, false otherwise.
     */
    public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay,
                                         PendingIntent autoplayIntent) {
        // A uri that is already pending returns true without touching the notification or the
        // transfer count. This keeps the count at one per pending uri.
        if (isPending(uri)) {
            return true;
        }
        if (cache != null) {
            // Check to make sure the Uri is available for download.
            if (uri != null && uri.length() > 0) {
                // before trying to download, check if the file is already downloaded
                if (!overwrite && isCached(uri)) {
                    // the file is already present, but make sure it is on disk
                    String savePath = getCachedPath(uri);
                    File check = new File(savePath);
                    if (check.exists()) {
                        // Already exists in the cache
                        setItemState(uri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(uri, savePath);
                        return true;
                    }
                }
                // With no network, the method returns false without changing the item's state.
                if (NetworkUtils.isAvailable()) {
                    // otherwise setup the relative save path for the download
                    setItemState(uri, CacheItem.Status.QUEUED);

                    // Make sure the cache folder exists
                    File cacheFolder = new File(cache.getCacheFolder());
                    //noinspection ResultOfMethodCallIgnored
                    cacheFolder.mkdirs();

                    // The filename is recorded for the uri before the destination path is
                    // requested for TO_PATH below.
                    String filename = cache.createFilename(uri);
                    cache.setFilename(uri, filename);

                    // Then download the File
                    Intent service = new Intent(this, FileDownloader.class);
                    service.putExtra("com.example.player.extra.FROM_URI", uri);
                    service.putExtra("com.example.player.extra.TO_PATH", cache.getFullPath(uri));
                    service.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
                    service.putExtra("com.example.player.extra.AUTOPLAY", autoplay);
                    // The following two values are returned when the file download is complete.
                    // They are used to update the caches when this track is done.
                    service.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFile);
                    // The downloader sends AUDIO_CACHE_FILENAME back with its broadcasts.
                    // FileDownloaderReceiver compares it with currentFile to decide which cache
                    // the result belongs to.
                    service.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        service.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    service.putExtra("com.example.player.extra.OVERWRITE", overwrite);
                    // HTML responses are not a valid download
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    service.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES",
                                                    unacceptableTypes);
                    // Only a download that starts raises activeTransfers, in
                    // startForegroundNotification. The receivers lower the count as it ends.
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    startForegroundNotification(notification);
                    // Start the downloading service
                    startService(service);
                    // Add to the pending downloads
                    addPendingDownload(uri);

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return A string containing the current cache full path
     */
    public final String getCurrentCachePath() {
        if (cache != null) {
            return cache.getCacheFolder();
        }
        return "";
    }

    /**
     * Load the given cache filename.
     * @param filename The filename to load
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            // A repeated load of the file already being loaded is ignored. loadingFile is cleared
            // by the loader results and by onCreate.
            if (!filename.equals(this.loadingFile)) {
                Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                i.putExtra("com.example.player.extra.FILENAME", filename);
                this.loadingFile = filename;
                startService(i);

                // The queued file is now being loaded, so it is taken off the queue.
                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Broadcast that the delete was successful
     * @param fileName The filename
     * @param pathName The pathname
     */
    final void broadcastDeleted(String fileName, String pathName) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", fileName);
        intent.putExtra("com.example.player.extra.TO_PATH", pathName);
        localBroadcaster.sendBroadcast(intent);
    }

    @Override
    public final void setItemPinned(String fileName, boolean pinned) {
        if (cache != null) {
            cache.setCached(fileName, pinned);
        }
    }

    /**
     * Broadcast an error
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast an error with an error message
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.player.extra.FILE", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Return true if the given item is pending download
     * @param fromUri The Uri
     * @return true if the given item is pending download, false otherwise.
     */
    final boolean isPending(String fromUri) {
        // A null set means nothing is pending. The set is reset to null whenever its last entry is
        // removed.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Download the given file.
     * @param uri The download Uri
     * @return {@code true} if it was downloaded, {@code false} otherwise.
     */
    public final boolean download(String uri) {
        return enqueueDownload(uri, false, false, null);
    }

    /**
     * Delete the given file and update the cache.
     * @param fileName The file to delete
     * @return {@code true} if it was deleted, {@code false} otherwise.
     */
    public final boolean delete(String fileName) {
        if (cache != null) {
            // Check to make sure the file name is available.
            if (fileName != null && fileName.length() > 0) {
                if (cache.isCached(fileName)) {
                    final String path = cache.getFullPath(fileName);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The file is deleted asynchronously. The method returns true before
                            // the deletion ends, and the outcome arrives as a DELETED or ERROR
                            // broadcast.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public final void onDeleted(boolean success) {
                                    if (success) {
                                        cache.setCached(fileName, false);
                                        cache.setStatus(fileName, CacheItem.Status.READY);
                                        broadcastDeleted(fileName, path);
                                    } else {
                                        broadcastErrorMessage(fileName,
                                                              getString(
                                                                      R.string.unable_to_delete_file,
                                                                      path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            // File not actually present.
                            cache.setCached(fileName, false);
                            cache.setStatus(fileName, CacheItem.Status.READY);
                        }
                    }
                    // The method also returns true when the cached item has an empty path and
                    // nothing is deleted.
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String fileName) {
        if (cache != null) {
            return cache.getItem(fileName);
        }
        // An empty item is returned only after onDestroy has cleared the cache.
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String fileName) {
        if (cache != null) {
            return cache.contains(fileName);
        }
        return false;
    }

    @Override
    public final boolean isCached(String fileName) {
        if (cache != null) {
            return cache.isCached(fileName);
        }
        return false;
    }

    @Override
    public final String getCachedPath(String fileName) {
        if (cache != null) {
            return cache.getFullPath(fileName);
        }
        return "";
    }

    @Override
    public final String getItemPath(String fileName) {
        if (cache != null) {
            return cache.getFilename(fileName);
        }
        return "";
    }

    /**
     * Broadcast that the load was successful
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast that loading or saving the given file was cancelled
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtain and retain the local broadcast manager.
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelID = "audio_cache";
            NotificationChannel notificationChannel = new NotificationChannel(channelID,
                                                                              getString(
                                                                                      R.string.audio_manager_notification_channel),
                                                                              NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer normally supplies a map. The EMPTY sentinel is replaced too, so
        // this service never writes into it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
        }
        // The field initializer creates the map without a status listener, so the listener is
        // attached here.
        cache.statusListener = serviceListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                // Register the broadcast receiver in the local broadcaster to receive the download result.
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                // Register the broadcast receiver in the local broadcaster to receive the save result.
                localBroadcaster.registerReceiver(saverReceiver, filter);
                // This clears any leftover save guard, so the first save after the receiver is
                // registered can start.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                // Register the broadcast receiver in the local broadcaster to receive the load result.
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                // This clears any leftover load guard, so the first load after the receiver is
                // registered can start.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                // Register the broadcast receiver in the local broadcaster to receive the
                // update result.
                localBroadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This runs after the saver receiver is unregistered, and unregistering reset savingFile
        // to "". The save can therefore start even if one was running, but this instance never
        // receives its SAVED result. It must also run before cache is set to null, because
        // startSaver reads the cache.
        saveIfChanged();

        if (cache != null) {
            // The map may stay in the static caches after this service is gone, so its listeners
            // are detached here. setCurrentFile and the merge-and-delete path attach them again
            // whenever a stored map becomes the current one.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Starts this Service to execute.
     * @param intent An Intent with bundle extras. The action on them tells this service what to do.
     * @param flags Additional data about this start request. {@link Service#START_FLAG_REDELIVERY},
     * {@link Service#START_FLAG_RETRY}
     * @param startID A unique integer representing this specific request to start. Allows for
     * multiple overlapping requests to start at the same time.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        String action = intent.getAction();
        if (action.equals("com.example.player.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.example.player.AudioCache.action.SAVE_CACHE")) {
            // Save the cache currently in use with a given filename
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            // An empty or missing filename falls back to currentFile. When both are empty, save
            // and loadFile ignore the request.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            boolean saveOnlyIfChanged = intent.getBooleanExtra(
                    "com.example.player.extra.ONLY_IF_CHANGED", false);
            // Only save when there are changes
            if (!saveOnlyIfChanged || hasActivitySinceSave()) {
                save(filename);
            }
        } else if (action.equals("com.example.player.AudioCache.action.LOAD_CACHE")) {
            // Load the cache with a given filename
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            loadFile(filename);
        } else if (action.equals("com.example.player.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.example.player.AudioCache.action.DOWNLOAD")) {
            // Download the item in the cache
            String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
            enqueueDownload(uri, overwrite, autoPlay, autoplayIntent);
        } else if (action.equals("com.example.player.AudioCache.action.DELETE")) {
            // Delete the item
            String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
            delete(uri);
        }
        // Do not restart the service if it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Request onRebind when clients bind again.
        return true;
    }

    /**
     * Starts this service as a foreground service.
     */
    private void startForegroundNotification(Notification notification) {
        // Each call raises the count by one. Calling startForeground again with the same id only
        // replaces the notification.
        activeTransfers++;
        startForeground(R.id.audio_download_notification, notification);
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED
            if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // When merging, the loaded cache is merged with the current one and
                    // its file is deleted.
                    boolean mergeOnly =
                            intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
                    // In merge-and-delete mode, the map stored for the loaded file becomes the
                    // current cache and keeps the currentFile name. The current items are merged
                    // into it, its own file is deleted and marked not found, and its static entry
                    // is removed.
                    if (mergeOnly) {
                        if (filename != null && filename.length() > 0) {
                            // Don't merge into the current cache
                            if (!filename.equals(currentFile)) {
                                // Retrieve the static map for the filename if already available
                                AudioCacheMap map = getCacheMap(filename);
                                // When no map is stored for the filename, nothing changes and
                                // LOADED is not broadcast.
                                if (map != null) {
                                    // When a stored map is found, merge the current cache items
                                    // into it
                                    map.deleteListener = mapListener;
                                    map.statusListener = serviceListener;

                                    if (map != cache && cache != null) {
                                        map.merge(cache);
                                    }
                                    cache = map;
                                    // The merged map is stored under currentFile so that the
                                    // next save of the current file writes the merged content.
                                    putCacheMap(currentFile, cache);

                                    // and delete the file that was just read
                                    final File file = getFileStreamPath(filename);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleteTask task =
                                                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                                    @Override
                                                    public final void onDeleted(boolean success) {
                                                    }
                                                });
                                        task.execute(path);
                                    }

                                    // and mark the file as no longer available
                                    markNotFound(AudioCacheService.this, filename);

                                    // and since that file was deleted, make sure to remove
                                    // it from the map

                                    if (filename != null && filename.length() > 0) {
                                        if (caches != null) {
                                            // Only the static entry for the deleted file goes. The
                                            // map stays reachable through cache and through its
                                            // currentFile entry.
                                            caches.remove(filename);
                                        }
                                    }
                                    // Raising lastActivityTime makes hasActivitySinceSave true, so
                                    // the next conditional save writes the merged result.
                                    lastActivityTime = System.currentTimeMillis();
                                    broadcastLoaded(filename);
                                }
                            }
                        }
                    } else {
                        // A plain LOADED result for a file that is no longer current is ignored.
                        if (filename.equals(currentFile)) {
                            // Change the current map to the newly loaded version
                            setCurrentFile(filename, true);

                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }

                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            // Set the loading file to blank
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                boolean mergeOnly =
                        intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
                // A merge-only load that finds no file only records the flag. It broadcasts
                // nothing and leaves loadingFile untouched.
                if (mergeOnly) {
                    // Mark that this file was not found
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                boolean mergeOnly =
                        intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
                // Errors from merge-only loads are dropped without a broadcast.
                if (!mergeOnly && filename != null && filename.equals(loadingFile)) {
                    // Return an error that the file could not be loaded
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.player.extra.PATH");

                    // Send the autoplay intent when it is available, else do nothing
                    boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // The autoplay intent is sent before the pending bookkeeping,
                                // whether or not the uri was pending here.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore this error. There is nothing more to do about it.
                            }
                        }
                    }

                    // Only pending uris lower the transfer count. A non-pending result is still
                    // broadcast as downloaded.
                    if (isPending(fromUri)) {
                        // Remove from the pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast download success
                        broadcastDownloaded(fromUri, toPath);
                        activeTransfers--;
                        // The count is clamped at zero. The last transfer to end saves any changes
                        // and leaves the foreground state, and stopForeground(true) also removes
                        // the notification.
                        if (activeTransfers <= 0) {
                            // No more active transfers so stop the foreground service
                            activeTransfers = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        // Remove from the pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeTransfers--;
                        if (activeTransfers <= 0) {
                            // No more active transfers so stop the foreground service
                            activeTransfers = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        // Remove from the pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeTransfers--;
                        if (activeTransfers <= 0) {
                            // No more active transfers so stop the foreground service
                            activeTransfers = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean activeMap = false;
            // Determine if the download is for the currently active cache
            String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
            // A result belongs to the active cache when it was requested while the current file
            // had the same name. Otherwise it is still handled here if the current cache already
            // holds the uri.
            if (filename != null && filename.equals(currentFile)) {
                activeMap = true;
            }
            if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The cache field is never null here, because onDestroy unregisters every
                    // receiver before it clears the cache.
                    if (activeMap || cache.contains(fromUri)) {
                        // Place item in cache
                        String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // The uri is added to the pending set again, which the ArraySet
                        // de-duplicates, so downloads not started through enqueueDownload are also
                        // tracked. The transfer count is not raised here.
                        addPendingDownload(fromUri);
                        Intent i = new Intent();
                        i.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.example.player.extra.FROM_URI", fromUri);
                        i.putExtra("com.example.player.extra.TO_PATH", toPath);
                        localBroadcaster.sendBroadcast(i);
                    }
                }
            }
            if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (activeMap || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        // add item to the cache
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // Send the autoplay intent when it is available, else do nothing
                        boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore this error. There is nothing more to do about it.
                                }
                            }
                        }

                        // decrement the number of active foreground transfers when that count
                        // is the case
                        boolean decrement = true;
                        // The count is lowered for every active-cache result. For another cache's
                        // result it is lowered only when the uri was pending here, so it matches
                        // the increments made by enqueueDownload.
                        if (!activeMap && !isPending(fromUri)) {
                            decrement = false;
                        }

                        // Remove from the pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast download success
                        broadcastDownloaded(fromUri, toPath);
                        if (decrement) {
                            activeTransfers--;
                            if (activeTransfers <= 0) {
                                // No more active transfers so stop the foreground service
                                activeTransfers = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // When the item was downloaded for another cache, update that cache
                    // in the background
                    if (!activeMap) {
                        String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {
                            Intent i = new Intent("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                  null, getApplicationContext(),
                                                  AudioCacheUpdater.class);
                            // Copy extras
                            if (intent != null) {
                                // The copied extras come first, so the three values put next
                                // override any extras with the same keys.
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("com.example.player.extra.KEY", fromUri);
                            i.putExtra("com.example.player.extra.PATH", toPath);
                            // AudioCacheUpdater is started as a foreground service. Its results
                            // return through AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            } else if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (activeMap || cache.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra(
                                "com.example.player.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra(
                                "com.example.player.extra.TOTAL_BYTES", 0L);
                        // show the progress in the notification
                        String contentText = "";
                        String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        if (toPath != null) {
                            // Keep only the last part of the path
                            int lastSeparator = toPath.lastIndexOf('/');
                            if (lastSeparator < 0) {
                                lastSeparator = toPath.lastIndexOf('\\');
                            }
                            contentText = toPath;
                            if (lastSeparator >= 0) {
                                contentText = contentText.substring(lastSeparator + 1);
                            }
                        }
                        // Both casts keep the notification exact only while the byte counts fit in
                        // an int, up to 2,147,483,647. A 3,000,000,000-byte total does not fit and
                        // comes out negative.
                        int progress = (int) progressBytes;
                        int max = (int) totalBytes;
                        Notification notification = getNotificationBuilder()
                                .setContentText(contentText)
                                .setProgress(max, progress, false)
                                .build();
                        // Send the update
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (activeMap || cache.contains(fromUri)) {
                        // Mark the item as cancelled
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean decrement = false;
                        if (activeMap || isPending(fromUri)) {
                            decrement = true;
                        }
                        // Remove from the pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (decrement) {
                            activeTransfers--;
                            if (activeTransfers <= 0) {
                                // No more active transfers so stop the foreground service
                                activeTransfers = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (activeMap || cache.contains(fromUri)) {
                        // Mark the item as failed
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                        // Broadcast the error message when there is one
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        boolean decrement = false;
                        if (activeMap || isPending(fromUri)) {
                            decrement = true;
                        }
                        // Remove from the pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (decrement) {
                            activeTransfers--;
                            if (activeTransfers <= 0) {
                                // No more active transfers so stop the foreground service
                                activeTransfers = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // SAVED
            if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // Results are handled only for the file in savingFile. Only a successful save
                // updates lastSaveTime, which hasActivitySinceSave compares against.
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent i = new Intent();
                    i.setAction("com.example.player.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.example.player.extra.FILENAME", filename);
                    localBroadcaster.sendBroadcast(i);
                    savingFile = "";

                    // A load queued while a save was running starts once that save ends, whether
                    // it ended in success, cancellation or error.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // Load the file queued while saving
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // Load the file queued while saving
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // Load the file queued while saving
                        loadFile(queuedFile);
                        queuedFile = "";
                    }

                }
            }
        }
    }
}
