/*
 * Binds the fragment_catalog_banner_add_favorite layout, a RelativeLayout root with two
 * ImageButtons, and exposes them as final fields. bind checks buttonFavorite before buttonOk and
 * returns a binding only when both are present; otherwise it throws with the missing ID's resource
 * name.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

public final class FragmentCatalogBannerAddFavoriteBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final ImageButton buttonFavorite;

  @NonNull
  public final ImageButton buttonOk;

  public FragmentCatalogBannerAddFavoriteBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton buttonFavorite, @NonNull ImageButton buttonOk) {
    this.rootView = rootView;
    this.buttonFavorite = buttonFavorite;
    this.buttonOk = buttonOk;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCatalogBannerAddFavoriteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCatalogBannerAddFavoriteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent only supplies layout params for the root; attaching is done separately, and
    // that requires a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_catalog_banner_add_favorite, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCatalogBannerAddFavoriteBinding bind(@NonNull View rootView) {
    int id = R.id.buttonFavorite;
    // Because id is reassigned just before each lookup, a break reports the first missing button;
    // if both are absent, the message names buttonFavorite.
    missingId: {
      ImageButton buttonFavorite = (ImageButton) rootView.findViewById(id);
      if (buttonFavorite == null) {
        break missingId;
      }

      id = R.id.buttonOk;
      ImageButton buttonOk = (ImageButton) rootView.findViewById(id);
      if (buttonOk == null) {
        break missingId;
      }

      // The root cast throws ClassCastException unless the layout's top view is a RelativeLayout.
      return new FragmentCatalogBannerAddFavoriteBinding((RelativeLayout) rootView, buttonFavorite,
          buttonOk);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
