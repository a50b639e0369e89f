package com.valneren.kimereder.wessngpetinggawe.mp3anak;

public interface TrackDetailsListener {
    void onDetails(TrackDetails details);
}
