/*
 * Wraps the review article pager layout, whose root is itself a ViewPager, so rootView and pager
 * are the same object. bind does no id lookup; it only null-checks and casts.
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

public final class ReviewArticlePagerFragmentBinding implements ViewBinding {
  @NonNull
  public final ViewPager rootView;

  @NonNull
  public final ViewPager pager;

  public ReviewArticlePagerFragmentBinding(@NonNull ViewPager rootView,
      @NonNull ViewPager pager) {
    this.rootView = rootView;
    this.pager = pager;
  }

  @Override
  @NonNull
  public ViewPager getRoot() {
    return rootView;
  }

  @NonNull
  public static ReviewArticlePagerFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReviewArticlePagerFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only; addView attaches, so attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.review_article_pager_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReviewArticlePagerFragmentBinding bind(@NonNull View rootView) {
    // The @NonNull annotation does not stop a caller from passing null, so null is rejected here.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a ViewPager fails this cast with ClassCastException.
    ViewPager pager = (ViewPager) rootView;

    return new ReviewArticlePagerFragmentBinding((ViewPager) rootView, pager);
  }
}
