package com.jalvodex.song.kpop.dynamite;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks Android whether a network is connected. The app hands it its context when the audio
 * cache service is created.
 */
public final class ConnectivityChecker {

    static Context context;

    private ConnectivityChecker() {
    }

    public static boolean isAvailable() {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
