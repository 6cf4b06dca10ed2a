/*
 * Turns the tracker's progress callbacks straight into downloading statuses, without asking the
 * IssueStatusSource to recompute anything.
 */
package com.evdarix.mlks.module.kiosk.title.utils;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.mlks.core.utilities.issue.KSIssueTracker;
import com.evdarix.mlks.module.kiosk.title.KSKioskTitleV2Contract;

import io.reactivex.ObservableEmitter;

/**
 * Emits a downloading status with the percentage the tracker reports.
 */
public final class TrackerProgressListener implements KSIssueTracker.ProgressListener {

    public final IssueStatusSource source;
    public final ObservableEmitter<KSKioskTitleV2Contract.Status> emitter;

    public TrackerProgressListener(IssueStatusSource source, ObservableEmitter<KSKioskTitleV2Contract.Status> emitter) {
        this.source = source;
        this.emitter = emitter;
    }

    @Override
    public void issueTrackerDidProgress(@NonNull KCIssue issue, int progress) {
        if (!emitter.isDisposed()) {
            // The tracker's value is passed through unchanged, with a null second field. For
            // example, progress 42 emits Status(ISSUE_STATUS_DOWNLOADING, null, 42). Unlike the
            // other listeners, this one does not check that the issue is still valid.
            emitter.onNext(new KSKioskTitleV2Contract.Status(KSKioskTitleV2Contract.ISSUE_STATUS_DOWNLOADING, null, progress));
        }
    }
}
