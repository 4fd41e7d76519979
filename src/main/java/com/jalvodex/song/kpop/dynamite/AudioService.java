package com.jalvodex.song.kpop.dynamite;

/**
 * The app's player service, of which only the part the playlist manager reaches is here: it
 * keeps the playlist that the player uses. No player is written.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }
}
