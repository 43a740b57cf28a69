/*
 * Calls FileDownloader's onHandleIntent directly on the test thread, against a JDK HttpServer on a
 * free local port. A registered receiver records the downloader's error, cancelled and downloaded
 * broadcasts. download() then checks that each failing request sent exactly one broadcast naming
 * its source URI and left neither the target file nor its temp file behind. The cancel case works
 * because the server handler itself sends the cancel command partway through the response body.
 */
package com.alvilio.canto.som.de.passaros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The downloader's error paths; the refused MIME type is covered through the service in AudioCacheServiceTest. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Collected by the receiver registered in setUp; each test starts with it empty.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private HttpServer server;
    private String base;
    private FileDownloader downloader;
    private File target;

    @Before
    public void setUp() throws Exception {
        // Only create() runs, so the service's own worker is never used; tests call onHandleIntent
        // and onStartCommand themselves.
        downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // The target sits in a subdirectory of the cache dir; the temp file is this path plus
        // TEMP_SUFFIX.
        target = new File(app.getCacheDir(), "audio/track.mp3");
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/broken.mp3", exchange -> {
            // A length of -1 sends the 500 status with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.createContext("/long.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 64 chunks of 64 KiB (4 MiB) but stops sending once the client goes away, so
            // the body the downloader sees is always incomplete.
            exchange.sendResponseHeaders(200, 64 * 1024 * 64);
            try (OutputStream out = exchange.getResponseBody()) {
                byte[] chunk = new byte[64 * 1024];
                for (int i = 0; i < 64; i++) {
                    out.write(chunk);
                    out.flush();
                    // After the second chunk (128 KiB) the cancel is sent from the server's thread
                    // while the test thread is still inside onHandleIntent reading the body. The
                    // cancel names the download by its source URI.
                    if (i == 1) {
                        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
                        cancel.putExtra(AudioCacheService.EXTRA_FROM_URI, base + "/long.mp3");
                        downloader.onStartCommand(cancel, 0, 2);
                    }
                }
            } catch (IOException expectedOnceTheClientStops) {
                // The downloader closes the connection when cancelled.
            }
        });
        server.start();
        // The handlers read base only when a request arrives, which is after this assignment.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_ERROR);
        filter.addAction(FileDownloader.BROADCAST_CANCELLED);
        filter.addAction(FileDownloader.BROADCAST_DOWNLOADED);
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
     * Shared checks for a failed download: exactly one broadcast, carrying the requested URI, and
     * no final or temp file. Returns that broadcast's action so each test can say which kind it
     * was.
     */
    private String download(String path) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, base + path);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, target.getPath());
        downloader.onHandleIntent(intent);
        // Delivers the broadcasts the downloader queued so that the receiver has them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        assertEquals(base + path, broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(target.exists());
        assertFalse(new File(target.getPath() + FileDownloader.TEMP_SUFFIX).exists());
        return broadcasts.get(0).getAction();
    }

    @Test
    public void serverErrorIsReportedWithoutAFile() {
        assertEquals(FileDownloader.BROADCAST_ERROR, download("/broken.mp3"));
        // The error message includes the HTTP status code.
        assertTrue(broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("500"));
    }

    @Test
    public void cancelStopsTheRunningDownloadAndDropsThePartialFile() {
        assertEquals(FileDownloader.BROADCAST_CANCELLED, download("/long.mp3"));
    }
}
