/*
 * Reacts to the tracker's state changes by making the IssueStatusSource rebuild and emit the full
 * status.
 */
package com.evdarix.mlks.module.kiosk.title.utils;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.mlks.core.utilities.issue.KSIssueTracker;
import com.evdarix.mlks.module.kiosk.title.KSKioskTitleV2Contract;

import io.reactivex.ObservableEmitter;

/**
 * Emits the issue's status again each time the tracker sees it change.
 */
public final class TrackerStatusListener implements KSIssueTracker.StatusListener {

    public final IssueStatusSource source;
    public final ObservableEmitter<KSKioskTitleV2Contract.Status> emitter;

    public TrackerStatusListener(IssueStatusSource source, ObservableEmitter<KSKioskTitleV2Contract.Status> emitter) {
        this.source = source;
        this.emitter = emitter;
    }

    @Override
    public void issueTrackerDidChangeStatus(@NonNull KCIssue issue, @NonNull KSIssueTracker.State state) {
        // The reported state is not used: emitStatus works out the status from the issue itself.
        // Nothing is emitted after dispose or when the issue is no longer valid.
        if (!emitter.isDisposed() && source.issue.isValid()) {
            source.emitStatus(emitter);
        }
    }
}
