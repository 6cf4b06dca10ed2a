/*
 * Builds the first, larger cell of a title's list: the cover in one half and, in the other, the
 * title, the issue text, a hidden progress bar, the action button and a version button. setIssue
 * hands the old and new issue to KSIssueViewTracking with this view as listener and then redraws
 * through refresh; every status callback also calls refresh, while progress callbacks only move
 * the bar. Picking a version goes through a dialog over getVersions and reports to
 * onSelectVersionListener. recycle drops the issue and stops following it.
 */
package com.evdarix.mlks.core.ui.issue;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.ui.form.KSButtonPrimary;
import com.evdarix.mlks.core.utilities.issue.KSIssueTracker;
import com.evdarix.mlks.utils.KSActionsUtils;
import com.evdarix.mlks.utils.Utils;

import io.realm.RealmResults;

/**
 * Large first cell of a title: the cover beside the title name, the issue text, the action button
 * (read, download, buy...) and, when the title has several versions, a version picker. It follows
 * the issue through the KSIssueTracker while it is bound.
 */
@SuppressLint("ViewConstructor")
public final class KSFrontIssueView extends LinearLayout implements KCIssue.ContextListener, KCIssueRelease.ContextListener,
        KSIssueTracker.ProgressListener, KSIssueTracker.StatusListener {

    /**
     * Told which catalog version the user picked in the version dialog.
     */
    public interface OnSelectVersionListerer {
        void onSelectVersion(@NonNull KCVersion version);
    }

    public static final class Holder extends RecyclerView.ViewHolder {

        public Holder(@NonNull KSFrontIssueView frontIssueView) {
            super(frontIssueView);
        }

        /**
         * Casts itemView, which the constructor only ever sets to a KSFrontIssueView.
         */
        @NonNull
        public KSFrontIssueView getHeaderView() {
            return (KSFrontIssueView) itemView;
        }
    }

    @NonNull public final KSRootActivity activity;
    @NonNull public final KSCoverView coverView;
    @NonNull public final TextView titleTextView;
    @NonNull public final TextView issueTextView;
    @NonNull public final ProgressBar progressBar;
    @NonNull public final KSButtonPrimary actionButton;
    @NonNull public final TextView versionButton;

    /**
     * Current issue, null when unbound; read by refresh, the action button click and getVersions.
     */
    @Nullable public KCIssue issue;
    @Nullable public OnSelectVersionListerer onSelectVersionListener;

    public KSFrontIssueView(@NonNull final KSRootActivity activity) {
        super(activity);
        this.activity = activity;
        KSConfiguration configuration = activity.getAppConfiguration();
        int padding = configuration.themeDefaultPadding(activity);
        int spacing = configuration.themeDefaultSpacing(activity);
        setOrientation(HORIZONTAL);
        setPadding(padding, padding, padding, padding);
        setClickable(true);

        coverView = new KSCoverView(activity, KSCoverView.TYPE_LARGE);
        coverView.setClickable(false);
        coverView.setBorder(1);
        // The picture sits at the top right of its half, next to the details.
        coverView.setGravity(Gravity.TOP | Gravity.RIGHT);
        // Width 0 with weight 1, here and for the details, gives each half of the row the same
        // width.
        addView(coverView, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        LinearLayout detailsLayout = new LinearLayout(activity);
        detailsLayout.setOrientation(VERTICAL);
        detailsLayout.setPadding(spacing, 0, 0, 0);
        addView(detailsLayout, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        titleTextView = new TextView(activity);
        titleTextView.setTextColor(configuration.themeMainTextColor());
        titleTextView.setTextSize(configuration.frontIssueTitleFontSize(activity));
        titleTextView.setTypeface(configuration.frontIssueTitleFontFace());
        titleTextView.setMaxLines(2);
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        detailsLayout.addView(titleTextView);

        issueTextView = new TextView(activity);
        issueTextView.setTextColor(configuration.themeMainTextColor());
        issueTextView.setTextSize(configuration.frontIssueFontSize());
        issueTextView.setTypeface(configuration.frontIssueFontFace(activity));
        detailsLayout.addView(issueTextView);

        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // Progress runs from 0 to 100; the bar stays hidden until tracking or a progress event
        // shows it.
        progressBar.setMax(100);
        progressBar.setVisibility(GONE);
        detailsLayout.addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LayoutParams buttonParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = spacing;
        actionButton = new KSButtonPrimary(activity);
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click after the issue was unbound or became invalid requests nothing.
                if (issue != null && issue.isValid()) {
                    KSActionsUtils.requestIssueContent(activity, issue, RequestContext.none());
                }
            }
        });
        detailsLayout.addView(actionButton, buttonParams);

        versionButton = new TextView(activity);
        versionButton.setTextColor(configuration.themeMainTintColor(activity));
        versionButton.setGravity(Gravity.CENTER_VERTICAL);
        versionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down_black_24dp, 0);
        versionButton.setVisibility(GONE);
        versionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openVersionPicker();
            }
        });
        // A copy of buttonParams, so the version button gets the same width and top margin without
        // sharing one params object with the action button.
        detailsLayout.addView(versionButton, new LayoutParams(buttonParams));
    }

    @Nullable
    public KCIssue getIssue() {
        return issue;
    }

    public void setOnSelectVersionListener(@Nullable OnSelectVersionListerer listener) {
        this.onSelectVersionListener = listener;
    }

    public void setIssue(@Nullable KCIssue issue) {
        KCIssue previous = this.issue;
        this.issue = issue;
        // The previous issue is captured before the field changes so tracking can move from it to
        // the new one; either may be null.
        KSIssueViewTracking.follow(activity, previous, issue, coverView, this);
        refresh();
    }

    /**
     * The versions of the issue's title in the catalog.
     */
    @Nullable
    public RealmResults<KCVersion> getVersions() {
        KCIssue currentIssue = issue;
        // No title when the issue is missing, invalid or has no parent version, and then there are
        // no versions to offer.
        KCTitle title = currentIssue != null && currentIssue.isValid() && currentIssue.getParentVersion() != null
                ? currentIssue.getParentVersion().getParentTitle() : null;
        if (title == null) {
            return null;
        }
        // Queried anew on each call: every version of the same title, matched by objectId, that is
        // in the catalog.
        return com.evdarix.lib.mlkc.utilities.Utils.getRealmInstance()
                .where(KCVersion.class)
                .equalTo("parentTitle.objectId", title.getObjectId())
                .equalTo("inCatalog", true)
                .findAll();
    }

    public void refresh() {
        KCIssue currentIssue = issue;
        // An unbound or invalid issue empties both texts and hides the buttons and the bar.
        if (currentIssue == null || !currentIssue.isValid()) {
            titleTextView.setText(null);
            issueTextView.setText(null);
            actionButton.setVisibility(GONE);
            versionButton.setVisibility(GONE);
            progressBar.setVisibility(GONE);
            return;
        }
        KSConfiguration configuration = activity.getAppConfiguration();
        KCVersion version = currentIssue.getParentVersion();
        KCTitle title = version != null ? version.getParentTitle() : null;
        titleTextView.setText(title != null ? configuration.frontIssueTitleTextForTitle(title) : null);
        issueTextView.setText(configuration.frontIssueTextForIssue(currentIssue));

        // The configuration can switch the button off entirely; otherwise its text and visibility
        // are worked out from the issue by Utils.
        if (configuration.frontIssueViewDisplayActionButton()) {
            Utils.updateActionButtonText(configuration, activity.getKCContext(), currentIssue, actionButton);
            Utils.updateActionButtonVisibility(configuration, currentIssue, actionButton);
        } else {
            actionButton.setVisibility(GONE);
        }

        RealmResults<KCVersion> versions = getVersions();
        // The picker appears only when there is a choice: a title with 2 catalog versions shows
        // it, one with 1 hides it, as does an issue without a parent version.
        if (versions != null && versions.size() > 1 && version != null) {
            versionButton.setText(version.getName());
            versionButton.setVisibility(VISIBLE);
        } else {
            versionButton.setVisibility(GONE);
        }

        KSIssueViewTracking.showProgress(activity, currentIssue, progressBar);
    }

    public void openVersionPicker() {
        final RealmResults<KCVersion> versions = getVersions();
        if (versions == null || versions.isEmpty()) {
            return;
        }
        // Names are taken in result order, so a tapped row's index matches versions.get on the
        // same results.
        CharSequence[] names = new CharSequence[versions.size()];
        for (int i = 0; i < versions.size(); i++) {
            names[i] = versions.get(i).getName();
        }
        // Tapping a row closes the dialog; the cancel button closes it with no callback, and with
        // no listener set a tap changes nothing.
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.ks_kiosk_version_picker_title))
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The live results may have changed while the dialog was open.
                        if (which < versions.size() && onSelectVersionListener != null) {
                            onSelectVersionListener.onSelectVersion(versions.get(which));
                        }
                    }
                })
                .setNegativeButton(activity.getString(R.string.ks_kiosk_version_picker_cancel), null)
                .show();
    }

    public void recycle() {
        KCIssue previous = issue;
        // Cleared before unfollow, so any refresh from here on shows the empty state; recycle
        // itself leaves the texts as they are until the next refresh or setIssue.
        issue = null;
        KSIssueViewTracking.unfollow(activity, previous, coverView, this);
    }

    /**
     * Any status change, of the issue, a release or the tracker, redraws the whole cell from the
     * current field; the issue argument is not looked at.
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
