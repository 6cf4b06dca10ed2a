/*
 * Binds the feed_pager_fragment layout, whose RelativeLayout root contains a ProgressBar, a
 * CustomTabLayout and a ViewPager. Both inflate methods create the view tree and hand it to bind.
 * bind looks up the three children in a fixed order and returns a binding only when all of them
 * are found; otherwise it throws, naming the first ID it could not find.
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

public final class FeedPagerFragmentBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final ProgressBar progressLoading;

  @NonNull
  public final CustomTabLayout tablayout;

  @NonNull
  public final ViewPager viewpager;

  public FeedPagerFragmentBinding(@NonNull RelativeLayout rootView,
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
  public static FeedPagerFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FeedPagerFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root layout params that fit parent;
    // when attachToParent is true, parent must be non-null because addView is then called on it.
    View root = inflater.inflate(R.layout.feed_pager_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FeedPagerFragmentBinding bind(@NonNull View rootView) {
    int id = R.id.progressLoading;
    // Each lookup stores its ID in id before searching, so breaking out of this labeled block
    // leaves id holding the missing view's ID. For example, if progressLoading is found but
    // tablayout is not, the message reports the tablayout ID and viewpager is never searched.
    missingId: {
      ProgressBar progressLoading = (ProgressBar) rootView.findViewById(id);
      if (progressLoading == null) {
        break missingId;
      }

      id = R.id.tablayout;
      CustomTabLayout tablayout = (CustomTabLayout) rootView.findViewById(id);
      if (tablayout == null) {
        break missingId;
      }

      id = R.id.viewpager;
      ViewPager viewpager = (ViewPager) rootView.findViewById(id);
      if (viewpager == null) {
        break missingId;
      }

      // The cast requires the inflated layout's top view to be a RelativeLayout; any other root
      // type throws ClassCastException.
      return new FeedPagerFragmentBinding((RelativeLayout) rootView, progressLoading, tablayout,
          viewpager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
