package com.jalvodex.song.kpop.dynamite;

/**
 * One URL's entry in an AudioCacheMap: where its file lives, whether that file is cached, and
 * how far its download has come.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public boolean cached;
    public int progress;
    public CacheStatus status = CacheStatus.READY;

    /**
     * A fresh, untracked entry: no path, not cached, READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.cached = cached;
        item.progress = progress;
        item.status = status;
        return item;
    }
}
