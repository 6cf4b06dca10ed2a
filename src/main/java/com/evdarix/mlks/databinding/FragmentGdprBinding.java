/*
 * Binds the fragment_gdpr layout, a ConstraintLayout root with five required descendants: three
 * TextViews, a LinearLayout and a nested ConstraintLayout. The inflate methods create the tree and
 * call bind, which finds each descendant by ID in a fixed order and returns a fully populated
 * binding. If any descendant is missing, it throws, reporting the first missing ID.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

public final class FragmentGdprBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Typed as TextView, so the layout may use any TextView subclass under this ID, and only
   * TextView methods are available without a further cast.
   */
  @NonNull
  public final TextView acceptAllButton;

  @NonNull
  public final TextView configureButton;

  @NonNull
  public final LinearLayout continueWithoutAccepting;

  @NonNull
  public final ConstraintLayout gdprContainer;

  @NonNull
  public final TextView gdprTitle;

  public FragmentGdprBinding(@NonNull ConstraintLayout rootView, @NonNull TextView acceptAllButton,
      @NonNull TextView configureButton, @NonNull LinearLayout continueWithoutAccepting,
      @NonNull ConstraintLayout gdprContainer, @NonNull TextView gdprTitle) {
    this.rootView = rootView;
    this.acceptAllButton = acceptAllButton;
    this.configureButton = configureButton;
    this.continueWithoutAccepting = continueWithoutAccepting;
    this.gdprContainer = gdprContainer;
    this.gdprTitle = gdprTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGdprBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGdprBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root receives layout params for parent but is not attached here; when attachToParent is
    // true, parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.fragment_gdpr, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGdprBinding bind(@NonNull View rootView) {
    // IDs in the layout are snake_case and map to camelCase fields, so accept_all_button fills
    // acceptAllButton, while the exception message uses the snake_case resource name.
    int id = R.id.accept_all_button;
    // id always holds the ID currently being searched for. For example, if the first two views are
    // found but continue_without_accepting is not, the break leaves that ID in id, and
    // gdpr_container and gdpr_title are never looked up.
    missingId: {
      TextView acceptAllButton = (TextView) rootView.findViewById(id);
      if (acceptAllButton == null) {
        break missingId;
      }

      id = R.id.configure_button;
      TextView configureButton = (TextView) rootView.findViewById(id);
      if (configureButton == null) {
        break missingId;
      }

      id = R.id.continue_without_accepting;
      LinearLayout continueWithoutAccepting = (LinearLayout) rootView.findViewById(id);
      if (continueWithoutAccepting == null) {
        break missingId;
      }

      id = R.id.gdpr_container;
      // This lookup can match rootView itself if the root carries this ID, because findViewById
      // checks the view it is called on before its children.
      ConstraintLayout gdprContainer = (ConstraintLayout) rootView.findViewById(id);
      if (gdprContainer == null) {
        break missingId;
      }

      id = R.id.gdpr_title;
      TextView gdprTitle = (TextView) rootView.findViewById(id);
      if (gdprTitle == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout, so a layout whose top view is another type throws
      // ClassCastException here.
      return new FragmentGdprBinding((ConstraintLayout) rootView, acceptAllButton, configureButton,
          continueWithoutAccepting, gdprContainer, gdprTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
