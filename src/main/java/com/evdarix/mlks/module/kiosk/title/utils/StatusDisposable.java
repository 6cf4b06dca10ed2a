/*
 * Keeps the tracker, the issue and the three listeners that a status subscription registered, and
 * removes all three from the tracker for that issue on the first dispose. Further calls do
 * nothing.
 */
package com.evdarix.mlks.module.kiosk.title.utils;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.operations.standard.KCDownloadIssueReleaseOperation;
import com.evdarix.mlks.core.utilities.issue.KSIssueTracker;

import io.reactivex.disposables.Disposable;

/**
 * Unregisters the three listeners of an IssueStatusSource from the tracker, once.
 */
public final class StatusDisposable implements Disposable {

    public final KCIssue issue;
    public final KSIssueTracker tracker;
    public final TrackerStatusListener statusListener;
    /**
     * A download-operation listener, but it is removed from the tracker the same way as the other
     * two.
     */
    public final KCDownloadIssueReleaseOperation.ContextListener downloadListener;
    public final TrackerProgressListener progressListener;
    public boolean disposed;

    /**
     * The caller passes the starting flag. With true, dispose never removes anything and
     * isDisposed reports true from the start.
     */
    public StatusDisposable(KCIssue issue, KSIssueTracker tracker, TrackerStatusListener statusListener, KCDownloadIssueReleaseOperation.ContextListener downloadListener, TrackerProgressListener progressListener, boolean disposed) {
        this.issue = issue;
        this.tracker = tracker;
        this.statusListener = statusListener;
        this.downloadListener = downloadListener;
        this.progressListener = progressListener;
        this.disposed = disposed;
    }

    @Override
    public void dispose() {
        if (disposed) {
            return;
        }
        // Flag first, then the removals, so repeat calls stay no-ops.
        disposed = true;
        tracker.removeListener(issue, statusListener);
        tracker.removeListener(issue, downloadListener);
        tracker.removeListener(issue, progressListener);
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }
}
