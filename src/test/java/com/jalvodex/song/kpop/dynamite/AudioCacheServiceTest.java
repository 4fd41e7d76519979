/*
 * Exercises AudioCacheService both as a started service and as a bound one. The tests cover its
 * notification channel and receivers, the DELETE command, status broadcasts to bound clients,
 * switching between registered cache files, eviction past the default capacity, saving on destroy,
 * and the two early exits of download. The static constants and helpers here are imported by the
 * other cache tests, so changing PREFIX or the action format affects all of them. File deletion
 * runs through AsyncTask, and several tests pause it with PausedExecutorService to check the state
 * both before and after the work runs.
 */
package com.jalvodex.song.kpop.dynamite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends HostTest {
    /**
     * Every action, extra and broadcast name in these tests is this package prefix followed by a
     * suffix.
     */
    static final String PREFIX = "com.jalvodex.song.kpop.dynamite.";
    static final String URL = "http://music.example/songs/a.mp3";
    static final String OTHER_URL = "http://music.example/songs/b.mp3";

    /**
     * Builds an explicit intent whose action is an AudioCache action and whose target is the
     * service class, so it works with both start and command.
     */
    static Intent action(String name) {
        return new Intent(PREFIX + "AudioCache.action." + name, null, app(), AudioCacheService.class);
    }

    @SuppressWarnings("unchecked")
    static AudioCache bind(AudioCacheService service) {
        return ((ServiceBinder<AudioCache>) service.onBind(new Intent(app(), AudioCacheService.class))).getService();
    }

    /**
     * Creates an empty file in the app's files directory and fails the test if the file already
     * exists, so each test has a real file for the service to delete.
     */
    static File file(String name) throws Exception {
        File file = new File(app().getFilesDir(), name);
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void startCreatesChannelAndRegistersFourReceivers() {
        start(AudioCacheService.class, action("START"));

        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("audio_cache"));
        // LocalBroadcastManager keeps its receivers in the private field mReceivers. HostTest
        // clears the manager before each test, so the count covers only what the service start
        // registered.
        Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app()), "mReceivers");
        assertEquals(4, receivers.size());
    }

    @Test
    public void deleteRemovesTheCachedFileOffTheMainThreadAndResetsTheItem() throws Exception {
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ServiceController<AudioCacheService> controller = start(AudioCacheService.class, action("START"));
        AudioCacheService service = controller.get();
        File song = file("a.mp3");
        service.cacheMap.setItemPath(URL, song.getPath());
        service.setItemPinned(URL, true);
        List<Intent> deleted = listen(PREFIX + "AudioCache.broadcast.DELETED");

        // DELETE hands the removal to a background task, so the file still exists right after the
        // command.
        command(controller, action("DELETE").putExtra(PREFIX + "extra.FROM_URI", URL));
        assertTrue(song.exists());
        background.runAll();
        idle();

        assertFalse(song.exists());
        assertEquals(URL, deleted.get(0).getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(song.getPath(), deleted.get(0).getStringExtra(PREFIX + "extra.TO_PATH"));
        // After the deletion the URL is no longer cached, but the map still returns an item for
        // it, reset to READY.
        assertFalse(service.hasCachedItem(URL));
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(URL).status);
    }

    @Test
    public void boundClientReachesTheCacheAndStatusChangesAreBroadcast() {
        // The service is only created, never started, so this checks the bound interface on its
        // own.
        AudioCache cache = bind(Robolectric.buildService(AudioCacheService.class).create().get());
        List<Intent> changes = listen(PREFIX + "AudioCache.broadcast.STATUS_CHANGE");

        cache.setItemProgressStatus(URL, 40, CacheItem.CacheStatus.DOWNLOADING);
        cache.setItemPinned(URL, true);
        // Status changes reach listeners through the main looper, so it is idled before the
        // checks.
        idle();

        // Setting progress on an unknown URL makes that URL tracked, while a URL that was never
        // touched stays untracked.
        assertTrue(cache.isTracked(URL));
        assertTrue(cache.hasCachedItem(URL));
        assertFalse(cache.isTracked(OTHER_URL));
        assertEquals(40, cache.getCacheItem(URL).progress);
        assertEquals("DOWNLOADING", changes.get(0).getStringExtra(PREFIX + "extra.STATUS"));
        assertEquals(URL, changes.get(0).getStringExtra(PREFIX + "extra.FILE"));
        assertEquals(new File(app().getFilesDir(), "audio_cache").getPath(), cache.getCacheDirectory());
    }

    @Test
    public void switchToFileMergesIntoTheRegisteredMapOrLoadsTheFile() {
        AudioCacheService service = (AudioCacheService) bind(Robolectric.buildService(AudioCacheService.class).create().get());
        service.setItemPinned(URL, true);
        AudioCacheMap registered = new AudioCacheMap(8, null);
        registered.setItemCached(OTHER_URL, true);
        AudioCacheService.registerCacheMap("b.cache", registered);

        // "b.cache" is registered, so switching with true makes that map current and merges the
        // service's previous items into it, which keeps both URLs.
        service.switchToFile("b.cache", true);
        assertSame(registered, service.cacheMap);
        assertTrue(registered.hasCachedItem(URL));
        assertTrue(registered.hasCachedItem(OTHER_URL));

        // "c.cache" has no registered map, so the service registers a new empty one under that
        // name and starts AudioCacheLoader for the file.
        service.switchToFile("c.cache", false);
        assertEquals("c.cache", service.currentFileName);
        assertSame(service.cacheMap, AudioCacheService.lookupCacheMap("c.cache"));
        assertFalse(service.hasCachedItem(URL));
        Intent load = shadowOf(app()).getNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
        assertEquals("c.cache", load.getStringExtra(PREFIX + "extra.FILENAME"));
        // Registering null removes the entry, so the lookup that follows returns null.
        AudioCacheService.registerCacheMap("c.cache", null);
        assertNull(AudioCacheService.lookupCacheMap("c.cache"));
    }

    @Test
    public void mapPastItsCapacityDeletesTheEldestFileAndReportsEitherOutcome() throws Exception {
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        AudioCacheService service = start(AudioCacheService.class, action("START")).get();
        // Three entries are seeded: a plain file that can be deleted, a non-empty directory that
        // the delete leaves in place, and a path with no file behind it.
        File song = file("old.mp3");
        File stuck = new File(app().getFilesDir(), "stuck");
        assertTrue(new File(stuck, "inside").mkdirs());
        service.cacheMap.setItemPath(URL, song.getPath());
        service.cacheMap.setItemPath(OTHER_URL, stuck.getPath());
        service.cacheMap.setItemPath(URL + "gone", new File(app().getFilesDir(), "gone.mp3").getPath());
        List<Intent> reports = listen(PREFIX + "AudioCache.broadcast.DELETED", PREFIX + "AudioCache.broadcast.ERROR");

        // The loop runs from 0 to the default size inclusive and adds size + 1 new URLs after the
        // three seeded ones. This pushes the map past its capacity, so the eldest entries are
        // evicted and their files are deleted in the background.
        for (int i = 0; i <= AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemProgress(URL + i, 0);
        }
        background.runAll();
        idle();

        assertFalse(service.isTracked(URL));
        assertFalse(service.isTracked(OTHER_URL));
        assertFalse(song.exists());
        // The plain file gives DELETED, the directory gives ERROR with the unable_to_delete_file
        // message, and the path with no file still gives DELETED, in that order.
        assertEquals(URL, reports.get(0).getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(app().getString(R.string.unable_to_delete_file, stuck.getPath()),
                reports.get(1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertEquals(PREFIX + "AudioCache.broadcast.DELETED", reports.get(2).getAction());
    }

    @Test
    public void destroySavesUnsavedChangesUnderTheCurrentFile() throws Exception {
        ServiceController<AudioCacheService> controller = start(AudioCacheService.class, action("START"));
        AudioCacheService service = controller.get();
        // The map is registered and switched to first, so the save on destroy has a current file
        // name to write under.
        AudioCacheService.registerCacheMap("current.cache", new AudioCacheMap(8, null));
        service.switchToFile("current.cache", false);
        service.setItemStatus(URL, CacheItem.CacheStatus.READY);
        service.setItemPinned(URL, true);

        // Destroying the service with unsaved changes starts AudioCacheSaver. Running it writes
        // current.cache, which AudioCacheMap.load then reads back.
        controller.destroy();
        runStarted(AudioCacheSaver.class);

        assertTrue(AudioCacheMap.load(app().getFileStreamPath("current.cache")).hasCachedItem(URL));
    }

    @Test
    public void downloadNeedsConnectivityAndSkipsAFileAlreadyOnDisk() throws Exception {
        AudioCacheService service = start(AudioCacheService.class, action("START")).get();
        File song = file("b.mp3");
        service.cacheMap.setItemPath(OTHER_URL, song.getPath());
        service.setItemPinned(OTHER_URL, true);
        List<Intent> already = listen(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");

        // The file for OTHER_URL is already on disk, so download returns true, broadcasts
        // ALREADY_IN_CACHE with that path and leaves the foreground.
        assertTrue(service.download(OTHER_URL));
        idle();
        assertEquals(song.getPath(), already.get(0).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // With no active network, download returns false, does not track the URL, starts no
        // service and stays out of the foreground.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(URL));
        assertFalse(service.isTracked(URL));
        assertNull(shadowOf(app()).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
