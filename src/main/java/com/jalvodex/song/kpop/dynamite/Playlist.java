package com.jalvodex.song.kpop.dynamite;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist: tracks (files under the playlist's folder) with their titles, descriptions and
 * track types, matched by index.
 */
public class Playlist {
    final String id;
    final String folder;
    final List<String> tracks;
    final List<String> titles;
    final List<String> descriptions;
    final List<String> trackTypes;

    Playlist(String id, String folder, List<String> tracks, List<String> titles, List<String> descriptions, List<String> trackTypes) {
        this.id = id;
        this.folder = folder;
        this.tracks = tracks;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
    }

    /**
     * Builds the playlist that the loader read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        this(loader.id, loader.folder, loader.tracks, loader.titles, loader.descriptions, loader.trackTypes);
    }

    /**
     * Reads and writes a playlist as a properties file in the app's private files: "timestamp"
     * (the save time), "id", "folder", "count", then "track.N", "title.N", "description.N" and
     * "type.N" for each track.
     */
    static class PlaylistLoader {
        enum LoaderState { INITIALIZED, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        volatile LoaderState state = LoaderState.INITIALIZED;
        long timestamp;
        String id;
        String folder;
        List<String> tracks = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        List<String> descriptions = new ArrayList<>();
        List<String> trackTypes = new ArrayList<>();

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            id = playlist.id;
            folder = playlist.folder;
            tracks = playlist.tracks;
            titles = playlist.titles;
            descriptions = playlist.descriptions;
            trackTypes = playlist.trackTypes;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for a broken one. A
         * cancel stops the reading and leaves the state CANCELLED.
         */
        void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.LOADING;
            final Properties properties = new Properties();
            final InputStream in = context.openFileInput(filename);
            try {
                properties.load(in);
                timestamp = Long.parseLong(properties.getProperty("timestamp"));
                id = get(properties, "id");
                folder = get(properties, "folder");
                final int count = Integer.parseInt(properties.getProperty("count"));
                for (int i = 0; i < count && !isCancelled(); i++) {
                    tracks.add(get(properties, "track." + i));
                    titles.add(get(properties, "title." + i));
                    descriptions.add(get(properties, "description." + i));
                    trackTypes.add(get(properties, "type." + i));
                }
            } catch (IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Broken playlist file " + filename, e);
            } finally {
                in.close();
            }
            if (!isCancelled()) {
                state = LoaderState.LOADED;
            }
        }

        private static String get(Properties properties, String key) {
            final String value = properties.getProperty(key);
            if (value == null) {
                throw new IllegalArgumentException("No " + key);
            }
            return value;
        }

        /**
         * Writes the playlist with the current time as its save time.
         */
        void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            timestamp = System.currentTimeMillis();
            final Properties properties = new Properties();
            properties.setProperty("timestamp", String.valueOf(timestamp));
            properties.setProperty("id", id);
            properties.setProperty("folder", folder);
            properties.setProperty("count", String.valueOf(tracks.size()));
            for (int i = 0; i < tracks.size(); i++) {
                properties.setProperty("track." + i, tracks.get(i));
                properties.setProperty("title." + i, titles.get(i));
                properties.setProperty("description." + i, descriptions.get(i));
                properties.setProperty("type." + i, trackTypes.get(i));
            }
            final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                properties.store(out, "Playlist");
            } finally {
                out.close();
            }
            state = LoaderState.SAVED;
        }
    }

    /**
     * Adds tracks from string arrays to the lists it is seeded with, which are the current
     * playlist's own, and builds the expanded playlist over them.
     */
    static class PlaylistExpander {
        enum ExpanderState { INITIALIZED, EXPANDING, EXPANDED, CANCELLED }

        volatile ExpanderState state = ExpanderState.INITIALIZED;
        final String id;
        final String folder;
        List<String> tracks = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        List<String> descriptions = new ArrayList<>();
        List<String> trackTypes = new ArrayList<>();

        PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Adds one track for each file, under the playlist's folder, with the title, description
         * and track type at the same index. A cancel stops it between tracks.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.EXPANDING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                this.tracks.add(folder.length() > 0 ? folder + "/" + files[i] : files[i]);
                this.titles.add(titles[i]);
                this.descriptions.add(descriptions[i]);
                this.trackTypes.add(trackTypes[i]);
            }
            if (!isCancelled()) {
                state = ExpanderState.EXPANDED;
            }
            return this;
        }

        Playlist build() {
            return new Playlist(id, folder, tracks, titles, descriptions, trackTypes);
        }
    }
}
