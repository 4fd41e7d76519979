package com.jalvodex.song.kpop.dynamite;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * Display facts and the display settings the user chose.
 */
public final class DisplayUtils {

    /**
     * Key of the user setting, in the app's default shared preferences, that lets grids fit
     * their column count to their width. Off unless the user turns it on.
     */
    public static final String KEY_ADAPTIVE_COLUMNS = "adaptive_columns";

    private DisplayUtils() {
    }

    public static boolean isAdaptiveColumnsEnabled(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ADAPTIVE_COLUMNS, false);
    }

    /**
     * The width of the context's display, in pixels.
     */
    public static int getDisplayWidth(final Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
