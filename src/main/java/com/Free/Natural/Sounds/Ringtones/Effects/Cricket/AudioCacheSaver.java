/*
 * Persists a registered audio cache. onHandleIntent looks up the map AudioCacheService holds under
 * the requested file name. Unless the service is being destroyed, write serialises that map with
 * toJson and replaces the private file of that name. The outcome goes out as a local broadcast
 * carrying the file name. onCreate runs the service in the foreground with a bare notification.
 * AudioCacheUpdater reuses write.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cricket;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache that AudioCacheService registered under EXTRA_FILENAME to that file in the
 * app's files folder, then broadcasts SAVED, CANCELLED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BRDC_SAVED = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCacheSaver.broadcast.SAVED";
    private static final String BRDC_CANCELLED = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BRDC_ERROR = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCacheSaver.broadcast.ERROR";

    /**
     * The channel that AudioCacheService creates.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * This differs from AudioCacheUpdater's 3, so the two foreground notifications don't replace
     * each other.
     */
    private static final int NOTIFICATION_ID = 2;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // The whole map is serialised before the file is opened, so a JSONException leaves the
        // existing file untouched. MODE_PRIVATE truncates the file once it is opened.
        byte[] data = map.toJson().toString().getBytes("UTF-8");
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // The action starts as ERROR, so a name with no registered map reports ERROR without
        // writing.
        String action = BRDC_ERROR;
        // Cancellation is checked first and wins even when a map exists.
        if (cancelled) {
            action = BRDC_CANCELLED;
        } else if (map != null) {
            try {
                write(this, filename, map);
                action = BRDC_SAVED;
            } catch (IOException | JSONException | IllegalArgumentException ex) {
                action = BRDC_ERROR;
            }
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
