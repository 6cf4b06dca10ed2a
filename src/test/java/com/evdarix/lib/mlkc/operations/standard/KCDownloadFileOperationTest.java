/*
 * Runs KCDownloadFileOperation against an in-process HTTP server on the loopback interface, then
 * checks the file it writes, the progress it reports and how it rejects a URL that is not HTTP.
 * startServer fills a 300 KiB buffer from a fixed seed and serves it at /issue.pdf. run builds the
 * operation, records every listener callback, starts it and pumps the Robolectric main looper
 * until a success or a failure arrives. The tests then compare the file on disk byte for byte with
 * the buffer and check that the shared download manager holds nothing afterwards.
 */
package com.evdarix.lib.mlkc.operations.standard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.download.KCDownloadManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A file downloaded from a local HTTP server through KCDownloadManager and KCDownloader, as the
 * issue and carousel downloads run it.
 */
@RunWith(RobolectricTestRunner.class)
public class KCDownloadFileOperationTest {

    /**
     * Each test gets a fresh root, so a destination never meets a file left by an earlier test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * 300 * 1024 = 307200 bytes, far more than one 8192-byte write, so the body reaches the client
     * in many pieces.
     */
    private final byte[] data = new byte[300 * 1024];
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // A fixed seed gives the same content on every run, so a failure reproduces with identical
        // bytes.
        new Random(2).nextBytes(data);
        // Port 0 lets the system pick a free port, which the tests read back through
        // server.getAddress(); a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/issue.pdf", exchange -> {
            // Declaring the full length makes the response carry a Content-Length, so the client
            // has a total to report.
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // 8192-byte writes, each flushed: 307200 / 8192 = 37.5, so there are 37 full
                // chunks and a final one of 4096 bytes.
                for (int i = 0; i < data.length; i += 8192) {
                    out.write(data, i, Math.min(8192, data.length - i));
                    out.flush();
                }
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the server at once and frees its port before the next test starts
        // its own server.
        server.stop(0);
    }

    /**
     * Returns the Response on success or the Error on failure, and null if neither arrived within
     * the polling window.
     */
    private Object run(String url, String destination, List<long[]> progress) throws Exception {
        KCDownloadFileOperation operation = new KCDownloadFileOperation(new KCContext(RuntimeEnvironment.getApplication()));
        operation.setDownloadUrl(url);
        operation.setDestinationPath(destination);
        // The callbacks may come on a thread other than the polling loop, so the result is held in
        // an AtomicReference.
        AtomicReference<Object> result = new AtomicReference<>();
        operation.setListener(new KCDownloadFileOperation.Listener() {
            @Override
            public void onProgress(@NonNull KCDownloadFileOperation op, long downloadedBytes, long totalBytes) {
                // Callers pass a CopyOnWriteArrayList, so adds from the callback thread and later
                // reads by the test don't race.
                progress.add(new long[]{downloadedBytes, totalBytes});
            }

            @Override
            public void onSuccess(KCDownloadFileOperation op, KCDownloadFileOperation.Response response) {
                result.set(response);
            }

            @Override
            public void onFailure(KCDownloadFileOperation op, KCBaseOperation.Error error) {
                result.set(error);
            }
        });
        operation.start();
        // Up to 200 rounds: each one moves the main looper's clock on by 50 ms so posted callbacks
        // run, then sleeps 50 ms of real time so the download threads progress, about 10 seconds
        // in all.
        for (int i = 0; i < 200 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return result.get();
    }

    @Test
    public void downloadsToDestinationWithProgress() throws Exception {
        // The issues subdirectory does not exist yet, so the operation has to create the parent
        // directory itself.
        String destination = folder.getRoot().getPath() + "/issues/issue.pdf";
        List<long[]> progress = new CopyOnWriteArrayList<>();

        Object result = run("http://127.0.0.1:" + server.getAddress().getPort() + "/issue.pdf", destination, progress);

        assertNotNull(result);
        // The cast fails with a ClassCastException if an Error came back, which also fails the
        // test.
        assertEquals(destination, ((KCDownloadFileOperation.Response) result).path);
        assertArrayEquals(data, Files.readAllBytes(new File(destination).toPath()));
        // After success no sibling file with a ".tmp" suffix may remain next to the destination.
        assertFalse(new File(destination + ".tmp").exists());
        // Only the last report is checked, and it must show all 307200 bytes as both downloaded
        // and total.
        long[] last = progress.get(progress.size() - 1);
        assertEquals(data.length, last[0]);
        assertEquals(data.length, last[1]);
        // The KCDownloadManager singleton is shared by every test in the JVM, so a finished
        // download must not stay in its list.
        assertTrue(KCDownloadManager.getInstance().getDownloadList().isEmpty());
    }

    @Test
    public void invalidUrlFails() throws Exception {
        // An ftp URL must be rejected with a message starting "Invalid downloadUrl"; the failure
        // text shows what came back otherwise.
        Object result = run("ftp://127.0.0.1/issue.pdf", folder.getRoot().getPath() + "/issue.pdf", new CopyOnWriteArrayList<>());
        assertTrue(String.valueOf(result), ((KCBaseOperation.Error) result).message.startsWith("Invalid downloadUrl"));
    }
}
