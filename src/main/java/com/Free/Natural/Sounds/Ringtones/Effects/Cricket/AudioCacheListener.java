package com.Free.Natural.Sounds.Ringtones.Effects.Cricket;

/**
 * Implemented by AudioCacheService. StatusListener hears of each status change of a cache item.
 */
public interface AudioCacheListener {
    interface StatusListener {
        void setItemStatus(String key, CacheItem.Status status);
    }
}
