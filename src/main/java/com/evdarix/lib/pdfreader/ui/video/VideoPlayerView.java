/*
 * Shows a VideoView with playback controls on a black background, and centers the video in the
 * frame when its measured size is smaller than the space the frame is given.
 */
package com.evdarix.lib.pdfreader.ui.video;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.NonNull;

public final class VideoPlayerView extends FrameLayout {

    @NonNull
    public final VideoView videoView;

    public VideoPlayerView(@NonNull Context context) {
        super(context);

        setBackgroundColor(Color.BLACK);

        videoView = new VideoView(context);
        videoView.setMediaController(new MediaController(context));
        addView(videoView);
    }

    public void play() {
        videoView.start();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        // The child is measured with the frame's own specs. Its layout params, which addView
        // filled with defaults, are then set to that measured pixel size, so the FrameLayout pass
        // in super.onMeasure keeps the video at that size.
        videoView.measure(widthMeasureSpec, heightMeasureSpec);
        videoView.getLayoutParams().width = videoView.getMeasuredWidth();
        videoView.getLayoutParams().height = videoView.getMeasuredHeight();

        // Any spare space is split evenly on both sides. Example: 1080 px available and a 960 px
        // video give x = (1080 - 960) / 2 = 60. Integer division drops an odd leftover pixel, and
        // a video as large as the space sits at 0.
        if (measuredWidth > videoView.getLayoutParams().width) {
            videoView.setX((measuredWidth - videoView.getLayoutParams().width) / 2);
        } else {
            videoView.setX(0);
        }

        if (measuredHeight > videoView.getLayoutParams().height) {
            videoView.setY((measuredHeight - videoView.getLayoutParams().height) / 2);
        } else {
            videoView.setY(0);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setVideoURI(Uri uri) {
        videoView.setVideoURI(uri);
    }
}
