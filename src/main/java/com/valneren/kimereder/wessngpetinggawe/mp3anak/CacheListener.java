package com.valneren.kimereder.wessngpetinggawe.mp3anak;

/**
 * Marks a component that keeps an audio cache (AudioCacheService).
 */
public interface CacheListener {
}
