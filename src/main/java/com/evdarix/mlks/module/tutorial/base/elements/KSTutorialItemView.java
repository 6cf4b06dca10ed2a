/*
 * Builds one horizontal tutorial row from a KSTutorialItem: a square icon of ICON_SIZE dp on the
 * left and the item's text on the right, taking the rest of the width. The icon is the item's
 * drawable or a numbered round badge made by createBadge. KSTutorialScreenView also calls
 * createBadge, so the numbers laid over a screenshot look the same as the numbers in the rows.
 * Colours, font size and spacing come from the activity's KSConfiguration.
 */
package com.evdarix.mlks.module.tutorial.base.elements;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;

/**
 * A tutorial item: its picture or badge on the left, its text on the right.
 */
@SuppressLint("ViewConstructor")
public class KSTutorialItemView extends LinearLayout {

    /**
     * Side of the pictures and badges, in dp.
     */
    public static final int ICON_SIZE = 32;

    public KSTutorialItemView(@NonNull KSRootActivity activity, @NonNull KSTutorialItem item) {
        super(activity);
        final KSConfiguration configuration = activity.getAppConfiguration();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // Converts dp to pixels with the screen density. For example, 32 dp at density 2.0 gives
        // 64 px and at density 1.5 gives 48 px.
        final int size = Math.round(ICON_SIZE * getResources().getDisplayMetrics().density);
        final View icon;
        if (item.isImage) {
            ImageView imageView = new ImageView(activity);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageResource(item.imageId);
            icon = imageView;
        } else {
            // In this case imageId holds the badge number, not a resource id.
            icon = createBadge(activity, item.imageId);
        }
        // Both kinds of icon get the same fixed square size, so text rows line up whether their
        // icon is a picture or a badge.
        addView(icon, new LayoutParams(size, size));

        TextView textView = new TextView(activity);
        textView.setText(item.text);
        textView.setTextColor(configuration.tutorialTextColor());
        textView.setTextSize(configuration.themeH2FontSize());
        // A width of 0 with weight 1 makes the text fill whatever width the icon and margin leave,
        // and wrap inside it.
        LayoutParams textParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        textParams.leftMargin = configuration.themeDefaultSpacing(activity);
        addView(textView, textParams);
    }

    /**
     * A round badge in the tutorial tint showing the number.
     */
    @NonNull
    public static TextView createBadge(@NonNull KSRootActivity activity, int number) {
        // The badge sets no size of its own. Each caller gives it square layout params, so the
        // oval background is drawn as a circle.
        TextView badge = new TextView(activity);
        badge.setText(String.valueOf(number));
        badge.setGravity(Gravity.CENTER);
        badge.setTextColor(Color.WHITE);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(activity.getAppConfiguration().tutorialTintColor(activity));
        // The white ring is 2 dp wide. At density 3.0 this rounds to 6 px.
        background.setStroke(Math.round(2 * activity.getResources().getDisplayMetrics().density), Color.WHITE);
        badge.setBackground(background);
        return badge;
    }
}
