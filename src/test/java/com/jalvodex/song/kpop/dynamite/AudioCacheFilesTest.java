/*
 * Checks how AudioCacheService moves its cache map to and from private app files through the
 * AudioCacheSaver and AudioCacheLoader helper services. Each test runs the helper the service
 * started with runStarted, so the save or load has finished before the assertions. The tests cover
 * a save and reload round trip, a load that switches the current file, and a merge load that folds
 * another file into the live map and deletes that file. They also cover the error replies for a
 * directory, an absent file and a malformed file. PREFIX, the URL constants and the action builder
 * come from AudioCacheServiceTest.
 */
package com.jalvodex.song.kpop.dynamite;

import static com.jalvodex.song.kpop.dynamite.AudioCacheServiceTest.PREFIX;
import static com.jalvodex.song.kpop.dynamite.AudioCacheServiceTest.OTHER_URL;
import static com.jalvodex.song.kpop.dynamite.AudioCacheServiceTest.URL;
import static com.jalvodex.song.kpop.dynamite.AudioCacheServiceTest.action;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest extends HostTest {

    @Test
    public void savedCacheFileLoadsBackAsTheCurrentMap() {
        // Later commands go to this same controller, so they reach one service instance and its
        // one current map.
        ServiceController<AudioCacheService> controller = start(AudioCacheService.class, action("START"));
        AudioCacheService service = controller.get();
        // The URL and the path both contain spaces, so the round trip shows that such text comes
        // back unchanged.
        String url = "http://music.example/x y/a.mp3";
        service.cacheMap.setItemPath(url, "/music/a b.mp3");
        service.setItemPinned(url, true);
        service.setItemProgressStatus(url, 100, CacheItem.CacheStatus.DOWNLOADED);
        // Listening starts before the save so that the SAVED reply is at index 0 and the LOADED
        // reply is at index 1.
        List<Intent> replies = listen(PREFIX + "AudioCache.broadcast.SAVED", PREFIX + "AudioCache.broadcast.LOADED");

        // SAVE_CACHE only starts AudioCacheSaver, and the file appears once runStarted runs it.
        // ONLY_IF_CHANGED is set and the map was changed just above, so the save goes ahead.
        command(controller, action("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "songs.cache")
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        runStarted(AudioCacheSaver.class);
        assertTrue(app().getFileStreamPath("songs.cache").exists());

        // Make an empty map current for the file, then load the file into it.
        AudioCacheService.registerCacheMap("songs.cache", new AudioCacheMap(8, null));
        service.switchToFile("songs.cache", false);
        // LOAD_CACHE carries no file name here, so it loads the current file, "songs.cache", which
        // the switch above chose.
        command(controller, action("LOAD_CACHE"));
        runStarted(AudioCacheLoader.class);

        assertEquals("songs.cache", replies.get(0).getStringExtra(PREFIX + "extra.FILENAME"));
        assertEquals(PREFIX + "AudioCache.broadcast.LOADED", replies.get(1).getAction());
        // Every field of the item, including the spaced path, matches what was set before the
        // save, so the load filled the map that was empty.
        CacheItem item = service.getCacheItem(url);
        assertEquals("/music/a b.mp3", item.path);
        assertTrue(item.cached);
        assertEquals(100, item.progress);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
    }

    @Test
    public void loadOfAFileThatIsNotCurrentMakesItCurrent() throws Exception {
        ServiceController<AudioCacheService> controller = start(AudioCacheService.class, action("START"));
        // The file is written directly with AudioCacheMap.save, so no service state refers to
        // "other.cache" before the load.
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setItemCached(OTHER_URL, true);
        saved.save(app().getFileStreamPath("other.cache"));
        List<Intent> loaded = listen(PREFIX + "AudioCache.broadcast.LOADED");

        command(controller, action("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "other.cache"));
        runStarted(AudioCacheLoader.class);
        // Loading a name other than the current one makes it the current file and makes its items
        // visible through the service.
        assertEquals("other.cache", controller.get().currentFileName);
        assertTrue(controller.get().hasCachedItem(OTHER_URL));

        // The file is no longer marked as loading, so a later load of it runs.
        command(controller, action("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "other.cache"));
        runStarted(AudioCacheLoader.class);
        // Two LOADED replies show that the second request ran rather than being dropped as a
        // repeat of a load still in progress.
        assertEquals(2, loaded.size());
    }

    @Test
    public void mergeLoadFoldsAnotherFileIntoTheCurrentMapAndDeletesIt() throws Exception {
        // The paused executor holds AsyncTask work until runAll, so the merge's background step
        // runs at a known point.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        AudioCacheService service = start(AudioCacheService.class, action("START")).get();
        service.setItemPinned(URL, true);
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setItemCached(OTHER_URL, true);
        other.save(app().getFileStreamPath("other.cache"));
        List<Intent> loaded = listen(PREFIX + "AudioCache.broadcast.LOADED");

        // The loader is started directly rather than through LOAD_CACHE, and it carries
        // MERGE_AND_DELETE.
        start(AudioCacheLoader.class, new Intent(app(), AudioCacheLoader.class)
                .putExtra(PREFIX + "extra.FILENAME", "other.cache").putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
        // runAll does the background work, then idle delivers its main-thread results and the
        // LOADED broadcast.
        background.runAll();
        idle();

        // Both URLs are present: the pinned one that was already in the live map and the one read
        // from the file. The file itself and its registry entry are gone.
        assertTrue(service.hasCachedItem(URL));
        assertTrue(service.hasCachedItem(OTHER_URL));
        assertEquals("other.cache", loaded.get(0).getStringExtra(PREFIX + "extra.FILENAME"));
        assertFalse(app().getFileStreamPath("other.cache").exists());
        assertNull(AudioCacheService.lookupCacheMap("other.cache"));
    }

    @Test
    public void unwritableMissingAndBrokenFilesEndInErrors() throws Exception {
        ServiceController<AudioCacheService> controller = start(AudioCacheService.class, action("START"));
        // A directory with the target name cannot be written as a file, so the save ends in an
        // error.
        assertTrue(app().getFileStreamPath("folder.cache").mkdirs());
        FileOutputStream broken = app().openFileOutput("broken.cache", 0);
        // This file exists but its content makes the load fail, so it gives ERROR rather than
        // FILE_NOT_FOUND.
        broken.write("count=1\nitem.0=true\n".getBytes());
        broken.close();
        List<Intent> errors = listen(PREFIX + "AudioCache.broadcast.ERROR");
        List<Intent> loaderReplies = listen(PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                PREFIX + "AudioCacheLoader.broadcast.ERROR");

        command(controller, action("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "folder.cache"));
        runStarted(AudioCacheSaver.class);
        command(controller, action("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "missing.cache"));
        runStarted(AudioCacheLoader.class);
        command(controller, action("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "broken.cache"));
        runStarted(AudioCacheLoader.class);

        // Each of the three failures also sends one AudioCache ERROR, while the loader's own
        // broadcasts tell the missing file apart from the broken one.
        assertEquals(3, errors.size());
        assertEquals(PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND", loaderReplies.get(0).getAction());
        assertEquals(PREFIX + "AudioCacheLoader.broadcast.ERROR", loaderReplies.get(1).getAction());
    }
}
