/*
 * Runs AudioCacheService end to end against a local HttpServer, where song.mp3 answers with audio
 * bytes and page.mp3 with an HTML page. A receiver registered in setUp records every cache
 * broadcast, and last picks the newest one of an action. start sends one intent to the service,
 * then runStartedServices runs each helper the service started by hand and idles the main looper,
 * so downloads, saves and loads are complete before the asserts.
 */
package com.alvilio.canto.som.de.passaros;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.alvilio.canto.som.de.passaros.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Job 13: AudioCacheService started by its intents, with its helper services run as they are started. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The exact bytes served for song.mp3, compared byte for byte with the stored file.
     */
    private static final byte[] AUDIO = "ID3 fake audio bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // External storage reads as mounted, so a storage check before caching can pass.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which is read back into base below; the second
        // 0 asks for the default backlog.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Sending the exact length lets the client know where the body ends.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        // The name ends in .mp3 but the body is HTML sent as text/html, so only the answer's
        // content type can reveal it.
        server.createContext("/page.mp3", exchange -> {
            byte[] html = "<html>login</html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, html.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(html);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_SAVED}) {
            filter.addAction(action);
        }
        // An intent without categories matches any filter, but a broadcast carrying
        // CATEGORY_DEFAULT matches only if the filter lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the application, so broadcasts from the service and from its helpers all
        // reach the list.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Flags 0 and start id 1; the helpers run right after, so the whole request is done when this
     * returns.
     */
    private void start(ServiceController<AudioCacheService> controller, String action, String extra, String value) {
        Intent intent = new Intent(action, null, app, AudioCacheService.class);
        intent.putExtra(extra, value);
        controller.withIntent(intent).startCommand(0, 1);
        runStartedServices();
    }

    /** Runs each IntentService the cache service started, then delivers the broadcasts. */
    private void runStartedServices() {
        Intent next;
        // Loops until the queue is empty, so helpers started by an earlier helper are run too.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            IntentService service;
            // Picks the helper class from the intent's component, taking any other name as
            // AudioCacheLoader. onHandleIntent is called directly on the test thread, so the work
            // is done when it returns.
            if (name.equals(FileDownloader.class.getName())) {
                service = Robolectric.buildIntentService(FileDownloader.class, next).create().get();
                ((FileDownloader) service).onHandleIntent(next);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                service = Robolectric.buildIntentService(AudioCacheSaver.class, next).create().get();
                ((AudioCacheSaver) service).onHandleIntent(next);
            } else {
                service = Robolectric.buildIntentService(AudioCacheLoader.class, next).create().get();
                ((AudioCacheLoader) service).onHandleIntent(next);
            }
            // Idling delivers the broadcasts this helper sent before the next helper runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Searches from the end, so the latest broadcast of the action wins; gives null if none was
     * sent.
     */
    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    @Test
    public void downloadStoresTheFileAndASecondDownloadAnswersAlreadyInCache() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        String uri = base + "/song.mp3";

        start(controller, AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);

        Intent downloaded = last(AudioCacheService.BROADCAST_DOWNLOADED);
        // The DOWNLOADED broadcast carries the same path the service reports for the url.
        String path = service.getFilePath(uri);
        assertEquals(path, downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));

        // A second request for a cached url is not downloaded again: the service answers
        // ALREADY_IN_CACHE and marks the item READY.
        start(controller, AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);

        assertEquals(uri, last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(CacheState.READY, service.getStatus(uri));
    }

    @Test
    public void htmlAnswerIsRefusedWithError() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        String uri = base + "/page.mp3";

        start(controller, AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);

        // The error names the refused content type in EXTRA_FILE.
        assertTrue(last(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html"));
        assertNull(last(AudioCacheService.BROADCAST_DOWNLOADED));
        assertEquals(CacheState.ERROR, controller.get().getStatus(uri));
        assertFalse(controller.get().isCached(uri));
        // No file is left at the url's path after the refusal.
        assertFalse(new File(controller.get().getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        String uri = base + "/song.mp3";
        start(controller, AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());

        start(controller, AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, uri);
        // The delete broadcast may arrive later than the others, so the test polls up to 200 times
        // at 10 ms, about 2 s, idling the main looper each round.
        for (int i = 0; i < 200 && last(AudioCacheService.BROADCAST_DELETED) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(file.getPath(), last(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void indexSavedUnderOneNameLoadsBackAfterTheServiceIsRecreated() {
        String uri = base + "/song.mp3";
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        // The index is loaded by name before the download and saved under the same name after it.
        start(first, AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "Audio185928_cache.dat");
        start(first, AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        String path = first.get().getFilePath(uri);
        start(first, AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "Audio185928_cache.dat");
        assertEquals("Audio185928_cache.dat", last(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // Anything started while the first service is being destroyed is run as well.
        first.destroy();
        runStartedServices();

        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        // A new service knows nothing of the url until the saved index is loaded.
        assertFalse(second.isCached(uri));
        second.switchCache("Audio185928_cache.dat");
        runStartedServices();

        // The loaded index gives back the same file path as before.
        assertTrue(second.isCached(uri));
        assertEquals(path, second.getFilePath(uri));

        // Switching to another screen's index saves this one first, then loads the other (new, so empty).
        broadcasts.clear();
        second.switchCache("Audio185930_cache.dat");
        runStartedServices();
        assertEquals("Audio185928_cache.dat", last(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals("Audio185930_cache.dat", last(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // The new index has no entry for the url at all, not even an uncached one.
        assertFalse(second.contains(uri));
    }
}
