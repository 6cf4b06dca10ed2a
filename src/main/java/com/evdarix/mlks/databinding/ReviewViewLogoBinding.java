/*
 * Binds the logo layout's background view and image into a parent the caller supplies, so the
 * binding's root is that parent rather than a root of its own. Only the parent-taking inflate
 * exists, and bind can also wrap any view whose subtree already holds both ids.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

public final class ReviewViewLogoBinding implements ViewBinding {
  @NonNull
  public final View rootView;

  @NonNull
  public final View backgroundLogo;

  @NonNull
  public final ImageView logo;

  public ReviewViewLogoBinding(@NonNull View rootView, @NonNull View backgroundLogo,
      @NonNull ImageView logo) {
    this.rootView = rootView;
    this.backgroundLogo = backgroundLogo;
    this.logo = logo;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ReviewViewLogoBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The parameter is checked explicitly because @NonNull is not enforced at run time. A null
    // parent fails here with the message "parent" rather than inside the inflater.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent, so bind then searches
    // parent's subtree for them.
    inflater.inflate(R.layout.review_view_logo, parent);
    return bind(parent);
  }

  @NonNull
  public static ReviewViewLogoBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.backgroundLogo;
      View backgroundLogo = rootView.findViewById(id);
      if (backgroundLogo == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = rootView.findViewById(id);
      if (logo == null) {
        break missingId;
      }

      return new ReviewViewLogoBinding(rootView, backgroundLogo, logo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
