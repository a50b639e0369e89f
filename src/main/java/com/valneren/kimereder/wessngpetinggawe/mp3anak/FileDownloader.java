/*
 * Downloads one url to one file per intent on the IntentService worker thread. Each stage is
 * reported as a local broadcast that carries the request's FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME. CANCEL intents are handled in onStartCommand on the main thread, which
 * records them in cancelRequests even while a download runs; the worker checks that map before
 * connecting and after each read. Optional extras control overwriting, the Accept header, which
 * MIME types to reject and what to pass on with DOWNLOADED.
 */
package com.valneren.kimereder.wessngpetinggawe.mp3anak;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR as local broadcasts. No partial file is left behind.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.valneren.kimereder.wessngpetinggawe.mp3anak.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
    /**
     * Progress broadcasts are at least this far apart, so a fast download sends at most about four
     * a second.
     */
    private static final long PROGRESS_INTERVAL_MILLISECS = 250;

    /**
     * Url to the time of its latest CANCEL. Written by onStartCommand on the main thread, so that
     * it stops a download that is running, or queued with an older TIMESTAMP, on the worker.
     */
    private final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // CANCEL is handled here rather than in onHandleIntent, because the worker is busy with
        // one download at a time and queued intents wait behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String url = intent.getStringExtra(EXTRA_FROM_URI);
            if (url != null) {
                // A CANCEL without a TIMESTAMP counts as sent now.
                cancelRequests.put(url, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(final String url, final long timestamp) {
        final Long cancelTime = cancelRequests.get(url);
        // For example, a download with TIMESTAMP 1000 is stopped by a CANCEL with 1000 or 1200,
        // but a later request with 1500 is not. A download without a TIMESTAMP counts as 0, so any
        // earlier CANCEL of its url stops it.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The CANCEL was already recorded in onStartCommand, so there is nothing more to do on the
        // worker.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String url = intent.getStringExtra(EXTRA_FROM_URI);
        final File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (isCancelled(url, timestamp)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        // An existing file may be replaced only when OVERWRITE is true; FileOutputStream then
        // truncates it.
        if (file.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            broadcastError(intent, "File exists: " + file);
            return;
        }
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            final String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Any 2xx code passes: 200 / 100 is 2, while 304 / 100 is 3 and 404 / 100 is 4.
            if (code / 100 != 2) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            final String contentType = connection.getContentType();
            // Parameters and case are dropped, so "Audio/MPEG; charset=x" becomes "audio/mpeg". A
            // missing header becomes the empty string, which the list can also name.
            final String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(intent, "Unacceptable MIME type: " + mimeType);
                return;
            }
            // This is -1 when the server gives no length, and TOTAL_BYTES is then -1.
            final long total = connection.getContentLength();
            long progress = 0;
            // This starts at zero, so the first chunk always sends a PROGRESS broadcast.
            long lastProgressTime = 0;
            final byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    if (isCancelled(url, timestamp)) {
                        // The stream is closed before the delete so the file is released; when
                        // try-with-resources closes it again, that has no further effect.
                        out.close();
                        file.delete();
                        broadcast(intent, "CANCELLED");
                        // Returning here still runs the finally block, which disconnects.
                        return;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    final long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS) {
                        lastProgressTime = now;
                        final Intent progressIntent = createBroadcast(intent, "PROGRESS");
                        progressIntent.putExtra(PREFIX + "extra.PROGRESS_BYTES", progress);
                        progressIntent.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
                    }
                }
            }
            // DOWNLOADED is sent only after both streams are closed, so receivers see the complete
            // file.
            final Intent downloaded = createBroadcast(intent, "DOWNLOADED");
            // AUTOPLAY and AUTOPLAY_INTENT are put only on DOWNLOADED, not on any other broadcast.
            downloaded.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
                downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
        } catch (final IOException e) {
            // Any connection, read or write failure removes what was written so far; the error
            // message is the exception's toString.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A broadcast of the download that the intent asked for: FROM_URI, TO_PATH and
     * AUDIO_CACHE_FILENAME as it gave them.
     */
    private Intent createBroadcast(final Intent intent, final String name) {
        final Intent broadcastIntent = new Intent(BROADCAST_PREFIX + name);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, intent.getStringExtra(EXTRA_FROM_URI));
        broadcastIntent.putExtra(EXTRA_TO_PATH, intent.getStringExtra(EXTRA_TO_PATH));
        broadcastIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return broadcastIntent;
    }

    private void broadcast(final Intent intent, final String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(intent, name));
    }

    private void broadcastError(final Intent intent, final String message) {
        final Intent broadcastIntent = createBroadcast(intent, "ERROR");
        broadcastIntent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
