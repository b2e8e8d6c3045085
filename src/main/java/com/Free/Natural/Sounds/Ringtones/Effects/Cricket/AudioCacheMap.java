/*
 * Holds an audio cache as an insertion-ordered LinkedHashMap from key to CacheItem, bounded by
 * capacity. Every write goes through item or put. put evicts from the front until the size fits,
 * and starts an asynchronous FileDeleteTask for each evicted entry that was cached under a file
 * name. Status changes are detected under the lock and reported to statusListener outside it,
 * while deletions reach deleteListener when the task finishes. toJson and readJson give the array
 * form that AudioCacheSaver writes and AudioCacheLoader reads.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cricket;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: URI to CacheItem, oldest first. Past its capacity the oldest entry goes; when
 * it was cached, its file is deleted and deleteListener hears of it. Every status change reaches
 * statusListener. Workers read and write a map on their own threads, so access is synchronized.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    /**
     * Stands for no cache at all.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Volatile because these are set from any thread and read outside the lock.
     */
    public volatile AudioCacheListener.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int capacity;
    /**
     * Computed once per map; getPath and eviction both join file names to this folder.
     */
    private final String directory = new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        // For an unknown key, item creates the entry first, which can evict the oldest one.
        item(key).cached = cached;
    }

    /**
     * The folder plus the item's file name, or "" when the item has no file name.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // An empty file name means nothing is on disk yet, so callers get "" instead of the bare
        // folder.
        if ((item == null) || item.filename.isEmpty()) {
            return "";
        }
        return new File(directory, item.filename).getAbsolutePath();
    }

    /**
     * The folder downloads go to.
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * The URI's last path segment, made safe for a file name, after a hash of the whole URI so that
     * URIs ending alike get files of their own.
     */
    public String makeFilename(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // For example, a URI ending in "my song.mp3" gives the URI's hex hash, then
        // "_my_song.mp3". A URI without a path segment gives only the hash and the underscore.
        return Integer.toHexString(uri.hashCode()) + "_" + ((name != null) ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "");
    }

    public synchronized void setFilename(String key, String filename) {
        item(key).filename = filename;
    }

    public synchronized String getName(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.filename : "";
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets a new empty item that is not added to the map.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Adds copies of the other map's entries that this one lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // The other map is copied under its own lock, and that lock is released before this one is
        // taken, so a merge never holds both locks.
        synchronized (other) {
            otherItems = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                // Entries already present here win. New ones are appended in the other map's
                // order, and put may evict the oldest entries, merged ones included.
                if (!items.containsKey(entry.getKey())) {
                    CacheItem item = new CacheItem();
                    item.filename = entry.getValue().filename;
                    item.cached = entry.getValue().cached;
                    item.status = entry.getValue().status;
                    item.progress = entry.getValue().progress;
                    put(entry.getKey(), item);
                }
            }
        }
    }

    public void setItemStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            // Comparing before assigning means listeners hear only real changes; a new item starts
            // READY, so setting READY on an unknown key reports nothing.
            changed = (item.status != status);
            item.status = status;
        }
        // The listener is read once and called after the lock is released, so the callback runs
        // without holding this map's lock.
        AudioCacheListener.StatusListener listener = statusListener;
        if (changed && (listener != null)) {
            listener.setItemStatus(key, status);
        }
    }

    public synchronized void setItemProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setItemProgressState(String key, int progress, CacheItem.Status status) {
        // Progress is set first, so a listener told of the status change already sees the new
        // progress.
        setItemProgress(key, progress);
        setItemStatus(key, status);
    }

    synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // The status is stored by enum name, which readJson turns back with valueOf.
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("filename", item.filename)
                    .put("cached", item.cached)
                    .put("status", item.status.name())
                    .put("progress", item.progress));
        }
        return array;
    }

    synchronized void readJson(JSONArray array) throws JSONException {
        // Entries are put in array order, which is the map's order from toJson, so oldest-first
        // order survives a save and load.
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.filename = entry.getString("filename");
            item.cached = entry.getBoolean("cached");
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.progress = entry.getInt("progress");
            // A missing field throws JSONException, and the entries before it stay in the map.
            put(entry.getString("key"), item);
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // Creating an item counts as an insertion and can evict.
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item) {
        // Putting an existing key replaces its item but keeps its place in the order.
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // The iterator starts at the oldest entry. For example, with capacity 2 holding a and b,
        // putting c removes a. With capacity 0, as in EMPTY_CACHE, even the entry just put is
        // removed.
        while ((items.size() > capacity) && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            // Only cached entries with a file name have a file to delete; the others are simply
            // dropped.
            if (eldest.getValue().cached && !eldest.getValue().filename.isEmpty()) {
                deleteFile(eldest.getKey(), new File(directory, eldest.getValue().filename).getAbsolutePath());
            }
        }
    }

    private void deleteFile(final String key, final String path) {
        // The listener is read when the task reports, not at eviction, so a listener set in
        // between still hears of the deletion.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleted(boolean deleted) {
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(key, path, deleted);
                }
            }
        }).execute(path);
    }
}
