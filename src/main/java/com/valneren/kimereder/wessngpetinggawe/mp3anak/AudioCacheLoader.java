/*
 * Loads a saved audio cache file into a new AudioCacheMap on the service's worker thread, hands
 * the map to AudioCacheService and reports the outcome as a local broadcast. AudioCacheUpdater
 * also calls load when no map is registered for a file. MERGE_AND_DELETE is not acted on here; it
 * only travels from the request to the result broadcast.
 */
package com.valneren.kimereder.wessngpetinggawe.mp3anak;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's file FILENAME into a new map, registers it under that name
 * (AudioCacheService.registerCache), and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME
 * and the MERGE_AND_DELETE it got.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.valneren.kimereder.wessngpetinggawe.mp3anak.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The map gets the default capacity and no delete callback. Because the map keeps entries in
     * order of use, a file with more lines than the capacity keeps only its last lines: with
     * capacity 3 and five lines, the first two entries are evicted and their files are queued for
     * deletion.
     */
    static AudioCacheMap load(final Context context, final String filename) throws IOException {
        final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (InputStream in = context.openFileInput(filename)) {
            cache.read(in);
        }
        return cache;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // The map is registered only after every line has parsed, so a malformed line leaves
            // nothing registered and gives ERROR.
            AudioCacheService.registerCache(filename, load(this, filename));
            result = "LOADED";
        } catch (final FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (final IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent broadcastIntent = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
