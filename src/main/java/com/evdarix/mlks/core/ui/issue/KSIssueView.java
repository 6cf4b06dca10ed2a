/*
 * Builds a grid cell stacked top to bottom: cover, progress bar, issue text and action text.
 * setIssue hands the old and new issue to KSIssueViewTracking with this view as listener, then
 * refresh fills the texts from the configuration and the issue's state. Status callbacks all
 * redraw through refresh and progress callbacks only move the bar. recycle clears the issue and
 * stops following it, leaving the texts until the next bind or refresh.
 */
package com.evdarix.mlks.core.ui.issue;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.utilities.issue.KSIssueTracker;
import com.evdarix.mlks.utils.Utils;

/**
 * Grid cell of an issue: its cover, a download progress bar, the issue text
 * (issueViewTextForIssue) and the action the cell leads to (read, download, the price...). It
 * follows the issue through the KSIssueTracker while it is bound.
 */
@SuppressLint("ViewConstructor")
public final class KSIssueView extends LinearLayout implements KCIssue.ContextListener, KCIssueRelease.ContextListener,
        KSIssueTracker.ProgressListener, KSIssueTracker.StatusListener {

    public static final class Holder extends RecyclerView.ViewHolder {

        public Holder(@NonNull KSIssueView issueView) {
            super(issueView);
        }

        @NonNull
        public KSIssueView getIssueView() {
            // Casts itemView, which the constructor only ever sets to a KSIssueView.
            return (KSIssueView) itemView;
        }
    }

    @NonNull public final KSRootActivity activity;
    @NonNull public final KSCoverView coverView;
    @NonNull public final ProgressBar progressBar;
    @NonNull public final TextView textView;
    @NonNull public final TextView actionView;

    @Nullable public KCIssue issue;

    public KSIssueView(@NonNull KSRootActivity activity) {
        super(activity);
        this.activity = activity;
        KSConfiguration configuration = activity.getAppConfiguration();
        int spacing = configuration.themeDefaultSpacing(activity);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setPadding(spacing, spacing, spacing, spacing);
        setClickable(true);

        coverView = new KSCoverView(activity, KSCoverView.TYPE_COVER);
        // The cover is not clickable itself so a tap reaches the cell.
        coverView.setClickable(false);
        coverView.setBorder(1);
        // Height 0 with weight 1 gives the cover all the height the bar and the two text lines
        // leave.
        addView(coverView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        // Progress runs from 0 to 100; the bar stays hidden until tracking or a progress event
        // shows it.
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        textView = new TextView(activity);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(configuration.themeMainTextColor());
        textView.setTypeface(configuration.themeH3FontFace(activity));
        // One ellipsized line for each text keeps the text block of every cell at the same height.
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        addView(textView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        actionView = new TextView(activity);
        actionView.setGravity(Gravity.CENTER);
        actionView.setTextColor(configuration.themeMainTintColor(activity));
        actionView.setMaxLines(1);
        actionView.setEllipsize(TextUtils.TruncateAt.END);
        addView(actionView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Nullable
    public KCIssue getIssue() {
        return issue;
    }

    public void setIssue(@Nullable KCIssue issue) {
        // The old issue is kept so tracking can switch from it to the new one; either may be null.
        KCIssue previous = this.issue;
        this.issue = issue;
        KSIssueViewTracking.follow(activity, previous, issue, coverView, this);
        refresh();
    }

    /**
     * Texts and progress from the current state of the issue.
     */
    public void refresh() {
        KCIssue currentIssue = issue;
        // An unbound or invalid issue empties both texts and hides the bar.
        if (currentIssue == null || !currentIssue.isValid()) {
            textView.setText(null);
            actionView.setText(null);
            progressBar.setVisibility(GONE);
            return;
        }
        KSConfiguration configuration = activity.getAppConfiguration();
        textView.setText(configuration.issueViewTextForIssue(activity, currentIssue));
        Utils.updateActionButtonText(configuration, activity.getKCContext(), currentIssue, actionView);
        // INVISIBLE rather than GONE keeps the line's space, so cells with and without an action
        // stay aligned; an empty action text still leaves one blank line.
        actionView.setVisibility(TextUtils.isEmpty(actionView.getText()) ? INVISIBLE : VISIBLE);
        KSIssueViewTracking.showProgress(activity, currentIssue, progressBar);
    }

    public void recycle() {
        KCIssue previous = issue;
        // Cleared before unfollow so any later refresh shows the empty state; the texts stay until
        // that happens.
        issue = null;
        KSIssueViewTracking.unfollow(activity, previous, coverView, this);
    }

    /**
     * Every status change redraws from the current field; the issue argument is not used.
     */
    @Override
    public void contextDidChangeStatusOfIssue(@NonNull KCIssue issue, @NonNull KCIssue.Status status) {
        refresh();
    }

    @Override
    public void contextDidChangeStatusOfIssueRelease(@NonNull KCIssue issue, @NonNull KCIssueRelease release, @NonNull KCIssueRelease.Status status) {
        refresh();
    }

    @Override
    public void issueTrackerDidChangeStatus(@NonNull KCIssue issue, @NonNull KSIssueTracker.State state) {
        refresh();
    }

    @Override
    public void issueTrackerDidProgress(@NonNull KCIssue issue, int progress) {
        // Shown from the first progress event; the ProgressBar clamps values outside 0 to 100.
        progressBar.setVisibility(VISIBLE);
        progressBar.setProgress(progress);
    }
}
