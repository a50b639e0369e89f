package com.valneren.kimereder.wessngpetinggawe.mp3anak;

/**
 * One item of a playlist: its title and the path of its audio file, with the description and
 * track type that a playlist expansion gives it.
 */
public class AudioItem {
    public String title;
    public String path;
    public String description;
    public String trackType;
}
