/*
 * Wraps a single ImageView that fills the layout. Glide loads the chosen title's cover URL into
 * it. The type given at construction and the catalog's large-thumbnail setting decide between the
 * large and regular cover. setGravity turns the layout's vertical gravity into the image's scale
 * type, so the picture sits at the top, bottom or center. Passing a null title, or calling
 * recycle, cancels any pending load and empties the view for reuse.
 */
package com.evdarix.mlks.module.kiosk.catalog.views;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.mlks.core.KSRootActivity;

/**
 * Cover of a title. Type 1 is the catalog cell, which shows the large cover when the catalog asks
 * for large thumbnails; other types show the regular cover.
 */
@SuppressLint("ViewConstructor")
public class KSTitleCoverView extends LinearLayout
{
    public static final int TYPE_CATALOG = 1;

    private final @NonNull KSRootActivity rootActivity;
    /**
     * Fixed at construction. Only TYPE_CATALOG can choose the large cover.
     */
    private final int type;
    private final @NonNull ImageView imageView;
    /**
     * The title last bound. It is null after recycle or a null setTitle.
     */
    private @Nullable KCTitle title;

    public KSTitleCoverView(final @NonNull KSRootActivity rootActivity, final int type)
    {
        super(rootActivity);
        this.rootActivity = rootActivity;
        this.type = type;

        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        imageView = new ImageView(rootActivity);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Places the picture inside the view: at the bottom, the top or the center.
     */
    @Override
    public void setGravity(final int gravity)
    {
        super.setGravity(gravity);
        if (imageView == null)
        {
            // LinearLayout's constructor calls this before the image exists.
            return;
        }
        // Only the vertical bits count. For example, BOTTOM | CENTER_HORIZONTAL masks to BOTTOM
        // and gives FIT_END.
        final int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        if (vertical == Gravity.BOTTOM)
        {
            imageView.setScaleType(ImageView.ScaleType.FIT_END);
        }
        else if (vertical == Gravity.TOP)
        {
            imageView.setScaleType(ImageView.ScaleType.FIT_START);
        }
        else
        {
            // CENTER_VERTICAL, or no vertical gravity at all, centers the picture.
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    public @Nullable KCTitle getTitle()
    {
        return title;
    }

    public @NonNull ImageView getImageView()
    {
        return imageView;
    }

    public void setTitle(final @Nullable KCTitle title)
    {
        this.title = title;
        // A null title clears the view instead of loading anything.
        if (title == null)
        {
            recycle();
            return;
        }
        // The large cover needs both the catalog type and the catalog's large-thumbnail setting.
        // Any other combination uses the regular cover.
        final boolean large = type == TYPE_CATALOG && rootActivity.getAppConfiguration().catalogLargeThumbnails();
        final String url = large ? KCTitle.coverLarge(title) : KCTitle.cover(title);
        setContentDescription(title.getName());
        // The load is tied to the activity's lifecycle through Glide.with(rootActivity).
        Glide.with(rootActivity).load(url).into(imageView);
    }

    public void recycle()
    {
        title = null;
        setContentDescription(null);
        // Clearing cancels a pending request, so an older cover cannot land in the view after it
        // is reused.
        Glide.with(rootActivity).clear(imageView);
        imageView.setImageDrawable(null);
    }
}
