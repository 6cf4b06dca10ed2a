/*
 * Binds a layout whose root is a ConstraintLayout holding a floating action button. Both inflate
 * variants create the view tree detached from any parent and add it to parent only when
 * attachToParent is true. Each then hands the root to bind, which finds the button by id and casts
 * the root.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.evdarix.mlks.R;

@SuppressWarnings("ALL")
public final class ViewCatalogSearchButtonBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final FloatingActionButton floatingButton;

  public ViewCatalogSearchButtonBinding(@NonNull ConstraintLayout rootView,
      @NonNull FloatingActionButton floatingButton) {
    this.rootView = rootView;
    this.floatingButton = floatingButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCatalogSearchButtonBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the result has no parent, so the caller must add
    // getRoot() to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCatalogSearchButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_catalog_search_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCatalogSearchButtonBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id of the view that was not found.
    int id;
    missingId: {
      id = R.id.floatingButton;
      FloatingActionButton floatingButton = rootView.findViewById(id);
      if (floatingButton == null) {
        break missingId;
      }

      // The cast assumes the root is a ConstraintLayout; any other type throws ClassCastException
      // instead of the missing-view error.
      return new ViewCatalogSearchButtonBinding((ConstraintLayout) rootView, floatingButton);
    }
    // getResourceName turns the recorded id into its package:type/name form, so the message names
    // the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
