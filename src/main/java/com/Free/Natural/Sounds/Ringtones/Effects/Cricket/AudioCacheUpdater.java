/*
 * Marks a finished download in a cache that may no longer be loaded. onHandleIntent prefers the
 * map AudioCacheService has registered under EXTRA_AUDIO_CACHE_FILENAME. Failing that, it reads
 * that file with AudioCacheLoader.read, and failing that, it starts an empty map. It then records
 * the item's file name, cached flag and DOWNLOADED status, and writes the whole map back with
 * AudioCacheSaver.write. A local broadcast echoes the key, the path and both autoplay extras of
 * the request.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cricket;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished after its cache stopped being current: in the cache named by
 * EXTRA_AUDIO_CACHE_FILENAME (the registered map, else its file) the item EXTRA_KEY becomes cached
 * and DOWNLOADED at EXTRA_PATH, and that file is saved. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BRDC_SAVED = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCacheUpdater.broadcast.SAVED";
    private static final String BRDC_CANCELLED = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BRDC_ERROR = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_KEY = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.extra.KEY";
    private static final String EXTRA_AUTOPLAY = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.extra.AUDIO_CACHE_FILENAME";

    /**
     * This differs from AudioCacheSaver's 2, so the two foreground notifications don't replace
     * each other.
     */
    private static final int NOTIFICATION_ID = 3;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, AudioCacheSaver.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only SET_DOWNLOADED is handled; any other action is ignored and nothing is broadcast.
        if ((intent == null) || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String action;
        try {
            // A registered map is changed in place, so the live cache and its statusListener see
            // the update.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException ex) {
                    // The cache was never saved: it starts with this item
                    map = new AudioCacheMap(AudioCacheService.getCapacity(), null);
                }
            }
            // Checked after loading, so a destroy during the read discards it and reports
            // CANCELLED without writing.
            if (cancelled) {
                action = BRDC_CANCELLED;
            } else {
                // Only the bare name is stored; getPath later joins it with the map's own folder.
                map.setFilename(key, AudioCacheService.stripDirectory(path));
                // The file name and cached flag are set before the status, so a listener told of
                // DOWNLOADED finds the file already recorded.
                map.setCached(key, true);
                map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                // The file is written even for a registered map, so the saved copy matches memory.
                AudioCacheSaver.write(this, filename, map);
                action = BRDC_SAVED;
            }
        } catch (IOException | JSONException | IllegalArgumentException ex) {
            action = BRDC_ERROR;
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        broadcast.putExtra(AudioCacheService.EXTRA_PATH, path);
        broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // The cast selects putExtra's Parcelable overload; an absent extra is passed on as null.
        broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
