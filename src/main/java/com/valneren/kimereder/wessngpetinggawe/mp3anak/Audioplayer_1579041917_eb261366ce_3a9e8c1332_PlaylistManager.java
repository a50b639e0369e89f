/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread and reports each
 * outcome through LocalBroadcastManager intents keyed by the action and extra constants.
 * onHandleIntent dispatches on the intent action. Loading goes through loadPlaylist; expanding
 * builds a new playlist from the static currentPlaylist plus string-array resources; saving goes
 * through savePlaylist. Every status change passes through setStatus, which keeps it in a volatile
 * field and commits it to SharedPreferences so the static readStatus helpers can report progress
 * to other components. A cancel intent is caught in onStartCommand before it is queued, and it
 * sets flags that the worker checks once loading or expansion returns.
 */
package com.valneren.kimereder.wessngpetinggawe.mp3anak;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1579041917_eb261366ce_3a9e8c1332_PlaylistManager
        extends IntentService {

    private static final String PREFERENCES_NAME = "com.valneren.kimereder.wessngpetinggawe.mp3anak.Audioplayer_1579041917_eb261366ce_3a9e8c1332.PlaylistManager";

    private static final String PREFIX = PREFERENCES_NAME + ".";

    private static final String EXTRA_PREFIX = "com.valneren.kimereder.wessngpetinggawe.mp3anak.PlaylistManager.extra.";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String KEY_STATUS = "STATUS";
    /**
     * Playlist from the last successful load or expansion, and also settable from outside. It is
     * static, so it outlives each service instance, and it is the input to expand and save jobs.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a cancel intent and read on the worker thread, hence volatile.
     * Nothing in this class resets it, so once set, later loads in this instance report
     * CANCELLED_LOADING.
     */
    private volatile boolean cancelled;
    /**
     * The job running now or run most recently, kept so onStartCommand and onDestroy can cancel it
     * from another thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the persisted status, used to fill EXTRA_STATUS in outgoing broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1579041917_eb261366ce_3a9e8c1332_PlaylistManager() {
        super(Audioplayer_1579041917_eb261366ce_3a9e8c1332_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a load request with a max age of 0, which makes loadPlaylist skip the staleness
     * check. When the extra is absent, onHandleIntent uses a one-day default instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1579041917_eb261366ce_3a9e8c1332_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * Returns null when the loader was cancelled or failed, or when the file is stale, missing or
     * unreadable. On cancel or failure the status stays LOADING; in the other null cases the
     * status records why.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist newlyLoadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        try {
            // The age is measured from the time just before loading.
            final long loadStartTime = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                return null;
            }

            // Example: loading started at 10,000 ms and the file was modified at 4,000 ms, so the
            // age is 6,000; with a max age of 5,000 the result is STALE. A negative age, meaning a
            // file dated after the start, also counts as stale, and a max age of 0 or less
            // disables the check.
            final long fileAge = loadStartTime - loader.lastModified;
            if (maxAgeMillis > 0L && (fileAge < 0 || fileAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            newlyLoadedPlaylist = loader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService is told about the new playlist before onHandleIntent sends the caller's
            // broadcast.
            AudioService.onPlaylistLoaded(newlyLoadedPlaylist);
        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return newlyLoadedPlaylist;
    }

    /**
     * Reads the status committed by setStatus, so other components can poll a running job. Returns
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus persistedStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            persistedStatus = PlaylistStatus.valueOf(
                    preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return persistedStatus;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty arguments are reported as ERROR_SAVING without touching the disk. Otherwise
     * the status moves from SAVING to SAVED or ERROR_SAVING, with a broadcast either way.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // A loader wrapping the playlist does the writing. Storing it in the field lets onDestroy
        // see it, and the SAVING status keeps onDestroy from cancelling it.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set before the preferences, so broadcasts built right after this call carry the
     * new status name.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(KEY_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent localIntent = new Intent();

        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void putStatus(final String key, final PlaylistStatus newStatus) {
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(key, newStatus.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Error broadcast shared by every failure and cancel path. The filename and playlist id are
     * added only when known, and EXTRA_STATUS tells the receiver which failure it was.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent localIntent = new Intent();

        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running load, or an expansion,
        // is asked to stop.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.cancellation = Playlist.PlaylistLoader.LoadCancellation.REQUESTED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load: the status becomes LOADING. It ends in PLAYLIST_LOADED with the playlist id,
            // in PLAYLIST_NOT_LOADED carrying the status that explains why, or in an error
            // broadcast if cancelled.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist resultPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Any cancellation flag, whether from this service, its loader or its expander,
                // turns the result into CANCELLED_LOADING, even when a playlist was returned.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null
                        || !expander.isCancelled())) {
                    if (resultPlaylist != null) {
                        // notify caller of success loading
                        broadcastResultPlaylist(BROADCAST_PLAYLIST_LOADED, resultPlaylist, filename);
                    } else {
                        // Null result without cancellation: EXTRA_STATUS holds STALE, NOT_FOUND or
                        // ERROR_LOADING, or LOADING when the loader itself reported failure.
                        final Intent localIntent = new Intent();

                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    return;
                }

                // notify caller of cancelled loading
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);

                return;

            } else if (ACTION_EXPAND.equals(action)) {
                // Expand: copies the current playlist's id, name and metadata into a new playlist
                // whose tracks come from four string-array resources named by ids in the intent.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String sourcePlaylistId = sourcePlaylist.id;

                    Playlist expansionPlaylist = null;

                    final int resFilesId = intent
                            .getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resDescriptionsId = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resTrackTypesId = intent
                            .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String destinationFilename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // Only an explicitly empty filename disables saving. A missing filename still
                    // allows it, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(destinationFilename) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        // start expansion mechanics
                        final Resources resources = getResources();
                        // If getResources returns null, no expander is made, and the null result
                        // below reports ERROR_EXPANDING.
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                    sourcePlaylist.name);
                            final String[] resFiles = resources.getStringArray(resFilesId);
                            final String[] resTitles = resources
                                    .getStringArray(resTitlesId);
                            final String[] resDescriptions = resources
                                    .getStringArray(resDescriptionsId);
                            final String[] resTrackTypes = resources
                                    .getStringArray(resTrackTypesId);

                            expander.author = sourcePlaylist.author;
                            expander.artwork = sourcePlaylist.artwork;
                            expander.description = sourcePlaylist.description;
                            expander.language = sourcePlaylist.language;
                            expansionPlaylist = expander
                                    .expand(resFiles, resTitles, resDescriptions,
                                            resTrackTypes).build();
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        return;
                    }

                    if (expansionPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified first. The expanded broadcast then goes out
                        // before any save, so receivers get PLAYLIST_EXPANDED before
                        // PLAYLIST_SAVED or the save error.
                        AudioService.onPlaylistExpanded(expansionPlaylist);

                        // notify caller of success expanding
                        broadcastResultPlaylist(BROADCAST_PLAYLIST_EXPANDED, expansionPlaylist,
                                null);

                        if (saveAfterExpanding) {
                            savePlaylist(expansionPlaylist, destinationFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                    return;
                }

                // No current playlist to expand: the error broadcast carries neither a filename
                // nor a playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;

            } else if (ACTION_SAVE.equals(action)) {
                // Save: writes currentPlaylist to the filename extra through savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                final Playlist saveContentPlaylist = currentPlaylist;
                final String saveDestinationFilename = intent
                        .getStringExtra(EXTRA_FILENAME);

                savePlaylist(saveContentPlaylist, saveDestinationFilename);
            }
        }
    }

    private void broadcastResultPlaylist(final String bcast, final Playlist resultPlaylist,
            final String filename) {
        // notify caller of success
        final Intent localIntent = new Intent();

        localIntent.setAction(bcast);

        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Each successful load or expansion replaces the static current playlist before the
        // broadcast is sent, so receivers that call getCurrentPlaylist get the new one.
        currentPlaylist = resultPlaylist;

        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        localIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancellation = Playlist.PlaylistLoader.LoadCancellation.REQUESTED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
