/*
 * Binds the button_icon layout, which is inflated straight into a required parent; that parent
 * then serves as the binding's root, and the single ImageView is looked up under it.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

public final class ButtonIconBinding implements ViewBinding {
  @NonNull
  public final View rootView;

  @NonNull
  public final ImageView imageView;

  public ButtonIconBinding(@NonNull View rootView, @NonNull ImageView imageView) {
    this.rootView = rootView;
    this.imageView = imageView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ButtonIconBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Checked explicitly because the layout is always attached to parent, and parent becomes the
    // root.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.button_icon, parent);
    // bind receives the parent, not the inflated layout, so the lookup covers everything under
    // parent.
    return bind(parent);
  }

  @NonNull
  public static ButtonIconBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.imageView;
      // If no view with this id is under rootView, the break leads to the NullPointerException
      // below.
      ImageView imageView = rootView.findViewById(id);
      if (imageView == null) {
        break missingId;
      }

      return new ButtonIconBinding(rootView, imageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
