package com.valneren.kimereder.wessngpetinggawe.mp3anak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.valneren.kimereder.wessngpetinggawe.mp3anak.CacheItem.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "com.valneren.kimereder.wessngpetinggawe.mp3anak.";
    private static final String URI = P + "extra.FROM_URI";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> got = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent.getAction().substring(P.length()));
        }
    };
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = new byte[20000];
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String sender : new String[] {"FileDownloader", "AudioCache"}) {
            for (String name : "DOWNLOADING PROGRESS DOWNLOADED CANCELLED ERROR ALREADY_IN_CACHE DELETED SAVED".split(" ")) {
                filter.addAction(P + sender + ".broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The LocalBroadcastManager instance is static: no receiver may outlive its test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> controller : controllers) {
            controller.destroy();
        }
        server.stop(0);
    }

    private ServiceController<AudioCacheService> create() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller;
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        return ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    private Intent command(String action) {
        return new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action." + action);
    }

    private void download(ServiceController<AudioCacheService> controller, String url) {
        controller.withIntent(command("DOWNLOAD").putExtra(URI, url)).startCommand(0, 1);
    }

    @Test
    public void downloadIsCachedOnceAndDeleted() throws Exception {
        ServiceController<AudioCacheService> controller = create();
        AudioCacheService service = bind(controller);
        String url = base + "song.mp3";
        download(controller, url);
        Services.runStarted();
        File file = new File(service.getItemPath(url));
        assertTrue(service.isItemReady(url));
        assertEquals(new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsoluteFile(), file.getParentFile());
        assertEquals(20000, file.length());
        assertTrue(got.containsAll(List.of("AudioCache.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS", "AudioCache.broadcast.DOWNLOADED")));
        assertEquals(R.id.audio_download_notification, shadowOf(controller.get()).getLastForegroundNotificationId());

        download(controller, url);
        assertEquals(0, Services.runStarted());
        assertTrue(got.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        controller.withIntent(command("DELETE").putExtra(URI, url)).startCommand(0, 1);
        Services.runStarted();
        assertFalse(file.exists());
        assertFalse(service.isItemReady(url));
        assertTrue(got.contains("AudioCache.broadcast.DELETED"));
    }

    @Test
    public void htmlAnswerAndHttpErrorGiveErrorAndNoFile() throws Exception {
        ServiceController<AudioCacheService> controller = create();
        AudioCacheService service = bind(controller);
        for (String url : List.of(base + "page.html", base + "missing.mp3")) {
            got.clear();
            download(controller, url);
            Services.runStarted();
            assertTrue(url, got.contains("AudioCache.broadcast.ERROR"));
            assertEquals(Status.ERROR, service.getCacheItem(url).status);
            assertFalse(service.isItemReady(url));
            assertFalse(new File(service.getItemPath(url)).exists());
        }
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        ServiceController<AudioCacheService> controller = create();
        AudioCacheService service = bind(controller);
        String url = base + "cancel.mp3";
        download(controller, url);
        service.cancelDownload(url);
        Intent download = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        // IntentServiceController.startCommand skips onStartCommand, where FileDownloader takes CANCEL.
        Robolectric.buildService(FileDownloader.class, cancel).create().startCommand(0, 1).get().onHandleIntent(download);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(got.contains("FileDownloader.broadcast.CANCELLED"));
        assertEquals(Status.CANCELLED, service.getCacheItem(url).status);
        assertFalse(new File(service.getItemPath(url)).exists());
    }

    @Test
    public void savedCacheIsLoadedAgainAndUnchangedOneNotSaved() throws Exception {
        String key = "saved4";
        String url = base + "saved.mp3";
        ServiceController<AudioCacheService> first = create();
        AudioCacheService service = bind(first);
        service.switchKey(key);
        service.setItemFlag(url, true);
        service.setItemStatus(url, Status.READY);
        Intent saveIfChanged = command("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        first.withIntent(saveIfChanged).startCommand(0, 1);
        Services.runStarted();
        assertTrue(got.contains("AudioCache.broadcast.SAVED"));
        first.withIntent(saveIfChanged).startCommand(0, 1);
        assertNull(shadowOf(app).getNextStartedService());

        AudioCacheService.registerCache(key, null);
        ServiceController<AudioCacheService> second = create();
        Intent load = command("LOAD_CACHE").putExtra(P + "extra.FILENAME", key);
        second.withIntent(load).startCommand(0, 1);
        Services.runStarted();
        second.withIntent(load).startCommand(0, 1);
        assertEquals(1, Services.runStarted());
        AudioCacheService loaded = bind(second);
        loaded.switchKey(key);
        assertTrue(loaded.isItemReady(url));
        assertEquals(Status.READY, loaded.getCacheItem(url).status);
    }

    @Test
    public void olderCacheFileIsMergedAndDeleted() throws Exception {
        String older = "older5";
        String olderUrl = base + "older.mp3";
        String url = base + "newer.mp3";
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setFlag(olderUrl, true);
        AudioCacheSaver.save(app, older, map);
        AudioCacheService service = bind(create());
        service.switchKey("newer5");
        service.setItemFlag(url, true);
        service.loadIfNotMarked(older);
        Services.runStarted();
        assertTrue(service.isItemReady(url));
        assertTrue(service.isItemReady(olderUrl));
        assertFalse(app.getFileStreamPath(older).exists());
        service.loadIfNotMarked(older);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadEndingAfterSwitchIsRecordedInOlderFile() throws Exception {
        String url = base + "late.mp3";
        String missing = base + "missing-late.mp3";
        ServiceController<AudioCacheService> controller = create();
        AudioCacheService service = bind(controller);
        service.switchKey("before6");
        download(controller, url);
        download(controller, missing);
        service.switchKey("after6");
        Services.runStarted();
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        download(controller, missing);
        assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        AudioCacheMap older = AudioCacheLoader.load(app, "before6");
        assertTrue(older.isReady(url));
        assertTrue(new File(older.getPath(url)).exists());
        assertFalse(service.hasItem(url));
        assertTrue(got.contains("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void mapOverCapacityDeletesEvictedFile() throws Exception {
        File evicted = File.createTempFile("evicted", ".mp3");
        AudioCacheMap small = new AudioCacheMap(1, null);
        small.setPath(base + "first.mp3", evicted.getPath());
        AudioCacheService.registerCache("small7", small);
        AudioCacheService service = bind(create());
        service.switchKey("small7");
        service.setItemFlag(base + "second.mp3", true);
        Services.runStarted();
        assertFalse(evicted.exists());
        assertTrue(got.contains("AudioCache.broadcast.DELETED"));
    }
}
