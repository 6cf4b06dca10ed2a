/*
 * Builds a scrollable tutorial page that shows a screenshot with badges, a title, a subtitle and a
 * vertical list of tutorial items, placing all four by hand inside one FrameLayout. The
 * constructor decides once whether to use the wide layout and creates the child views. The frame's
 * onMeasure then sizes each child, writes those sizes into its layout params and positions it with
 * setX and setY, either side by side or stacked. Subclasses pass content to the constructor, then
 * call the badge and item methods, which forward to the screen view or append to the item list.
 */
package com.evdarix.mlks.module.tutorial.pages;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.mlks.Constants;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.module.tutorial.base.elements.KSTutorialItem;
import com.evdarix.mlks.module.tutorial.base.elements.KSTutorialItemView;
import com.evdarix.mlks.module.tutorial.base.elements.KSTutorialScreenView;
import com.evdarix.mlks.utils.Utils;

import java.util.List;

public abstract class KSTutorialBaseBadgedView extends ScrollView {

    @NonNull
    private final KSRootActivity activity;

    /**
     * Read from inside the frame's onMeasure, which runs in a layout pass after the constructor
     * has assigned this and the other child fields.
     */
    @NonNull
    private final KSTutorialScreenView screenView;

    @NonNull
    private final TextView titleView;

    @NonNull
    private final TextView subtitleView;

    @NonNull
    private final LinearLayout itemsContainer;

    public KSTutorialBaseBadgedView(@NonNull KSRootActivity activity,
                                    @Nullable String title, @Nullable String subtitle,
                                    @DrawableRes int imageId, @NonNull List<KSTutorialItem> contents) {
        super(activity);
        this.activity = activity;
        final KSConfiguration appConfiguration = this.activity.getAppConfiguration();
        // Fixed for the life of this view: wide on large screens or whenever the device is not in
        // portrait, so a large screen in portrait also gets the side-by-side layout.
        final boolean useWideLayout = (Utils.isLargeScreen(activity) || !Utils.isPortrait(activity));

        final FrameLayout layoutView = new FrameLayout(activity) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

                final int defaultPadding = appConfiguration.themeDefaultPadding(activity);
                final int defaultSpacing = appConfiguration.themeDefaultSpacing(activity);
                final int screenWidth = MeasureSpec.getSize(widthMeasureSpec);
                final float scale = getResources().getDisplayMetrics().density;

                int widthSpec;
                if (useWideLayout) {
                    // The wide layout gives each column half the width minus three paddings (left
                    // edge, gap, right edge); e.g. screenWidth 1200 and padding 20 give 600 - 60 =
                    // 540, while the stacked branch gives 1200 - 40 = 1160.
                    widthSpec = MeasureSpec.makeMeasureSpec(Math.round(screenWidth / 2) - (defaultPadding * 3), MeasureSpec.EXACTLY);
                }else{
                    widthSpec = MeasureSpec.makeMeasureSpec(screenWidth - (defaultPadding * 2), MeasureSpec.EXACTLY);
                }
                // The screenshot height is fixed at 500 dp when wide or 250 dp when stacked,
                // scaled by density, so at density 2 it is 1000 or 500 px.
                screenView.measure(widthSpec, MeasureSpec.makeMeasureSpec(Math.round((useWideLayout ? 500 : 250) * scale), MeasureSpec.EXACTLY));
                // Copying the measured sizes into the layout params makes the later
                // super.onMeasure measure each child at exactly this size.
                screenView.getLayoutParams().width = screenView.getMeasuredWidth();
                screenView.getLayoutParams().height = screenView.getMeasuredHeight();
                // A height spec of 0 is UNSPECIFIED mode, so the text and the item list take their
                // natural height for the given width.
                titleView.measure(widthSpec, 0);
                titleView.getLayoutParams().width = titleView.getMeasuredWidth();
                titleView.getLayoutParams().height = titleView.getMeasuredHeight();
                subtitleView.measure(widthSpec, 0);
                subtitleView.getLayoutParams().width = subtitleView.getMeasuredWidth();
                subtitleView.getLayoutParams().height = subtitleView.getMeasuredHeight();
                itemsContainer.measure(widthSpec, 0);
                itemsContainer.getLayoutParams().width = itemsContainer.getMeasuredWidth();
                itemsContainer.getLayoutParams().height = itemsContainer.getMeasuredHeight();

                int height;
                if (useWideLayout) {
                    int leftWidgetsHeight = titleView.getMeasuredHeight() + subtitleView.getMeasuredHeight() + defaultSpacing + itemsContainer.getMeasuredHeight();
                    // getMeasuredHeight here is the frame's height from the previous pass (0 on
                    // the first), so the computed height never drops below it.
                    height = Math.max(getMeasuredHeight(), Math.max(screenView.getMeasuredHeight(), leftWidgetsHeight));

                    screenView.setX(defaultPadding);
                    // Centres the screenshot vertically; e.g. height 1000 and screenshot 500 give
                    // y 250.
                    screenView.setY(Math.round((height - screenView.getMeasuredHeight()) / 2));

                    // Title, subtitle, spacing and items are centred as one block beside the
                    // screenshot; the int difference is halved before becoming a float, e.g. (1000
                    // - 601) / 2 = 199.
                    float leftY = (height - leftWidgetsHeight) / 2;
                    float leftX = screenView.getX() + screenView.getMeasuredWidth() + defaultPadding;
                    titleView.setX(leftX);
                    titleView.setY(leftY);
                    leftY += titleView.getMeasuredHeight();
                    subtitleView.setX(leftX);
                    subtitleView.setY(leftY);
                    leftY += subtitleView.getMeasuredHeight() + defaultSpacing;
                    itemsContainer.setX(leftX);
                    itemsContainer.setY(leftY);
                }else{
                    // Four spacings: one above the title and one between each pair of the four
                    // stacked views, none below the last. With spacing 10 and heights 50, 40, 500
                    // and 300 this gives 930, and y values 10, 70, 120 and 630.
                    height = Math.max(getMeasuredHeight(), (defaultSpacing * 4) + titleView.getMeasuredHeight() + subtitleView.getMeasuredHeight() + screenView.getMeasuredHeight() + itemsContainer.getMeasuredHeight());
                    int offsetY = defaultSpacing;
                    titleView.setX(defaultPadding);
                    titleView.setY(offsetY);
                    offsetY += titleView.getMeasuredHeight() + defaultSpacing;
                    subtitleView.setX(defaultPadding);
                    subtitleView.setY(offsetY);
                    offsetY += subtitleView.getMeasuredHeight() + defaultSpacing;
                    screenView.setX(defaultPadding);
                    screenView.setY(offsetY);
                    offsetY += screenView.getMeasuredHeight() + defaultSpacing;
                    itemsContainer.setX(defaultPadding);
                    itemsContainer.setY(offsetY);
                }


                // Forces the frame to the computed height, so the enclosing ScrollView can scroll
                // when the content is taller than the viewport.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        };
        addView(layoutView);

        screenView = new KSTutorialScreenView(activity, imageId);
        layoutView.addView(screenView);

        this.titleView = new TextView(activity);
        // Text is centred only in the stacked layout; in the wide layout it keeps the default
        // start alignment next to the screenshot.
        if(!useWideLayout) {
            titleView.setGravity(Gravity.CENTER);
        }
        this.titleView.setText(title);
        this.titleView.setTextSize(Constants.TUTORIAL_TITLE_FONT_SIZE_SP);
        this.titleView.setTypeface(appConfiguration.themeH1FontFace(activity), Typeface.BOLD);
        this.titleView.setTextColor(appConfiguration.tutorialTextColor());
        layoutView.addView(titleView);

        this.subtitleView = new TextView(activity);
        if(!useWideLayout) {
            subtitleView.setGravity(Gravity.CENTER);
        }
        this.subtitleView.setText(subtitle);
        this.subtitleView.setTextSize(appConfiguration.themeH2FontSize());
        this.subtitleView.setTypeface(appConfiguration.themeH2FontFace(activity));
        this.subtitleView.setTextColor(appConfiguration.tutorialTextColor());
        layoutView.addView(subtitleView);

        // Transparent spacer whose intrinsic height LinearLayout uses as the gap, so items sit 8
        // dp apart; with SHOW_DIVIDER_MIDDLE there is no gap before the first or after the last
        // item.
        ColorDrawable dividerDrawable = new ColorDrawable(Color.TRANSPARENT) {
            @Override
            public int getIntrinsicWidth() {
                return 1;
            }

            @Override
            public int getIntrinsicHeight() {
                return Math.round(8 * getResources().getDisplayMetrics().density);
            }
        };
        this.itemsContainer = new LinearLayout(activity);
        this.itemsContainer.setOrientation(LinearLayout.VERTICAL);
        this.itemsContainer.setDividerDrawable(dividerDrawable);
        this.itemsContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        // One item view per entry, in list order; an empty list leaves the container with no
        // children.
        for(KSTutorialItem item : contents) {
            this.itemsContainer.addView(new KSTutorialItemView(this.activity, item));
        }
        layoutView.addView(this.itemsContainer);
    }

    /**
     * The badge is placed by the screen view; the coordinates are passed through unchanged.
     */
    public void addBadge(int badgeId, float x, float y) {
        this.screenView.addBadge(badgeId, x, y);
    }

    public void addBadgeWithImage(@DrawableRes int imageId, float x, float y) {
        // Defaults the badge scale to 1.
        this.addBadgeWithImage(imageId, x, y, 1.f);
    }

    public void addItem(@NonNull KSTutorialItem item) {
        // New items go below the existing ones; adding the view requests a new layout, so the next
        // measure pass includes it in the height.
        this.itemsContainer.addView(new KSTutorialItemView(this.activity, item));
    }

    public void addBadgeWithImage(@DrawableRes int imageId, float x, float y, float scale) {
        this.screenView.addBadgeWithImage(imageId, x, y, scale);
    }
}
