/*
 * Shows one issue's cover picture, loaded with Glide into an ImageView that fills this layout.
 * setIssue picks the URL by type, skips the request when that URL is already the one shown, and
 * clears the view through recycle when there is no picture; loadedUrl is the state linking the
 * two. setBorder uses padding plus a background colour so a grey frame shows around the image.
 */
package com.evdarix.mlks.core.ui.issue;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.utilities.logger.Log;

/**
 * Cover image of an issue inside a border. The type picks the picture: {@link #TYPE_COVER} the
 * catalog cover, {@link #TYPE_THUMBNAIL} the thumbnail and {@link #TYPE_LARGE} the large cover.
 * The image keeps its aspect ratio and sits where the gravity puts it.
 */
@SuppressLint("ViewConstructor")
public final class KSCoverView extends LinearLayout {

    @NonNull public static final String TAG = KSCoverView.class.getSimpleName();

    public static final int TYPE_COVER = 0;
    public static final int TYPE_THUMBNAIL = 1;
    public static final int TYPE_LARGE = 2;

    /**
     * Set once at construction; a value other than TYPE_THUMBNAIL or TYPE_LARGE falls back to the
     * catalog cover.
     */
    public final int type;

    @NonNull public final ImageView imageView;

    @Nullable public KCIssue issue;

    /**
     * URL of the last requested picture, or null after recycle or when the issue had no picture.
     */
    @Nullable public String loadedUrl;

    public KSCoverView(@NonNull Context context, int type) {
        super(context);
        this.type = type;
        setClickable(true);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.TRANSPARENT);
        imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @NonNull
    public ImageView getImageView() {
        return imageView;
    }

    /**
     * Border width in pixels, drawn by the padding around the image in a light grey.
     */
    public void setBorder(int border) {
        // The padding leaves a ring of this layout's background uncovered by the image, which is
        // what shows as the border; 0 removes the padding and makes the ring transparent.
        setPadding(border, border, border, border);
        setBackgroundColor(border > 0 ? Color.LTGRAY : Color.TRANSPARENT);
    }

    public void setIssue(@Nullable KCIssue issue) {
        this.issue = issue;
        String url = null;
        // A null or invalid issue leaves url null, so the cover is cleared below.
        if (issue != null && issue.isValid()) {
            switch (type) {
                case TYPE_THUMBNAIL:
                    url = KCIssue.coverThumbnail(issue);
                    break;
                case TYPE_LARGE:
                    url = KCIssue.coverLarge(issue);
                    break;
                default:
                    url = KCIssue.cover(issue);
                    break;
            }
        }
        // The same picture is not requested again when a cell is bound twice to one issue.
        if (url != null && url.equals(loadedUrl)) {
            return;
        }
        loadedUrl = url;
        if (url == null) {
            recycle();
            return;
        }
        // No load is started for an activity that is already destroyed.
        if (getContext() instanceof Activity && ((Activity) getContext()).isDestroyed()) {
            return;
        }
        // dontAnimate shows the picture without a transition; DiskCacheStrategy.ALL keeps both the
        // downloaded and the resized picture on disk.
        RequestOptions requestOptions = new RequestOptions()
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        Glide.with(getContext()).load(url).apply(requestOptions).into(imageView);
    }

    /**
     * Cancels the picture load and empties the image. Glide can throw when the activity is already
     * destroyed, so failures are only logged.
     */
    public void recycle() {
        // Reset first so that a later setIssue with the same URL loads it again instead of being
        // skipped.
        loadedUrl = null;
        try {
            Glide.with(getContext()).clear(imageView);
        } catch (Exception exception) {
            Log.e(TAG, "exception clearing cover " + exception.getMessage());
        }
        // Emptied explicitly so no picture stays even when clearing failed.
        imageView.setImageDrawable(null);
    }
}
