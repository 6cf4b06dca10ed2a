/*
 * Binds the login_link_view layout to a MaterialButton and a description text view. bind finds the
 * button first, then the description, and constructs the binding only when both are present. The
 * inflate overloads create the layout and hand the root to bind.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.evdarix.mlks.R;

public final class LoginLinkViewBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Typed as the Material Components button, so bind's lookup fails with ClassCastException if the
   * view under this id is of another class.
   */
  @NonNull
  public final MaterialButton loginLinkButton;

  @NonNull
  public final TextView loginLinkDescription;

  public LoginLinkViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton loginLinkButton, @NonNull TextView loginLinkDescription) {
    this.rootView = rootView;
    this.loginLinkButton = loginLinkButton;
    this.loginLinkDescription = loginLinkDescription;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginLinkViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginLinkViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater attaches nothing here; addView below attaches the root only on request, after
    // which bind runs on the same root.
    View root = inflater.inflate(R.layout.login_link_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginLinkViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.login_link_button;
      MaterialButton loginLinkButton = rootView.findViewById(id);
      if (loginLinkButton == null) {
        break missingId;
      }

      id = R.id.login_link_description;
      TextView loginLinkDescription = rootView.findViewById(id);
      if (loginLinkDescription == null) {
        break missingId;
      }

      return new LoginLinkViewBinding((ConstraintLayout) rootView, loginLinkButton,
          loginLinkDescription);
    }
    // If the button lookup fails, id is still R.id.login_link_button and the description is never
    // searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
