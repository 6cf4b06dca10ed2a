/*
 * Tests KCDownloader directly against a loopback HTTP server: a full download with progress,
 * resuming a partial file through a Range header, and the error state for a missing file and for a
 * reply without a length. download() starts a downloader, turns every DOWNLOADING notification
 * into a progress entry, and waits on a latch for the first notification in any other state.
 * Output always goes to out/a.pdf.tmp under the temporary folder, which is how the resume test
 * plants a partial file beforehand.
 */
package com.evdarix.lib.mlkc.utilities.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KCDownloaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * 200 * 1024 = 204800 bytes, served in 50 writes of 4096.
     */
    private final byte[] data = new byte[200 * 1024];
    /**
     * The Range headers the server received, in arrival order, filled from the server's own
     * thread.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        new Random(1).nextBytes(data);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // "/file" honours "Range: bytes=N-", "/chunked" sends no length, anything else is missing
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null) {
                ranges.add(range);
            }
            // Keeps only the digits, so "bytes=1000-" gives 1000; with no header the body starts
            // at 0.
            int from = range != null ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
            if ("/file".equals(path) || "/chunked".equals(path)) {
                // 206 when the body starts past 0, 200 otherwise.
                int status = from > 0 ? 206 : 200;
                // /file declares the remaining length, for example 204800 - 1000 = 203800;
                // /chunked passes 0, which makes HttpServer send a chunked body with no length.
                exchange.sendResponseHeaders(status, "/file".equals(path) ? data.length - from : 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int i = from; i < data.length; i += 4096) {
                        out.write(data, i, Math.min(4096, data.length - i));
                        out.flush();
                    }
                }
            } else {
                // -1 means a response with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private KCDownloader download(String path, boolean contentLengthCheck, List<long[]> progress) throws Exception {
        // The target directory "out" may not exist yet; the last argument chooses whether a
        // missing length is an error.
        KCDownloader downloader = new KCDownloader(new URL("http://127.0.0.1:" + server.getAddress().getPort() + path),
                folder.getRoot().getPath() + "/out", "a.pdf.tmp", contentLengthCheck);
        CountDownLatch done = new CountDownLatch(1);
        // Any state other than DOWNLOADING counts as the end and releases the latch.
        downloader.addObserver((o, arg) -> {
            KCDownloader d = (KCDownloader) o;
            if (d.getState() == KCDownloader.DOWNLOADING) {
                progress.add(new long[]{d.getDownloadedBytes(), d.getFileSize()});
            } else {
                done.countDown();
            }
        });
        // resume() starts the download; if nothing ends it within 20 seconds, assertTrue fails the
        // test.
        downloader.resume();
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return downloader;
    }

    private byte[] output() throws Exception {
        return Files.readAllBytes(new File(folder.getRoot(), "out/a.pdf.tmp").toPath());
    }

    @Test
    public void downloadsFileWithProgress() throws Exception {
        List<long[]> progress = new CopyOnWriteArrayList<>();
        KCDownloader downloader = download("/file", true, progress);

        assertEquals(KCDownloader.COMPLETE, downloader.getState());
        assertArrayEquals(data, output());
        assertEquals(data.length, downloader.getFileSize());
        // More than two reports show progress came during the transfer; the loop then checks the
        // downloaded counts never go down.
        assertTrue(progress.size() > 2);
        long[] last = progress.get(progress.size() - 1);
        assertEquals(data.length, last[0]);
        assertEquals(data.length, last[1]);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i)[0] >= progress.get(i - 1)[0]);
        }
    }

    @Test
    public void continuesPartialFileWithRange() throws Exception {
        File out = new File(folder.getRoot(), "out");
        out.mkdirs();
        // The first 1000 bytes of the same data are planted, so the downloader must ask only for
        // the rest.
        try (FileOutputStream partial = new FileOutputStream(new File(out, "a.pdf.tmp"))) {
            partial.write(data, 0, 1000);
        }

        KCDownloader downloader = download("/file", true, new CopyOnWriteArrayList<>());

        assertEquals(KCDownloader.COMPLETE, downloader.getState());
        // The first Range must start at 1000, and the full file then matching data shows the
        // appended part lines up.
        assertEquals("bytes=1000-", ranges.get(0));
        assertArrayEquals(data, output());
    }

    @Test
    public void missingFileAndMissingLengthAreErrors() throws Exception {
        // A 404 ends in ERROR, and with the length check on, so does a reply without a
        // Content-Length.
        assertEquals(KCDownloader.ERROR, download("/missing", true, new CopyOnWriteArrayList<>()).getState());
        assertEquals(KCDownloader.ERROR, download("/chunked", true, new CopyOnWriteArrayList<>()).getState());

        // without the length check the size is what arrived
        new File(folder.getRoot(), "out/a.pdf.tmp").delete();
        KCDownloader downloader = download("/chunked", false, new CopyOnWriteArrayList<>());
        assertEquals(KCDownloader.COMPLETE, downloader.getState());
        // Without a declared length, the reported size is the bytes that arrived: all 204800.
        assertEquals(data.length, downloader.getFileSize());
        assertArrayEquals(data, output());
    }
}
