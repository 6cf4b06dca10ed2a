/*
 * Immutable value holding one interactive box of a page as read from the descriptor: its kind,
 * target, two rectangles in page fractions, optional image paths and a drawable id. The
 * constructor keeps the references it is given, so the RectF objects the getters return are the
 * very instances passed in, and changes to them show through.
 */
package com.evdarix.lib.pdfreader.model.content;

import android.graphics.RectF;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Interactive box on a page (link, video, slideshow or html5), drawn as a highlight. Bounds are
 * page-relative, 0,0 to 1,1.
 */
public class ContentItem {

    /**
     * Kind of box: "link", "video", "slideshow" or "html5".
     */
    @NonNull
    private final String type;

    /**
     * URL of a link or video box; file name (under the content path) of a slideshow or html5 box.
     */
    @Nullable
    private final String target;

    /**
     * Box area in page fractions; a tap whose page point falls inside it opens the box.
     */
    @NonNull
    private final RectF bounds;

    /**
     * Area of the preview image; when the descriptor gives none, the loader passes a copy of
     * bounds rather than the same object.
     */
    @NonNull
    private final RectF previewBounds;

    /**
     * Absolute path of the image drawn in the box, or null.
     */
    @Nullable
    private final String filePath;

    /**
     * Absolute path of the preview image, or null.
     */
    @Nullable
    private final String previewPath;

    /**
     * Always 0 for boxes built by the material loader.
     */
    @DrawableRes
    private final int resourceId;

    public ContentItem(@NonNull String type, @Nullable String target, @NonNull RectF bounds, @NonNull RectF previewBounds,
                       @Nullable String filePath, @Nullable String previewPath, @DrawableRes int resourceId) {
        this.type = type;
        this.target = target;
        this.bounds = bounds;
        this.previewBounds = previewBounds;
        this.filePath = filePath;
        this.previewPath = previewPath;
        this.resourceId = resourceId;
    }

    @NonNull
    public String getType() {
        return type;
    }

    @Nullable
    public String getTarget() {
        return target;
    }

    @NonNull
    public RectF getBounds() {
        return bounds;
    }

    @NonNull
    public RectF getPreviewBounds() {
        return previewBounds;
    }

    @Nullable
    public String getFilePath() {
        return filePath;
    }

    @Nullable
    public String getPreviewPath() {
        return previewPath;
    }

    /**
     * Drawable shown in the box when it has no image file; 0 for none.
     */
    @DrawableRes
    public int getResourceId() {
        return resourceId;
    }
}
