package com.evdarix.lib.mlkc.operations.standard;

import com.evdarix.lib.mlkc.model.KCIssueRelease;

/**
 * Defines the task that will be posted when the download is finished.
 */
public class SuccessTask implements Runnable {

    private final DownloadFileListener mListener;

    /**
     * Default constructor
     * @param listener The listener that posted this task
     */
    protected SuccessTask(DownloadFileListener listener) {
        mListener = listener;
    }

    @Override
    public void run() {
        // Set before triggerSuccess, so the release is already marked downloaded when finish runs.
        mListener.owner.setReleaseStatus(mListener.release, KCIssueRelease.Status.DOWNLOADED);

        mListener.owner.triggerSuccess(new KCDownloadIssueReleaseOperation.Response());
    }
}
