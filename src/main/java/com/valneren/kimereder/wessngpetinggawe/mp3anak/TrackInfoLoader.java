package com.valneren.kimereder.wessngpetinggawe.mp3anak;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

/**
 * Reads an audio file's metadata off the main thread and reports on the main thread: onLoaded
 * with a TrackInfo, or onError with -1 where the file is missing and -3 where it can't be read.
 */
public class TrackInfoLoader extends AsyncTask<String, Void, TrackInfo> {

    public interface Callback {
        void onLoaded(TrackInfo info);

        void onError(String message, int code);
    }

    private final Callback callback;
    private String errorMessage;
    private int errorCode;

    public TrackInfoLoader(final Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final String... paths) {
        final String path = paths[0];
        if (path == null || !new File(path).isFile()) {
            errorCode = -1;
            errorMessage = "File not found: " + path;
            return null;
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            final TrackDetails details = new TrackDetails();
            details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            details.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            final TrackInfo info = new TrackInfo();
            if (details.artist != null || details.album != null || details.genre != null) {
                info.details = details;
            }
            return info;
        } catch (final RuntimeException e) {
            errorCode = -3;
            errorMessage = "Unable to read " + path + ": " + e;
            return null;
        } finally {
            try {
                retriever.release();
            } catch (final IOException e) {
                // nothing more to release
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo info) {
        if (info != null) {
            callback.onLoaded(info);
        } else {
            callback.onError(errorMessage, errorCode);
        }
    }
}
