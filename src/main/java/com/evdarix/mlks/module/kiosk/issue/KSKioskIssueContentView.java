/*
 * Builds the front view of one issue entirely in code: a blurred cover backdrop, the cover, issue
 * and title text, an action button, a consumable button, and a vertical details column below them.
 * The constructor creates and adds every child once and registers this view with the issue
 * tracker. The status callbacks then refresh the action button and the terms block. onMeasure
 * places each child by absolute X/Y, sets its size through its layout params, and derives this
 * view's own exact height. recycle releases the Glide background request and the cover view, and
 * the fragment calls it when its view is destroyed.
 */
package com.evdarix.mlks.module.kiosk.issue;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.model.KCConsumable;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.lib.mlkc.utilities.model.KCConsumableUtils;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.core.ui.form.KSButtonDefault;
import com.evdarix.mlks.core.ui.form.KSButtonPrimary;
import com.evdarix.mlks.core.ui.issue.KSCoverView;
import com.evdarix.mlks.core.utilities.issue.KSIssueTracker;
import com.evdarix.mlks.core.utilities.model.KSTerm;
import com.evdarix.mlks.module.kiosk.issue.details.KSKioskIssueAddInsDetailView;
import com.evdarix.mlks.module.kiosk.issue.details.KSKioskIssuePreviewAndSummaryView;
import com.evdarix.mlks.module.kiosk.issue.details.KSKioskIssueTermsDetailView;
import com.evdarix.mlks.utils.KSActionsUtils;
import com.evdarix.mlks.utils.Utils;

import io.realm.RealmResults;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.ColorFilterTransformation;

/**
 * The only constructor takes a KSRootActivity and a KCIssue, so this view cannot be inflated from
 * XML, which is why the lint check is suppressed.
 */
@SuppressLint("ViewConstructor")
public final class KSKioskIssueContentView extends FrameLayout implements KCIssue.ContextListener, KCIssueRelease.ContextListener {

    @NonNull
    public final static String logTag = KSKioskIssueContentView.class.getSimpleName();

    @NonNull
    public final KCIssue issue;

    @NonNull
    public final KSRootActivity rootActivity;

    @NonNull
    public final ImageView backgroundView;

    @NonNull
    public final KSCoverView coverView;

    @NonNull
    public final TextView issueTextView;

    @NonNull
    public final TextView titleTextView;

    @NonNull
    public final KSButtonPrimary actionButton;

    /**
     * Null when, at construction, the issue was already readable or had no displayable terms. It
     * is never created later, so updateTermsDetailViewVisibility can only show or hide a view that
     * already exists.
     */
    @Nullable
    public final KSKioskIssueTermsDetailView termsDetailView;

    @NonNull
    public final LinearLayout detailsLayout;

    @NonNull
    public final KSButtonPrimary consumableButton;

    public KSKioskIssueContentView(@NonNull KSRootActivity context, @NonNull final KCIssue issue) {
        super(context);
        rootActivity = context;
        final KSConfiguration appConfiguration = rootActivity.getAppConfiguration();
        // Read once here, so whether the sign-in button is shown is fixed for the life of this
        // view.
        KCMember mainAuthenticatedMember = KCMember.getMainAuthenticatedMember();
        KCContext kcContext = rootActivity.getKCContext();
        this.issue = issue;
        // Background image.
        backgroundView = new ImageView(context);
        backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backgroundView.setBackgroundColor(appConfiguration.kioskBlurredBackgroundPlaceHolderColor());
        // With blurring disabled, no image is loaded and the background keeps only the placeholder
        // color.
        if (appConfiguration.kioskEnableBlurredBackground()) {
            RequestOptions animationRequestOptions = new RequestOptions()
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            // Blurs the cover with radius 35 and sampling 7, then overlays translucent black
            // (alpha 68 of 255) to darken it behind the text. DiskCacheStrategy.ALL caches both
            // the source and the transformed result.
            RequestOptions requestOptions = animationRequestOptions.transforms(new BlurTransformation(35, 7), new ColorFilterTransformation(Color.argb(68, 0, 0, 0)));
            Glide.with(context).load(KCIssue.cover(issue)).apply(requestOptions).into(backgroundView);
        }
        addView(backgroundView);
        // Cover image.
        coverView = new KSCoverView(context, KSCoverView.TYPE_COVER);
        coverView.setIssue(issue);
        coverView.setBorder(0);
        coverView.getImageView().setBackgroundColor(Color.WHITE);
        coverView.setElevation(10);
        coverView.setGravity(Gravity.TOP | Gravity.RIGHT);
        addView(coverView);
        // Issue text.
        issueTextView = new TextView(context);
        issueTextView.setText((appConfiguration.frontIssueTextForIssue(issue)));
        issueTextView.setTextColor(appConfiguration.frontIssueColor());
        issueTextView.setTextSize(appConfiguration.frontIssueFontSize());
        issueTextView.setTypeface(appConfiguration.frontIssueFontFace(context));
        addView(issueTextView);
        // Title text.
        titleTextView = new TextView(context);
        // The title is reached through the parent version. If either the version or its title is
        // missing, the text stays empty but the styling below is still applied.
        final KCTitle mTitle = (
                issue.getParentVersion() != null
                        && issue.getParentVersion().getParentTitle() != null
        ) ? issue.getParentVersion().getParentTitle() : null;
        if (mTitle != null) {
            titleTextView.setText((appConfiguration.frontIssueTitleTextForTitle(mTitle)));
        }
        titleTextView.setTextColor(appConfiguration.frontIssueTitleColor());
        titleTextView.setTextSize(appConfiguration.frontIssueTitleFontSize(context));
        titleTextView.setTypeface(appConfiguration.frontIssueTitleFontFace());
        titleTextView.setMaxLines(2);
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        addView(titleTextView);
        // CTA
        actionButton = new KSButtonPrimary(context);
        Utils.updateActionButtonText(appConfiguration, kcContext, issue, this.actionButton);
        Utils.updateActionButtonVisibility(appConfiguration, issue, this.actionButton);
        addView(actionButton);
        // The list is captured by the click listener, so the button uses the consumables valid at
        // construction time and always the first one. Whether the button is shown is decided later
        // in onMeasure.
        List<KCConsumable> consumables = KCConsumableUtils.getValidConsumableForIssue();
        consumableButton = new KSButtonPrimary(context);
        consumableButton.setText(R.string.ks_core_consumable_use);
        consumableButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Utils.showConsumableStartUseMessage(context, issue, consumables.get(0));
            }
        });
        addView(consumableButton);
        // Events
        for (View view : new View[]{actionButton, coverView}) {
            view.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    KSActionsUtils.requestIssueContent(context, issue, RequestContext.none());
                }
            });
        }
        // Details layout.
        detailsLayout = new LinearLayout(context);
        detailsLayout.setOrientation(LinearLayout.VERTICAL);
        // Dividers appear only between children, not before the first or after the last. The
        // transparent drawable reports the theme spacing as its height, so each divider acts as a
        // vertical gap.
        detailsLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        detailsLayout.setDividerDrawable(new ColorDrawable(Color.TRANSPARENT) {

            @Override
            public int getIntrinsicHeight() {
                return appConfiguration.themeDefaultSpacing(context);
            }

            @Override
            public int getIntrinsicWidth() {
                return 1;
            }
        });
        addView(detailsLayout);
        // Details layout content.
        detailsLayout.addView(new KSKioskIssuePreviewAndSummaryView(context, issue));
        // Member not authenticated but perhaps needed to purchase/subscribe/read issue.
        if (appConfiguration.memberEnableAuthentication() && mainAuthenticatedMember == null) {
            KSButtonDefault signInButton = new KSButtonDefault(context);
            signInButton.setText(R.string.ks_kiosk_front_issue_view_signin_button_text);
            signInButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    Utils.displayAccountModule(context, false);
                }
            });
            detailsLayout.addView(signInButton);
        }
        // Member has not sufficient rights to read the issue, give information about subscription.
        if (!this.issue.getHasRight() && KSTerm.getDisplayableTermsForIssue(this.issue).size() > 0) {
            KSKioskIssueTermsDetailView mTermsDetailView = new KSKioskIssueTermsDetailView(context, this.issue);
            termsDetailView = mTermsDetailView;
            mTermsDetailView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            detailsLayout.addView(mTermsDetailView);
        } else {
            termsDetailView = null;
        }
        // Track issue(s) changes originate by the KC lib.
        KSIssueTracker.getInstance(kcContext).addWeakListener(this.issue, KCIssue.getDefaultRelease(kcContext, this.issue), this);
        // Display add-ins matching current issue.
        RealmResults<KCIssue> addIns = KCIssue.getAddIns(issue);
        // The add-ins block is added only when at least one add-in exists, and it is placed after
        // the terms view.
        if (addIns.size() > 0) {
            detailsLayout.addView(new KSKioskIssueAddInsDetailView(context, addIns));
        }
        // Send a new Kiosk ready on front issue view event.
        Map<String, Object> eventData = new HashMap<>(1);
        eventData.put("issue", this.issue);
        context.getKSEvents().onNext(new KSEvent(KSEvent.Event.KIOSK_PRESENT_ISSUE, eventData));
    }

    @Override
    public void contextDidChangeStatusOfIssue(KCIssue issue, KCIssue.Status status) {
        Utils.updateActionButtonText(rootActivity.getAppConfiguration(), rootActivity.getKCContext(), this.issue, this.actionButton);
        Utils.updateActionButtonVisibility(rootActivity.getAppConfiguration(), this.issue, this.actionButton);
        updateTermsDetailViewVisibility();
    }

    @Override
    public void contextDidChangeStatusOfIssueRelease(KCIssue issue, KCIssueRelease release, KCIssueRelease.Status status) {
        Utils.updateActionButtonText(rootActivity.getAppConfiguration(), rootActivity.getKCContext(), this.issue, this.actionButton);
        Utils.updateActionButtonVisibility(rootActivity.getAppConfiguration(), this.issue, this.actionButton);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Space we get from parent.
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        KSConfiguration appConfiguration = rootActivity.getAppConfiguration();
        int padding = appConfiguration.themeDefaultPadding(rootActivity);
        int spacing = appConfiguration.themeDefaultSpacing(rootActivity);
        // Converts 170 dp, or 250 dp on large screens, to pixels. For example, 170 dp at density 3
        // gives a background height of 510 px.
        int backgroundHeight = Math.round(1f * (Utils.isLargeScreen(rootActivity) ? 250 : 170) * getResources().getDisplayMetrics().density);
        backgroundView.setX(0);
        backgroundView.setY(0);
        backgroundView.getLayoutParams().width = parentWidth;
        backgroundView.getLayoutParams().height = backgroundHeight;
        // Ensures cover image aspect ratio and his background won't overlap 'issueTextView' & 'titleView'.
        int coverWidth = Math.min(Math.round((parentWidth / 2.f) - padding - spacing), Math.round((backgroundHeight * 1.8f) / 1.3f));
        // The cover's right edge sits one spacing left of the centre line. In the example, X = 540
        // - 468 - 24 = 48, and the height is round(468 × 1.3) = 608.
        coverView.setX(Math.round((parentWidth / 2.f) - coverWidth) - spacing);
        coverView.setY(padding);
        coverView.getLayoutParams().width = coverWidth;
        coverView.getLayoutParams().height = Math.round(coverWidth * 1.3f);
        // 'issueTextView' and 'titleView' share margin & width.
        int margin = parentWidth / 2 + spacing;
        int width = parentWidth - margin - padding;
        // Compute heights.
        int totalHeight = (backgroundHeight - padding);
        // Compute issue text view params.
        issueTextView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // A raw 0 spec means UNSPECIFIED, so the text takes its natural wrapped height for the
        // exact column width.
        issueTextView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);
        issueTextView.setX(margin);
        issueTextView.setY(totalHeight - issueTextView.getMeasuredHeight());
        issueTextView.getLayoutParams().width = width;
        totalHeight -= issueTextView.getMeasuredHeight();
        // Compute title view params.
        titleTextView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        titleTextView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);
        titleTextView.setX(margin);
        titleTextView.setY(totalHeight - titleTextView.getMeasuredHeight());
        titleTextView.getLayoutParams().width = width;
        // Compute button width which should not overlap the cover.
        int buttonMatchWidth = Math.round(parentWidth - margin - coverView.getX());
        int buttonMeasuredWidth = MeasureSpec.makeMeasureSpec(buttonMatchWidth, MeasureSpec.EXACTLY);
        // The buttons start one spacing below the background, independently of the text stack
        // above.
        totalHeight = backgroundHeight + spacing;
        if (actionButton.getVisibility() == VISIBLE) {
            actionButton.measure(buttonMeasuredWidth, 0);
            actionButton.setX(margin);
            actionButton.setY(totalHeight);
            actionButton.getLayoutParams().width = actionButton.getMeasuredWidth();
            actionButton.getLayoutParams().height = actionButton.getMeasuredHeight();
            totalHeight = totalHeight + actionButton.getLayoutParams().height + spacing;
        }
        // The consumable button's visibility is decided on every measure pass, not at
        // construction.
        if (Utils.shouldConsumableButtonDisplay(appConfiguration, this.issue)) {
            consumableButton.setVisibility(VISIBLE);
        } else {
            consumableButton.setVisibility(GONE);
        }
        if (consumableButton.getVisibility() == VISIBLE) {
            consumableButton.measure(buttonMeasuredWidth, 0);
            consumableButton.setX(margin);
            consumableButton.setY(totalHeight);
            consumableButton.getLayoutParams().width = consumableButton.getMeasuredWidth();
            consumableButton.getLayoutParams().height = consumableButton.getMeasuredHeight();
            totalHeight = totalHeight + consumableButton.getLayoutParams().height;
        }
        // Details layout.
        totalHeight = Math.max(Math.round(coverView.getY() + coverView.getLayoutParams().height), totalHeight);
        totalHeight += padding;
        // The column is centred with the cover's X as both side insets. In the example, the width
        // is 1080 - 96 = 984 at X = 48.
        int detailsWidth = Math.round(parentWidth - (2 * coverView.getX()));
        detailsLayout.setX((parentWidth - detailsWidth) / 2);
        detailsLayout.setY(totalHeight);
        detailsLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        detailsLayout.measure(ViewGroup.MeasureSpec.makeMeasureSpec(detailsWidth, MeasureSpec.EXACTLY), 0);
        detailsLayout.getLayoutParams().width = detailsWidth;
        totalHeight += detailsLayout.getMeasuredHeight();
        // Our final height which is equals to the last view max y + some padding.
        totalHeight += padding;
        // Measure this view.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY));
    }

    public void recycle() {
        if (rootActivity != null) {
            // Glide.with on an Activity can throw, for example once the activity is destroyed. The
            // exception is only logged, so the cover is still recycled afterwards.
            try {
                Glide.with((Activity) rootActivity).clear(backgroundView);
            } catch (Exception exception) {
                Log.e(logTag, "exception clearing background view " + exception.getMessage());
            }
        }
        coverView.recycle();
    }

    /**
     * This only toggles an existing terms view between VISIBLE and GONE; it never adds one that
     * was not created in the constructor.
     */
    public void updateTermsDetailViewVisibility() {
        if (termsDetailView != null) {
            if (!this.issue.getHasRight() && KSTerm.getDisplayableTermsForIssue(this.issue).size() > 0) {
                termsDetailView.setVisibility(VISIBLE);
            } else {
                termsDetailView.setVisibility(GONE);
            }
        }
    }

}
