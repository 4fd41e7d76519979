/*
 * Drives Audioplayer_1609314688_81fba8f940_PlaylistManager through save, load, expand and cancel
 * requests, checking its status, its current playlist and the broadcasts it sends. Each request
 * runs on the service's worker looper, which HostTest waits for. The exception is the cancel test,
 * which holds a lock so that the worker stops partway through an expansion. A save followed by a
 * load is used to check that the file format keeps every field.
 */
package com.jalvodex.song.kpop.dynamite;

import static com.jalvodex.song.kpop.dynamite.Audioplayer_1609314688_81fba8f940_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest extends HostTest {

    /**
     * Arrays.asList alone returns a fixed-size list, so the copy gives the service a list it can
     * grow during expansion.
     */
    static List<String> list(String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    static Intent request(String action) {
        return new Intent(action, null, app(), Audioplayer_1609314688_81fba8f940_PlaylistManager.class);
    }

    /**
     * The four arrays are framework resources, so expansion has ready-made string lists. Their
     * entries become the added tracks, titles, descriptions and track types.
     */
    static Intent expand() {
        return request(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(EXTRA_TITLES_RES_ID, android.R.array.imProtocols)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, android.R.array.phoneTypes)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, android.R.array.postalAddressTypes);
    }

    static void run(Intent intent) {
        start(Audioplayer_1609314688_81fba8f940_PlaylistManager.class, intent);
    }

    @Test
    public void savedPlaylistLoadsBackFreshAndBecomesCurrent() {
        // The title and description contain '=', ':' and a line break, which shows that such text
        // survives saving and loading.
        setCurrentPlaylist(new Playlist("mix", "music", list("music/a.mp3"), list("A = 1"), list("first:\nline"), list("song")));
        List<Intent> replies = listen(ACTION_PLAYLIST_SAVED, ACTION_PLAYLIST_LOADED);

        run(request(ACTION_SAVE).putExtra(EXTRA_FILENAME, "mix.playlist"));
        // A save sets the status to SAVED. A load after clearing the current playlist sets FRESH
        // and makes the loaded playlist current both here and in AudioService.playlist.
        assertEquals(PlaylistStatus.SAVED, getStatus(app()));
        setCurrentPlaylist(null);
        run(createLoadIntent(app(), "mix.playlist"));

        assertEquals(PlaylistStatus.FRESH, getStatus(app()));
        assertEquals("mix.playlist", replies.get(0).getStringExtra(EXTRA_FILENAME));
        assertEquals("mix", replies.get(1).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist loaded = getCurrentPlaylist();
        assertEquals("music", loaded.folder);
        assertEquals(list("music/a.mp3"), loaded.tracks);
        assertEquals(list("A = 1"), loaded.titles);
        assertEquals(list("first:\nline"), loaded.descriptions);
        assertEquals(list("song"), loaded.trackTypes);
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void loadReportsStaleMissingBrokenAndUnnamedFiles() throws Exception {
        FileOutputStream old = app().openFileOutput("old.playlist", 0);
        // Both files carry the same small timestamp. old.playlist has no tracks, while
        // broken.playlist declares one track but gives none of its lines.
        old.write("timestamp=1000\nid=old\nfolder=music\ncount=0\n".getBytes());
        old.close();
        FileOutputStream broken = app().openFileOutput("broken.playlist", 0);
        broken.write("timestamp=1000\nid=broken\nfolder=music\ncount=1\n".getBytes());
        broken.close();
        List<Intent> replies = listen(ACTION_PLAYLIST_NOT_LOADED, ACTION_ERROR);

        // Only this load passes a maximum age, so the loads after it are judged only on whether
        // the file is found and readable.
        run(createLoadIntent(app(), "old.playlist").putExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT));
        run(createLoadIntent(app(), "missing.playlist"));
        run(createLoadIntent(app(), "broken.playlist"));
        // An empty name ends in ACTION_ERROR rather than a not-loaded reply.
        run(createLoadIntent(app(), ""));

        assertEquals("STALE", replies.get(0).getStringExtra(EXTRA_STATUS));
        assertEquals("NOT_FOUND", replies.get(1).getStringExtra(EXTRA_STATUS));
        assertEquals("ERROR_LOADING", replies.get(2).getStringExtra(EXTRA_STATUS));
        assertEquals(ACTION_PLAYLIST_NOT_LOADED, replies.get(2).getAction());
        assertEquals(ACTION_ERROR, replies.get(3).getAction());
        // After these failures the status is ERROR_LOADING and no playlist is current.
        assertEquals(PlaylistStatus.ERROR_LOADING, getStatus(app()));
        assertEquals(null, getCurrentPlaylist());
    }

    @Test
    public void expandAddsTheArraysTracksThenSaves() {
        Playlist playlist = new Playlist("mix", "music", list("music/a.mp3"), list("A"), list("first"), list("song"));
        setCurrentPlaylist(playlist);
        List<Intent> expanded = listen(ACTION_PLAYLIST_EXPANDED);

        // Each added track is the folder, a slash, then an entry of the files array, so "music"
        // and "Home" give "music/Home". The other lists take their array entries unchanged.
        run(expand().putExtra(EXTRA_SAVE_AFTER_EXPANDING, true).putExtra(EXTRA_FILENAME, "mix.playlist"));

        Playlist current = getCurrentPlaylist();
        assertEquals("mix", expanded.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(list("music/a.mp3", "music/Home", "music/Work", "music/Other", "music/Custom"), current.tracks);
        assertEquals(list("A", "AIM", "Windows Live", "Yahoo", "Skype"), current.titles);
        assertEquals(list("first", "Home", "Mobile", "Work", "Work Fax"), current.descriptions);
        assertEquals(list("song", "Home", "Work", "Other", "Custom"), current.trackTypes);
        assertSame(current, AudioService.playlist);
        // Saving after the expansion sets SAVED, and the reload shows that the file holds all five
        // tracks.
        assertEquals(PlaylistStatus.SAVED, getStatus(app()));
        setCurrentPlaylist(null);
        run(createLoadIntent(app(), "mix.playlist"));
        assertEquals(5, getCurrentPlaylist().tracks.size());
    }

    @Test
    public void expandWithoutAPlaylistAndSaveWithoutANameFail() {
        List<Intent> errors = listen(ACTION_ERROR);

        // Expanding with no current playlist fails with ERROR_EXPANDING and clears the expanding
        // state. Saving without EXTRA_FILENAME then fails with ERROR_SAVING.
        run(expand());
        assertEquals("ERROR_EXPANDING", errors.get(0).getStringExtra(EXTRA_STATUS));
        assertFalse(isLoadingOrExpanding(app()));

        setCurrentPlaylist(new Playlist("mix", "music", list(), list(), list(), list()));
        run(request(ACTION_SAVE));
        assertEquals("ERROR_SAVING", errors.get(1).getStringExtra(EXTRA_STATUS));
        assertFalse(isSavingOrExpanding(app()));
    }

    @Test
    public void cancelDuringAnExpansionEndsIt() throws Exception {
        Playlist playlist = new Playlist("mix", "music", list("music/a.mp3"), list("A"), list("first"), list("song"));
        setCurrentPlaylist(playlist);
        List<Intent> errors = listen(ACTION_ERROR);
        ServiceController<Audioplayer_1609314688_81fba8f940_PlaylistManager> controller =
                Robolectric.buildService(Audioplayer_1609314688_81fba8f940_PlaylistManager.class).create();
        // Requests are queued to this worker looper, and the loop below watches its thread.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");

        // Hold the resources, so that the expansion stops inside them until the cancel is in.
        synchronized (app().getAssets()) {
            // The command only posts the request to the worker, whose thread blocks when the
            // expansion needs the assets object held here.
            controller.withIntent(expand()).startCommand(0, 1);
            // Polls until the lock that the worker thread is waiting for is owned by this thread,
            // so the state checks run while the expansion is in progress.
            while (ManagementFactory.getThreadMXBean().getThreadInfo(worker.getThread().getId()).getLockOwnerId()
                    != Thread.currentThread().getId()) {
                Thread.sleep(1);
            }
            assertTrue(isExpanding(app()));
            assertTrue(isLoadingOrExpanding(app()));
            assertTrue(isSavingOrExpanding(app()));
            // The cancel is sent while the worker is still blocked, so the expansion sees it once
            // the lock is released.
            controller.withIntent(request(ACTION_CANCEL)).startCommand(0, 2);
        }
        // Idling the worker lets the cancelled expansion finish, and idling the main looper then
        // delivers its error broadcast.
        shadowOf(worker).idle();
        idle();

        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus(app()));
        assertEquals("CANCELLED_EXPANDING", errors.get(0).getStringExtra(EXTRA_STATUS));
        // The cancelled expansion leaves the playlist with only its original track.
        assertEquals(list("music/a.mp3"), getCurrentPlaylist().tracks);
    }
}
