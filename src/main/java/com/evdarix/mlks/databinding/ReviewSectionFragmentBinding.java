/*
 * Wraps the review section layout, a RelativeLayout root, with a progress bar, a CustomTabLayout
 * and a ViewPager. inflate builds the view and optionally attaches it to a parent, then hands it
 * to bind. bind looks up progressLoading, tablayout and viewpager in that order and throws a
 * NullPointerException naming the first one missing. It returns a binding only when all three are
 * found.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import com.evdarix.mlks.R;
import com.evdarix.mlks.module.kiosk.CustomTabLayout;

public final class ReviewSectionFragmentBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final ProgressBar progressLoading;

  @NonNull
  public final CustomTabLayout tablayout;

  @NonNull
  public final ViewPager viewpager;

  public ReviewSectionFragmentBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar progressLoading, @NonNull CustomTabLayout tablayout,
      @NonNull ViewPager viewpager) {
    this.rootView = rootView;
    this.progressLoading = progressLoading;
    this.tablayout = tablayout;
    this.viewpager = viewpager;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReviewSectionFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReviewSectionFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only; addView does the attaching, so attachToParent true needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.review_section_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReviewSectionFragmentBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this labeled block past the return, with id left on the view
    // that was not found.
    missingId: {
      id = R.id.progressLoading;
      ProgressBar progressLoading = rootView.findViewById(id);
      if (progressLoading == null) {
        break missingId;
      }

      // id is reassigned before each search. For example, if progressLoading is found but
      // tablayout is not, the message names tablayout.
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

      // The root must be a RelativeLayout, or this cast throws ClassCastException.
      return new ReviewSectionFragmentBinding((RelativeLayout) rootView, progressLoading, tablayout,
          viewpager);
    }
    // getResourceName turns the numeric id into a readable name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
