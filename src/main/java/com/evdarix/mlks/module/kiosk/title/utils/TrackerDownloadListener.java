/*
 * A download that starts and a download that ends, whether it succeeded or failed, both lead to
 * emit. emit asks the LabelDataSource to recompute the label and push it to the subscriber.
 */
package com.evdarix.mlks.module.kiosk.title.utils;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.mlks.core.utilities.issue.KSIssueTracker;
import com.evdarix.mlks.module.kiosk.title.pojo.LabelData;

import io.reactivex.ObservableEmitter;

/**
 * Emits the label again when a download of the issue starts or ends.
 */
public final class TrackerDownloadListener implements KSIssueTracker.DownloadListener {

    public final LabelDataSource source;
    public final ObservableEmitter<LabelData> emitter;

    public TrackerDownloadListener(LabelDataSource source, ObservableEmitter<LabelData> emitter) {
        this.source = source;
        this.emitter = emitter;
    }

    @Override
    public void issueTrackerDidStartDownloading(@NonNull KCIssue issue) {
        emit();
    }

    @Override
    public void issueTrackerDidEndDownloading(@NonNull KCIssue issue, boolean succeeded) {
        emit();
    }

    public final void emit() {
        // The issue argument is not compared with the source issue, since the tracker registration
        // is already per issue. A disposed subscriber or an issue that is no longer valid means
        // nothing is emitted.
        if (!emitter.isDisposed() && source.issue.isValid()) {
            source.emitLabel(emitter);
        }
    }
}
