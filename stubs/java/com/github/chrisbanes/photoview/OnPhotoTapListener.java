package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/**
 * Stand-in for PhotoView's OnPhotoTapListener: told of a tap on the shown image, with x and y
 * relative to the image (0..1 from its left and top edges).
 */
public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
