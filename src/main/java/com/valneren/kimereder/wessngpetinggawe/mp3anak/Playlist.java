package com.valneren.kimereder.wessngpetinggawe.mp3anak;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist and its items. Its file, in the app's files folder, is a java.util.Properties file:
 * the keys id, name, author, artwork, description, language, audioFolder, imageFolder,
 * captionFolder and trackFolder (absent when null), items (the count), and for item i the keys
 * item.i.title, item.i.path, item.i.description and item.i.trackType.
 */
public class Playlist {

    private static final String[] FIELD_KEYS = {"id", "name", "author", "artwork", "description",
            "language", "audioFolder", "imageFolder", "captionFolder", "trackFolder"};

    public String id;
    public String name;
    public String author;
    public String artwork;
    public String description;
    public String language;
    public String audioFolder;
    public String imageFolder;
    public String captionFolder;
    public String trackFolder;
    public final List<AudioItem> items = new ArrayList<>();

    String[] getFields() {
        return new String[] {id, name, author, artwork, description, language, audioFolder,
                imageFolder, captionFolder, trackFolder};
    }

    void setFields(final String[] fields) {
        id = fields[0];
        name = fields[1];
        author = fields[2];
        artwork = fields[3];
        description = fields[4];
        language = fields[5];
        audioFolder = fields[6];
        imageFolder = fields[7];
        captionFolder = fields[8];
        trackFolder = fields[9];
    }

    /**
     * Loads and saves a playlist file. A manager cancels a load through `cancellation`, which a
     * running load checks between items.
     */
    public static class PlaylistLoader {

        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public enum LoadCancellation { NONE, REQUESTED }

        public volatile State state = State.PENDING;
        public volatile LoadCancellation cancellation = LoadCancellation.NONE;
        /** The loaded file's time of last change, in milliseconds since the epoch. */
        public long lastModified;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return cancellation == LoadCancellation.REQUESTED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public Playlist getPlaylist(final Context context) {
            return playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when the app has no file of that name
         * @throws IOException when it can't be read as a playlist
         */
        public void load(final Context context, final String filename) throws IOException {
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                lastModified = context.getFileStreamPath(filename).lastModified();
                final Properties properties = new Properties();
                properties.load(in);
                final Playlist loaded = new Playlist();
                final String[] fields = new String[FIELD_KEYS.length];
                for (int i = 0; i < fields.length; ++i) {
                    fields[i] = properties.getProperty(FIELD_KEYS[i]);
                }
                loaded.setFields(fields);
                final int count = Integer.parseInt(properties.getProperty("items", "0"));
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    final AudioItem item = new AudioItem();
                    item.title = properties.getProperty("item." + i + ".title");
                    item.path = properties.getProperty("item." + i + ".path");
                    item.description = properties.getProperty("item." + i + ".description");
                    item.trackType = properties.getProperty("item." + i + ".trackType");
                    loaded.items.add(item);
                }
                playlist = loaded;
            } catch (final IOException e) {
                state = State.FAILED;
                throw e;
            } catch (final RuntimeException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            }
            state = isCancelled() ? State.CANCELLED : State.DONE;
        }

        public void save(final Context context, final String filename) throws IOException {
            state = State.RUNNING;
            final Properties properties = new Properties();
            final String[] fields = playlist.getFields();
            for (int i = 0; i < fields.length; ++i) {
                put(properties, FIELD_KEYS[i], fields[i]);
            }
            properties.setProperty("items", String.valueOf(playlist.items.size()));
            for (int i = 0; i < playlist.items.size(); ++i) {
                final AudioItem item = playlist.items.get(i);
                put(properties, "item." + i + ".title", item.title);
                put(properties, "item." + i + ".path", item.path);
                put(properties, "item." + i + ".description", item.description);
                put(properties, "item." + i + ".trackType", item.trackType);
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                properties.store(out, null);
            } catch (final IOException e) {
                state = State.FAILED;
                throw e;
            }
            state = State.DONE;
        }

        private static void put(final Properties properties, final String key, final String value) {
            if (value != null) {
                properties.setProperty(key, value);
            }
        }
    }

    /**
     * Builds a playlist's items from four parallel string arrays: one item a file, with the title,
     * description and track type of the same index. A file is resolved against audioFolder when
     * one is set.
     */
    public static class PlaylistExpander extends Playlist {

        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        public PlaylistExpander expand(final String[] files, final String[] titles,
                final String[] descriptions, final String[] trackTypes) {
            state = PlaylistLoader.State.RUNNING;
            for (int i = 0; i < files.length && !cancelled; ++i) {
                final AudioItem item = new AudioItem();
                item.path = audioFolder == null || audioFolder.isEmpty() ? files[i]
                        : audioFolder.endsWith("/") ? audioFolder + files[i] : audioFolder + "/" + files[i];
                item.title = valueAt(titles, i);
                item.description = valueAt(descriptions, i);
                item.trackType = valueAt(trackTypes, i);
                items.add(item);
            }
            state = cancelled ? PlaylistLoader.State.CANCELLED : PlaylistLoader.State.DONE;
            return this;
        }

        private static String valueAt(final String[] values, final int index) {
            return index < values.length ? values[index] : "";
        }

        public Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.setFields(getFields());
            playlist.items.addAll(items);
            return playlist;
        }
    }
}
