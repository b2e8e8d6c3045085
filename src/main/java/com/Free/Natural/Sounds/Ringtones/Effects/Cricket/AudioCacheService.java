/*
 * Keeps one audio cache map in memory and runs its loading, saving, downloading and cross-cache
 * merging through separate worker services, which report back by local broadcast. Requests come in
 * through onStartCommand actions or through direct calls from a bound client. The service starts
 * FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater with intents. Four inner
 * receivers take the workers' results, update cacheMap and pass item-level events on to the UI.
 * Caches are handed to the workers through a static registry keyed by filename. A count of active
 * downloads keeps the service in the foreground; when that count reaches zero, the current cache
 * is saved if it changed since the last save.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cricket;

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
 * Item queries and setters on this class delegate to cacheMap. Each one falls back to a default
 * value or does nothing once onDestroy has set cacheMap to null.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Actions that this service broadcasts to the UI through localBroadcastManager. Every one is
     * sent with CATEGORY_DEFAULT, so receivers must add that category to their filters.
     */
    private static final String BRDC_ITEM_ALREADY_IN_CACHE = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BRDC_ITEM_DELETED = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCache.broadcast.DELETED";
    private static final String BRDC_ITEM_DOWNLOADED = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCache.broadcast.DOWNLOADED";
    private static final String BRDC_ITEM_DOWNLOADING = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCache.broadcast.DOWNLOADING";
    private static final String BRDC_ITEM_STATUS_CHANGED = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BRDC_CANCELLED = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCache.broadcast.CANCELLED";
    private static final String BRDC_ERROR = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCache.broadcast.ERROR";
    private static final String BRDC_LOAD_CACHE_LOADED = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCache.broadcast.LOADED";
    private static final String BRDC_SAVE_CACHE_SAVED = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCache.broadcast.SAVED";

    /**
     * Used both for the channel created in onCreate on Android O and later, and for the shared
     * notification builder.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Actions accepted by onStartCommand. START and SET_ITEM only start the service and change
     * nothing.
     */
    private static final String ACTION_START = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCache.action.DELETE";

    /**
     * Result actions from FileDownloader. onCreate registers all five with CATEGORY_DEFAULT for
     * downloaderReceiver.
     */
    private static final String DOWNLOADER_BRDC_DOWNLOADED = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BRDC_DOWNLOADING = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BRDC_PROGRESS = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BRDC_CANCELLED = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BRDC_ERROR = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.FileDownloader.broadcast.ERROR";

    /**
     * Result actions from AudioCacheSaver, handled by saverReceiver.
     */
    private static final String SAVER_BRDC_SAVED = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BRDC_CANCELLED = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BRDC_ERROR = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCacheSaver.broadcast.ERROR";

    /**
     * Result actions from AudioCacheLoader, handled by loaderReceiver.
     */
    private static final String LOADER_BRDC_LOADED = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BRDC_FILE_NOT_FOUND = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BRDC_CANCELLED = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BRDC_ERROR = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCacheLoader.broadcast.ERROR";

    /**
     * SET_DOWNLOADED is the action of the request sent to AudioCacheUpdater. The other three are
     * the results it sends back to updaterReceiver.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_BRDC_SAVED = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BRDC_CANCELLED = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BRDC_ERROR = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_KEY = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.extra.KEY";
    private static final String EXTRA_AUTOPLAY = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.extra.AUTOPLAY_INTENT";
    /**
     * Every download is tagged with the name of the cache that was current when it started. The
     * receivers use this tag to tell results for the current cache from results for an older one.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.extra.MERGE_AND_DELETE";
    private static final String EXTRA_PROGRESS_BYTES = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.extra.TOTAL_BYTES";
    private static final String EXTRA_ACCEPT_HEADER = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.extra.ACCEPT_HEADER";
    /**
     * Filled with the wall-clock time at which the download request was built.
     */
    private static final String EXTRA_TIMESTAMP = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * The loader can send one result per load. A plain LOADED is applied only when its name is
     * still currentFilename. CANCELLED, FILE_NOT_FOUND and ERROR are acted on only when they match
     * loadingFilename. A LOADED with MERGE_AND_DELETE set is handled separately: the named cache
     * is folded into the current one, and its file is then removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOADER_BRDC_LOADED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    boolean isMerging = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    // In a merge, the map registered under fileName takes in the entries of the
                    // map in use and becomes the new cacheMap under currentFilename. The file for
                    // fileName is then deleted, flagged as not found and dropped from the
                    // registry.
                    if (isMerging) {
                        // The flag is reused to mean that a merge actually happened. It is set
                        // back to true only after a registered cache was switched in, so a merge
                        // that finds nothing registered broadcasts nothing.
                        isMerging = false;
                        // Delete the named cache, since it has already been merged
                        if ((fileName.length() > 0) && (!fileName.equals(currentFilename))) {
                            AudioCacheMap fileCache = getCache(fileName);
                            if (fileCache != null) {
                                /////////////////////////////////////////////////////////////////////////////////
                                //  Switch the cache
                                if (fileCache != null) {
                                    fileCache.deleteListener = deleteListener;
                                    fileCache.statusListener = broadcastListener;
                                    //  Copy all entries from the old cache that are not already there
                                    if ((fileCache != cacheMap) && (cacheMap != null)) {
                                        fileCache.mergeFrom(cacheMap);
                                    }
                                    cacheMap = fileCache;
                                    // Registering under currentFilename means
                                    // getCache(currentFilename) now returns the merged map, so a
                                    // later save writes the merged contents.
                                    registerCache(currentFilename, cacheMap);
                                }
                                /////////////////////////////////////////////////////////////////////////////////
                                File mergedFile = getFileStreamPath(fileName);
                                String mergedFilePath = mergedFile.getAbsolutePath();
                                // Delete the file
                                if (mergedFile.exists()) {
                                    // Delete the cached file
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean deleted) {
                                            // The result is ignored
                                        }
                                    });
                                    // The delete runs through FileDeleteTask, so this receiver
                                    // returns before the file is gone.
                                    deleteTask.execute(mergedFilePath);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                // Remove the cache
                                if (fileName.length() > 0) {
                                    if (cachesByKey != null) {
                                        // Once this entry is removed, getCache(fileName) returns
                                        // null, and any later switchCache to that name starts from
                                        // an empty map.
                                        cachesByKey.remove(fileName);
                                    }
                                }
                                isMerging = true;
                            }
                        }
                        if (isMerging) {
                            // Moving lastChangeTime past lastSavedTime makes hasPendingChange
                            // true. The merged map is then written at the next saveCacheIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFilename)) {
                        // Switch to the loaded cache
                        switchCache(fileName, true);
                        if (fileName.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        // loadingFilename is cleared only after the broadcast, so any loadCache
                        // call during this handler still treats this name as loading.
                        broadcastLoaded(fileName);
                        loadingFilename = "";
                    }
                }
            } else if (LOADER_BRDC_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null) {
                    // Only a cancel for the load in progress is reported, so a late cancel from an
                    // earlier load is ignored.
                    if (fileName.equals(loadingFilename)) {
                        broadcastCancelled(fileName);
                        loadingFilename = "";
                    }
                }
            } else if (LOADER_BRDC_FILE_NOT_FOUND.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean isMerging = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // When merging, only remember that the cache file does not exist
                if (isMerging) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    // Could not find the requested cache file
                    if (fileName != null) {
                        if (fileName.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            } else if (LOADER_BRDC_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean isMerging = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors while merging are ignored
                if (!isMerging) {
                    // Could not load the requested cache file
                    if (fileName != null) {
                        if (fileName.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Every result is accepted only for the name in savingFilename. Each of the three outcomes
     * clears that name, so startSaver can save the same name again. Each outcome then starts any
     * load waiting in pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_BRDC_SAVED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null) {
                    if (fileName.equals(savingFilename)) {
                        // Setting lastSavedTime to now makes hasPendingChange false until the next
                        // status change. For example, with a change at 1000 ms and the save
                        // finishing at 1500 ms, 1000 > 1500 is false.
                        lastSavedTime = System.currentTimeMillis();
                        broadcastCacheSaved(fileName);
                        savingFilename = "";

                        // If there is a pending load waiting, start it
                        loadPendingCache();
                    }
                }
            } else if (SAVER_BRDC_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null) {
                    if (fileName.equals(savingFilename)) {
                        broadcastCancelled(fileName);
                        savingFilename = "";

                        // If there is a pending load waiting, start it
                        loadPendingCache();
                    }
                }
            } else if (SAVER_BRDC_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null) {
                    if (fileName.equals(savingFilename)) {
                        broadcastError();
                        savingFilename = "";

                        // If there is a pending load waiting, start it
                        loadPendingCache();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results. These belong to downloads tagged with an older cache,
     * which FileDownloaderReceiver passed on. A key that is still pending is settled here: it
     * leaves pendingUris and lowers activeDownloads by one. On SAVED, a key that is not pending is
     * still reported to the UI. On CANCELLED or ERROR, a key that is not pending is ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATER_BRDC_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    // Handle autoplay
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        // The autoplay PendingIntent travels inside the intent. If it was already
                        // cancelled, send() throws and the exception is swallowed, so playback
                        // simply does not start.
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Do nothing
                            }
                        }
                    }
                    // Checking isPending first means each tracked download lowers activeDownloads
                    // at most once, even if more than one result arrives for it.
                    if (isPending(key)) {
                        pendingUris.remove(key);
                        if (pendingUris.isEmpty()) {
                            // pendingUris goes back to null when it empties. isPending and
                            // addPending both treat null as an empty set.
                            pendingUris = null;
                        }
                        broadcastDownloaded(key, path);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Hide the notification
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is not pending is still announced, so the UI learns the file
                        // is present, but the download count is left alone.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if (UPDATER_BRDC_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        pendingUris.remove(key);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Hide the notification
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (UPDATER_BRDC_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        pendingUris.remove(key);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Hide the notification
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Download results carry the name of the cache that was current when the download was
     * requested. After a cache switch, a result for an older cache reaches the UI only if the
     * current cache also holds that URI. Otherwise a cancelled or failed download still ends its
     * pending entry and count, and other results are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing tag counts as an older cache, because null never equals currentFilename.
            String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isForCurrentCache = false;
            if ((cacheFilename != null) && (cacheFilename.equals(currentFilename))) {
                isForCurrentCache = true;
            }
            // A DOWNLOADING event marks the item and adds it to pendingUris, where a repeat add is
            // ignored by the set. It then passes the source URI and target path on to the UI.
            if (DOWNLOADER_BRDC_DOWNLOADING.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((uri != null) && (uri.length() > 0)) {
                    // For an older cache, the event is dropped unless the current map also knows
                    // this URI. This keeps an item out of the UI when the cache on screen does not
                    // list it.
                    if (!isForCurrentCache) {
                        // If item is not in the new cache DO NOT send to UI
                        if (!cacheMap.contains(uri)) {
                            return;
                        }
                    }
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setItemStatus(uri, CacheItem.Status.DOWNLOADING);
                    addPending(uri);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BRDC_ITEM_DOWNLOADING);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            // A finished download updates the current map only when the result belongs to it or
            // when the map already lists the URI. Separately, a result for an older cache is
            // handed to AudioCacheUpdater, so that the older cache records the file as well.
            if (DOWNLOADER_BRDC_DOWNLOADED.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((uri != null) && (uri.length() > 0)) {
                    // If item is not in the new cache DO NOT send to UI
                    if ((isForCurrentCache) || (cacheMap.contains(uri))) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The item is marked cached before its status changes to DOWNLOADED, so
                        // code reacting to the status sees the cached flag already set.
                        cacheMap.setCached(uri, true);
                        cacheMap.setItemStatus(uri, CacheItem.Status.DOWNLOADED);

                        // Handle autoplay
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Do nothing
                                }
                            }
                        }

                        // This is decided before the removal below, because removing the URI would
                        // make isPending false. For the current cache the download always counts.
                        // For an older cache it counts only if the URI is still in pendingUris.
                        boolean isPendingItem = true;
                        if ((!isForCurrentCache) && (!isPending(uri))) {
                            isPendingItem = false;
                        }
                        if (pendingUris != null) {
                            pendingUris.remove(uri);

                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        broadcastDownloaded(uri, toPath);
                        // Worked case: activeDownloads is 1 and this counted item finishes. The
                        // count drops to 0, a save starts if the map changed, and the notification
                        // is removed.
                        if (isPendingItem) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Hide the notification
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Merge the file and item into the current cache if not already there
                    if (!(isForCurrentCache)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The updater is started only when the cache name, the URI and the target
                        // path are all non-empty.
                        if ((cacheFilename != null) && (!cacheFilename.isEmpty()) && (uri != null) && (!uri.isEmpty()) && (toPath != null) && (!toPath.isEmpty())) {
                            Intent updaterIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras are copied first, then the cache
                                // name, key and path are set explicitly on top of them.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
                            updaterIntent.putExtra(EXTRA_KEY, uri);
                            updaterIntent.putExtra(EXTRA_PATH, toPath);

                            // startForegroundService is used to start the updater.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if (DOWNLOADER_BRDC_PROGRESS.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((uri != null) && (uri.length() > 0)) {
                    if (!isForCurrentCache) {
                        // If item is not in the new cache DO NOT send to UI
                        if (!cacheMap.contains(uri)) {
                            return;
                        }
                    }
                    // Missing byte counts default to 0. Both values are cast to int for
                    // setProgress.
                    long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // For example, a target of /files/cache/chirp.mp3 is shown as chirp.mp3.
                    String statusText = (toPath != null) ? stripDirectory(toPath) : "";

                    Notification notification = getNotificationBuilder()
                            .setContentText(statusText)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // The notify call reuses the id given to startForeground, so it updates the
                    // foreground notification in place instead of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if (DOWNLOADER_BRDC_CANCELLED.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((uri != null) && (uri.length() > 0)) {
                    boolean isPendingItem = true;
                    // If item is not in the new cache DO NOT send to UI
                    if ((isForCurrentCache) || (cacheMap.contains(uri))) {
                        cacheMap.setItemStatus(uri, CacheItem.Status.CANCELLED);
                    }
                    if ((isForCurrentCache) || (isPending(uri))) {
                        if (pendingUris != null) {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                    } else {
                        isPendingItem = false;
                    }

                    if (isPendingItem) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Hide the notification
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (DOWNLOADER_BRDC_ERROR.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((uri != null) && (uri.length() > 0)) {
                    boolean isPendingItem = true;
                    // If item is not in the new cache DO NOT send to UI
                    if ((isForCurrentCache) || (cacheMap.contains(uri))) {
                        cacheMap.setItemStatus(uri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(uri, errorMessage);
                        } else {
                            broadcastError();
                        }
                    }
                    if ((isForCurrentCache) || (isPending(uri))) {
                        if (pendingUris != null) {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                    } else {
                        isPendingItem = false;
                    }

                    if (isPendingItem) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Hide the notification
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Extra keys shared with the worker classes in this package.
     */
    static final String EXTRA_FILE = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.extra.FILE";
    static final String EXTRA_FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.extra.FILENAME";
    static final String EXTRA_FROM_URI = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.extra.FROM_URI";
    static final String EXTRA_ERROR_MESSAGE = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.extra.ERROR_MESSAGE";
    static final String EXTRA_ONLY_IF_CHANGED = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.extra.ONLY_IF_CHANGED";
    static final String EXTRA_PATH = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.extra.PATH";
    static final String EXTRA_STATUS = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.extra.STATUS";
    static final String EXTRA_TO_PATH = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.extra.TO_PATH";

    /**
     * Static, so the worker services can find a cache by filename through getCache. It is created
     * lazily. ConcurrentHashMap rejects null keys and values, which is why registerCache skips
     * empty names and removes the entry when given a null cache.
     */
    private static Map<String, AudioCacheMap> cachesByKey;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * When set, it receives each item status change after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private AudioCacheListener.StatusListener listener;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs with a download in flight. The field is null whenever the set would be empty.
     */
    private Set<String> pendingUris;

    /**
     * Name of a load waiting for the current save to finish. It is consumed by loadPendingCache
     * and cleared by loadCache when that name is loaded.
     */
    private String pendingFilename = "";
    /**
     * Name of the cache held in cacheMap. It stays empty until switchCache runs, and it is the tag
     * put on every new download.
     */
    String currentFilename = "";
    /**
     * Name of the outstanding save, or "" when none. Results for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Name of the outstanding load, or "" when none. loadCache will not restart a load for this
     * same name.
     */
    private String loadingFilename;

    /**
     * Incremented by every showForegroundNotification call, decremented once per finished,
     * cancelled or failed tracked download, or at once when download() starts none. Reaching zero
     * ends foreground mode.
     */
    private int activeDownloads;
    /**
     * Set by every status change. hasPendingChange compares it with lastSavedTime, which is set
     * when a save completes.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * Assigned in onCreate. Every broadcast method needs it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * The capacity given to every AudioCacheMap this service creates.
     */
    static int getCapacity() {
        return 1024;
    }

    /**
     * The counter goes up on each call. Since startForeground reuses the same id, repeated calls
     * replace the notification rather than adding new ones.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * An empty or null name does nothing. A null cache removes the name, and anything else adds or
     * replaces the entry.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cachesByKey == null) {
                cachesByKey = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cachesByKey != null) {
                if (cache != null) {
                    cachesByKey.put(filename, cache);
                } else {
                    cachesByKey.remove(filename);
                }
            }
        }
    }

    /**
     * Stores a true flag under "notfound_" plus the name in this service's private preferences;
     * for example, "crickets" becomes "notfound_crickets". apply() writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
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
     * The save is skipped when this same name is already being saved. Otherwise the cache is
     * registered so the saver can fetch it through getCache, and savingFilename is set before the
     * start so the result can be matched. Saving another name while one save is pending replaces
     * savingFilename, so results for the first name are then ignored.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if ((cache != null) && !(filename.equals(savingFilename))) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

                // Register the cache
                AudioCacheService.registerCache(filename, cache);

                // Initialize the intent
                intent.putExtra(EXTRA_FILENAME, filename);

                // Remember which cache is being saved
                savingFilename = filename;

                // Start the service
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any cache has been registered, or for an
     * unknown name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if ((filename != null) && (filename.length() > 0) && (cachesByKey != null)) {
            cache = cachesByKey.get(filename);
        }
        return cache;
    }

    /**
     * Writes cacheMap under currentFilename. While currentFilename is empty, startSaver ignores
     * the request.
     */
    private void saveCacheIfChanged() {
        if (hasPendingChange()) {
            // Save it
            startSaver(currentFilename, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BRDC_ITEM_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastCacheSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BRDC_SAVE_CACHE_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The pending name is cleared after loadCache, so a waiting load is started once.
     */
    private void loadPendingCache() {
        if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
            loadCache(pendingFilename);
            pendingFilename = "";
        }
    }

    /**
     * The comparison is strict. Both times start at 0, so a fresh service reports no change until
     * the first status update.
     */
    private boolean hasPendingChange() {
        return (lastChangeTime > lastSavedTime);
    }

    /**
     * The builder is built once and reused. Each setContentText or setProgress call changes this
     * shared builder, so a later build keeps values from earlier calls unless they are set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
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
     * The last '/' is used; '\' is tried only when there is no '/'. For example, "a/b/c.mp3"
     * becomes "c.mp3", "x\y.ogg" becomes "y.ogg", "name" is returned unchanged, and null becomes
     * "".
     */
    static String stripDirectory(String path) {
        if (path != null) {
            int idx = path.lastIndexOf('/');
            if (idx < 0) {
                idx = path.lastIndexOf('\\');
            }
            if (idx >= 0) {
                path = path.substring(idx + 1);
            }
        } else {
            path = "";
        }

        return path;
    }

    /**
     * Creates the set on first use. Adding a URI that is already there has no effect.
     */
    private void addPending(String uri) {
        if (pendingUris == null) {
            pendingUris = new ArraySet<String>();
        }

        pendingUris.add(uri);
    }

    /**
     * Saves the map in use under the given name. A null or empty name is ignored by startSaver.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * This and the two setters below pass straight through to cacheMap and do nothing after
     * onDestroy.
     */
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setItemProgress(key, progress);
        }
    }

    public final void setItemProgressState(String key, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setItemProgressState(key, progress, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(key, status);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BRDC_ITEM_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * If nothing is registered under the name, a fresh empty map is installed, registered and
     * filled later by an asynchronous load. Otherwise the registered map is adopted and given this
     * service's listeners. When merging, it also takes in entries of the map in use. In both paths
     * currentFilename changes last.
     */
    final void switchCache(String filename, boolean isMerging) {
        AudioCacheMap fileCache = AudioCacheService.getCache(filename);
        if (fileCache == null) {
            // The new map gets deleteListener through its constructor and broadcastListener just
            // after, the same listeners that onCreate attaches.
            cacheMap = new AudioCacheMap(AudioCacheService.getCapacity(), deleteListener);
            cacheMap.statusListener = broadcastListener;
            registerCache(filename, cacheMap);
            loadCache(filename);
        } else {
            fileCache.deleteListener = deleteListener;
            fileCache.statusListener = broadcastListener;
            if (isMerging) {
                //  Copy all entries from the old cache that are not already there
                if ((cacheMap != null) && (fileCache != cacheMap)) {
                    fileCache.mergeFrom(cacheMap);
                }
            }
            cacheMap = fileCache;
        }
        currentFilename = filename;
    }

    /**
     * overwrite forces a new download even when the item is cached (onStartCommand passes
     * EXTRA_OVERWRITE). autoplay is sent to the downloader. Returns true if the URI is already
     * pending, already on disk, or the download was started. Returns false with no map, an empty
     * URI or no network.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returning before the notification step keeps a repeat request for an in-flight URI from
        // raising activeDownloads.
        if (isPending(uri)) {
            return true;
        }

        // Make sure that we are running in the foreground and display a notification
        showForegroundNotification(getNotificationBuilder().setContentText("").build());

        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {

            // With overwrite set, the cached-file check is skipped and a fresh download always
            // starts when the network is up.
            if (!overwrite){
                if ( cacheMap.isCached(uri)) {
                    String path = cacheMap.getPath(uri);
                    File file = new File(path);
                    // An item marked cached whose file is gone falls through and is downloaded
                    // again.
                    if (file.exists()) {
                        cacheMap.setItemStatus(uri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(uri, path);
                        // No download runs, so the count raised above is taken back
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            stopForeground(true);
                        }
                        return true;
                    }
                }
            }

            // Without a network, the item's status is left untouched, and the method goes on to
            // take back the count and return false.
            if (NetworkUtils.isAvailable()) {
                // Indicate the cache item is in the queue
                cacheMap.setItemStatus(uri, CacheItem.Status.QUEUED);

                // The result of mkdirs is ignored, and an existing directory is fine.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();

                String toFilename = cacheMap.makeFilename(uri);
                // The new filename is stored before getPath(uri) is read for the target path
                // below.
                cacheMap.setFilename(uri, toFilename);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(uri));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");

                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The tag lets FileDownloaderReceiver recognise results meant for an older cache
                // after a switch.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader always gets false here, whatever overwrite was.
                intent.putExtra(EXTRA_OVERWRITE, false);

                // text/html is sent as the only entry in the list of unacceptable MIME types.
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);

                startService(intent);

                // The URI becomes pending right after the start. The DOWNLOADING broadcast adds it
                // again, and the set ignores the repeat.
                addPending(uri);

                return true;
            }
        }

        // No download runs, so the count raised above is taken back
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
        return false;
    }

    /**
     * Returns "" once cacheMap is null.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * loadingFilename is set before the loader starts, so the loader receiver can match its
     * result. A second call for the same name while that load is outstanding is ignored.
     */
    final void loadCache(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            // If we are not loading the same cache
            if (!(filename.equals(loadingFilename))) {
                // Create an intent to load the cache
                Intent intent = new Intent(this, AudioCacheLoader.class);

                // Initialize the intent
                intent.putExtra(EXTRA_FILENAME, filename);

                // Remember which cache is being loaded
                loadingFilename = filename;

                // Start the service
                startService(intent);

                // If this was the pending cache, clear the pending cache
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BRDC_ITEM_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Pinning maps directly to the item's cached flag.
     */
    public final void setItemPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setCached(key, pinned);
        }
    }

    /**
     * Sends an error with an empty EXTRA_FILE and no message, so receivers cannot tell which item
     * it concerns.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BRDC_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_FILE here carries the item's URI, not a file path.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(BRDC_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String uri) {
        return ((pendingUris != null) && (uri != null) && pendingUris.contains(uri));
    }

    /**
     * A plain download request: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadItem(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Needs a map, a non-empty URI, a network connection and a cached item; otherwise it returns
     * false. It returns true as soon as a cached item is found, before the asynchronous delete
     * finishes, and also when the stored path is empty.
     */
    public final boolean deleteItem(final String uri) {
        if (cacheMap != null) {
            if ((uri != null) && (uri.length() > 0)) {
                if (NetworkUtils.isAvailable()) {
                    if (cacheMap.isCached(uri)) {
                        final String path = cacheMap.getPath(uri);
                        if ((path != null) && (path.length() > 0)) {
                            File file = new File(path);
                            if (file.exists()) {
                                // Delete the cached file
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean deleted) {
                                        // Only a successful delete clears the cached flag and
                                        // tells the UI. A failure reports an error message naming
                                        // the path.
                                        if (deleted) {
                                            cacheMap.setCached(uri, false);
                                            cacheMap.setItemStatus(uri, CacheItem.Status.READY);
                                            broadcastDeleted(uri, path);
                                        } else {
                                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                task.execute(path);
                            } else {
                                // A cached item whose file is already gone is just marked uncached
                                // and READY, with no broadcast.
                                cacheMap.setCached(uri, false);
                                cacheMap.setItemStatus(uri, CacheItem.Status.READY);
                            }
                        }

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns CacheItem.empty() once cacheMap is null.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public final boolean isItemCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public final String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    public final String getItemName(String key) {
        if (cacheMap != null) {
            return cacheMap.getName(key);
        }
        return "";
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BRDC_LOAD_CACHE_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BRDC_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new LocalBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Passed to every map this service installs. It reports item deletions to the UI as a DELETED
     * broadcast, or as an error naming the path when a delete failed.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    // Declared after deleteListener so that the listener is already set when the map is created
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getCapacity(), deleteListener);

    /**
     * Attached to every map this service uses. Each status change counts as an unsaved change, is
     * broadcast with the status name and the item key in EXTRA_FILE, and is then forwarded to
     * listener if one is set.
     */
    private AudioCacheListener.StatusListener broadcastListener = new AudioCacheListener.StatusListener() {
        @Override
        public void setItemStatus(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(BRDC_ITEM_STATUS_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent by name, so receivers can turn it back with
            // CacheItem.Status.valueOf.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.setItemStatus(key, status);
            }
        }
    };


    /**
     * The broadcast manager is fetched first because every receiver registration and broadcast
     * below needs it. The notification channel is created before any startForeground call can use
     * it. Each receiver is registered only if its field is still null.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Get the notification manager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. This one is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the map made by the field initializer only when it is null or the shared
        // EMPTY_CACHE.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY_CACHE)) {
            cacheMap = new AudioCacheMap(AudioCacheService.getCapacity(), deleteListener);
        }

        // The field initializer sets only deleteListener, so the status listener is attached here.
        cacheMap.statusListener = broadcastListener;

        // Setup the cache downloader receiver
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADER_BRDC_DOWNLOADED);
            filter.addAction(DOWNLOADER_BRDC_DOWNLOADING);
            filter.addAction(DOWNLOADER_BRDC_PROGRESS);
            filter.addAction(DOWNLOADER_BRDC_CANCELLED);
            filter.addAction(DOWNLOADER_BRDC_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Setup the cache saver receiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_BRDC_SAVED);
            filter.addAction(SAVER_BRDC_CANCELLED);
            filter.addAction(SAVER_BRDC_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // savingFilename starts as null; after this it holds "" when no save is
                // outstanding.
                savingFilename = "";
            }
        }

        // Setup the cache loader receiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_BRDC_LOADED);
            filter.addAction(LOADER_BRDC_FILE_NOT_FOUND);
            filter.addAction(LOADER_BRDC_CANCELLED);
            filter.addAction(LOADER_BRDC_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // loadingFilename likewise becomes "" when no load is outstanding.
                loadingFilename = "";
            }
        }

        // Setup the cache updater receiver
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_BRDC_SAVED);
            filter.addAction(UPDATER_BRDC_CANCELLED);
            filter.addAction(UPDATER_BRDC_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no more worker results arrive. Resetting savingFilename
     * to "" lets the final saveCacheIfChanged start a saver even if an earlier save never reported
     * back. Afterwards the map is detached from this service, though the registry keeps any entry
     * made for it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the cache
        saveCacheIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // From here on, the item accessors and setters return their defaults or do nothing.
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Adds no handling of its own.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START_NOT_STICKY tells the system not to recreate the
     * service after it is killed unless intents are still waiting for delivery.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // Nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // A missing or empty filename extra falls back to currentFilename. If that is empty
            // too, the save is skipped later.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }

            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Without ONLY_IF_CHANGED the save always runs. With it, for example, lastChangeTime 0
            // and lastSavedTime 0 mean nothing is saved.
            if ((!(onlyIfChanged)) || (hasPendingChange())) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            // The same fallback applies as for saving. An empty result is ignored by loadCache.
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // Overwrite, autoplay and the autoplay intent come from the extras, each defaulting to
            // false or null. The boolean result is not used.
            download(uri,
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // The result of deleteItem is not used.
            deleteItem(uri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Returning true means onRebind, not onBind, is called when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Adds no handling of its own.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
