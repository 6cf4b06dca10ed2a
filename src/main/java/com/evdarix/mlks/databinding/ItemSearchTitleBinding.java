/*
 * Binds the item_search_title layout to its title text and a separator view. bind looks up
 * kc_title_text, then viewSeparator, and builds the binding only after both are found. inflate
 * creates the layout and passes the root to bind.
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

public final class ItemSearchTitleBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView kcTitleText;

  /**
   * Typed as a plain View, so a view of any class under this id satisfies the lookup.
   */
  @NonNull
  public final View viewSeparator;

  public ItemSearchTitleBinding(@NonNull ConstraintLayout rootView, @NonNull TextView kcTitleText,
      @NonNull View viewSeparator) {
    this.rootView = rootView;
    this.kcTitleText = kcTitleText;
    this.viewSeparator = viewSeparator;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSearchTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSearchTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent when one is given, while attaching waits for the check below.
    View root = inflater.inflate(R.layout.item_search_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSearchTitleBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.kc_title_text;
      TextView kcTitleText = rootView.findViewById(id);
      if (kcTitleText == null) {
        break missingId;
      }

      id = R.id.viewSeparator;
      View viewSeparator = rootView.findViewById(id);
      if (viewSeparator == null) {
        break missingId;
      }

      return new ItemSearchTitleBinding((ConstraintLayout) rootView, kcTitleText, viewSeparator);
    }
    // A layout lacking only the separator arrives here with id equal to R.id.viewSeparator, and
    // the message ends with its qualified name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
