/*
 * Immutable pair of a picture file name and an optional caption, built by Slideshow from each
 * picture element, where the url is required and the caption may be null.
 */
package com.evdarix.lib.pdfreader.slideshow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * One picture of a slideshow: a file name under the content's resources folder and its caption.
 */
public class SlidePicture {

    @NonNull
    private final String url;

    @Nullable
    private final String caption;

    public SlidePicture(@NonNull String url, @Nullable String caption) {
        this.url = url;
        this.caption = caption;
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    @Nullable
    public String getCaption() {
        return caption;
    }
}
