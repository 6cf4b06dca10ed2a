/*
 * Wraps the inflated feed_page_view layout and keeps typed references to its root ConstraintLayout
 * and its single CustomRecyclerView. The inflate methods build the view tree and pass it to bind,
 * which looks the child up by ID and throws if it is absent, so every instance has both fields
 * non-null.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;
import com.evdarix.mlks.module.feed.CustomRecyclerView;

public final class FeedPageViewBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final CustomRecyclerView recyclerView;

  public FeedPageViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull CustomRecyclerView recyclerView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FeedPageViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FeedPageViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the layout root get layout params that suit that parent, while false
    // holds back attaching so the step below can do it; parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.feed_page_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FeedPageViewBinding bind(@NonNull View rootView) {
    int id = R.id.recyclerView;
    // If the view under this ID is not a CustomRecyclerView, the cast throws ClassCastException
    // before the null check is reached.
    CustomRecyclerView recyclerView = (CustomRecyclerView) rootView.findViewById(id);
    if (recyclerView == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new FeedPageViewBinding((ConstraintLayout) rootView, recyclerView);
  }
}
