package com.jalvodex.song.kpop.dynamite;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under extra FILENAME to that file in the app's files folder
 * and replies SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * The quiet notification that the cache file services show while they run in the foreground.
     */
    static Notification notification(final Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must go into the foreground at once.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.lookupCacheMap(filename);
        String action = "com.jalvodex.song.kpop.dynamite.AudioCacheSaver.broadcast.ERROR";

        if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                action = "com.jalvodex.song.kpop.dynamite.AudioCacheSaver.broadcast.SAVED";
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        final Intent statusIntent = new Intent(action);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.jalvodex.song.kpop.dynamite.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(statusIntent);
    }
}
