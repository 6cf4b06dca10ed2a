/*
 * Lays out up to two side-by-side buttons for an issue: one that opens its summary and one that
 * opens its preview issue. The summary button stays hidden until the issue has articles; when it
 * has none, a remote summary fetch is queued, and a Realm change listener, registered only while
 * the view is attached, reveals the button once articles appear. The preview button registers
 * downloadListener with the issue tracker; progress callbacks store byte counts in totalBytes and
 * downloadedBytes, which the button's onDraw turns into an overlay, and a finished install
 * requests the preview content. onMeasure splits the width evenly only when both buttons are
 * shown.
 */
package com.evdarix.mlks.module.kiosk.issue.details;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.operations.standard.KCDownloadIssueReleaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteSummaryOperation;
import com.evdarix.lib.mlkc.operations.standard.KCInstallIssueReleaseOperation;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.core.ui.form.KSButtonDefault;
import com.evdarix.mlks.core.utilities.issue.KSIssueTracker;
import com.evdarix.mlks.utils.KSActionsUtils;
import com.evdarix.mlks.utils.Utils;

import io.realm.RealmChangeListener;

import javax.annotation.ParametersAreNonnullByDefault;

@SuppressLint("ViewConstructor")
public final class KSKioskIssuePreviewAndSummaryView extends FrameLayout {

    // ATTRIBUTES

    @SuppressWarnings("unused") public static final String TAG = KSKioskIssuePreviewAndSummaryView.class.getSimpleName();

    /**
     * The issue whose summary is offered; change listeners are attached to it while the view is in
     * a window.
     */
    @NonNull public final KCIssue issue;

    /**
     * The preview linked to the issue, or null when it has none; in that case no preview button is
     * created.
     */
    @Nullable public final KCIssue previewIssue;

    // Related objects
    public final KSRootActivity activity;

    // Views
    @Nullable public final KSButtonDefault summaryButton;
    @Nullable public final KSButtonDefault previewButton;

    // Other variables
    @NonNull public final Paint paint = new Paint();
    /**
     * Added in onAttachedToWindow and removed in onDetachedFromWindow, so it only fires while the
     * view is attached.
     */
    @NonNull private final RealmChangeListener<KCIssue> issueChangeListener;
    /**
     * Zero means no download has started and no overlay is drawn; together with downloadedBytes,
     * it is written only by downloadListener.
     */
    public long totalBytes = 0;
    public long downloadedBytes = 0;

    // CONSTRUCTOR

    public KSKioskIssuePreviewAndSummaryView(@NonNull final KSRootActivity activity, @NonNull final KCIssue issue) {

        super(activity);
        this.activity = activity;
        this.issue     = issue;

        // Fires while the view is attached when the stored issue changes, for example after the
        // remote summary fetch below fills in articles, and reveals the summary button then.
        issueChangeListener = new RealmChangeListener<KCIssue>() {
            @Override
            public void onChange(@ParametersAreNonnullByDefault final KCIssue syncedIssue) {

                // Show the summary button when there are some articles
                if (summaryButton != null && syncedIssue.getNumberOfArticles() != 0) summaryButton.setVisibility(VISIBLE);

            }
        };

        // Create summary button if enabled
        final KSConfiguration configuration = activity.getAppConfiguration();
        // The application context is used only to resolve theme colors, for the button icons and
        // the progress overlay.
        final Context context = activity.getApplicationContext();

        if (configuration.kioskEnableSummaryForIssue(issue)) {
            summaryButton = new KSButtonDefault(activity);
            summaryButton.setText(R.string.ks_kiosk_front_issue_view_summary_button_title);
            summaryButton.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(activity, R.drawable.ic_list_24dp, configuration.themePrimaryButtonBackgroundColor(context)), null, null, null);
            // Starts hidden; it is shown either immediately below when the issue already has
            // articles, or later by issueChangeListener.
            summaryButton.setVisibility(GONE);
            summaryButton.setOnClickListener(new OnClickListener() {
                @Override public void onClick(final View v) {

                    // Open the summary page
                    activity.pushFragmentToBackStack(KSKioskIssueSummaryFragment.newInstance(KSKioskIssuePreviewAndSummaryView.this.issue.getMid(), null));

                    // Send the event
                    activity.getKSEvents().onNext(new KSEvent(KSEvent.Event.TITLE_ON_CLICK_SUMMARY, null));

                }
            });
            addView(summaryButton);

            if (issue.getNumberOfArticles() == 0) {
                // The fetch result is not handled here; it reaches the view only through the Realm
                // change listener once the stored issue is updated.
                final KCFetchRemoteSummaryOperation operation = new KCFetchRemoteSummaryOperation(activity.getKC().context());
                operation.setIssueObjectId(issue.getObjectId());
                activity.getKC().context().enqueueOperation(operation);
            } else {
                summaryButton.setVisibility(VISIBLE);
            }
        } else summaryButton = null;

        // Create preview button if enabled
        previewIssue = KCIssue.getPreview(issue);
        if (configuration.kioskEnablePreviewForIssue(issue) && previewIssue != null) {
            final KCContext kcContext = activity.getKCContext();
            previewButton = new KSButtonDefault(activity) {
                @Override
                public void onDraw(@NonNull final Canvas canvas) {
                    super.onDraw(canvas);
                    if (totalBytes != 0) {
                        paint.setColor(configuration.themePrimaryButtonBackgroundColor(context));
                        paint.setAlpha(90);
                        // The overlay covers the part not yet downloaded, from the progress point
                        // to the right edge. For example, 30 of 100 bytes on a 200-pixel canvas
                        // gives a left edge of 30 * 200 / 100 = 60. The multiplication happens in
                        // long before the division, so small fractions are not truncated to zero.
                        canvas.drawRect(
                            Math.round(downloadedBytes * canvas.getWidth() / totalBytes),
                            0,
                                    canvas.getWidth(),
                                    canvas.getHeight(),
                            paint);
                    }
                }
            };
            previewButton.setText(R.string.ks_kiosk_front_issue_view_preview_button_title);
            previewButton.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(activity, R.drawable.ic_visibility_24dp, configuration.themePrimaryButtonBackgroundColor(context)), null, null, null);
            previewButton.setOnClickListener(new OnClickListener() {
                @Override public void onClick(final View v) {

                    // The release is looked up at click time, so the current download status is
                    // checked.
                    final KCIssueRelease previewIssueRelease = KCIssue.getDefaultRelease(kcContext, previewIssue);

                    // Request the content only if the preview is not being downloaded
                    if (previewIssueRelease == null || KCIssueRelease.getStatus(previewIssueRelease) != KCIssueRelease.Status.DOWNLOADING)
                        KSActionsUtils.requestIssueContent(activity, previewIssue, RequestContext.none());

                    // Send the event
                    activity.getKSEvents().onNext(new KSEvent(KSEvent.Event.TITLE_ON_CLICK_PREVIEW, null));

                }
            });
            addView(previewButton);
            // downloadListener is already set here: field initializers run after super() and
            // before the constructor body, even though the field is declared further down. The
            // view holds the listener in a field, so it stays reachable for as long as the view.
            // The default release is looked up once, at construction.
            KSIssueTracker.getInstance(kcContext).addWeakListener(previewIssue, KCIssue.getDefaultRelease(kcContext, previewIssue), downloadListener);
        } else previewButton = null;

    }

    // VIEW

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with removal in onDetachedFromWindow, so a detached view does not keep receiving
        // Realm updates.
        issue.addChangeListener(issueChangeListener);
        // Catches up with changes made while the view was not attached.
        issueChangeListener.onChange(issue);
    }

    @Override protected void onDetachedFromWindow() {
        issue.removeChangeListener(issueChangeListener);
        super.onDetachedFromWindow();
    }

    @Override public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // The gap between the two buttons, used both to split the width and to offset the preview
        // button.
        final int buttonSpacing = this.activity.getAppConfiguration().themeDefaultSpacing(this.getContext());
        int childWidthMeasureSpec = widthMeasureSpec;

        // Get the width the buttons should use when both are visible
        if (summaryButton != null && summaryButton.getVisibility() != GONE && previewButton != null) {
            // With both buttons shown, each gets half of what remains after the gap; for example,
            // a width of 500 and spacing of 20 give 240 pixels each. Otherwise the single button
            // keeps the parent's width spec.
            childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round((width - buttonSpacing) / 2f), MeasureSpec.EXACTLY);
        }

        // Summary Button
        if (summaryButton != null && summaryButton.getVisibility() != GONE) {
            // A height spec of 0 is UNSPECIFIED, so the button takes its natural height.
            summaryButton.measure(childWidthMeasureSpec, 0);
            // Copying the measured size into the layout params makes super.onMeasure re-measure
            // the button at that exact size.
            summaryButton.getLayoutParams().width = summaryButton.getMeasuredWidth();
            summaryButton.getLayoutParams().height = summaryButton.getMeasuredHeight();
            summaryButton.setX(0);
            summaryButton.setY(0);
        }

        // Preview Button
        if (previewButton != null) {
            previewButton.measure(childWidthMeasureSpec, 0);
            previewButton.getLayoutParams().width = previewButton.getMeasuredWidth();
            previewButton.getLayoutParams().height = previewButton.getMeasuredHeight();
            // With the example above, the preview button starts at 240 + 20 = 260 pixels.
            if (summaryButton != null && summaryButton.getVisibility() != GONE) previewButton.setX(summaryButton.getMeasuredWidth() + buttonSpacing);
            else previewButton.setX(0);
            previewButton.setY(0);
        }

        // The frame's own size comes from FrameLayout using the original specs, after the child
        // layout params were adjusted above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    // LISTENERS

    @NonNull public final IssueReleaseListener downloadListener = new IssueReleaseListener() {

        @Override
        public void contextWillStartDownloadingIssueRelease(@NonNull final KCDownloadIssueReleaseOperation operation, @Nullable final KCIssue issue, @Nullable final KCIssueRelease issueRelease, @NonNull final RequestContext requestContext) {
            // Setting totalBytes to at least 1 turns the overlay on before any progress arrives;
            // with downloadedBytes still 0, it covers the whole button.
            KSKioskIssuePreviewAndSummaryView.this.totalBytes = Math.max(KSKioskIssuePreviewAndSummaryView.this.totalBytes, 1);
            if (previewButton != null) previewButton.invalidate();
        }

        @Override
        public void contextDidProgressDownloadingIssueRelease(@NonNull final KCDownloadIssueReleaseOperation operation, @Nullable final KCIssue issue, @Nullable final KCIssueRelease issueRelease, final long downloadedBytes, final long totalBytes, @NonNull final RequestContext requestContext) {
            KSKioskIssuePreviewAndSummaryView.this.downloadedBytes = downloadedBytes;
            // Both counts come straight from the operation and are drawn on the next onDraw
            // triggered by invalidate.
            KSKioskIssuePreviewAndSummaryView.this.totalBytes = totalBytes;
            if (previewButton != null) previewButton.invalidate();
        }

        // Finishing, failing or pausing a download leaves the stored byte counts and the overlay
        // as they are.
        @Override public void contextDidFinishDownloadingIssueRelease(@NonNull final KCDownloadIssueReleaseOperation operation, @Nullable final KCIssue issue, @Nullable final KCIssueRelease issueRelease, @NonNull final RequestContext requestContext) {}
        @Override public void contextDidFailToDownloadIssueRelease(@NonNull final KCDownloadIssueReleaseOperation operation, @Nullable final KCIssue issue, @Nullable final KCIssueRelease issueRelease, @NonNull final RequestContext requestContext) {}
        @Override public void contextDidPauseDownloadingIssueRelease(@NonNull final KCDownloadIssueReleaseOperation operation, @Nullable final KCIssue issue, @Nullable final KCIssueRelease issueRelease, @NonNull final RequestContext requestContext) {}

        @Override public void contextWillStartInstallingIssueRelease(@NonNull final KCInstallIssueReleaseOperation operation, @Nullable final KCIssue issue, @Nullable final KCIssueRelease issueRelease, @NonNull final RequestContext requestContext) {}

        @Override
        public void contextDidFinishInstallingIssueRelease(@NonNull final KCInstallIssueReleaseOperation operation, @Nullable final KCIssue issue, @Nullable final KCIssueRelease issueRelease, @NonNull final RequestContext requestContext) {

            // Request the issue content so the reader can start
            if (previewIssue != null) {
                // Once the preview release is installed, its content is requested so the reader
                // can open it without another tap.
                KSActionsUtils.requestIssueContent(activity, previewIssue, RequestContext.none());
            }

        }

        @Override public void contextDidFailToInstallIssueRelease(@NonNull final KCInstallIssueReleaseOperation operation, @Nullable final KCIssue issue, @Nullable final KCIssueRelease issueRelease, @NonNull final RequestContext requestContext) {}

    };

    /**
     * Combines the download and install listener interfaces, so one object can receive both kinds
     * of events from the tracker.
     */
    public abstract static class IssueReleaseListener implements KCDownloadIssueReleaseOperation.ContextListener, KCInstallIssueReleaseOperation.ContextListener {}

}
