package com.jalvodex.song.kpop.dynamite;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the map of a cache file that is not current: action
 * SET_DOWNLOADED marks KEY as cached and DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME
 * (the registered one, else the one in its file, else a new one), writes that file and replies
 * SAVED or ERROR with the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must go into the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.jalvodex.song.kpop.dynamite.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.KEY");
        final String path = intent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.PATH");
        String action = "com.jalvodex.song.kpop.dynamite.AudioCacheUpdater.broadcast.ERROR";

        try {
            final File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.lookupCacheMap(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            map.setItemPath(key, path);
            map.setItemCached(key, true);
            map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.save(file);
            action = "com.jalvodex.song.kpop.dynamite.AudioCacheUpdater.broadcast.SAVED";
        } catch (final IOException e) {
            e.printStackTrace();
        }

        final Intent statusIntent = new Intent(action);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(statusIntent);
    }
}
