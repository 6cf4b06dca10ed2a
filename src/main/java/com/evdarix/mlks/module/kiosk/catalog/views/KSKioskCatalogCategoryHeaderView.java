/*
 * Lays out a horizontal row. A single-line title takes the free width and ends in an ellipsis, and
 * a "view all" text button sits at the end. Fonts, sizes, colors and spacing all come from the
 * root activity's configuration. setCategory only recolors the title, and setTitle sets its text.
 * The button has no click action here; callers attach one through getButtonViewAll.
 */
package com.evdarix.mlks.module.kiosk.catalog.views;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;

/**
 * Header of a catalog row: the row's name, and a "view all" button the row wires up.
 */
@SuppressLint("ViewConstructor")
public final class KSKioskCatalogCategoryHeaderView extends LinearLayout
{
    /**
     * Kept so setCategory can read the configuration again for the category's color.
     */
    private final @NonNull KSRootActivity rootActivity;
    private final @NonNull TextView titleView;
    private final @NonNull TextView buttonViewAll;

    public KSKioskCatalogCategoryHeaderView(final @NonNull KSRootActivity rootActivity)
    {
        super(rootActivity);
        this.rootActivity = rootActivity;

        final KSConfiguration configuration = rootActivity.getAppConfiguration();

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        titleView = new TextView(rootActivity);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTypeface(configuration.themeH2FontFace(rootActivity));
        titleView.setTextSize(configuration.categoryHeaderTitleFontSize());
        // A null category gives the default header color. setCategory later passes the real
        // category.
        titleView.setTextColor(configuration.categoryHeaderTitleColor(rootActivity, null));
        // Zero width with weight 1 gives the title whatever the button leaves, so a long name is
        // cut with an ellipsis instead of pushing the button off.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        buttonViewAll = new TextView(rootActivity);
        buttonViewAll.setText(rootActivity.getString(R.string.fragment_catalog_view_all));
        buttonViewAll.setTextColor(configuration.themeMainTintColor(rootActivity));
        // Only made clickable here. The listener is set by whoever gets the button through
        // getButtonViewAll.
        buttonViewAll.setClickable(true);
        final int padding = configuration.themeDefaultSpacing(rootActivity);
        // With a spacing of 16, the padding is 16 left, 8 top, 0 right and 8 bottom, so the text
        // lines up with the row's right edge.
        buttonViewAll.setPadding(padding, padding / 2, 0, padding / 2);
        addView(buttonViewAll, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Colors the name for the category; the favorites row has none and keeps the default color.
     */
    public void setCategory(final @Nullable KCCategory category)
    {
        titleView.setTextColor(rootActivity.getAppConfiguration().categoryHeaderTitleColor(rootActivity, category));
    }

    public void setTitle(final @Nullable String title)
    {
        titleView.setText(title);
    }

    public @NonNull View getButtonViewAll()
    {
        return buttonViewAll;
    }
}
