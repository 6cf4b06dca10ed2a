/*
 * Downloads one URL to destinationPath through a KCDownloader, writing first to that path with a
 * ".tmp" suffix and renaming the file into place when the download completes. execute checks the
 * inputs, builds an Observer that passes each downloader state change to handleDownloadState, then
 * calls startDownload. startDownload reuses a downloader from the KCDownloadManager list with the
 * same URL, folder and temporary file name, or creates a new one. handleDownloadState reports
 * progress, success or failure and retries on errors. Once the download ends it detaches the
 * downloader from the observer and from the manager list, while a stall check reposts itself every
 * second on the main handler.
 */
package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.download.KCDownloadManager;
import com.evdarix.lib.mlkc.utilities.download.KCDownloader;
import com.evdarix.lib.mlkc.utilities.general.KCFile;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import java.io.File;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class KCDownloadFileOperation extends KCBaseOperation<KCDownloadFileOperation, KCDownloadFileOperation.Response> {

    // Response object
    public static class Response {
        /**
         * Holds the path the temporary file was renamed to, which is destinationPath itself.
         */
        public final String path;
        public Response(String _path) { path = _path; }
    }

    // Progress Listener
    public interface Listener extends KCBaseOperation.Listener<KCDownloadFileOperation, Response> {
        /**
         * Delivered on the main thread through the main handler, at most about once per 100 ms,
         * plus once when the downloaded bytes reach a non-zero total.
         */
        void onProgress(@NonNull KCDownloadFileOperation operation, long downloadedBytes, long totalBytes);
    }

    // TAG pour logger
    @NonNull
    public final static String TAG = KCDownloadFileOperation.class.getSimpleName();

    // Inputs
    @Nullable public String downloadUrl;
    /**
     * Must contain a '/', because startDownload splits the folder from the file name at the last
     * one; the data is written to this path plus ".tmp".
     */
    @Nullable public String destinationPath;

    // State
    @Nullable public KCDownloader downloader;  // Delegate to communicate with the download interface
    /**
     * Created in execute and added to the downloader; detachDownloader and finish remove it again.
     */
    @Nullable public Observer observer;        // Observe the downloader state and send progress notification
    /**
     * Milliseconds since the epoch, 0 until the first notification, so the first DOWNLOADING
     * update always passes the 100 ms throttle.
     */
    public long lastProgressTime = 0;          // Date of the last time we triggered a progress callback
    /**
     * Each ERROR state uses one retry, so with 3 a download gets up to four attempts before it
     * fails.
     */
    public int retriesLeft = 3;                // Limit number of times we try to download the file
    /**
     * Set by the first DOWNLOADING update and cleared in finish; while it is false,
     * scheduleStallCheck does not repost itself.
     */
    public boolean started = false;            // Indicates that the watchdog is started
    /**
     * Read only when startDownload creates a new downloader, so it has no effect on a downloader
     * reused from the manager list.
     */
    public boolean contentLengthCheck = true;   // By default we check the downloaded file contentLength

    // Status codes
    private final static int NO_SPACE = 42;
    /**
     * Passed as codes to triggerFailure for the NO_SPACE and STORAGE_UNMOUNTED states, so callers
     * can tell these failures apart from the others.
     */
    private final static int EXTERNAL_STORAGE_UNMOUNTED = 43;

    // Constructors
    public KCDownloadFileOperation(@NonNull KCContext _ctx) {
        // Uses the MAIN worker, while the other operations here use BACKGROUND.
        super(_ctx, Worker.MAIN);
    }

    @Override
    public void execute() {

        // Check download url given
        if (downloadUrl == null) {
            // Each input check fails and returns early, so no observer or downloader is created
            // for bad input.
            triggerFailure("Missing downloadUrl parameter.");
            return;
        }

        // Check download URL validity
        if (KCDownloadManager.validateUrl(downloadUrl) == null) {
            triggerFailure("Invalid downloadUrl: " + downloadUrl);
            return;
        }

        // Check destinationPath given
        if (destinationPath == null) {
            triggerFailure("Missing destinationPath parameter.");
            return;
        }

        // Create progress observer
        observer = new Observer() {
            @Override
            public void update(Observable o, Object downloader) {
                // The second argument is ignored; the state is read from the observed downloader
                // itself.
                int state = ((KCDownloader) o).getState();
                handleDownloadState(((KCDownloader) o), state);
            }
        };

        // Start download
        startDownload();
    }

    public final void startDownload() {
        // A null Locale makes String.format apply no localization.
        Log.i(TAG, String.format((Locale) null, "Download started. URL=%s Path=%s", downloadUrl, destinationPath));

        /*
         * If we don't have downloader client instanciate
         * then Create or get existing one from DownloadManager.
         */
        if (downloader == null && destinationPath != null) {
            // Resolving destination folder and file name
            String destinationFolder = destinationPath.substring(0, destinationPath.lastIndexOf('/'));
            // Example: "/cache/carousel_5.json" gives the folder "/cache" and the name
            // "carousel_5.json.tmp", which matches the ".tmp" path checked on COMPLETE.
            String fileName = destinationPath.substring(destinationPath.lastIndexOf('/') + 1) + ".tmp";

            /*
             * First we check on DownloadManager if the downloder already exists
             */
            for (KCDownloader download : KCDownloadManager.getInstance().getDownloadList()) {
                // A match must have the same URL, output folder and temporary file name, so only a
                // download of the very same file is joined.
                if (download != null &&
                        download.getUrl().equals(downloadUrl) &&
                        download.getOutputFolder().equals(destinationFolder) &&
                        download.getFileName().equals(fileName)) {
                    /*
                     * If the downloder already exists set it on current downloader var
                     */
                    downloader = download;
                    break;
                }
            }

            /*
             * Create new downloder if not found on DownloadManager
             */
            if (downloader == null) {
                try {
                    // validateUrl is called again to get the value createDownload takes; an
                    // exception during creation is reported through triggerFailure.
                    downloader = KCDownloadManager.getInstance().createDownload(mKCCtx, KCDownloadManager.validateUrl(downloadUrl), destinationFolder, fileName, contentLengthCheck);
                    downloader.addObserver(observer);
                } catch (Exception e) {
                    triggerFailure(e);
                }
            } else {
                /*
                 * Resume Download when downloader already exists
                 */
                if (downloader.getState() != KCDownloader.DOWNLOADING) {
                    // Only a downloader that is not already downloading is resumed; the observer
                    // is added in both cases so its state changes reach this operation.
                    downloader.resume();
                }

                downloader.addObserver(observer);
            }
        } else if (downloader != null) {
            /*
             * Resume Download when downloader already exists
             */
            if (downloader.getState() != KCDownloader.DOWNLOADING) {
                // Taken when startDownload runs again while a downloader is still attached.
                downloader.resume();
            }

            downloader.addObserver(observer);
        }
    }

    public final void handleDownloadState(final @NonNull KCDownloader downloader, int state) {

        switch (state) {
            case KCDownloader.DOWNLOADING: {
                long downloaded = downloader.getDownloadedBytes();
                long size = downloader.getFileSize();

                // Limit number of downloadProgress notifications to one every 100 ms
                if ((downloaded == size && size != 0) || (new Date().getTime() - lastProgressTime) > 100) {
                    lastProgressTime = new Date().getTime();
                    notifyProgress(downloaded, size);
                }

                // Only the first call starts the loop, since later calls see started set.
                startStallCheck();
                break;
            }
            case KCDownloader.PAUSED:
                // Pausing ends this operation with a failure.
                triggerFailure("Download paused.");
                detachDownloader();
                break;

            case KCDownloader.COMPLETE:

                File temporaryFile = new File(destinationPath + ".tmp");

                // Success needs the ".tmp" file to exist with exactly the size the downloader
                // reports; any other case is reported as a missing temporary file.
                if (destinationPath != null && temporaryFile.isFile() && downloader.getFileSize() == temporaryFile.length()) {

                    File finalFile = new File(destinationPath);

                    // If the file exists in the cache, delete it.
                    if (finalFile.isFile()) {
                        // An existing final file is deleted first so the rename can take its
                        // place.
                        KCFile.deleteRecursive(mKCCtx, finalFile);
                    }

                    // Transform the Temporary file to the final cache file.
                    temporaryFile.renameTo(finalFile);

                    // Success is judged by whether the final file exists after the rename.
                    if (finalFile.isFile()) {
                        triggerSuccess(new Response(destinationPath));
                    } else {
                        triggerFailure("Final file doesn't exist after download");
                    }
                } else {
                    triggerFailure("Temporary file doesn't exist after download");
                }

                // Detached in both outcomes, which also removes the downloader from the manager
                // list.
                detachDownloader();

                break;

            case KCDownloader.CANCELLED:
                triggerFailure("Download cancelled");
                // Nothing is deleted: any file at destinationPath is kept, and the ".tmp" file
                // stays for a later download to resume.
                detachDownloader();
                break;

            case KCDownloader.ERROR:
                // Detaching sets downloader to null and removes it from the manager list, so the
                // retry's startDownload creates a new downloader for the same ".tmp" file.
                detachDownloader();
                if (retriesLeft > 0) {
                    retriesLeft--;
                    Log.w(TAG, "Download stopped in the middle. Try to resume it (attemps left: " + retriesLeft + ")");
                    startDownload();
                } else {
                    triggerFailure(String.format((Locale) null, "Error on download. URL=%s Path=%s", downloadUrl, destinationPath));
                }
                break;

            case KCDownloader.NO_SPACE:
                detachDownloader();
                triggerFailure(NO_SPACE, "No free space for download. URL=" + downloadUrl + " Path=" + destinationPath);
                break;

            case KCDownloader.STORAGE_UNMOUNTED:
                detachDownloader();
                triggerFailure(EXTERNAL_STORAGE_UNMOUNTED, "External storage is not mounted at " + destinationPath);
                break;
        }
    }

    public final void startStallCheck() {
        // Needs stallCheckRunnable to be non-null; the started flag keeps this to one polling
        // loop.
        if (!started && stallCheckRunnable != null) {
            started = true;
            scheduleStallCheck();

        }
    }

    public final void scheduleStallCheck() {
        if (started && stallCheckRunnable != null) {
            // Fails once more than 30 s have passed since the last progress notification while the
            // downloader is in state 0; otherwise it checks again one second later.
            if (new Date().getTime() - lastProgressTime > 30*1000 && downloader != null && downloader.getState() == 0) {
                triggerFailure("Download seems to have stopped (no data for 30s)");
            } else {
                mKCCtx.getMainHandler().postDelayed(stallCheckRunnable, 1*1000);
            }
        }
    }

    public final void notifyProgress(final long downloaded, final long total) {
        // Only a listener implementing Listener gets progress; the values captured now are
        // delivered later on the main thread.
        if (getListener() != null && getListener() instanceof Listener) {
            final Listener listener = ((Listener) getListener());
            mKCCtx.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(KCDownloadFileOperation.this, downloaded, total);
                }
            });
        }
    }

    /**
     * Detach observer on downloader and clean DownloadManager List
     */
    public final void detachDownloader() {
        // Does nothing when no downloader is attached; clearing the field makes the next
        // startDownload look one up or create one.
        if (downloader != null) {
            downloader.deleteObserver(observer);

            // Clean download list from DownloadManager
            KCDownloadManager.getInstance().getDownloadList().remove(downloader);

            downloader = null;
        }
    }

    @Override
    public void finish() {
        // Clearing started stops the stall-check loop at its next run.
        started = false;
        if (downloader != null) {
            downloader.deleteObserver(observer);

            // Clean download list from DownloadManager
            int idx = KCDownloadManager.getInstance().getDownloadList().indexOf(downloader);
            // Removes the downloader only while it is still in the list, for example when the
            // operation ends before a terminal state has detached it.
            if (idx > -1 && idx < KCDownloadManager.getInstance().getDownloadList().size()) {
                KCDownloadManager.getInstance().getDownloadList().remove(idx);
            }

            downloader = null;
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        if (downloader != null) {
            /*
             * Cancel the downloader
             */
            downloader.cancel();
        }
    }

    /**
     * Ends the operation through the base cancel, but pauses the downloader rather than cancelling
     * it.
     */
    public void pause() {
        super.cancel();
        if (downloader != null) {
            /*
             * Pause downloader from KCDownloadFileOperation
             */
            downloader.pause();
        }
    }

    // Setters/Getters
    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setDestinationPath(String destinationPath) {
        this.destinationPath = destinationPath;
    }

    public @Nullable String getDestinationPath() {
        return destinationPath;
    }

    public @Nullable String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * Read in startDownload, so it must be set before the download starts.
     */
    public void checkContentLength(boolean check) {
        contentLengthCheck = check;
    }

    /**
     * Each run calls scheduleStallCheck, which posts this runnable again, giving a one-second
     * polling loop.
     */
    public @Nullable Runnable stallCheckRunnable = new Runnable() {
        @Override
        public void run() {
            scheduleStallCheck();
        }
    };
}
