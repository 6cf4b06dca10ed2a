/*
 * Shows a single marketing image on a black background, picking the portrait or landscape URL by
 * the current orientation and loading it through GlideUtils. When the height is wrap_content,
 * onMeasure sizes the view from the drawable's aspect ratio, capped at two thirds of the root
 * view's height. It reloads the image whenever the measured size changes.
 */
package com.evdarix.mlks.core.ui.marketing;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.mlks.utils.GlideUtils;

public final class KSMarketingView extends ImageView {

    public int lastWidth = 0;
    public int lastHeight = 0;
    @Nullable
    public String landscapeImageUrl;
    @Nullable
    public String portraitImageUrl;

    @NonNull
    public static final String TAG = KSMarketingView.class.getSimpleName();

    /**
     * Base Constructor for KSMarketingView
     */
    public KSMarketingView(@NonNull final Context context) {
        super(context);
        setBackgroundColor(0xff000000);
    }

    public final void loadImage() {
        int orientation = getContext().getResources().getConfiguration().orientation;
        String imgUrl;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            imgUrl = this.portraitImageUrl;
        } else {
            imgUrl = this.landscapeImageUrl;
        }
        // If the current orientation has no URL, the image already shown stays as it is.
        if (imgUrl != null) {
            GlideUtils.load(getContext(), imgUrl, this);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Drawable d = getDrawable();
        // Height is recomputed only for a wrap_content height with a drawable already set;
        // otherwise the given specs pass through unchanged.
        if (d != null && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final float aspectRatio = (float) d.getIntrinsicWidth() / d.getIntrinsicHeight();
            // Height follows the image: width 1080 with a 1600x900 drawable gives 1080 / 1.778,
            // which rounds to 608.
            final int height = Math.round(width / aspectRatio);

            int fullHeight = getRootView().getMeasuredHeight();
            // The computed height is used only while it is below two thirds of the root's height.
            // An unmeasured root with height 0 also takes the capped branch, which then yields a
            // height of 0.
            if (fullHeight > 0 && (2f * fullHeight / 3f) > height) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            } else {
                Log.i(TAG, "Maximum marketingViewHeight reached. Limit it to 2/3 of his rootView");
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(2f * fullHeight / 3f), MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // As with the carousel pages, reloading only on a size change avoids a fetch on every
        // layout pass.
        if (this.lastWidth != getMeasuredWidth() || this.lastHeight != getMeasuredHeight()) {
            this.lastWidth = getMeasuredWidth();
            this.lastHeight = getMeasuredHeight();
            loadImage();
        }
    }

    public void setLandscapeImageURL(@NonNull final String url) {
        this.landscapeImageUrl = url;
    }

    public void setPortraitImageURL(@NonNull final String url) {
        this.portraitImageUrl = url;
    }
}
