/*
 * Binds the cover-title layout, whose views go directly into a parent the caller supplies. inflate
 * attaches them, and bind then finds the cover image and the DownloadButtonView beneath that
 * parent. The parent becomes the binding's root, so getRoot returns the container the caller
 * passed in, not a new view.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;
import com.evdarix.mlks.module.kiosk.title.views.DownloadButtonView;

import java.util.Objects;

@SuppressWarnings("ALL")
public final class ViewCoverTitleBinding implements ViewBinding {
  @NonNull
  public final View rootView;

  @NonNull
  public final ImageView imageCover;

  @NonNull
  public final DownloadButtonView viewButtonDownload;

  public ViewCoverTitleBinding(@NonNull View rootView, @NonNull ImageView imageCover,
      @NonNull DownloadButtonView viewButtonDownload) {
    this.rootView = rootView;
    this.imageCover = imageCover;
    this.viewButtonDownload = viewButtonDownload;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCoverTitleBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Needed because the layout is always inflated into parent and bound from it; a null parent
    // fails here with a message naming it.
    Objects.requireNonNull(parent, "parent");
    inflater.inflate(R.layout.view_cover_title, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewCoverTitleBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id of the view that was not found.
    int id;
    missingId: {
      id = R.id.imageCover;
      ImageView imageCover = rootView.findViewById(id);
      if (imageCover == null) {
        break missingId;
      }

      id = R.id.viewButtonDownload;
      // The result of findViewById is cast to DownloadButtonView; a view with this id but another
      // type throws ClassCastException, not the missing-view exception.
      DownloadButtonView viewButtonDownload = rootView.findViewById(id);
      if (viewButtonDownload == null) {
        break missingId;
      }

      return new ViewCoverTitleBinding(rootView, imageCover, viewButtonDownload);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
