/*
 * Runs real downloads against a loopback HTTP server. AudioCacheService takes DOWNLOAD, queues the
 * item and starts FileDownloader, which writes the response body into the cache directory and
 * reports progress, completion or an error. The server answers every path with the same
 * 200000-byte body, typed text/html for paths ending in .html and audio/mpeg for all others, and
 * it records each request's Accept header. The tests cover autoplay, keeping or overwriting a file
 * already on disk, rejecting a page type, and a download that finishes after the current cache
 * file has changed.
 */
package com.jalvodex.song.kpop.dynamite;

import static com.jalvodex.song.kpop.dynamite.AudioCacheServiceTest.PREFIX;
import static com.jalvodex.song.kpop.dynamite.AudioCacheServiceTest.action;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest extends HostTest {
    /**
     * One body is shared by every response, so a downloaded file can be compared with it byte for
     * byte.
     */
    static final byte[] SONG = new byte[200000];

    HttpServer server;
    /**
     * Written on the server's thread by each request and read by a test once its download has run.
     */
    String acceptHeader;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free loopback port, and url reads that port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
                boolean page = exchange.getRequestURI().getPath().endsWith(".html");
                exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
                // The length is declared up front, so the last progress broadcast can report it as
                // TOTAL_BYTES.
                exchange.sendResponseHeaders(200, SONG.length);
                OutputStream body = exchange.getResponseBody();
                body.write(SONG);
                body.close();
            }
        });
        server.start();
        // The body is filled before any test sends a request. Each byte is its index cut to eight
        // bits, so index 256 holds 0 again.
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
    }

    @After
    public void stop() {
        // A delay of 0 closes the server at once so that the next test can bind a new one.
        server.stop(0);
    }

    String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    /**
     * Builds a DOWNLOAD command for the service that carries the source URL.
     */
    static Intent download(String url) {
        return action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url);
    }

    @Test
    public void downloadFetchesTheFileCachesItAndAutoplays() throws Exception {
        ServiceController<AudioCacheService> controller = start(AudioCacheService.class, action("START"));
        AudioCacheService service = controller.get();
        String url = url("/songs/a.mp3");
        // The autoplay intent is a broadcast with action "play". Finding it among the app's
        // broadcast intents shows that the download triggered it.
        PendingIntent play = PendingIntent.getBroadcast(app(), 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        List<Intent> downloaded = listen(PREFIX + "AudioCache.broadcast.DOWNLOADED");
        List<Intent> progress = listen(PREFIX + "FileDownloader.broadcast.PROGRESS");

        command(controller, download(url).putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", play));
        // The item is QUEUED as soon as the command is handled, before FileDownloader runs.
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getCacheItem(url).status);
        runStarted(FileDownloader.class);

        String path = service.getItemPath(url);
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", acceptHeader);
        // The final progress broadcast reports every byte received, out of the declared total.
        Intent last = progress.get(progress.size() - 1);
        assertEquals(SONG.length, last.getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0));
        assertEquals(SONG.length, last.getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
        assertTrue(service.hasCachedItem(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(url).status);
        assertEquals(path, downloaded.get(0).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals("play", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFileOnDiskIsKeptUnlessOverwriteIsAsked() throws Exception {
        ServiceController<AudioCacheService> controller = start(AudioCacheService.class, action("START"));
        AudioCacheService service = controller.get();
        String url = url("/songs/c.mp3");
        // makeLocalPath gives the path the downloader uses for this URL, and a three-byte file is
        // placed there first.
        File song = new File(service.cacheMap.makeLocalPath(url));
        assertTrue(song.getParentFile().mkdirs());
        Files.write(song.toPath(), new byte[] {1, 2, 3});

        // Without OVERWRITE, the file already there is kept at three bytes and is still recorded
        // as cached.
        command(controller, download(url));
        runStarted(FileDownloader.class);
        assertEquals(3, song.length());
        assertTrue(service.hasCachedItem(url));

        // With OVERWRITE, the same path is downloaded again and ends up holding the served body.
        command(controller, download(url).putExtra(PREFIX + "extra.OVERWRITE", true));
        runStarted(FileDownloader.class);
        assertArrayEquals(SONG, Files.readAllBytes(song.toPath()));
    }

    @Test
    public void unacceptableTypeEndsInAnErrorAndNoFile() {
        ServiceController<AudioCacheService> controller = start(AudioCacheService.class, action("START"));
        // The .html path makes the server answer with text/html, which the download rejects.
        String url = url("/songs/page.html");
        List<Intent> errors = listen(PREFIX + "AudioCache.broadcast.ERROR");

        command(controller, download(url));
        runStarted(FileDownloader.class);

        // The error message names the rejected type, the item is in ERROR, and no file exists at
        // the item's path.
        assertTrue(errors.get(0).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(url, errors.get(0).getStringExtra(PREFIX + "extra.FILE"));
        assertEquals(CacheItem.CacheStatus.ERROR, controller.get().getCacheItem(url).status);
        assertFalse(new File(controller.get().getItemPath(url)).exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        ServiceController<AudioCacheService> controller = start(AudioCacheService.class, action("START"));
        AudioCacheService service = controller.get();
        String url = url("/songs/b.mp3");
        // The download is queued while first.cache is current, and the current file then changes
        // to second.cache before FileDownloader runs.
        AudioCacheService.registerCacheMap("first.cache", new AudioCacheMap(8, null));
        service.switchToFile("first.cache", false);
        List<Intent> downloaded = listen(PREFIX + "AudioCache.broadcast.DOWNLOADED");

        command(controller, download(url));
        AudioCacheService.registerCacheMap("second.cache", new AudioCacheMap(8, null));
        service.switchToFile("second.cache", false);
        runStarted(FileDownloader.class);
        // The download finishes after the switch, so its result is recorded through
        // AudioCacheUpdater into first.cache, which is read back from disk below. The current map
        // never tracks the URL.
        runStarted(AudioCacheUpdater.class);

        AudioCacheMap first = AudioCacheMap.load(app().getFileStreamPath("first.cache"));
        assertTrue(first.hasCachedItem(url));
        assertArrayEquals(SONG, Files.readAllBytes(new File(first.getItemPath(url)).toPath()));
        assertFalse(service.isTracked(url));
        assertEquals(url, downloaded.get(0).getStringExtra(PREFIX + "extra.FROM_URI"));
    }
}
