package com.valneren.kimereder.wessngpetinggawe.mp3anak;

/**
 * The details that an audio file's metadata gives beside its title.
 */
public class TrackDetails {
    public String artist;
    public String album;
    public String genre;
}
