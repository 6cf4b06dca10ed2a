/*
 * Binds the feed_article_pager layout, whose root is itself the ViewPager. No child lookup
 * happens, so rootView and pager are the same object.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import com.evdarix.mlks.R;

public final class FeedArticlePagerBinding implements ViewBinding {
  @NonNull
  public final ViewPager rootView;

  @NonNull
  public final ViewPager pager;

  public FeedArticlePagerBinding(@NonNull ViewPager rootView, @NonNull ViewPager pager) {
    this.rootView = rootView;
    this.pager = pager;
  }

  @Override
  @NonNull
  public ViewPager getRoot() {
    return rootView;
  }

  @NonNull
  public static FeedArticlePagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FeedArticlePagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Here the parent only supplies layout params; addView runs only when attachToParent is true.
    View root = inflater.inflate(R.layout.feed_article_pager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FeedArticlePagerBinding bind(@NonNull View rootView) {
    // With no lookups there is no missing-id path, so a null root is the only case rejected by
    // name.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Casts the root itself, so any view that is not a ViewPager throws ClassCastException here.
    ViewPager pager = (ViewPager) rootView;

    return new FeedArticlePagerBinding((ViewPager) rootView, pager);
  }
}
