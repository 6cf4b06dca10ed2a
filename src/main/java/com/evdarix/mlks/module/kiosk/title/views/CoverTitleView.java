/*
 * Shows an issue's cover through Glide and mirrors the issue's download state on the
 * DownloadButtonView laid over it. Callers drive it with changeState, which records state and
 * progress and maps them onto one of the button's show methods. Taps on the cover and taps on the
 * button go to two separate listeners, set by setZoom and setPlayPauseListener. setCover and
 * destroy pair up: destroy clears the Glide request that setCover started and drops both
 * listeners.
 */
package com.evdarix.mlks.module.kiosk.title.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.mlks.databinding.ViewCoverTitleBinding;

/**
 * Cover of the selected issue on the title screen, with its download button. The state drives the
 * button: {@link #STATE_ACTION} buy or download (the action button beside carries it, a tap on the
 * cover zooms), {@link #STATE_DOWNLOADING} with a percentage, {@link #STATE_PAUSED},
 * {@link #STATE_INSTALLING}, {@link #STATE_RESET} while another issue loads, and
 * {@link #STATE_READABLE} where a tap on the cover opens the issue.
 */
public class CoverTitleView extends FrameLayout {

    public interface CoverListener {
        void onClickCover();
    }

    @NonNull public static final String TAG = CoverTitleView.class.getSimpleName();

    public static final int STATE_ACTION = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_INSTALLING = 3;
    public static final int STATE_RESET = 4;
    public static final int STATE_READABLE = 5;

    @NonNull public final ViewCoverTitleBinding binding;

    /**
     * Starts at STATE_RESET, matching the constructor's changeState call, so the button stays
     * hidden until a caller sets another state.
     */
    public int state = STATE_RESET;
    public int progress = 0;

    @Nullable public CoverListener coverListener;

    public CoverTitleView(@NonNull Context context) {
        this(context, null);
    }

    public CoverTitleView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CoverTitleView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        binding = ViewCoverTitleBinding.inflate(LayoutInflater.from(context), this);
        binding.imageCover.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (coverListener != null) {
                    coverListener.onClickCover();
                }
            }
        });
        // Runs after the binding is inflated because changeState reaches into it; it hides the
        // button, which DownloadButtonView shows by default.
        changeState(STATE_RESET);
    }

    public void setZoom(@Nullable CoverListener listener) {
        this.coverListener = listener;
    }

    /**
     * Goes through DownloadButtonView.setOnClickListener, which also makes the button unclickable
     * when null is passed.
     */
    public void setPlayPauseListener(@Nullable View.OnClickListener listener) {
        binding.viewButtonDownload.setOnClickListener(listener);
    }

    public void setCover(@NonNull Context context, @NonNull KCIssue issue) {
        // Skips the load when the context is an activity that is already destroyed, so no image
        // request starts for a screen that is gone; any other context loads.
        if (context instanceof Activity && ((Activity) context).isDestroyed()) {
            return;
        }
        // Cached on disk with DiskCacheStrategy.ALL and shown without Glide's fade-in, so
        // returning to an issue reuses the stored cover.
        RequestOptions requestOptions = new RequestOptions()
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        Glide.with(context).load(KCIssue.cover(issue)).apply(requestOptions).into(binding.imageCover);
    }

    public int getState() {
        return state;
    }

    public int getProgress() {
        return progress;
    }

    public void changeState(int state) {
        // Keeps the stored progress only when re-entering STATE_DOWNLOADING: with progress 40,
        // changeState(STATE_DOWNLOADING) redraws 40, while changeState(STATE_PAUSED) stores 0.
        changeState(state, state == STATE_DOWNLOADING ? progress : 0);
    }

    public void changeState(int state, int progress) {
        this.state = state;
        // Stored unclamped here while the button clamps it: changeState(STATE_DOWNLOADING, 130)
        // keeps 130 in this field, but the bar shows 100.
        this.progress = progress;
        DownloadButtonView button = binding.viewButtonDownload;
        switch (state) {
            case STATE_DOWNLOADING:
                button.setProgress(progress);
                break;
            case STATE_PAUSED:
                button.pause();
                break;
            case STATE_INSTALLING:
                button.install();
                break;
            // STATE_ACTION, STATE_RESET, STATE_READABLE and any unknown value all hide the button.
            default:
                button.hide();
                break;
        }
    }

    /**
     * Releases the cover picture and the listeners; the view is not used afterwards.
     */
    public void destroy() {
        coverListener = null;
        binding.viewButtonDownload.setOnClickListener(null);
        // Glide.with can throw when the context's activity is already destroyed; the error is
        // logged so teardown still finishes.
        try {
            Glide.with(getContext()).clear(binding.imageCover);
        } catch (Exception exception) {
            Log.e(TAG, "exception clearing cover " + exception.getMessage());
        }
    }
}
