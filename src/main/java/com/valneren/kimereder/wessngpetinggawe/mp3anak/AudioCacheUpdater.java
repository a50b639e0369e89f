/*
 * Handles one request at a time on the IntentService worker: it records in a cache file that a
 * url's file has finished downloading, then writes that file back. The map comes from
 * AudioCacheService when one is registered, otherwise from AudioCacheLoader.load, and otherwise is
 * a new empty map. AudioCacheSaver.save writes it out.
 */
package com.valneren.kimereder.wessngpetinggawe.mp3anak;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file itself), saves that file, and broadcasts SAVED or ERROR with the
 * extras it got.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.valneren.kimereder.wessngpetinggawe.mp3anak.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        AudioCacheSaver.showForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Any other action, or a null intent, is dropped without a broadcast.
        if (intent == null || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.load(this, filename);
                } catch (final FileNotFoundException e) {
                    // A missing file means there is no cache yet, so the entry starts a new map.
                    // Other read errors, such as a malformed line, fall through to ERROR with
                    // nothing saved.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            cache.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            cache.setFlag(key, true);
            // The status is set last because setStatus also tells the map's status listener, which
            // by then sees the path and flag already set.
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, filename, cache);
        } catch (final IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent broadcastIntent = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras of the request are copied, so receivers get the same AUDIO_CACHE_FILENAME,
        // KEY and PATH they sent.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
