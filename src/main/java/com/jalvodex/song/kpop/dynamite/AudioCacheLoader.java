/*
 * Loads one saved audio cache map on the IntentService worker thread, registers it with
 * AudioCacheService under its file name, then reports the outcome as a local broadcast. The reply
 * carries the file name and passes the MERGE_AND_DELETE flag through unchanged, so the receiver
 * can decide what to do with the map now registered.
 */
package com.jalvodex.song.kpop.dynamite;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by extra FILENAME from the app's files folder, registers the map it
 * holds under that name and replies LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.FILENAME");
        String action;

        try {
            // The map is registered only if load returns without throwing, so a missing or broken
            // file leaves the registry untouched.
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(getFileStreamPath(filename)));
            action = "com.jalvodex.song.kpop.dynamite.AudioCacheLoader.broadcast.LOADED";
        } catch (final FileNotFoundException e) {
            action = "com.jalvodex.song.kpop.dynamite.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (final IOException e) {
            e.printStackTrace();
            action = "com.jalvodex.song.kpop.dynamite.AudioCacheLoader.broadcast.ERROR";
        }

        final Intent statusIntent = new Intent(action);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.FILENAME", filename);
        // A start intent without the flag echoes false.
        statusIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.jalvodex.song.kpop.dynamite.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(statusIntent);
    }
}
