package com.valneren.kimereder.wessngpetinggawe.mp3anak;

/**
 * Told of every status change of an AudioCacheMap entry, keyed by url.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
