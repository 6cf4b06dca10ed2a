/*
 * Relays the callbacks of a file download to its owning issue-release download. Each callback
 * posts a FailureTask, SuccessTask or ProgressTask to the context's background handler. The
 * owner's status updates and its failure, success and progress calls therefore run on the
 * background thread, whatever thread the file operation reports on. The owner and release fields
 * are shared with those tasks, which read them when they run.
 */
package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.logger.Log;

/**
 * Defines a listener for the `KCDownloadFileOperation`.
 */
class DownloadFileListener implements KCDownloadFileOperation.Listener {

    /**
     * The operation whose setReleaseStatus, dispatchProgress and trigger methods the posted tasks
     * call.
     */
    final KCDownloadIssueReleaseOperation owner;
    /**
     * The release whose status each posted task changes.
     */
    final KCIssueRelease release;

    /**
     * Default constructor.
     * @param owner The owning operation that is responsible for the download.
     * @param release The release to which operation is related to.
     */
    protected DownloadFileListener(
            final KCDownloadIssueReleaseOperation owner,
            final KCIssueRelease release
    ) {
        this.owner = owner;
        this.release = release;

    }

    @Override
    public void onFailure(KCDownloadFileOperation operation, @NonNull KCBaseOperation.Error error) {
        // Posting instead of calling directly keeps the status change and triggerFailure on the
        // background handler's thread.
        KCDownloadIssueReleaseOperation.contextOf(owner).getBackgroundHandler().post(
            new FailureTask(this, error)
        );
    }

    @Override
    public void onSuccess(KCDownloadFileOperation operation, KCDownloadFileOperation.Response response) {
        KCDownloadIssueReleaseOperation.contextOf(owner).getBackgroundHandler().post(
            new SuccessTask(this)
        );
    }

    @Override
    public void onProgress(@NonNull KCDownloadFileOperation operation, long bytesDownloaded, long bytesTotal) {
        // Logged on the reporting thread before the hop; for example 512 of 2048 bytes gives
        // "Download progress 512 / 2048".
        Log.d(KCDownloadIssueReleaseOperation.TAG,
            "Download progress " + bytesDownloaded + " / " + bytesTotal);
        KCDownloadIssueReleaseOperation.contextOf(owner).getBackgroundHandler().post(
            new ProgressTask(this, bytesDownloaded, bytesTotal)
        );
    }
}
