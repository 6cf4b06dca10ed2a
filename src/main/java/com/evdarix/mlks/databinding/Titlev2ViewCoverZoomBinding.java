/*
 * Binds the cover zoom layout. inflate adds the layout's views straight into a given parent, and
 * bind then finds the close icon, the main action button and the image beneath that parent. The
 * main action button gets its own ViewButtonMainActionBinding, built before this binding. Lookups
 * run in a fixed order, and the first missing id stops the search and is reported by its resource
 * name.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

import java.util.Objects;

@SuppressWarnings("ALL")
public final class Titlev2ViewCoverZoomBinding implements ViewBinding {
  /**
   * Either the parent passed to inflate or the view given to bind; every other field was found
   * beneath it.
   */
  @NonNull
  public final View rootView;

  @NonNull
  public final ImageView buttonIconClose;

  @NonNull
  public final ViewButtonMainActionBinding buttonMainActionZoomed;

  @NonNull
  public final ImageView image;

  public Titlev2ViewCoverZoomBinding(@NonNull View rootView,
      @NonNull ImageView buttonIconClose, @NonNull ViewButtonMainActionBinding buttonMainActionZoomed,
      @NonNull ImageView image) {
    this.rootView = rootView;
    this.buttonIconClose = buttonIconClose;
    this.buttonMainActionZoomed = buttonMainActionZoomed;
    this.image = image;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static Titlev2ViewCoverZoomBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    Objects.requireNonNull(parent, "parent");
    // With a non-null parent and no attach flag, LayoutInflater attaches the inflated views to
    // parent and returns parent, so bind is given parent rather than a new root.
    inflater.inflate(R.layout.titlev2_view_cover_zoom, parent);
    return bind(parent);
  }

  @NonNull
  public static Titlev2ViewCoverZoomBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id of the view that was not found.
    int id;
    missingId: {
      id = R.id.buttonIconClose;
      ImageView buttonIconClose = rootView.findViewById(id);
      if (buttonIconClose == null) {
        break missingId;
      }

      id = R.id.buttonMainActionZoomed;
      View buttonMainActionZoomed = rootView.findViewById(id);
      if (buttonMainActionZoomed == null) {
        break missingId;
      }
      // The found view must itself be a TextView, since the nested bind casts it; any other type
      // throws ClassCastException instead of the missing-view error.
      ViewButtonMainActionBinding binding_buttonMainActionZoomed = ViewButtonMainActionBinding.bind(buttonMainActionZoomed);

      id = R.id.image;
      ImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      return new Titlev2ViewCoverZoomBinding(rootView, buttonIconClose,
          binding_buttonMainActionZoomed, image);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
