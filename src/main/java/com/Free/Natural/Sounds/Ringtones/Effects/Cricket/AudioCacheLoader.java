/*
 * Loads a saved audio cache on the service's worker thread. read pulls the whole file into memory,
 * decodes it as UTF-8 JSON and fills a fresh AudioCacheMap whose capacity comes from
 * AudioCacheService.getCapacity(). onHandleIntent runs read for the requested file name and
 * registers the map under that name unless the service is being destroyed. It then sends a local
 * broadcast with the file name and the merge flag. AudioCacheUpdater also calls read directly when
 * no map is registered.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cricket;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME from the app's files folder, registers the map with
 * AudioCacheService and broadcasts the result, handing on EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BRDC_LOADED = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCacheLoader.broadcast.LOADED";
    private static final String BRDC_FILE_NOT_FOUND = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BRDC_CANCELLED = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BRDC_ERROR = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_MERGE_AND_DELETE = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.extra.MERGE_AND_DELETE";

    /**
     * Set by onDestroy and read on the worker thread, hence volatile; once set, a map that was
     * already read is dropped instead of registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads a cache file that AudioCacheSaver wrote. Throws FileNotFoundException when there is no
     * such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        // The buffer is sized by the file's length, so readFully fails with an IOException if the
        // file holds fewer bytes than that when read.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            // Closing in finally releases the stream even when readFully throws.
            in.close();
        }
        // There is no DeleteListener here, so any cached file evicted while readJson fills past
        // capacity is deleted without a report.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCapacity(), null);
        map.readJson(new JSONArray(new String(data, "UTF-8")));
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        try {
            AudioCacheMap map = read(this, filename);
            // Checked only after the read, so a destroy during reading still discards the result
            // and reports CANCELLED.
            if (cancelled) {
                action = BRDC_CANCELLED;
            } else {
                AudioCacheService.registerCache(filename, map);
                action = BRDC_LOADED;
            }
        } catch (FileNotFoundException ex) {
            action = BRDC_FILE_NOT_FOUND;
        } catch (IOException | JSONException | IllegalArgumentException ex) {
            action = BRDC_ERROR;
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The flag is passed through unchanged and defaults to false when the request lacks it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
