/*
 * The state lives in volatile fields that any thread may read, while pause, cancel, resume and
 * finish change it under the object's lock. Each resume starts a thread that first waits for the
 * previous one and then runs download. download opens the connection, chooses between appending to
 * the file and rewriting it, copies chunks while isRunning holds, and ends through finish. Each
 * thread belongs to one generation. Once pause, cancel or a later resume changes the state or the
 * generation, that thread stops writing and its final state change is ignored.
 */
package com.evdarix.lib.mlkc.utilities.download;

import android.os.Environment;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.utilities.StorageUtils;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;

/**
 * Downloads one URL into outputFolder/fileName on its own thread, continuing a partial file with
 * an HTTP Range request. Observers are notified on the download thread at every state change and
 * after every chunk received while DOWNLOADING.
 */
public class KCDownloader extends Observable {

    public static final int DOWNLOADING = 0;
    public static final int PAUSED = 1;
    public static final int COMPLETE = 2;
    public static final int CANCELLED = 3;
    public static final int ERROR = 4;
    public static final int NO_SPACE = 5;
    public static final int STORAGE_UNMOUNTED = 6;

    private static final String TAG = KCDownloader.class.getSimpleName();

    /**
     * Each read fills at most this buffer, and one notification follows every read.
     */
    private static final int BUFFER_SIZE = 8192;
    private static final int TIMEOUT_MS = 30 * 1000;

    @NonNull
    private final URL url;
    @NonNull
    private final String outputFolder;
    @NonNull
    private final String fileName;
    private final boolean contentLengthCheck;

    private volatile int state = PAUSED;
    private volatile long downloadedBytes;
    private volatile long fileSize = -1;
    // Increased by every resume, so a thread left over from before a pause stops for good
    private volatile int generation;

    /**
     * Starts as a thread that is never run, so the first resume's join on it returns at once.
     */
    @NonNull
    private Thread thread = new Thread();

    KCDownloader(@NonNull URL url, @NonNull String outputFolder, @NonNull String fileName, boolean contentLengthCheck) {
        this.url = url;
        this.outputFolder = outputFolder;
        this.fileName = fileName;
        this.contentLengthCheck = contentLengthCheck;
    }

    public int getState() {
        return state;
    }

    @NonNull
    public String getUrl() {
        return url.toString();
    }

    @NonNull
    public String getOutputFolder() {
        return outputFolder;
    }

    @NonNull
    public String getFileName() {
        return fileName;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    /**
     * Total size in bytes, -1 while unknown.
     */
    public long getFileSize() {
        return fileSize;
    }

    public synchronized void pause() {
        if (state == DOWNLOADING) {
            changeState(PAUSED);
        }
    }

    /**
     * A cancelled download keeps its partial file, so a later resume continues from it.
     */
    public synchronized void cancel() {
        if (state != COMPLETE) {
            changeState(CANCELLED);
        }
    }

    /**
     * Starts the download, or continues it after a pause, cancel or error.
     */
    public synchronized void resume() {
        if (state == DOWNLOADING || state == COMPLETE) {
            return;
        }
        // The previous thread stops at its next chunk since the state has left DOWNLOADING;
        // it is waited for so that two threads never write the same file.
        final Thread previous = thread;
        // The DOWNLOADING notification is sent here, on the caller's thread. The new thread
        // captures the incremented generation, so finish and isRunning ignore any older thread.
        final int current = ++generation;
        changeState(DOWNLOADING);
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    previous.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                download(current);
            }
        }, TAG + " " + fileName);
        thread.start();
    }

    private void download(int current) {
        File folder = new File(outputFolder);
        if (isUnmounted(folder)) {
            finish(current, STORAGE_UNMOUNTED);
            return;
        }
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Log.w(TAG, "Unable to create " + outputFolder);
            finish(current, ERROR);
            return;
        }

        File file = new File(folder, fileName);
        HttpURLConnection connection = null;
        try {
            // Example: with 1000 bytes already on disk, the request asks for bytes=1000-. A 206
            // answer with a content length of 4000 gives fileSize 5000 and downloadedBytes 1000. A
            // 200 answer means the server ignored the range, so the file is rewritten from its
            // start.
            long existing = file.isFile() ? file.length() : 0;
            connection = open(existing);
            int status = connection.getResponseCode();
            if (status == 416 && existing > 0) {
                // The partial file does not fit the remote one any more: start over
                connection.disconnect();
                existing = 0;
                connection = open(0);
                status = connection.getResponseCode();
            }
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                Log.w(TAG, "HTTP " + status + " for " + url);
                finish(current, ERROR);
                return;
            }
            boolean append = status == HttpURLConnection.HTTP_PARTIAL;
            if (!append) {
                existing = 0;
            }

            // getContentLengthLong gives -1 when the server sends no length. Without
            // contentLengthCheck, the download still goes on with fileSize -1.
            long contentLength = connection.getContentLengthLong();
            if (contentLength < 0 && contentLengthCheck) {
                Log.w(TAG, "Missing content length for " + url);
                finish(current, ERROR);
                return;
            }
            fileSize = contentLength < 0 ? -1 : existing + contentLength;
            downloadedBytes = existing;

            // Only the bytes still to come are checked against the free space.
            if (contentLength > 0 && !StorageUtils.hasEnoughSpace(contentLength, folder.getUsableSpace())) {
                finish(current, NO_SPACE);
                return;
            }

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file, append);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                // isRunning is checked before each read, so a pause or cancel stops the copy after
                // at most one more chunk.
                while (isRunning(current) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    downloadedBytes += count;
                    notifyChange();
                }
            } finally {
                out.close();
                in.close();
            }

            // A pause or cancel has already set and announced the state, so nothing more is
            // reported.
            if (!isRunning(current)) {
                return;
            }
            // Without a length, the bytes read become the size. With a length and
            // contentLengthCheck, any difference is an error; for example, 4990 bytes read out of
            // 5000 ends as ERROR.
            if (fileSize < 0) {
                fileSize = downloadedBytes;
            } else if (contentLengthCheck && downloadedBytes != fileSize) {
                Log.w(TAG, "Got " + downloadedBytes + " of " + fileSize + " bytes for " + url);
                finish(current, ERROR);
                return;
            }
            finish(current, COMPLETE);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Download failed for " + url, e);
            finish(current, ERROR);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @NonNull
    private HttpURLConnection open(long from) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setUseCaches(false);
        // From offset 0 no Range header is sent, so the whole file is asked for; any other offset
        // asks for an open-ended range starting there.
        if (from > 0) {
            connection.setRequestProperty("Range", "bytes=" + from + "-");
        }
        return connection;
    }

    /**
     * Only folders on an external volume have a known state; internal storage always passes.
     */
    private static boolean isUnmounted(@NonNull File folder) {
        // Environment.getExternalStorageState(File) gives MEDIA_UNKNOWN for a path that lies on no
        // known volume, and such a path counts as mounted here.
        String storageState = Environment.getExternalStorageState(folder);
        return storageState != null
                && !Environment.MEDIA_UNKNOWN.equals(storageState)
                && !StorageUtils.isExternalStorageMounted(folder);
    }

    /**
     * Ends the download thread's work unless pause or cancel already changed the state.
     */
    private synchronized void finish(int current, int newState) {
        // Because this method is synchronized on the same lock as pause and cancel, the check and
        // the change happen together, and a pause cannot slip in between them.
        if (isRunning(current)) {
            changeState(newState);
        }
    }

    private boolean isRunning(int current) {
        // Both conditions are needed: the state alone would let an older thread carry on after a
        // quick pause and resume.
        return state == DOWNLOADING && generation == current;
    }

    private void changeState(int newState) {
        state = newState;
        notifyChange();
    }

    private void notifyChange() {
        setChanged();
        notifyObservers();
    }
}
