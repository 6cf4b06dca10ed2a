/*
 * Binds the search_fragment layout, whose root must be a LinearLayout, to typed fields for its
 * search text field, tab layout and view pager. Both inflate methods build a fresh view tree and
 * pass its root to bind. bind checks the three required ids in order and throws a
 * NullPointerException naming the first one it cannot find.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import com.evdarix.mlks.R;
import com.evdarix.mlks.core.ui.search.views.SearchEditText;
import com.evdarix.mlks.module.kiosk.CustomTabLayout;

public final class SearchFragmentBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final SearchEditText editText;

  @NonNull
  public final CustomTabLayout tablayout;

  @NonNull
  public final ViewPager viewpager;

  public SearchFragmentBinding(@NonNull LinearLayout rootView, @NonNull SearchEditText editText,
      @NonNull CustomTabLayout tablayout, @NonNull ViewPager viewpager) {
    this.rootView = rootView;
    this.editText = editText;
    this.tablayout = tablayout;
    this.viewpager = viewpager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the caller must add getRoot() to a view hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the new root view is returned. A non-null parent only
    // supplies layout params, and attaching happens explicitly on the next line.
    View root = inflater.inflate(R.layout.search_fragment, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, which requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchFragmentBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out with id still naming that view, so the message below
    // identifies it. For example, a missing tablayout stops the search before viewpager is looked
    // up.
    missingId: {
      id = R.id.editText;
      SearchEditText editText = rootView.findViewById(id);
      if (editText == null) {
        break missingId;
      }

      id = R.id.tablayout;
      CustomTabLayout tablayout = rootView.findViewById(id);
      if (tablayout == null) {
        break missingId;
      }

      id = R.id.viewpager;
      ViewPager viewpager = rootView.findViewById(id);
      if (viewpager == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a LinearLayout, even after all three
      // views were found.
      return new SearchFragmentBinding((LinearLayout) rootView, editText, tablayout, viewpager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
