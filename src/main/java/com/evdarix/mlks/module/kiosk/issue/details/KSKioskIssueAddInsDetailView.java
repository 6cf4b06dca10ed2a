/*
 * Shows a card with a header and a grid of add-in issues taken from a live Realm result list. The
 * constructor builds the header and a recycler whose inline adapter maps each issue to its most
 * relevant add-in and opens that add-in's content on tap. On each measure pass, onMeasure stacks
 * the header above the grid, derives the column count from the measured width, and fixes the
 * card's height to the stacked height plus one padding.
 */
package com.evdarix.mlks.module.kiosk.issue.details;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.ui.issue.KSIssueView;
import com.evdarix.mlks.core.utilities.model.KSIssue;
import com.evdarix.mlks.utils.KSActionsUtils;

import io.realm.RealmResults;

@SuppressLint("ViewConstructor")
public final class KSKioskIssueAddInsDetailView extends CardView {

    // ATTRIBUTES

    @NonNull public final KSConfiguration configuration;
    /**
     * Starts at one column and is reset on every measure pass, so the column count follows the
     * card's current width.
     */
    @NonNull public final GridLayoutManager layoutManager;
    @NonNull public final RecyclerView recyclerView;
    @NonNull public final TextView headerView;

    // CONSTRUCTOR

    public KSKioskIssueAddInsDetailView(@NonNull final KSRootActivity activity, @NonNull final RealmResults<KCIssue> issues) {

        super(activity);

        configuration = activity.getAppConfiguration();
        final int padding = configuration.themeDefaultPadding(activity);
        // Rounded half of the default padding, used above and below the header text; a padding of
        // 15 gives 7.5, which rounds to 8.
        final int halfPadding = Math.round((float) padding / 2);

        setCardElevation(10);

        headerView = new TextView(activity);
        headerView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        headerView.setPadding(padding, halfPadding, padding, halfPadding);
        headerView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        headerView.setText(R.string.ks_kiosk_front_issue_view_detail_action_addins);
        headerView.setTextSize(configuration.themeH2FontSize());
        headerView.setTextColor(configuration.themeH2Color());
        headerView.setTypeface(configuration.themeH2FontFace(activity));
        addView(headerView);

        layoutManager = new GridLayoutManager(activity, 1);

        recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new RecyclerView.Adapter() {
            @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
                final KSIssueView issueView = new KSIssueView(activity);
                issueView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.round(configuration.issueViewCellHeight(activity) * 0.8f)));
                return new KSIssueView.Holder(issueView);
            }
            // Reads the size live from the Realm results, so the grid has exactly one cell per
            // issue in the list.
            @Override public int getItemCount() { return issues.size(); }
            @Override public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
                final KSIssueView issueView = ((KSIssueView.Holder) holder).getIssueView();
                final KCIssue issue = issues.get(position);
                // A null entry is skipped, so the cell gets no issue and no click listener.
                if (issue != null) {
                    final KCIssue mostRelevantIssue = KSIssue.getMostRelevantAddin(activity.getKCContext(), issue);
                    issueView.setIssue(mostRelevantIssue);
                    issueView.setOnClickListener(new OnClickListener() {
                        @Override public void onClick(final View v) {
                            // getMostRelevantAddin may return null; a tap on such a cell then
                            // requests nothing.
                            if (mostRelevantIssue != null) KSActionsUtils.requestIssueContent(activity, mostRelevantIssue, new RequestContext(4));
                        }
                    });
                }
            }
            @Override public void onViewRecycled(final RecyclerView.ViewHolder holder) {
                // Lets the issue view run its own recycle step before the holder is bound to
                // another position.
                super.onViewRecycled(holder);
                ((KSIssueView.Holder) holder).getIssueView().recycle();
            }
        });
        addView(recyclerView);
    }

    // VIEW

    @Override public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        final Context context = getContext();
        final int padding = configuration.themeDefaultPadding(context);
        int elementY = 0;

        // Header
        headerView.measure(widthMeasureSpec, 0);
        // Writing the measured size into the layout params makes the later super.onMeasure pass
        // re-measure the child at that exact size.
        headerView.getLayoutParams().width = headerView.getMeasuredWidth();
        headerView.getLayoutParams().height = headerView.getMeasuredHeight();
        // Children are placed by setX/setY, which is why each one's Y offset is accumulated in
        // elementY.
        headerView.setX(0);
        headerView.setY(elementY);
        elementY += headerView.getMeasuredHeight();

        // Layout
        recyclerView.measure(widthMeasureSpec, 0);
        recyclerView.getLayoutParams().width = recyclerView.getMeasuredWidth();
        recyclerView.getLayoutParams().height = recyclerView.getMeasuredHeight();
        recyclerView.setX(0);
        recyclerView.setY(elementY);
        elementY += recyclerView.getMeasuredHeight();
        // The column width is the scaled cell width plus padding on both sides; for example, a
        // width of 1000, a cell width of 200 and a padding of 10 give 1000 / (160 + 20) ≈ 5.56,
        // which rounds to 6 columns.
        final int columnCount = Math.round((float) recyclerView.getMeasuredWidth() / (configuration.issueViewCellWidth(context) * 0.8f + (padding * 2)));
        // A width that rounds to zero columns is clamped to 1, because GridLayoutManager rejects a
        // span count below one.
        layoutManager.setSpanCount(columnCount < 1 ? 1 : columnCount);
        elementY += configuration.themeDefaultPadding(context);

        // The height is forced to the header plus the grid plus a bottom padding, whatever the
        // parent offered; the width spec passes through unchanged.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(elementY, MeasureSpec.EXACTLY));

    }

}
