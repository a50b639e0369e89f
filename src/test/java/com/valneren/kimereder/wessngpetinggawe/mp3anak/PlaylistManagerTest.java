/*
 * Tests two playlist manager services, one per run, through a record that bundles each one's
 * class, action prefix, playlist accessors, load-intent factory, state formatter and expected
 * folder prefix. Each test starts the service with intents, and the Services helper hands every
 * recorded start to a fresh service instance. Broadcasts from the service go to the receiver, and
 * every shared-preference write triggers a status snapshot from the listener. The tests then
 * compare both logs, in order, with the expected sequence.
 */
package com.valneren.kimereder.wessngpetinggawe.mp3anak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Both playlist managers, run by intents; broadcasts and every status write are recorded. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix for every extra key the managers read or write.
     */
    private static final String X = "com.valneren.kimereder.wessngpetinggawe.mp3anak.PlaylistManager.extra.";
    private static final long DAY = 86400000L;

    /**
     * The folder is prepended to each expanded file name when building the expected paths: empty
     * for the newer manager and "/music/" for the older one.
     */
    record M(Class<? extends IntentService> cls, String prefix, Consumer<Playlist> set, Supplier<Playlist> get,
            BiFunction<Context, String, Intent> load, Function<ContextWrapper, String> state, String folder) {
    }

    /**
     * The first element of each row is only a display name for the run; the constructor ignores
     * it.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return List.of(new Object[] {"newer", new M(Audioplayer_1579041917_eb261366ce_3a9e8c1332_PlaylistManager.class,
                Audioplayer_1579041917_eb261366ce_3a9e8c1332_PlaylistManager.getPrefix(),
                Audioplayer_1579041917_eb261366ce_3a9e8c1332_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1579041917_eb261366ce_3a9e8c1332_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1579041917_eb261366ce_3a9e8c1332_PlaylistManager::createLoadIntent,
                c -> f(Audioplayer_1579041917_eb261366ce_3a9e8c1332_PlaylistManager.readStatus(c),
                        Audioplayer_1579041917_eb261366ce_3a9e8c1332_PlaylistManager.isExpanding(c),
                        Audioplayer_1579041917_eb261366ce_3a9e8c1332_PlaylistManager.isLoadingOrExpanding(c),
                        Audioplayer_1579041917_eb261366ce_3a9e8c1332_PlaylistManager.isSavingOrExpanding(c)), "")},
                new Object[] {"older", new M(Audioplayer_1579041584_022d02024b_7559e25a49_PlaylistManager.class,
                Audioplayer_1579041584_022d02024b_7559e25a49_PlaylistManager.getActionPrefix(),
                Audioplayer_1579041584_022d02024b_7559e25a49_PlaylistManager::setLoadedPlaylist,
                Audioplayer_1579041584_022d02024b_7559e25a49_PlaylistManager::getLoadedPlaylist,
                Audioplayer_1579041584_022d02024b_7559e25a49_PlaylistManager::createLoadIntent,
                c -> f(Audioplayer_1579041584_022d02024b_7559e25a49_PlaylistManager.getStatus(c),
                        Audioplayer_1579041584_022d02024b_7559e25a49_PlaylistManager.isExpanding(c),
                        Audioplayer_1579041584_022d02024b_7559e25a49_PlaylistManager.isBusyLoading(c),
                        Audioplayer_1579041584_022d02024b_7559e25a49_PlaylistManager.isBusySaving(c)), "/music/")});
    }

    private final M m;
    private Application app;
    /** Broadcasts as "NAME" or "NAME:STATUS". */
    private final List<String> got = new ArrayList<>();
    /** At each status write: "STATUS:" and isExpanding, loading-busy, saving-busy as 1 or 0. */
    private final List<String> states = new ArrayList<>();
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, so a
     * lambda passed inline could be collected and its writes missed.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener = (p, k) -> states.add(state());
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent i) {
            final String s = i.getStringExtra(X + "STATUS");
            // Cuts the prefix and the ten characters of "broadcast.", so prefix +
            // "broadcast.ERROR" with STATUS CANCELLED_EXPANDING is logged as
            // "ERROR:CANCELLED_EXPANDING".
            got.add(i.getAction().substring(m.prefix.length() + 10) + (s == null ? "" : ":" + s));
        }
    };

    public PlaylistManagerTest(final String name, final M m) {
        this.m = m;
    }

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        prefs().registerOnSharedPreferenceChangeListener(listener);
        final IntentFilter filter = new IntentFilter();
        // Added because the filter's actions are matched together with this category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(m.prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        prefs().unregisterOnSharedPreferenceChangeListener(listener);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void saveThenLoadKeepsItems() throws Exception {
        // The playlist is set directly on the manager, so only SAVE needs an intent.
        m.set.accept(playlist("a.mp3", "b/c.mp3"));
        run(intent("SAVE").putExtra(X + "FILENAME", "p"));
        assertTrue(app.getFileStreamPath("p").isFile());
        // Clearing the playlist first means the items checked at the end can only come from
        // loading file "p".
        m.set.accept(null);
        run(m.load.apply(app, "p"));
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), got);
        // Each snapshot reads the status, then the expanding, loading-busy and saving-busy flags,
        // so "LOADING:010" is status LOADING with only loading-busy set.
        assertEquals(List.of("SAVING:001", "SAVED:000", "LOADING:010", "FRESH:000"), states);
        assertEquals(List.of("T0 a.mp3", "T1 b/c.mp3"), items(m.get.get()));
    }

    @Test
    public void loadReportsMissingStaleUnreadableAndNoName() throws Exception {
        run(m.load.apply(app, "missing"));
        final File file = app.getFileStreamPath("p");
        Files.writeString(file.toPath(), "items=1\n");
        // The file is brand new and within the one-day limit, so it loads.
        run(m.load.apply(app, "p").putExtra(X + "MAX_AGE_MILLISECS", DAY));
        // Backdating the file by two days puts it past the one-day limit, so the next load reports
        // STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DAY));
        run(m.load.apply(app, "p").putExtra(X + "MAX_AGE_MILLISECS", DAY));
        // An unparsable item count gives PLAYLIST_NOT_LOADED:ERROR_LOADING, while the empty name
        // that follows gives the ERROR broadcast instead.
        Files.writeString(file.toPath(), "items=x\n");
        run(m.load.apply(app, "p"));
        run(m.load.apply(app, ""));
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:STALE",
                "PLAYLIST_NOT_LOADED:ERROR_LOADING", "ERROR:ERROR_LOADING"), got);
    }

    @Test
    public void expandMakesOneItemAFileAndSaves() throws Exception {
        m.set.accept(playlist());
        // Any string arrays will do: the expected items pair the i-th title with the i-th file, so
        // only the files array's length and contents matter to the result.
        final int files = R.array.track_info_labels;
        final int titles = android.R.array.phoneTypes;
        run(intent("EXPAND").putExtra(X + "FILES_RES_ID", files).putExtra(X + "TITLES_RES_ID", titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(X + "TRACK_TYPES_RES_ID", android.R.array.imProtocols)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true).putExtra(X + "FILENAME", "e"));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
        // Saving runs in the same intent once expanding ends, so both phases appear in the log
        // with all flags cleared between them.
        assertEquals(List.of("EXPANDING:111", "EXPANDED:000", "SAVING:001", "SAVED:000"), states);
        assertTrue(app.getFileStreamPath("e").isFile());
        final List<String> expected = new ArrayList<>();
        final String[] f = app.getResources().getStringArray(files);
        final String[] t = app.getResources().getStringArray(titles);
        for (int i = 0; i < f.length; ++i) {
            expected.add(t[i] + " " + m.folder + f[i]);
        }
        assertEquals(expected, items(m.get.get()));
        // Expanding also publishes the same playlist object to AudioService.
        assertSame(m.get.get(), AudioService.playlist);
    }

    @Test
    public void cancelBeforeExpandReportsCancelled() {
        m.set.accept(playlist());
        // Created but not yet handled, so the CANCEL start below reaches the service before its
        // EXPAND work runs.
        final var service = Robolectric.buildIntentService(m.cls, intent("EXPAND")).create();
        service.get().onStartCommand(intent("CANCEL"), 0, 1);
        service.handleIntent().destroy();
        // Local broadcasts are delivered on the main looper, so it has to be idled before the
        // receiver's log is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ERROR:CANCELLED_EXPANDING"), got);
        assertEquals("CANCELLED_EXPANDING:000", state());
    }

    private SharedPreferences prefs() {
        // The prefs file is named by the action prefix minus its final character.
        return app.getSharedPreferences(m.prefix.substring(0, m.prefix.length() - 1), Context.MODE_PRIVATE);
    }

    private String state() {
        return m.state.apply(app);
    }

    private Intent intent(final String action) {
        // Builds an explicit intent naming the manager class, so Robolectric records it as a start
        // for that service.
        return new Intent(m.prefix + "action." + action, null, app, m.cls);
    }

    private void run(final Intent intent) throws Exception {
        // Under Robolectric this only records the start; Services.runStarted then creates the
        // service and hands it the intent.
        app.startService(intent);
        Services.runStarted();
    }

    /**
     * Writes the status, a colon and one digit per flag, so SAVING with false, false, true becomes
     * "SAVING:001".
     */
    private static String f(final PlaylistStatus status, final boolean... flags) {
        final StringBuilder s = new StringBuilder(status + ":");
        for (boolean b : flags) {
            s.append(b ? 1 : 0);
        }
        return s.toString();
    }

    private static Playlist playlist(final String... files) {
        final Playlist p = new Playlist();
        p.id = "id";
        p.audioFolder = "/music";
        for (String file : files) {
            final AudioItem item = new AudioItem();
            // Titles follow the item's index, so files "a.mp3" and "b/c.mp3" get titles T0 and T1.
            item.title = "T" + p.items.size();
            item.path = file;
            p.items.add(item);
        }
        return p;
    }

    private static List<String> items(final Playlist p) {
        // Each item becomes "title path", so playlists compare by contents rather than by object
        // identity.
        return p.items.stream().map(i -> i.title + " " + i.path).toList();
    }
}
