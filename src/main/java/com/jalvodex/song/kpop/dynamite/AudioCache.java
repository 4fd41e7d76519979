package com.jalvodex.song.kpop.dynamite;

/**
 * The audio cache's public calls, which a bound client reaches through the ServiceBinder that
 * AudioCacheService returns from onBind.
 */
public interface AudioCache {
    boolean download(String url);

    CacheItem getCacheItem(String url);

    boolean isTracked(String url);

    boolean hasCachedItem(String url);

    void setItemPinned(String url, boolean pinned);

    void setItemProgress(String url, int progress);

    void setItemStatus(String url, CacheItem.CacheStatus status);

    void setItemProgressStatus(String url, int progress, CacheItem.CacheStatus status);

    String getItemPath(String url);

    String getItemName(String url);

    String getCacheDirectory();
}
