/*
 * Writes a registered audio cache map to the app's private file of the same name on the
 * IntentService worker thread, then broadcasts the result. Each start first puts the service in
 * the foreground with a notification. AudioCacheUpdater shares both save and showForeground.
 */
package com.valneren.kimereder.wessngpetinggawe.mp3anak;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app's file of that
 * name and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.valneren.kimereder.wessngpetinggawe.mp3anak.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must call startForeground soon after it
     * starts, or the system stops the app.
     */
    static void showForeground(final Service service, final int id) {
        // The id passed in lets each service that calls this keep its own notification.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    /**
     * MODE_PRIVATE replaces any previous content, so the file holds only the map's current
     * entries. The stream is closed even when write throws.
     */
    static void save(final Context context, final String filename, final AudioCacheMap cache) throws IOException {
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            cache.write(out);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread for each start, before super queues the intent for
        // onHandleIntent.
        showForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        // The result starts as ERROR, so a missing registered map and a failed write both give
        // ERROR; only a completed save changes it to SAVED.
        String result = "ERROR";
        if (cache != null) {
            try {
                // write holds the map's lock, so other threads changing the same map wait until
                // the file is written.
                save(this, filename, cache);
                result = "SAVED";
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcastIntent = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
