package com.valneren.kimereder.wessngpetinggawe.mp3anak;

/**
 * Told by the playlist managers of each playlist that they load or expand, and keeps the latest.
 */
public final class AudioService {

    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(final Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    static void onPlaylistExpanded(final Playlist expandedPlaylist) {
        playlist = expandedPlaylist;
    }
}
