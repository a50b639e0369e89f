/*
 * Runs playlist work on the IntentService worker thread, where each queued intent is handled in
 * turn as one of three jobs: a load from a file, an expansion of the current playlist with
 * string-array resources, or a save to a file. Results go out as local broadcasts. The current
 * PlaylistStatus is kept in a field and also written to private SharedPreferences, so static
 * helpers such as isBusyLoading can read it without an instance. The last loaded or expanded
 * playlist lives in a static field, so an expand or save intent works on whatever an earlier load
 * or setLoadedPlaylist left there. Cancel intents are caught in onStartCommand on the main thread,
 * before they are queued, and flag the running loader or expander.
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

/**
 * Background service that loads, expands and saves playlists, reporting results through local broadcasts.
 */

public class Audioplayer_1579041584_022d02024b_7559e25a49_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread creates loader and expander, while onStartCommand and
	 * onDestroy read them on the main thread to cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand; checked after a load and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	// Most recently loaded or expanded playlist, shared across intents.
	private static Playlist loadedPlaylist;
	
	//#############################################################################
	//  ACTION IDs
	//#############################################################################
	private static final String ACTION_LOAD = "com.valneren.kimereder.wessngpetinggawe.mp3anak.Audioplayer_1579041584_022d02024b_7559e25a49.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.valneren.kimereder.wessngpetinggawe.mp3anak.Audioplayer_1579041584_022d02024b_7559e25a49.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.valneren.kimereder.wessngpetinggawe.mp3anak.Audioplayer_1579041584_022d02024b_7559e25a49.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.valneren.kimereder.wessngpetinggawe.mp3anak.Audioplayer_1579041584_022d02024b_7559e25a49.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_LOAD = "com.valneren.kimereder.wessngpetinggawe.mp3anak.Audioplayer_1579041584_022d02024b_7559e25a49.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_LOAD_FAILED = "com.valneren.kimereder.wessngpetinggawe.mp3anak.Audioplayer_1579041584_022d02024b_7559e25a49.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPAND = "com.valneren.kimereder.wessngpetinggawe.mp3anak.Audioplayer_1579041584_022d02024b_7559e25a49.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVE = "com.valneren.kimereder.wessngpetinggawe.mp3anak.Audioplayer_1579041584_022d02024b_7559e25a49.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.valneren.kimereder.wessngpetinggawe.mp3anak.Audioplayer_1579041584_022d02024b_7559e25a49.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.valneren.kimereder.wessngpetinggawe.mp3anak.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.valneren.kimereder.wessngpetinggawe.mp3anak.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.valneren.kimereder.wessngpetinggawe.mp3anak.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.valneren.kimereder.wessngpetinggawe.mp3anak.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.valneren.kimereder.wessngpetinggawe.mp3anak.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valneren.kimereder.wessngpetinggawe.mp3anak.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.valneren.kimereder.wessngpetinggawe.mp3anak.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valneren.kimereder.wessngpetinggawe.mp3anak.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valneren.kimereder.wessngpetinggawe.mp3anak.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Returns the leading text shared by every ACTION_ and BROADCAST_ string; the EXTRA_ keys use
	 * a shorter prefix and do not start with it.
	 */
	public static String getActionPrefix() {
		return "com.valneren.kimereder.wessngpetinggawe.mp3anak.Audioplayer_1579041584_022d02024b_7559e25a49.PlaylistManager.";
	}
	
	public Audioplayer_1579041584_022d02024b_7559e25a49_PlaylistManager() {
		super("Audioplayer_1579041584_022d02024b_7559e25a49_PlaylistManager");
	}

	/**
	 * A max age of 0 turns the age check in loadPlaylist off, so any existing file is accepted;
	 * the 24-hour default in onHandleIntent applies only when this extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1579041584_022d02024b_7559e25a49_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Blocks while the playlist file is loaded and records the resulting status.
	 * @param filePath
	 * @return The loaded Playlist (or null if it failed to load, was stale or was cancelled)
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		try {
			long start = System.currentTimeMillis();
			loader.load(this, filePath);
			// actual loading of file blocks in the call above.
			// skip the result if cancelled or failed.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// check age of file
				long age = (start - loader.lastModified);
				// A max age of 0 or less skips the check. Otherwise a file is stale when it is
				// older than the limit or when its modification time is later than start. For
				// example, start 10,000 and lastModified 4,000 give an age of 6,000, which is
				// stale under a limit of 5,000.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					// report file too old
					setStatus(PlaylistStatus.STALE);
				}
				else {
					result = loader.getPlaylist(this);
					// Now we've loaded
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist here, inside loadPlaylist; the static
					// loadedPlaylist is set later, in onHandleIntent.
					AudioService.onPlaylistLoaded(result);
				}
			}				
		} catch (FileNotFoundException e) {
			result = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}

	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN when nothing is stored yet; a
	 * stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences("com.valneren.kimereder.wessngpetinggawe.mp3anak.Audioplayer_1579041584_022d02024b_7559e25a49.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			result = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audioplayer_1579041584_022d02024b_7559e25a49_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * A null playlist or a null or empty path fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise the playlist is wrapped in a loader kept in the loader field, and
	 * because status is SAVING, onDestroy leaves that loader running.
	 */
	private void savePlaylist(Playlist playlist, String filePath) {
		if (playlist == null || filePath == null || "".equals(filePath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader  = new Playlist.PlaylistLoader(playlist);
		try {
			loader.save(this, filePath);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filePath);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		}
	}
	
	/**
	 * The field copy serves this instance's broadcasts and onDestroy; the persisted copy serves
	 * the static queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences("com.valneren.kimereder.wessngpetinggawe.mp3anak.Audioplayer_1579041584_022d02024b_7559e25a49.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the worker moves on
				// to the next step.
				edit.commit();
			}
		}
	}

	private void broadcastSaved(String filePath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filePath);
		broadcaster.sendBroadcast(intent);		
	}
	
	/**
	 * Carries the current status name so receivers can tell which step failed; the file path and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filePath, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filePath != null) {
			intent.putExtra(EXTRA_FILENAME, filePath);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);		
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both this and isBusySaving count EXPANDING, since an expansion can end in a save when the
	 * intent asks for one.
	 */
	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses broadcaster, so it must be set here before any intent is
		// handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any unfinished load or expansion, unless a save is in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.cancellation = Playlist.PlaylistLoader.LoadCancellation.REQUESTED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents arrive one at a time, in the order they were started; each branch sets the
		// status first so the static queries report the work while it runs.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filePath = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 24 hr
				if (filePath == null || "".equals(filePath)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
					return;
				}
				// Blocks until the file is read; the cancellation check below runs only after this
				// returns.
				Playlist result = loadPlaylist(filePath, maxAgeMillisecs);
				if (cancelled || (loader != null && loader.isCancelled()) || expander != null && expander.isCancelled()) {
					// Short-circuit the result since it may be botched
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filePath, null);
					return;
				}
				// A null result means the file was stale, not found, hit an I/O error, or the
				// loader failed without throwing; in that last case the broadcast status is still
				// LOADING.
				if (result != null) {
					Intent returnIntent = new Intent();
					returnIntent.setAction(BROADCAST_LOAD);
					returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so a receiver that calls getLoadedPlaylist
					// finds the new playlist.
					loadedPlaylist = result;
					returnIntent.putExtra(EXTRA_FILENAME, filePath);
					returnIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
					broadcaster.sendBroadcast(returnIntent);
				}
				else {
					Intent returnIntent = new Intent();
					returnIntent.setAction(BROADCAST_LOAD_FAILED);
					returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
					returnIntent.putExtra(EXTRA_STATUS, status.name());
					returnIntent.putExtra(EXTRA_FILENAME, filePath);
					broadcaster.sendBroadcast(returnIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the static field; the local name shadows it, so the full
				// class name is used where the field itself is written.
				final Playlist loadedPlaylist = Audioplayer_1579041584_022d02024b_7559e25a49_PlaylistManager.loadedPlaylist;
				if (loadedPlaylist != null) {
					final String playlistId = loadedPlaylist.id;
					// A missing resource-id extra gives 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int fileRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titleRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filePath = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a filename other than ""; a null filename
					// still passes here, and savePlaylist turns it into ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist result = null;
					// Already cancelled: report it and skip the expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else {
						Resources res = getResources();
						if (res != null) {
							// The expanded playlist keeps the loaded playlist's id and name and
							// copies its four folders; expand takes the arrays in the order files,
							// titles, descriptions, track types.
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							String[] files = res.getStringArray(fileRes);
							String[] titles = res.getStringArray(titleRes);
							String[] descriptions = res.getStringArray(descRes);
							String[] tracktypes = res.getStringArray(trackTypeRes);
							expander.audioFolder = loadedPlaylist.audioFolder;
							expander.imageFolder = loadedPlaylist.imageFolder;
							expander.captionFolder = loadedPlaylist.captionFolder;
							expander.trackFolder = loadedPlaylist.trackFolder;
							result = expander.expand(files, titles, descriptions, tracktypes).build();
						}
					}
					if (expander != null && expander.isCancelled()) {
						// Short-circuit the result since it may be botched
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(result);
						Intent returnIntent = new Intent();
						returnIntent.setAction(BROADCAST_EXPAND);
						returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the expand broadcast; the
						// optional save runs afterwards and sends its own saved or error
						// broadcast.
						Audioplayer_1579041584_022d02024b_7559e25a49_PlaylistManager.loadedPlaylist = result;
						returnIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcaster.sendBroadcast(returnIntent);
						if (saveAfterExpanding) {
							savePlaylist(result, filePath);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				}
				else {
					// No playlist has been loaded or set, so the error broadcast carries neither a
					// filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist loadedPlaylist = Audioplayer_1579041584_022d02024b_7559e25a49_PlaylistManager.loadedPlaylist;
				final String filePath = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist the static field holds; savePlaylist handles the null
				// cases.
				savePlaylist(loadedPlaylist, filePath);
			} else if (ACTION_CANCEL.equals(action)) {
				// No-op: cancellation is handled in onStartCommand.
			}			
		}
	}		

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so a cancel reaches the loader or expander the
		// worker is busy with instead of waiting in the queue behind it; the intent is still
		// passed on and later ignored by onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// preempt cancel intents
			cancelled = true;
			if (loader != null) {
				loader.cancellation = Playlist.PlaylistLoader.LoadCancellation.REQUESTED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which repeats the cancellation checks for whatever is
			// still running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
