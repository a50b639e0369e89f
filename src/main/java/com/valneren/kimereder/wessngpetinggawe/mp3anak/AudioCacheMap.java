package com.valneren.kimereder.wessngpetinggawe.mp3anak;

import com.valneren.kimereder.wessngpetinggawe.mp3anak.CacheItem.Status;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: url to CacheItem, at most `capacity` entries. The least recently used entry is
 * evicted first; its file is deleted in the background and the result goes to deleteCallback.
 * Methods are synchronized, because the saver, loader and updater services read and write maps on
 * their worker threads.
 *
 * File format (write/read): one line an entry, oldest use first, fields separated by tabs:
 * url, path, size, status name (or empty), available (true/false).
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String url, String filename, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile StatusListener statusListener;
    public volatile DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, final DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void deleteFile(final String url, final String path) {
        if (path != null && path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public void onResult(final boolean success) {
                    final DeleteCallback callback = deleteCallback;
                    if (callback != null) {
                        callback.onDeleteResult(url, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * The folder of the downloaded files: the app's temporary folder, which needs no Context.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * A new path in the cache folder that no file uses yet. The file itself is not created.
     */
    public String createTempPath(final String url) {
        File file;
        do {
            file = new File(getDirectory(), UUID.randomUUID().toString());
        } while (file.exists());
        return file.getAbsolutePath();
    }

    /**
     * The entry of the url, created when it is missing.
     */
    private CacheItem item(final String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            item.url = url;
            items.put(url, item);
        }
        return item;
    }

    public synchronized boolean containsKey(final String url) {
        return items.containsKey(url);
    }

    public synchronized CacheItem getItem(final String url) {
        final CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized Status getStatus(final String url) {
        return getItem(url).status;
    }

    public synchronized String getPath(final String url) {
        return getItem(url).path;
    }

    public synchronized String getUrl(final String path) {
        for (final CacheItem item : items.values()) {
            if (item.path.equals(path)) {
                return item.url;
            }
        }
        return "";
    }

    public synchronized boolean isReady(final String url) {
        return getItem(url).available;
    }

    public synchronized void setPath(final String url, final String path) {
        item(url).path = path;
    }

    public synchronized void setSize(final String url, final int size) {
        item(url).size = size;
    }

    public synchronized void setFlag(final String url, final boolean available) {
        item(url).available = available;
    }

    public void setStatus(final String url, final Status status) {
        synchronized (this) {
            item(url).status = status;
        }
        notifyStatus(url, status);
    }

    public void setSizeAndStatus(final String url, final int size, final Status status) {
        synchronized (this) {
            final CacheItem item = item(url);
            item.size = size;
            item.status = status;
        }
        notifyStatus(url, status);
    }

    private void notifyStatus(final String url, final Status status) {
        final StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    /**
     * Takes the other map's entries that this map lacks.
     */
    public void mergeFrom(final AudioCacheMap other) {
        final Map<String, CacheItem> others;
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : others.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public synchronized void write(final OutputStream out) throws IOException {
        final Writer writer = new OutputStreamWriter(out, "UTF-8");
        for (final CacheItem item : items.values()) {
            writer.write(item.url + '\t' + item.path + '\t' + item.size + '\t'
                    + (item.status != null ? item.status.name() : "") + '\t' + item.available + '\n');
        }
        writer.flush();
    }

    /**
     * Adds the entries of a file written by write. A malformed line is an IOException.
     */
    public synchronized void read(final InputStream in) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            final String[] fields = line.split("\t", -1);
            try {
                final CacheItem item = item(fields[0]);
                item.path = fields[1];
                item.size = Integer.parseInt(fields[2]);
                item.status = fields[3].isEmpty() ? null : Status.valueOf(fields[3]);
                item.available = Boolean.parseBoolean(fields[4]);
            } catch (final RuntimeException e) {
                throw new IOException("Malformed audio cache line: " + line, e);
            }
        }
    }
}
