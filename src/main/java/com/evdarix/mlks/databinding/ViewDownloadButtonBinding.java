/*
 * Binds the download button layout inside a parent the caller gives. inflate attaches the layout's
 * views to parent, and bind collects the download and pause icons, the progress bar and the
 * background view beneath it. bind checks the four ids in a fixed order and stops at the first
 * that is absent, so only one missing view is reported.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

import java.util.Objects;

@SuppressWarnings("ALL")
public final class ViewDownloadButtonBinding implements ViewBinding {
  @NonNull
  public final View rootView;

  @NonNull
  public final ImageView imageDownload;

  @NonNull
  public final ImageView imagePause;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Typed as plain View, so any view class with this id is accepted.
   */
  @NonNull
  public final View viewBackground;

  public ViewDownloadButtonBinding(@NonNull View rootView, @NonNull ImageView imageDownload,
      @NonNull ImageView imagePause, @NonNull ProgressBar progressBar,
      @NonNull View viewBackground) {
    this.rootView = rootView;
    this.imageDownload = imageDownload;
    this.imagePause = imagePause;
    this.progressBar = progressBar;
    this.viewBackground = viewBackground;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewDownloadButtonBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    Objects.requireNonNull(parent, "parent");
    inflater.inflate(R.layout.view_download_button, parent);
    // bind receives parent, so lookups search parent's whole subtree, including any views that
    // were there before inflation.
    return bind(parent);
  }

  @NonNull
  public static ViewDownloadButtonBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id of the view that was not found.
    int id;
    // Example: if imageDownload and imagePause are found but progressBar is absent, id stays at
    // R.id.progressBar and the block is left. viewBackground is never looked up, and the exception
    // names progressBar.
    missingId: {
      id = R.id.imageDownload;
      ImageView imageDownload = rootView.findViewById(id);
      if (imageDownload == null) {
        break missingId;
      }

      id = R.id.imagePause;
      ImageView imagePause = rootView.findViewById(id);
      if (imagePause == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.viewBackground;
      View viewBackground = rootView.findViewById(id);
      if (viewBackground == null) {
        break missingId;
      }

      return new ViewDownloadButtonBinding(rootView, imageDownload, imagePause, progressBar,
          viewBackground);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
