package com.Free.Natural.Sounds.Ringtones.Effects.Cricket;

/**
 * One entry of an AudioCacheMap: the file name the item is cached under, whether it is cached,
 * its download status and its progress.
 */
public class CacheItem {
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String filename = "";
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    /**
     * A new item that stands for an entry that is not in the cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
