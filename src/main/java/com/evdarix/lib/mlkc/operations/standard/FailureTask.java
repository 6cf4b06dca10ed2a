package com.evdarix.lib.mlkc.operations.standard;

import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;

/**
 * Defines the task that will be posted when the download fails
 */
public class FailureTask implements Runnable {

    private final DownloadFileListener mListener;
    private final KCBaseOperation.Error mError;

    /**
     * Default constructor
     * @param listener The listener that posted this task
     * @param error The sent error
     */
    protected FailureTask(DownloadFileListener listener, KCBaseOperation.Error error) {
        mListener = listener;
        mError = error;
    }

    @Override
    public void run() {
        // Paused rather than failed, so a later execute can resume from the saved temporary path.
        mListener.owner.setReleaseStatus(mListener.release, KCIssueRelease.Status.PAUSED);

        mListener.owner.triggerFailure(mError);
    }
}
