/*
 * Tests the app's APK download and install bridge calls from a Page opened on the allowed origin,
 * against a local HTTP server that serves 300,000 seeded random bytes. Each test calls a bridge
 * method with a request id and reads the JSON answers the app loads back for that id. The server
 * writes the first 1000 bytes, and when the request carries a query it waits on the cancelled
 * latch before sending the rest. This lets the cancel test act mid-download. The tests check
 * progress order, the saved file, the installer intent, and refusals by status, empty URL and
 * origin.
 */
package com.fendaza.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An APK downloaded from a local HTTP server, cancelled, refused, and installed. */
@RunWith(RobolectricTestRunner.class)
public class ApkTest {
    /**
     * Filled from Random(9) in setup, so every run serves the same bytes and the saved file can be
     * compared byte for byte.
     */
    private final byte[] apk = new byte[300_000];
    /**
     * Counted down by the cancel test after cancelDownload, releasing the paused write; otherwise
     * the server waits at most ten seconds.
     */
    private final CountDownLatch cancelled = new CountDownLatch(1);
    private HttpServer server;
    private Page page;

    @Before
    public void serveAndOpenAnAppPage() throws Exception {
        new Random(9).nextBytes(apk);
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk, 0, 1000);
                // Flushing sends the first 1000 bytes before any pause, so the app can report the
                // progress answer that the cancel test waits for.
                out.flush();
                if (exchange.getRequestURI().getQuery() != null) {
                    cancelled.await(10, TimeUnit.SECONDS);
                }
                out.write(apk, 1000, apk.length - 1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.createContext("/missing.apk", exchange -> {
            // Length -1 means no body; the 404 becomes the "HTTP 404" error that
            // refusedDownloadsAnswerAnError checks.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        page = new Page();
        page.open("https://app-h5.example/update");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The app saves the download here: a fixed name in the activity's external Download directory.
     * The cancel and refusal tests expect it to be absent.
     */
    private File downloaded() {
        return new File(page.activity.getExternalFilesDir("Download"), "fendaza-app.apk");
    }

    @Test
    public void downloadReportsProgressThenInstalls() throws Exception {
        page.call("downloadApk", url("/app.apk"), "up-1");
        JSONObject done = page.await("up-1", "done");
        assertEquals(downloaded().getAbsolutePath(), done.getString("path"));
        assertArrayEquals(apk, Files.readAllBytes(downloaded().toPath()));
        // Progress answers must rise strictly until the done answer, and the last one must be 100;
        // for example 10, 45, 100, then done passes.
        int last = -1;
        for (JSONObject answer : page.answers("up-1")) {
            if (answer.has("done")) break;
            assertTrue(answer.getInt("progress") > last);
            last = answer.getInt("progress");
        }
        assertEquals(100, last);

        // After done, the same request id gets install_started, and the installer intent's URI
        // goes through the fileprovider's downloads root.
        assertEquals("install_started", page.await("up-1", "reason").getString("reason"));
        Intent install = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals(Uri.parse("content://com.fendaza.app.fileprovider/downloads/fendaza-app.apk"), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        // The query makes the server pause after 1000 bytes until the latch is released, so the
        // cancel arrives while the download is still running.
        page.call("downloadApk", url("/app.apk?slow"), "up-2");
        page.await("up-2", "progress");
        page.call("cancelDownload", "up-2");
        cancelled.countDown();
        assertTrue(page.await("up-2", "cancelled").getBoolean("cancelled"));
        assertFalse(downloaded().exists());
    }

    @Test
    public void refusedDownloadsAnswerAnError() throws Exception {
        page.call("downloadApk", url("/missing.apk"), "up-3");
        assertEquals("HTTP 404", page.await("up-3", "error").getString("error"));
        assertFalse(downloaded().exists());

        // An empty URL is refused at once, so last() finds the answer without waiting.
        page.call("downloadApk", "", "up-4");
        assertEquals("empty_url", page.last("up-4").getString("error"));

        // Once the page is on another origin, both calls are refused; installApk returns its
        // request id, which is used to read its answer.
        page.open("https://evil.example/update");
        page.call("downloadApk", url("/app.apk"), "up-5");
        assertEquals("origin_not_allowed", page.last("up-5").getString("error"));
        assertEquals("origin_not_allowed", page.last(page.call("installApk", "/x.apk")).getString("reason"));
    }

    @Test
    public void installStartsTheInstallerForAPresentFileOnly() throws Exception {
        // An unwritten file gives install_file_missing; a present file under the files dir starts
        // the installer with a URI through the files root.
        File missing = new File(page.activity.getFilesDir(), "none.apk");
        assertEquals("install_file_missing", page.last(page.call("installApk", missing.getPath())).getString("code"));

        File present = new File(page.activity.getFilesDir(), "old/app.apk");
        present.getParentFile().mkdirs();
        Files.write(present.toPath(), apk);
        assertEquals("install_started", page.last(page.call("installApk", present.getPath())).getString("reason"));
        Intent install = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Uri.parse("content://com.fendaza.app.fileprovider/files/old/app.apk"), install.getData());
    }
}
