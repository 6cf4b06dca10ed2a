package com.evdarix.lib.mlkc.operations.standard;

import com.evdarix.lib.mlkc.model.KCIssueRelease;

/**
 * Marks the release as downloading and dispatches the download progress.
 */
public class ProgressTask implements Runnable {

    private final DownloadFileListener mListener;
    private final long mBytesDownloaded;
    private final long mBytesTotal;

    /**
     * Default constructor
     * @param listener The listener that posted this task
     * @param bytesDownloaded The bytesDownloaded value
     * @param bytesTotal The bytesTotal value
     */
    protected ProgressTask(
            final DownloadFileListener listener,
            final long bytesDownloaded,
            final long bytesTotal
    ) {
        mListener = listener;
        mBytesDownloaded = bytesDownloaded;
        mBytesTotal = bytesTotal;

    }

    @Override
    public void run() {
        // Every progress event sets the status; setReleaseStatus writes only on the first change
        // to downloading.
        mListener.owner.setReleaseStatus(mListener.release, KCIssueRelease.Status.DOWNLOADING);

        // Runs on the background thread; dispatchProgress then reposts to the main thread.
        mListener.owner.dispatchProgress(
                mBytesDownloaded,
                mBytesTotal
        );
    }
}
