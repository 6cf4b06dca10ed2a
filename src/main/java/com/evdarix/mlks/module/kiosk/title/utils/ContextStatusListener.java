/*
 * One listener handles both issue status changes and release status changes. Both route to
 * emitIfSourceIssue, which filters by objectId, because the listener sits on the whole KCContext
 * and hears about every issue. A matching change makes the LabelDataSource recompute the label and
 * push it into the emitter.
 */
package com.evdarix.mlks.module.kiosk.title.utils;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.mlks.module.kiosk.title.pojo.LabelData;

import io.reactivex.ObservableEmitter;

/**
 * Registered on the KCContext: emits the label again when the status of the source's issue, or of
 * one of its releases, changes.
 */
public final class ContextStatusListener implements KCIssue.ContextListener, KCIssueRelease.ContextListener {

    public final LabelDataSource source;
    public final ObservableEmitter<LabelData> emitter;

    public ContextStatusListener(LabelDataSource source, ObservableEmitter<LabelData> emitter) {
        this.source = source;
        this.emitter = emitter;
    }

    @Override
    public void contextDidChangeStatusOfIssue(@NonNull KCIssue issue, @NonNull KCIssue.Status status) {
        emitIfSourceIssue(issue);
    }

    @Override
    public void contextDidChangeStatusOfIssueRelease(@NonNull KCIssue issue, @NonNull KCIssueRelease release, @NonNull KCIssueRelease.Status status) {
        emitIfSourceIssue(issue);
    }

    public final void emitIfSourceIssue(@NonNull KCIssue issue) {
        // Emits only when three things hold: the subscriber is still there, the source issue is
        // still a valid Realm object, and the ids match. For example, a change on issue "B" is
        // ignored by a listener whose source is issue "A". Ids are compared rather than objects,
        // because the callback may pass another instance of the same issue.
        if (!emitter.isDisposed() && source.issue.isValid() && source.issue.getObjectId().equals(issue.getObjectId())) {
            source.emitLabel(emitter);
        }
    }
}
