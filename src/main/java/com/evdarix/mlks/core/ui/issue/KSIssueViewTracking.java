/*
 * Keeps an issue cell's cover and tracker listener in step with the issue the cell shows. A cell
 * calls follow each time it is bound to an issue, and unfollow when it is recycled, passing the
 * same listener object each time. The tracker is looked up per call from the activity's kiosk
 * context, so no state is kept here. showProgress is meant to run whenever the tracker reports a
 * change for the followed issue.
 */
package com.evdarix.mlks.core.ui.issue;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.utilities.issue.KSIssueTracker;

/**
 * What the issue cells (KSIssueView, KSFrontIssueView) share: following their issue through the
 * KSIssueTracker and showing its download progress.
 */
final class KSIssueViewTracking {

    private KSIssueViewTracking() {}

    /**
     * Moves the cell's tracker listener from its previous issue to the new one, shown on its cover.
     */
    static void follow(@NonNull KSRootActivity activity, @Nullable KCIssue previous, @Nullable KCIssue issue,
                       @NonNull KSCoverView coverView, @NonNull Object listener) {
        KSIssueTracker tracker = KSIssueTracker.getInstance(activity.getKCContext());
        // When the cell is rebound to the same issue, its listener is left in place rather than
        // removed.
        if (previous != null && previous != issue) {
            tracker.removeListener(previous, listener);
        }
        coverView.setIssue(issue);
        // Invalid issues are still set on the cover but are never tracked, so their cells get no
        // progress updates.
        if (issue != null && issue.isValid()) {
            // The listener follows the issue's default release for this kiosk context.
            tracker.addWeakListener(issue, KCIssue.getDefaultRelease(activity.getKCContext(), issue), listener);
        }
    }

    /**
     * Detaches the listener from the issue, if any, and releases the cover whether or not an issue
     * was set.
     */
    static void unfollow(@NonNull KSRootActivity activity, @Nullable KCIssue issue,
                         @NonNull KSCoverView coverView, @NonNull Object listener) {
        if (issue != null) {
            KSIssueTracker.getInstance(activity.getKCContext()).removeListener(issue, listener);
        }
        coverView.recycle();
    }

    /**
     * The progress bar shows the tracker's progress while the issue downloads or is paused.
     */
    static void showProgress(@NonNull KSRootActivity activity, @NonNull KCIssue issue, @NonNull ProgressBar progressBar) {
        KSIssueTracker tracker = KSIssueTracker.getInstance(activity.getKCContext());
        KSIssueTracker.State state = tracker.getState(issue);
        // Any other state hides the bar entirely (GONE), so it takes no space in the cell.
        if (state == KSIssueTracker.State.DOWNLOADING || state == KSIssueTracker.State.PAUSED) {
            progressBar.setProgress(tracker.getProgress(issue));
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }
}
