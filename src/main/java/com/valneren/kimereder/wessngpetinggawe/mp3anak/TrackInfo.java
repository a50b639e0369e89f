package com.valneren.kimereder.wessngpetinggawe.mp3anak;

/**
 * What TrackInfoLoader read from an audio file: its details, or null where the file has none.
 */
public class TrackInfo {
    public TrackDetails details;
}
