/*
 * A vertical cell that shows a title's cover and, unless large thumbnails are configured, a
 * single-line name under it. The nested Holder wraps the cell for RecyclerView adapters. setTitle
 * fills both parts, and recycle clears them before the cell is reused. onMeasure gives the cover
 * whatever height is left after the name and padding.
 */
package com.evdarix.mlks.module.kiosk.catalog.views;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;

/**
 * The only constructor takes a KSRootActivity, so the standard view constructors are absent and
 * the lint check for them is suppressed.
 */
@SuppressLint("ViewConstructor")
public final class KSKioskCatalogCategoryTitleView extends LinearLayout
{
    /************************
     * INNER CLASSES
     ************************/

    public static class Holder extends RecyclerView.ViewHolder
    {
        private final @NonNull KSKioskCatalogCategoryTitleView titleView;

        /**
         * Keeps a typed reference so adapters can reach the cell without casting itemView.
         */
        public Holder(final @NonNull KSKioskCatalogCategoryTitleView itemView)
        {
            super(itemView);
            this.titleView = itemView;
        }

        public @NonNull KSKioskCatalogCategoryTitleView getTitleView()
        {
            return titleView;
        }
    }

    /************************
     * VARIABLES
     ************************/

    private final @NonNull KSRootActivity rootActivity;
    private final @NonNull KSTitleCoverView coverView;
    /**
     * Null exactly when large thumbnails are configured; every use checks it first.
     */
    private final @Nullable TextView nameView;
    /**
     * The bound title; click listeners read it back through getTitle.
     */
    private @Nullable KCTitle title;

    /************************
     * CONSTRUCTORS
     ************************/

    public KSKioskCatalogCategoryTitleView(@NonNull final KSRootActivity rootActivity)
    {
        super(rootActivity);
        this.rootActivity = rootActivity;

        final KSConfiguration configuration = rootActivity.getAppConfiguration();
        // This one flag decides both the cell padding and whether a name label exists.
        final boolean showNames = !configuration.catalogLargeThumbnails();

        if (showNames)
        {
            final int padding = configuration.themeDefaultPadding(rootActivity);
            // Example: a default padding of 16 gives 16 on the sides and 8 on the top and bottom.
            setPadding(padding, padding / 2, padding, padding / 2);
        }

        setOrientation(VERTICAL);

        coverView = new KSTitleCoverView(rootActivity, KSTitleCoverView.TYPE_CATALOG);
        coverView.setGravity(Gravity.BOTTOM);
        addView(coverView);

        if (showNames)
        {
            nameView = new TextView(rootActivity);
            nameView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            nameView.setGravity(Gravity.CENTER);
            nameView.setSingleLine();
            nameView.setMaxLines(1);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            addView(nameView);
        }
        else
        {
            nameView = null;
        }
    }

    /************************
     * GETTERS & SETTERS
     ************************/

    public @Nullable KCTitle getTitle()
    {
        return title;
    }

    /************************
     * @Overridden
     ************************/

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        // The name is measured first so the cover can take the rest. Example: height 400, name 48,
        // padding 16 leaves a cover of 336. Without a name label both values are 0 and the cover
        // gets the full height.
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        final int padding = nameView != null ? rootActivity.getAppConfiguration().themeDefaultPadding(getContext()) : 0;

        if (nameView != null)
        {
            measureChild(nameView, widthMeasureSpec, heightMeasureSpec);
        }

        int nameViewHeight = 0;
        if (nameView != null)
        {
            nameViewHeight = nameView.getMeasuredHeight();
        }

        // The cover's layout params are changed before super.onMeasure so LinearLayout measures
        // the cover with the new height.
        coverView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        coverView.getLayoutParams().height = height - nameViewHeight - padding;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /************************
     * @utils
     ************************/

    public void recycle()
    {
        // Clears the content only; any click listener set by an adapter stays unless that adapter
        // removes it.
        title = null;
        if (nameView != null)
        {
            nameView.setText("");
        }

        coverView.recycle();
    }

    public void setTitle(final @Nullable KCTitle title)
    {
        this.title = title;

        coverView.setTitle(title);
        // A null title leaves the previous name text in place; recycle is what empties it.
        if (nameView != null && title != null)
        {
            nameView.setText(title.getName());
        }
    }
}
