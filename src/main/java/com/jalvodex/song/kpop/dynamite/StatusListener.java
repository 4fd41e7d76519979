package com.jalvodex.song.kpop.dynamite;

/**
 * Hears of every status change of an item in an AudioCacheMap; file is the item's URL.
 */
public interface StatusListener {
    void onStatusChanged(String file, CacheItem.CacheStatus status);
}
