package com.valneren.kimereder.wessngpetinggawe.mp3anak;

/**
 * One entry of an AudioCacheMap: the url it was downloaded from, the file it is kept in, its size,
 * its status and whether the file is available.
 */
public class CacheItem {

    public enum Status {
        QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    public String url = "";
    public String path = "";
    public int size;
    public Status status;
    public boolean available;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
