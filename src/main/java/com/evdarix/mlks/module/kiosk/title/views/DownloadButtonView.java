/*
 * Switches one overlay between looks by toggling the visibility of the download icon, the pause
 * icon and a progress bar whose maximum is 100. download, pause, install and setProgress each set
 * all three children and the view itself, so any of them can follow any other. hide only hides the
 * whole view and leaves the children as the last show method set them.
 */
package com.evdarix.mlks.module.kiosk.title.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.mlks.databinding.ViewDownloadButtonBinding;

/**
 * Download state of an issue over its cover: the download icon, a progress while downloading
 * (indeterminate while installing), the pause icon once paused, or nothing.
 */
public class DownloadButtonView extends FrameLayout {

    @NonNull public final ViewDownloadButtonBinding binding;

    public int progress = 0;

    public DownloadButtonView(@NonNull Context context) {
        this(context, null);
    }

    public DownloadButtonView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadButtonView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        binding = ViewDownloadButtonBinding.inflate(LayoutInflater.from(context), this);
        // A maximum of 100 makes the values passed to setProgress percentages.
        binding.progressBar.setMax(100);
        // Starts in the download look until a caller picks another state.
        download();
    }

    /**
     * The download icon alone: the issue can be downloaded.
     */
    public void download() {
        setVisibility(VISIBLE);
        binding.imageDownload.setVisibility(VISIBLE);
        binding.imagePause.setVisibility(GONE);
        binding.progressBar.setVisibility(GONE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void install() {
        setVisibility(VISIBLE);
        binding.imageDownload.setVisibility(GONE);
        binding.imagePause.setVisibility(GONE);
        // Indeterminate because no percentage is known while installing; setProgress switches this
        // back off.
        binding.progressBar.setIndeterminate(true);
        binding.progressBar.setVisibility(VISIBLE);
    }

    public void pause() {
        setVisibility(VISIBLE);
        binding.imageDownload.setVisibility(GONE);
        binding.imagePause.setVisibility(VISIBLE);
        binding.progressBar.setVisibility(GONE);
    }

    /**
     * @param progress percentage from 0 to 100, clamped
     */
    public void setProgress(@IntRange(from = 0, to = 100) int progress) {
        // Clamps whatever the caller passes: 130 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        setVisibility(VISIBLE);
        binding.imageDownload.setVisibility(GONE);
        binding.imagePause.setVisibility(GONE);
        // Undoes the indeterminate mode that install leaves behind; without it the bar would keep
        // spinning instead of showing the value.
        binding.progressBar.setIndeterminate(false);
        binding.progressBar.setProgress(this.progress);
        binding.progressBar.setVisibility(VISIBLE);
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener listener) {
        super.setOnClickListener(listener);
        // View.setOnClickListener makes the view clickable, and passing null does not undo that;
        // this line leaves the button unclickable when the listener is null, so it stops consuming
        // taps.
        setClickable(listener != null);
    }
}
