/*
 * Binds gdpr_setting_buttons, a ConstraintLayout holding accept-all and save TextViews. inflate
 * creates the root and bind fetches both buttons by id, accept_all_button first. bind throws a
 * NullPointerException naming the first missing id, so any returned instance has all three fields
 * non-null.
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

import com.evdarix.mlks.R;

public final class GdprSettingButtonsBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final TextView acceptAllButton;

  @NonNull
  public final TextView saveButton;

  public GdprSettingButtonsBinding(@NonNull ConstraintLayout root,
      @NonNull TextView acceptAllButton, @NonNull TextView saveButton) {
    this.root = root;
    this.acceptAllButton = acceptAllButton;
    this.saveButton = saveButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }

  @NonNull
  public static GdprSettingButtonsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and false the root comes back detached, and the caller places it in a
    // hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GdprSettingButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes inflate return the ConstraintLayout root rather than parent, which the cast in
    // bind relies on.
    View root = inflater.inflate(R.layout.gdpr_setting_buttons, parent, false);
    if (attachToParent) {
      // Only reached when attachToParent is true, and a null parent then throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GdprSettingButtonsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // id is set before each lookup, so if both buttons are absent the message names
      // accept_all_button and save_button is never looked up.
      id = R.id.accept_all_button;
      TextView acceptAllButton = (TextView) rootView.findViewById(id);
      if (acceptAllButton == null) {
        break missingId;
      }

      id = R.id.save_button;
      TextView saveButton = (TextView) rootView.findViewById(id);
      if (saveButton == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a ConstraintLayout, which
      // happens only after both lookups succeed.
      return new GdprSettingButtonsBinding((ConstraintLayout) rootView, acceptAllButton,
          saveButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
