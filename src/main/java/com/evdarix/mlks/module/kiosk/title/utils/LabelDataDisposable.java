/*
 * Keeps every reference needed to undo the registrations a label subscription made: the two
 * tracker listeners keyed by the issue, and optionally the context listener. The disposed flag
 * makes dispose run its removals once, however many times it is called.
 */
package com.evdarix.mlks.module.kiosk.title.utils;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.utilities.issue.KSIssueTracker;

import io.reactivex.disposables.Disposable;

/**
 * Unregisters the listeners of a LabelDataSource from the tracker and, when asked to, the context
 * listener from the activity's KCContext; once.
 */
public final class LabelDataDisposable implements Disposable {

    public final KCIssue issue;
    public final KSIssueTracker tracker;
    public final TrackerDownloadListener downloadListener;
    public final TrackerPauseListener pauseListener;
    public final ContextStatusListener contextStatusListener;
    public final KSRootActivity activity;
    /**
     * When false, dispose leaves contextStatusListener registered on the KCContext.
     */
    public final boolean removeContextListener;
    /**
     * Goes from false to true once and is never reset.
     */
    public boolean disposed = false;

    public LabelDataDisposable(KCIssue issue, KSIssueTracker tracker, TrackerDownloadListener downloadListener, TrackerPauseListener pauseListener, ContextStatusListener contextStatusListener, KSRootActivity activity, boolean removeContextListener) {
        this.issue = issue;
        this.tracker = tracker;
        this.downloadListener = downloadListener;
        this.pauseListener = pauseListener;
        this.contextStatusListener = contextStatusListener;
        this.activity = activity;
        this.removeContextListener = removeContextListener;
    }

    @Override
    public void dispose() {
        if (disposed) {
            return;
        }
        // The flag is set before the removals, so a second call, even one made during them,
        // returns at once.
        disposed = true;
        // Each listener is removed for this issue, from the same tracker it was registered with.
        tracker.removeListener(issue, downloadListener);
        tracker.removeListener(issue, pauseListener);
        if (removeContextListener) {
            activity.getKCContext().removeListener(contextStatusListener);
        }
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }
}
