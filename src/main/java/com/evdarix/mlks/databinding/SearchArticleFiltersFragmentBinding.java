/*
 * Wraps a layout whose root is itself a RecyclerView and which has no other views to look up, so
 * bind only checks for null and casts. Both inflate overloads inflate the layout unattached and
 * pass its root to bind.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

public final class SearchArticleFiltersFragmentBinding implements ViewBinding {
  @NonNull
  public final RecyclerView rootView;

  public SearchArticleFiltersFragmentBinding(@NonNull RecyclerView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchArticleFiltersFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchArticleFiltersFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.search_article_filters_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchArticleFiltersFragmentBinding bind(@NonNull View rootView) {
    // The explicit check makes a null root fail as NullPointerException with the message
    // "rootView". A non-null view that is not a RecyclerView throws ClassCastException at the cast
    // below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new SearchArticleFiltersFragmentBinding((RecyclerView) rootView);
  }
}
