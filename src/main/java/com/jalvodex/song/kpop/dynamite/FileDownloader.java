/*
 * Fetches one URL into a local file for each start intent, on the IntentService worker thread, and
 * reports every stage as a local broadcast. reply builds each status intent from all of the start
 * intent's extras, so a listener can match replies to its request; send posts it. A path that
 * already holds a file counts as downloaded unless OVERWRITE is set, and a failed write removes
 * the partial file before ERROR is sent.
 */
package com.jalvodex.song.kpop.dynamite;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP to TO_PATH on its worker thread, one download at a time. It
 * replies DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES) as bytes arrive, then DOWNLOADED, or
 * ERROR with ERROR_MESSAGE; each reply carries the extras it was started with.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String from = intent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.FROM_URI");
        final File file = new File(intent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.TO_PATH"));
        final String accept = intent.getStringExtra("com.jalvodex.song.kpop.dynamite.extra.ACCEPT_HEADER");
        final List<String> unacceptableTypes = intent.getStringArrayListExtra("com.jalvodex.song.kpop.dynamite.extra.UNACCEPTABLE_MIME_TYPES");

        // This is sent before the existence check, so even a skipped download reports DOWNLOADING
        // and then DOWNLOADED.
        send(reply(intent, "DOWNLOADING"));

        // Without OVERWRITE a file already at the path is kept as the download.
        if (!intent.getBooleanExtra("com.jalvodex.song.kpop.dynamite.extra.OVERWRITE", false) && file.exists()) {
            send(reply(intent, "DOWNLOADED"));
            return;
        }

        HttpURLConnection connection = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any code other than 200, such as 206 or 404, becomes an IOException handled below,
            // and the ERROR message then reads like "HTTP 404 Not Found".
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final String type = connection.getContentType();
            // Only the media type is compared, trimmed and lowercased: "Audio/MPEG; charset=x"
            // becomes "audio/mpeg". List entries therefore only match when they are lowercase and
            // carry no parameters.
            if (type != null && unacceptableTypes != null
                    && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type);
            }

            // getContentLength gives -1 when the length is unknown, and receivers then see
            // TOTAL_BYTES of -1.
            final long total = connection.getContentLength();
            final InputStream in = connection.getInputStream();
            out = new FileOutputStream(file);
            final byte[] buffer = new byte[65536];
            long done = 0;
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
                done += count;
                // One PROGRESS broadcast goes out per read, and each read returns at most 65536
                // bytes. For example, full reads of a 200000-byte body report 65536, 131072,
                // 196608 and 200000.
                final Intent progress = reply(intent, "PROGRESS");
                progress.putExtra("com.jalvodex.song.kpop.dynamite.extra.PROGRESS_BYTES", done);
                progress.putExtra("com.jalvodex.song.kpop.dynamite.extra.TOTAL_BYTES", total);
                send(progress);
            }
            in.close();
            out.close();
            send(reply(intent, "DOWNLOADED"));
        } catch (final IOException e) {
            // out is still null when the failure happened before the file was opened, so an
            // existing file at the path is then kept.
            if (out != null) {
                // Drop the partial file, so that it is not taken for a download later.
                try {
                    out.close();
                } catch (final IOException ignored) {
                }
                file.delete();
            }
            final Intent error = reply(intent, "ERROR");
            error.putExtra("com.jalvodex.song.kpop.dynamite.extra.ERROR_MESSAGE", e.getLocalizedMessage());
            send(error);
        } finally {
            // This runs on success and on failure once a connection was opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent reply(final Intent startIntent, final String status) {
        final Intent statusIntent = new Intent("com.jalvodex.song.kpop.dynamite.FileDownloader.broadcast." + status);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtras(startIntent);
        return statusIntent;
    }

    private void send(final Intent statusIntent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(statusIntent);
    }
}
