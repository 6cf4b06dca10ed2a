/*
 * Holds the data for one tutorial row; the row's view reads isImage to decide whether imageId is a
 * drawable or a badge number.
 */
package com.evdarix.mlks.module.tutorial.base.elements;

import androidx.annotation.NonNull;

/**
 * One line of a tutorial page: a picture or a numbered badge, then a text.
 */
public class KSTutorialItem {

    /**
     * A drawable id when isImage is true, otherwise the number shown in the badge.
     */
    public final int imageId;

    @NonNull
    public final String text;

    /**
     * Chooses how imageId is read. When it is false, imageId is shown as text, so 2 appears as the
     * badge "2".
     */
    public final boolean isImage;

    public KSTutorialItem(int imageId, @NonNull String text, boolean isImage) {
        this.imageId = imageId;
        this.text = text;
        this.isImage = isImage;
    }
}
