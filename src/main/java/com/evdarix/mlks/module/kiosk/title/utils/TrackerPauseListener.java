/*
 * Lets a paused download refresh the badge: the LabelDataSource recomputes the label under the
 * same guards the download listener uses.
 */
package com.evdarix.mlks.module.kiosk.title.utils;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.mlks.core.utilities.issue.KSIssueTracker;
import com.evdarix.mlks.module.kiosk.title.pojo.LabelData;

import io.reactivex.ObservableEmitter;

/**
 * Emits the label again when the download of the issue is paused.
 */
public final class TrackerPauseListener implements KSIssueTracker.PauseListener {

    public final LabelDataSource source;
    public final ObservableEmitter<LabelData> emitter;

    public TrackerPauseListener(LabelDataSource source, ObservableEmitter<LabelData> emitter) {
        this.source = source;
        this.emitter = emitter;
    }

    @Override
    public void issueTrackerDidPauseDownloading(@NonNull KCIssue issue) {
        // Skipped after dispose, or once the source issue is no longer a valid Realm object.
        if (!emitter.isDisposed() && source.issue.isValid()) {
            source.emitLabel(emitter);
        }
    }
}
