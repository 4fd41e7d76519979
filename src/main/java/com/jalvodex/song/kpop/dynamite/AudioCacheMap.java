package com.jalvodex.song.kpop.dynamite;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * The audio cache's map of URL to CacheItem, least recently used first. Past its capacity it
 * drops its eldest item and deletes that item's file, reporting through deleteCallback. It is
 * written to and read from a properties file: "count", then "url.N" holding an item's URL and
 * "item.N" holding its cached flag, progress, status and path, in that order, separated by spaces.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String file, String path, boolean success);
    }

    /**
     * A placeholder that holds nothing: its capacity is zero.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder of the app's storage that holds the cached files. Maps are built before the
     * service has a context, so AudioCacheService sets this in onCreate.
     */
    static String cacheDirectory = "";

    StatusListener statusListener;
    DeleteCallback deleteCallback;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, final DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                deleteItemFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void deleteItemFile(final String url, final String path) {
        if (path == null || path.length() == 0) {
            return;
        }
        new FileDeleteTask(new FileDeleteTask.DeleteListener() {
            @Override
            public void onDeleteFinished(boolean success) {
                final DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDeleted(url, path, success);
                }
            }
        }).execute(path);
    }

    // Gets the item of the URL, tracking a new one if there is none.
    private CacheItem item(final String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public synchronized boolean isTracked(final String url) {
        return items.containsKey(url);
    }

    public synchronized boolean hasCachedItem(final String url) {
        final CacheItem item = items.get(url);
        return item != null && item.cached;
    }

    /**
     * A copy of the URL's item, or CacheItem.empty() for an untracked URL.
     */
    public synchronized CacheItem getCacheItem(final String url) {
        final CacheItem item = items.get(url);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized String getItemPath(final String url) {
        final CacheItem item = items.get(url);
        return item != null ? item.path : "";
    }

    /**
     * The file name of the item's local path, or "" when it has none.
     */
    public String getItemName(final String url) {
        return new File(getItemPath(url)).getName();
    }

    public synchronized void setItemPath(final String url, final String path) {
        item(url).path = path;
    }

    public synchronized void setItemCached(final String url, final boolean cached) {
        item(url).cached = cached;
    }

    public synchronized void setItemProgress(final String url, final int progress) {
        item(url).progress = progress;
    }

    public void setItemStatus(final String url, final CacheItem.CacheStatus status) {
        synchronized (this) {
            item(url).status = status;
        }
        notifyStatus(url, status);
    }

    public void setItemProgressStatus(final String url, final int progress, final CacheItem.CacheStatus status) {
        synchronized (this) {
            final CacheItem item = item(url);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(url, status);
    }

    private void notifyStatus(final String url, final CacheItem.CacheStatus status) {
        final StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    /**
     * A path in the cache directory named after the URL, so distinct URLs get distinct files. It
     * keeps the URL's file extension.
     */
    public String makeLocalPath(final String url) {
        final String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        final String name = UUID.nameUUIDFromBytes(url.getBytes()).toString();
        return new File(cacheDirectory, extension.length() > 0 ? name + "." + extension : name).getPath();
    }

    /**
     * Copies the source map's items into this one; where both track a URL, the source's item wins.
     */
    public void mergeFrom(final AudioCacheMap source) {
        final Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (source) {
            for (Map.Entry<String, CacheItem> entry : source.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /**
     * Writes the items, eldest first, to the file.
     */
    public void save(final File file) throws IOException {
        final Properties properties = new Properties();
        synchronized (this) {
            int index = 0;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                properties.setProperty("url." + index, entry.getKey());
                properties.setProperty("item." + index++, item.cached + " " + item.progress + " "
                        + item.status.name() + " " + item.path);
            }
            properties.setProperty("count", String.valueOf(index));
        }
        final OutputStream out = new FileOutputStream(file);
        try {
            properties.store(out, "AudioCacheMap");
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map of the default size from a file that save wrote.
     */
    public static AudioCacheMap load(final File file) throws IOException {
        final Properties properties = new Properties();
        final InputStream in = new FileInputStream(file);
        try {
            properties.load(in);
            final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            final int count = Integer.parseInt(properties.getProperty("count"));
            for (int index = 0; index < count; index++) {
                final String url = properties.getProperty("url." + index);
                final String[] fields = String.valueOf(properties.getProperty("item." + index)).split(" ", 4);
                if (url == null || fields.length < 4) {
                    throw new IOException("Broken item " + index + " in " + file);
                }
                final CacheItem item = map.item(url);
                item.cached = Boolean.parseBoolean(fields[0]);
                item.progress = Integer.parseInt(fields[1]);
                item.status = CacheItem.CacheStatus.valueOf(fields[2]);
                item.path = fields[3];
            }
            return map;
        } catch (IllegalArgumentException e) {
            throw new IOException("Broken cache file " + file, e);
        } finally {
            in.close();
        }
    }
}
