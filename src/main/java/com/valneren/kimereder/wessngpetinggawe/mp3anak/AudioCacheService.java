/*
 * Keeps an in-memory map of downloaded audio items keyed by URL, tied to a current cache file
 * name. It works with separate downloader, saver, loader and updater services by starting them
 * with intents and handling their local broadcasts in four inner receivers. Requests arrive either
 * as onStartCommand actions or as direct calls through the bound LocalBinder. Each download that
 * gets past the pending check raises a foreground notification and the activeDownloads counter,
 * and a finished, cancelled or failed result lowers it again; at zero the cache is saved if it
 * changed and the foreground state ends. A static registry holds maps by file name, and the
 * savingFilename, loadingFilename and pendingKey fields keep saves and loads from being started
 * twice.
 */
package com.valneren.kimereder.wessngpetinggawe.mp3anak;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.valneren.kimereder.wessngpetinggawe.mp3anak.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener
{
    /**
     * Static and therefore shared by every instance in the process. It is created lazily on the
     * first registerCache call, and keys are cache file names. Null maps are never stored, since
     * ConcurrentHashMap rejects null values; registering null removes the entry instead.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Assigned in onCreate. Every broadcast and receiver registration in this class goes through
     * it, so they stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * The map currently in use. setCurrentKey and the loader's merge path replace it, and
     * onDestroy sets it to null, which is why the public accessors all check it for null.
     */
    private AudioCacheMap cache;
    /**
     * The file name the current map belongs to. It is empty until a key is set. It serves as the
     * default name for SAVE_CACHE and LOAD_CACHE, and it tags each download so the receiver can
     * tell whether the result belongs to the map that is active when it arrives.
     */
    private String currentKey = "";
    /**
     * When non-empty, this names a file to load once the save in flight ends, whether that save
     * succeeds, is cancelled or fails. loadCacheFile and the LOADED handler clear it when that
     * name gets loaded.
     */
    private String pendingKey = "";
    /**
     * URLs handed to the downloader whose result has not yet been handled. It is created lazily
     * and set back to null whenever it becomes empty, so null means nothing is pending. Being an
     * ArraySet, adding the same URL twice keeps one entry.
     */
    private Set<String> pendingDownloads;
    /**
     * Stamped by statusListener and after a load is adopted. hasUnsavedChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Wall-clock time at which the latest save request was sent. The SAVED handler copies it into
     * lastSaveTime.
     */
    private long savingTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The number of foreground holds currently open. showForeground adds one, and every completion
     * path subtracts one and clamps the value at zero. Reaching zero saves any unsaved changes and
     * removes the foreground notification.
     */
    private int activeDownloads;
    /**
     * When non-null, it receives each status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private StatusListener listener;
    /**
     * The name of the file being saved, or empty when no save is in flight. startSaving will not
     * start a second save under the same name, and saver replies naming any other file are
     * ignored.
     */
    private String savingFilename;
    /**
     * The name of the file being loaded, or empty. loadCacheFile will not start a second load
     * under the same name, and the loader's CANCELLED, FILE_NOT_FOUND and ERROR replies only act
     * when they name it.
     */
    private String loadingFilename;
    /**
     * The four receivers are created and registered together in onCreate and unregistered in
     * onDestroy. The null checks keep any of them from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Attached to every map the service adopts. It turns the map's delete results into a DELETED
     * broadcast, or into an ERROR broadcast carrying a localized message that names the file.
     */
    private AudioCacheMap.DeleteCallback cacheCallback = new AudioCacheMap.DeleteCallback()
    {
        @Override
        public final void onDeleteResult(String url, String filename, boolean success)
        {
            if (success) {
                broadcastDeleted(url, filename);
            }
            else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };
    /**
     * Attached to every map the service adopts. Each change first stamps lastChangeTime, which is
     * what makes hasUnsavedChanges true. It then sends STATUS_CHANGE with the key and forwards the
     * change to listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, Status status)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum constant name, for example READY, so receivers get a
            // String rather than the enum value.
            broadcastIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.FILE", key);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    /**
     * Creates a default map at construction, so a fresh instance never has a null cache. The
     * status listener is attached later, in onCreate.
     */
    public AudioCacheService()
    {
        super();
        this.cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), this.cacheCallback);
    }

    /**
     * A fixed capacity of 1024, used for every map this class creates.
     */
    static int getDefaultCapacity()
    {
        return 1024;
    }

    /**
     * Each bind returns a new LocalBinder wrapping this instance, and clients then call the public
     * methods directly on it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind, instead of onBind, when a client binds again
     * after all clients have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the
        // channel id passed to the builder in getNotificationBuilder, or the downloads
        // notification would have no channel on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // Replaces a null map or the shared AudioCacheMap.EMPTY instance, so the listener below is
        // never attached to the shared empty map.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), this.cacheCallback);
        }
        this.cache.statusListener = statusListener;
        IntentFilter filter;
        if (this.downloaderReceiver == null) {
            filter = new IntentFilter("com.valneren.kimereder.wessngpetinggawe.mp3anak.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.valneren.kimereder.wessngpetinggawe.mp3anak.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.valneren.kimereder.wessngpetinggawe.mp3anak.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.valneren.kimereder.wessngpetinggawe.mp3anak.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.valneren.kimereder.wessngpetinggawe.mp3anak.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }
        if (this.saverReceiver == null) {
            filter = new IntentFilter("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
            // Cleared together with registering the receiver, so no stale name blocks the first
            // save.
            this.savingFilename = "";
        }
        if (this.loaderReceiver == null) {
            filter = new IntentFilter("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
            this.loadingFilename = "";
        }
        if (this.updaterReceiver == null) {
            filter = new IntentFilter("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Unregisters the receivers first, so no late helper replies reach a service that is being
        // torn down.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the receivers are gone, so this save's SAVED reply is not handled here. It
        // has to come before cache is set to null, because startSaving reads this.cache and
        // registers it under currentKey, which keeps the map reachable through getCache
        // afterwards.
        this.saveCurrentCache();
        if (this.cache != null) {
            // Detaches both callbacks, because the map can outlive the service in the static
            // registry and must not call back into it.
            this.cache.statusListener = null;
            this.cache.deleteCallback = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the action string. Both the intent and its action are dereferenced, so both
     * must be non-null. START_NOT_STICKY tells the system not to recreate the service after it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCache.action.START")) {
            // starting the service needs no further work
        }
        else if (action.equals("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.FILENAME");
            // Falls back to currentKey when no FILENAME extra is given. If both are empty the key
            // stays empty, and startSaving then does nothing.
            if ((key == null || key.length() == 0) && this.currentKey != null && this.currentKey.length() > 0) {
                key = this.currentKey;
            }
            // If ONLY_IF_CHANGED is missing or false, the save always runs. If it is true, the
            // save runs only while lastChangeTime is later than lastSaveTime.
            if (intent.getBooleanExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.ONLY_IF_CHANGED", false) == false || this.hasUnsavedChanges()) {
                this.saveCache(key);
            }
        }
        else if (action.equals("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.FILENAME");
            if ((key == null || key.length() == 0) && this.currentKey != null && this.currentKey.length() > 0) {
                key = this.currentKey;
            }
            // loadCacheFile ignores empty names and names already being loaded.
            this.loadCacheFile(key);
        }
        else if (action.equals("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCache.action.SET_ITEM")) {
            // items are set through the bound interface
        }
        else if (action.equals("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCache.action.DOWNLOAD")) {
            // AUTOPLAY_INTENT may be missing, in which case null is passed and no autoplay intent
            // is forwarded to the downloader.
            this.downloadItem(intent.getStringExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.FROM_URI"),
                    intent.getBooleanExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCache.action.DELETE")) {
            this.deleteItem(intent.getStringExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * The counter is raised before startForeground, and every caller must balance it with a
     * decrement. Every call uses the same notification id, so repeated calls update one
     * notification rather than adding more.
     */
    private void showForeground(Notification notification)
    {
        ++this.activeDownloads;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once and then reused. PROGRESS updates change content text and progress on this same
     * builder, which is why downloadItem resets the content text to an empty string before
     * building.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * A null or empty key is ignored. A null cache removes the entry registered under that key.
     */
    public static void registerCache(String key, AudioCacheMap cache)
    {
        if ((key != null) && (key.length() > 0)) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cache != null) {
                cacheRegistry.put(key, cache);
            }
            else {
                cacheRegistry.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any map has been registered, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap getCache(String key)
    {
        return ((key != null) && (key.length() > 0) && (cacheRegistry != null)) ? cacheRegistry.get(key):null;
    }

    /**
     * Writes the boolean "notfound_" plus the file name into the private "AudioCacheService"
     * preferences. loadIfNotMarked reads the same key, and nothing in this class clears it.
     * apply() writes in the background without blocking.
     */
    private static void markNotFound(Context context, String filename)
    {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Rejects a null or empty name, a null map, and a name whose save is already in flight. The
     * saver intent carries only the file name, so the map is placed in the registry under that
     * name just before the saver starts.
     */
    private void startSaving(String filename, AudioCacheMap cache)
    {
        if ((filename != null) && (filename.length() > 0) && (cache != null) && (filename.equals(this.savingFilename) == false)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            saveIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.FILENAME", filename);
            this.savingFilename = filename;
            this.savingTime = System.currentTimeMillis();
            // From API 26 on, a service started in the background this way must call
            // startForeground soon after it starts.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    private void saveCache(String filename)
    {
        this.startSaving(filename, this.cache);
    }

    /**
     * If no map is registered under the name, a new empty map is created, registered and filled by
     * a load request, so entries in the previous map are not carried over. Otherwise the
     * registered map is adopted with this service's callbacks, and with merge set it first takes
     * in the previous map's entries. In both cases currentKey ends up as the name.
     */
    private void setCurrentKey(String filename, boolean merge)
    {
        AudioCacheMap existing = getCache(filename);
        if (existing == null) {
            this.cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), this.cacheCallback);
            this.cache.statusListener = statusListener;
            registerCache(filename, this.cache);
            // The LOADED reply for this name, if the name is still currentKey when it arrives,
            // comes back through setCurrentKey with merge set.
            this.loadCacheFile(filename);
        }
        else {
            existing.deleteCallback = this.cacheCallback;
            existing.statusListener = this.statusListener;
            // Merges only when the two maps are different objects, so a map is never merged into
            // itself.
            if ((merge == true) && (this.cache != null) && (existing != this.cache)) {
                existing.mergeFrom(this.cache);
            }
            this.cache = existing;
        }
        this.currentKey = filename;
    }

    /**
     * Saves under currentKey only when there are unsaved changes. An empty currentKey makes
     * startSaving do nothing.
     */
    private void saveCurrentCache()
    {
        if (this.hasUnsavedChanges()) {
            this.startSaving(this.currentKey, this.cache);
        }
    }

    /**
     * Starts the loader with a plain startService, unlike the saver, which is started as a
     * foreground service.
     */
    final void loadCacheFile(String filename)
    {
        // A repeat request for the name already loading is dropped until a loader reply for that
        // name clears loadingFilename.
        if ((filename != null) && (filename.length() > 0) && (filename.equals(this.loadingFilename) == false)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.FILENAME", filename);
            this.loadingFilename = filename;
            this.startService(loadIntent);
            // Once the load of the pending name has been started, there is nothing left to do
            // after the save, so pendingKey is cleared.
            if (filename.equals(this.pendingKey)) {
                this.pendingKey = "";
            }
        }
    }

    /**
     * Sends DELETED with the source URL as FROM_URI and the local path as TO_PATH.
     */
    final void broadcastDeleted(String url, String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.TO_PATH", filename);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends CANCELLED with the name of the save or load that the helper cancelled.
     */
    final void broadcastCancelled(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends ERROR with no message and an empty FILE, for failures that carry no detail.
     */
    final void broadcastError()
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends ERROR with a readable message and the item's URL as FILE, so listeners can tell which
     * item failed.
     */
    final void broadcastErrorMessage(String url, String msg)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.ERROR_MESSAGE", msg);
        broadcastIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.FILE", url);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends LOADED for a file whose contents have been adopted or merged into the current map.
     */
    final void broadcastLoaded(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends DOWNLOADED with the URL and the path the downloader wrote to.
     */
    final void broadcastDownloaded(String url, String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.TO_PATH", filename);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent instead of starting a download when the item is ready and its file still exists on
     * disk.
     */
    private void broadcastAlreadyInCache(String url, String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.TO_PATH", filename);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * These accessors fall back to false, an empty string or CacheItem.empty() while cache is
     * null, which is the case after onDestroy.
     */
    public final boolean hasItem(String key)
    {
        if (this.cache != null) {
            return this.cache.containsKey(key);
        }
        return false;
    }

    /**
     * Compares wall-clock millis. A change stamped 1000 with a save started at 1000 counts as
     * saved. When the SAVED broadcast arrives, lastSaveTime takes the time that save started, so a
     * change made while a save is in flight still counts as unsaved.
     */
    private boolean hasUnsavedChanges()
    {
        return this.lastChangeTime > this.lastSaveTime;
    }

    public final CacheItem getCacheItem(String key)
    {
        if (this.cache != null) {
            return this.cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final String getCacheDirectory()
    {
        if (this.cache != null) {
            return this.cache.getDirectory();
        }
        return "";
    }

    public final boolean isItemReady(String key)
    {
        if (this.cache != null) {
            return this.cache.isReady(key);
        }
        return false;
    }
    
    public final String getItemPath(String key)
    {
        if (this.cache != null) {
            return this.cache.getPath(key);
        }
        return "";
    }

    public final String getItemUrl(String filename)
    {
        if (this.cache != null) {
            return this.cache.getUrl(filename);
        }
        return "";
    }

    /**
     * Creates the set on first use, because the completion paths reset it to null whenever it
     * becomes empty.
     */
    private void addPendingDownload(String url)
    {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }
        this.pendingDownloads.add(url);
    }

    /**
     * Null-safe lookup: it returns false when the set is null or the URL is null.
     */
    final boolean isPending(String url)
    {
        return ((this.pendingDownloads != null) && (url != null) && (this.pendingDownloads.contains(url)));
    }

    /**
     * Each setter below only delegates to the current map and does nothing while cache is null.
     */
    public final void setItemSize(String key, int size)
    {
        if (this.cache != null) {
            this.cache.setSize(key, size);
        }
    }

    public final void setItemStatus(String key, Status status)
    {
        if (this.cache != null) {
            this.cache.setStatus(key, status);
        }
    }

    public final void setItemSizeAndStatus(String key, int size, Status status)
    {
        if (this.cache != null) {
            this.cache.setSizeAndStatus(key, size, status);
        }
    }

    public final void setItemFlag(String key, boolean available)
    {
        if (this.cache != null) {
            this.cache.setFlag(key, available);
        }
    }

    /**
     * The name must be non-null, since its length is read. An empty name or the current name
     * changes nothing. With no current key, the current entries are merged into the target map.
     * Otherwise the old map is registered and saved under its own name, and the switch happens
     * without a merge. While cache is null, the switch happens without saving.
     */
    public final void switchKey(String filename)
    {
        if (filename.length() > 0) {
            if (this.cache != null) {
                if (filename.equals(this.currentKey)) {
                    return;
                }
                if ((this.currentKey == null) || (this.currentKey.length() <= 0)) {
                    // no previous key: adopt the current entries into the new cache
                    this.setCurrentKey(filename, true);
                    return;
                }
                // Registers the old map even if a save of that name is already in flight and
                // startSaving skips it. This keeps the map reachable by name, so switching back
                // finds it in setCurrentKey's existing-map branch.
                registerCache(this.currentKey, this.cache);
                // Saves unconditionally, whether or not anything changed.
                this.saveCache(this.currentKey);
            }
            this.setCurrentKey(filename, false);
        }
    }

    /**
     * Skips names flagged by markNotFound, as well as the current key. The load runs with
     * MERGE_AND_DELETE, whose LOADED reply merges the current entries into the loaded map, adopts
     * that map, deletes the file and flags the name. loadingFilename is not set, so repeated calls
     * each start a load.
     */
    public final void loadIfNotMarked(String filename)
    {
        if (filename.length() > 0) {
            boolean notfound = false;
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null)
                notfound = preferences.getBoolean("notfound_" + filename, false);
            if ((notfound == false) && (filename.equals(this.currentKey) == false)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.FILENAME", filename);
                loadIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.MERGE_AND_DELETE", true);
                this.startService(loadIntent);
            }
        }
    }

    /**
     * Returns true when a download is already pending, when the file is already cached, or when a
     * download was started. It returns false when cache is null, the URL is empty, or no network
     * is available.
     */
    public final boolean downloadItem(String urlString, boolean overwrite, final boolean autoplay, PendingIntent autoplayIntent)
    {
        if (this.isPending(urlString))
            return true;
        // The foreground notification is shown before any check, and every call that gets past the
        // pending check adds one to activeDownloads. A call that starts no download takes it back.
        Notification notification = this.getNotificationBuilder().setContentText("").build();
        this.showForeground(notification);
        if ((this.cache != null) && (urlString != null) && (urlString.length() > 0)) {
            // Reuse needs overwrite off, the map reporting the item ready, and the file still
            // present on disk. A ready item whose file is gone falls through and is downloaded
            // again.
            if ((!overwrite) && (this.cache.isReady(urlString))) {
                String filename = this.cache.getPath(urlString);
                File file = new File(filename);
                if (file.exists()) {
                    this.cache.setStatus(urlString, Status.READY);
                    this.broadcastAlreadyInCache(urlString, filename);
                    // Takes back the hold taken above. For example, a counter at 0 rises to 1 in
                    // showForeground and drops back to 0 here, which saves changes and stops the
                    // foreground; a counter at 2 goes to 3 and back to 2, and the notification
                    // stays.
                    if (--this.activeDownloads <= 0) {
                        this.activeDownloads = 0;
                        this.saveCurrentCache();
                        this.stopForeground(true);
                    }
                    return true;
                }
            }
            // When NetworkUtils.isNetworkAvailable() returns false, execution drops to the end of
            // the method, which returns the hold and returns false.
            if (NetworkUtils.isNetworkAvailable()) {
                // QUEUED is set before the downloader starts, so cancelDownload, which acts on
                // QUEUED or DOWNLOADING, can cancel the item right away.
                this.cache.setStatus(urlString, Status.QUEUED);
                File dir = new File(this.cache.getDirectory());
                // Creates the cache directory if it is missing. The boolean result is not checked.
                dir.mkdirs();
                // The temporary path is stored as the item's path, and that same value is sent as
                // TO_PATH.
                String filename = this.cache.createTempPath(urlString);
                this.cache.setPath(urlString, filename);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.FROM_URI", urlString);
                downloadIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.TO_PATH", this.cache.getPath(urlString));
                downloadIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.AUTOPLAY", autoplay);
                // Tags the download with the key active now. If the key changes before the result
                // arrives, the receiver treats the result as belonging to another cache file.
                downloadIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.AUDIO_CACHE_FILENAME", this.currentKey);
                downloadIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.AUTOPLAY_INTENT", autoplayIntent);
                // OVERWRITE is always sent as false. The overwrite argument only decides whether
                // the reuse check above is skipped.
                downloadIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.OVERWRITE", false);
                // text/html is sent to the downloader as an unacceptable MIME type for this
                // download.
                ArrayList<String> forbiddenMimeTypes = new ArrayList<String>();
                forbiddenMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.UNACCEPTABLE_MIME_TYPES",
                        forbiddenMimeTypes);
                this.startService(downloadIntent);
                // The hold taken by showForeground stays open until a DOWNLOADED, CANCELLED or
                // ERROR result, or an updater reply, ends it.
                this.addPendingDownload(urlString);
                return true;
            }
        }
        // Reached when cache is null, the URL is empty, or no network is available. It gives back
        // the hold taken at the top of the method.
        if (--this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            this.saveCurrentCache();
            this.stopForeground(true);
        }
        return false;
    }

    /**
     * Shorthand for a download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadFile(String urlString)
    {
        return this.downloadItem(urlString, false, false, null);
    }

    /**
     * Sends a cancel request only while the item is QUEUED or DOWNLOADING. The outcome arrives
     * later as a downloader CANCELLED broadcast.
     */
    public final void cancelDownload(String urlString)
    {
        if (this.cache != null) {
            if ((urlString != null) && (urlString.length() > 0)) {
                Status status = this.cache.getStatus(urlString);
                if ((status == Status.QUEUED) ||
                        (status == Status.DOWNLOADING)) {
                    Intent cancelIntent = new Intent("com.valneren.kimereder.wessngpetinggawe.mp3anak.FileDownloader.action.CANCEL", null,
                            this.getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.FROM_URI", urlString);
                    cancelIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.AUDIO_CACHE_FILENAME", this.currentKey);
                    this.startService(cancelIntent);
                }
            }
        }
    }

    public final boolean deleteItem(final String url)
    {
        // Returns true for any READY item, and the outcome of the background delete arrives later
        // as DELETED or ERROR.
        if ((this.cache != null) && (url != null) && (url.length() > 0)) {
            if (this.cache.isReady(url)) {
                final String filename = this.cache.getPath(url);
                if ((filename != null) && (filename.length() > 0)) {
                    File file = new File(filename);
                    if (file.exists()) {
                        // The file is deleted in the background. The callback runs later and reads
                        // the cache field at that moment, which may by then be a different map.
                        new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public final void onResult(boolean success)
                            {
                                if (success) {
                                    cache.setFlag(url, false);
                                    // The entry stays in the map with status READY and its flag
                                    // cleared; it is not removed.
                                    cache.setStatus(url, Status.READY);
                                    broadcastDeleted(url, filename);
                                }
                                else {
                                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filename));
                                }
                            }
                        }).execute(new String[] { filename });
                    }
                    else {
                        // A file already gone counts as deleted straight away, with the same state
                        // changes and the same DELETED broadcast.
                        this.cache.setFlag(url, false);
                        this.cache.setStatus(url, Status.READY);
                        this.broadcastDeleted(url, filename);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Handles the five downloader actions with separate if blocks, of which at most one matches a
     * given action. A result counts for this service when it is tagged with currentKey or its URL
     * is in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            String cacheKey = intent.getStringExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.AUDIO_CACHE_FILENAME");
            // true when the download was started for the cache file that is active now
            boolean current = ((cacheKey != null) && (cacheKey.equals(currentKey)));
            if ("com.valneren.kimereder.wessngpetinggawe.mp3anak.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String urlString = intent.getStringExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.FROM_URI");
                // Also adds the URL to pendingDownloads, so a download this instance did not start
                // is counted as pending from here on.
                if ((urlString != null) && (urlString.length() > 0) && (current || cache.containsKey(urlString))) {
                    String filename = intent.getStringExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.TO_PATH");
                    cache.setStatus(urlString, Status.DOWNLOADING);
                    addPendingDownload(urlString);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.FROM_URI", urlString);
                    broadcastIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.TO_PATH", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.valneren.kimereder.wessngpetinggawe.mp3anak.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String urlString = intent.getStringExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.FROM_URI");
                if ((urlString != null) && (urlString.length() > 0)) {
                    // Marks the item as present with status DOWNLOADED, then sends the autoplay
                    // intent if one was requested. A cancelled PendingIntent is ignored.
                    if (current || cache.containsKey(urlString)) {
                        String filename = intent.getStringExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.TO_PATH");
                        cache.setFlag(urlString, true);
                        cache.setStatus(urlString, Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) {
                                    // no-op
                                }
                            }
                        }
                        // Read before the URL is removed from the set, because isPending would
                        // return false afterwards.
                        boolean wasPending = current || isPending(urlString);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(urlString);
                            if (pendingDownloads.isEmpty() == true) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(urlString, filename);
                        // Only downloads tagged with currentKey or still pending give back a hold,
                        // so results for downloads this instance never counted leave
                        // activeDownloads as it is.
                        if (wasPending == true) {
                                --activeDownloads;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveCurrentCache();
                                    stopForeground(true);
                                }
                        }
                    }
                    // When the URL is also in the current map, the block above has already run; by
                    // the time the updater replies, the URL is no longer pending.
                    if (current == false) {
                        // the download belongs to another cache file, let the updater record it there
                        String filename = intent.getStringExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.TO_PATH");
                        if ((cacheKey != null) && (cacheKey.isEmpty() == false) && (filename != null) && (filename.isEmpty() == false)) {
                            Intent updateIntent = new Intent("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every original extra, including AUTOPLAY and AUTOPLAY_INTENT,
                            // then sets the cache file name, the URL as KEY and the path as PATH
                            // for the updater.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.AUDIO_CACHE_FILENAME", cacheKey);
                            updateIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.KEY", urlString);
                            updateIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.PATH", filename);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ("com.valneren.kimereder.wessngpetinggawe.mp3anak.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String urlString = intent.getStringExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.FROM_URI");
                if ((urlString != null) && (urlString.length() > 0) && (current || cache.containsKey(urlString))) {
                    // Both values default to 0 and are cast to int for setProgress.
                    long progress = intent.getLongExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.PROGRESS_BYTES", 0);
                    long maxProgress = intent.getLongExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.TOTAL_BYTES", 0);
                    String filename = intent.getStringExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.TO_PATH");
                    int slashIndex;
                    if (filename != null) {
                        // Keeps only the last path segment, so "/files/audio/track.tmp" shows as
                        // "track.tmp". A backslash is looked for only when the path has no '/'.
                        if (((slashIndex = filename.lastIndexOf('/')) >= 0) ||
                                ((slashIndex = filename.lastIndexOf('\\')) >= 0)) {
                            filename = filename.substring(slashIndex+1);
                        }
                    }
                    else {
                        filename = "";
                    }
                    Notification notification = getNotificationBuilder().setContentText(filename)
                            .setProgress((int)maxProgress, (int)progress, false).build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.valneren.kimereder.wessngpetinggawe.mp3anak.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String urlString = intent.getStringExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.FROM_URI");
                // Also accepts a URL that is only pending, so a download started before a key
                // switch still gives back its hold.
                if ((urlString != null) && (urlString.length() > 0) && (current || cache.containsKey(urlString) || isPending(urlString))) {
                    if (current || cache.containsKey(urlString))
                        cache.setStatus(urlString, Status.CANCELLED);
                    // Only counted downloads lower activeDownloads, also those started for another
                    // cache file. A cancel for an untracked url only updates the status.
                    if (current || isPending(urlString)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(urlString);
                            if (pendingDownloads.isEmpty() == true) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.valneren.kimereder.wessngpetinggawe.mp3anak.FileDownloader.broadcast.ERROR".equals(action)) {
                String urlString = intent.getStringExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.FROM_URI");
                // The same acceptance rule as CANCELLED applies. The item's status is set to ERROR
                // only when the item belongs to the current map.
                if ((urlString != null) && (urlString.length() > 0) && (current || cache.containsKey(urlString) || isPending(urlString))) {
                    if (current || cache.containsKey(urlString))
                        cache.setStatus(urlString, Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.ERROR_MESSAGE");
                    // With a message, ERROR carries the message and the URL. Without one,
                    // broadcastError sends an empty FILE.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.ERROR_MESSAGE", errorMessage);
                        broadcastIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.FILE", urlString);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        broadcastError();
                    }
                    if (current || isPending(urlString)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(urlString);
                            if (pendingDownloads.isEmpty() == true) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only replies naming savingFilename count. Any outcome clears savingFilename and starts
     * loading pendingKey if it is set. Only SAVED moves lastSaveTime forward.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.FILENAME");
                // If a save for a different name has started in the meantime, savingFilename was
                // overwritten, so the earlier save's reply is ignored here.
                if ((filename != null) && (filename.equals(savingFilename))) {
                    lastSaveTime = savingTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    if ((pendingKey != null) && (pendingKey.length() > 0)) {
                        // loadCacheFile clears pendingKey only when it actually starts a load. The
                        // explicit clear covers the case where that name is already loading.
                        loadCacheFile(pendingKey);
                        pendingKey = "";
                    }
                }
            }
            else if ("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((pendingKey != null) && (pendingKey.length() > 0)) {
                        loadCacheFile(pendingKey);
                        pendingKey = "";
                    }
                }
            }
            else if ("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastError();
                    savingFilename = "";
                    if ((pendingKey != null) && (pendingKey.length() > 0)) {
                        loadCacheFile(pendingKey);
                        pendingKey = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. MERGE_AND_DELETE replies come from loadIfNotMarked. Plain replies
     * come from loadCacheFile, and only the one for currentKey is adopted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete == true) {
                        if (filename.equals(currentKey) == false) {
                            AudioCacheMap map = AudioCacheService.getCache(filename);
                            if (map != null) {
                                map.deleteCallback = cacheCallback;
                                map.statusListener = statusListener;
                                // Merges the current entries into the loaded map and makes it
                                // current. It is registered under currentKey, not under the loaded
                                // name, and registerCache ignores an empty currentKey.
                                if ((map != cache) && (cache != null)) {
                                    map.mergeFrom(cache);
                                }
                                cache = map;
                                AudioCacheService.registerCache(currentKey, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion result is not used.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public final void onResult(boolean success)
                                        {
                                        }
                                    }).execute(new String[]{ path });
                                }
                                // Flags the name and removes it from the registry, so
                                // loadIfNotMarked will not load this file again and its entries
                                // live on only under the current key.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                // Stamped so the merged map counts as unsaved, and the next
                                // saveCurrentCache writes it out.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentKey)) {
                        // With merge set, setCurrentKey adopts the map registered under this name,
                        // if there is one, and merges in the entries collected while it was
                        // loading.
                        setCurrentKey(filename, true);
                        if (filename.equals(pendingKey)) {
                            pendingKey = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                    else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.FILENAME");
                if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.MERGE_AND_DELETE", false);
                // A missing file in merge mode is flagged, so loadIfNotMarked skips it from then
                // on. No error is broadcast.
                if (mergeAndDelete == true) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are ignored and the name is not flagged, so a later
                // loadIfNotMarked call loads it again.
                if (mergeAndDelete == true) {
                    // no-op
                }
                else if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles updater replies for downloads that finished while tagged with another cache file.
     * SAVED fires any requested autoplay and sends DOWNLOADED. Every action gives back a hold only
     * if the URL is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.KEY");
                if ((url != null) && (url.length() > 0)) {
                    String filename = intent.getStringExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.AUTOPLAY", false);
                    if (autoplay == true) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {
                                // no-op
                            }
                        }
                    }
                    // Both branches send DOWNLOADED, but only a URL that is still pending gives
                    // back a hold.
                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty() == true)
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(url, filename);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(url, filename);
                    }
                }
            }
            else if ("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.KEY");
                if ((url != null) && (url.length() > 0)) {
                    // A cancelled update sends no broadcast. It only ends the hold if the URL is
                    // still pending.
                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty() == true)
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.valneren.kimereder.wessngpetinggawe.mp3anak.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.valneren.kimereder.wessngpetinggawe.mp3anak.extra.KEY");
                if ((url != null) && (url.length() > 0)) {
                    // A failed update is handled like a cancelled one: no broadcast, and the hold
                    // is given back only for a pending URL.
                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
