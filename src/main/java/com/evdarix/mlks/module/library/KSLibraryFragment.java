/*
 * Builds the library screen: a vertical layout with an optional tab strip above a ViewPager of one
 * or two library pages, chosen by the app configuration. The adapter's page count and pageTypeAt
 * must agree, because pageTypeAt turns each pager position into a page type for both the pages and
 * their titles. The selected position is kept in selectedPage and reported as a presentation event
 * on every page change and every start. A GDPR view is added to the parent container in
 * onViewCreated and removed in onDestroyView.
 */
package com.evdarix.mlks.module.library;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.module.base.KSFragment;
import com.evdarix.mlks.module.kiosk.CustomTabLayout;
import com.evdarix.mlks.utils.GDPRUtils;

public final class KSLibraryFragment extends KSFragment {

  /**
   * Pager positions. SCREEN_SELECTED arguments and selectedPage both hold these values.
   */
  public static final int MY_PURCHASES = 1;
  public static final int EDITIONS = 0;
  /**
   * Static, so the pager keeps one id for the life of the process. FragmentPagerAdapter needs its
   * container to have an id so it can tag its child fragments and find them again.
   */
  public static final int pagerViewId = View.generateViewId();
  /**
   * Last selected pager position. onStart reads it to pick which event to emit.
   */
  public int selectedPage = EDITIONS;

  @Override
  @Nullable
  public String getTitle(@NonNull Context context) {
    return context.getString(R.string.ks_library_title);
  }

  @Override
  @Nullable
  public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    // Either check returns no view, so nothing is built until the fragment has both its root
    // activity and a context.
    if (mRootActivity == null) {
      return null;
    }

    final Context context = getContext();
    if (context == null) {
      return null;
    }

    final KSConfiguration appConfiguration = mRootActivity.getAppConfiguration();
    final LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    TabLayout tabLayout = null;
    // The tabs are added only when purchases are enabled; with that flag off the pager holds at
    // most one page.
    if (appConfiguration.libraryEnableMyPurchase()) {
      tabLayout = new CustomTabLayout(getContext());
      layout.addView(tabLayout);
    }
    final ViewPager pager = new ViewPager(context);
    // A WRAP_CONTENT height with weight 1 lets the pager take all the height left under the tab
    // strip.
    pager.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    pager.setBackgroundColor(Color.WHITE);
    pager.setId(pagerViewId);
    layout.addView(pager);

    pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
      @Override
      public int getCount() {
        // One page per enabled section, giving 0 to 2. With purchases enabled and editions
        // disabled the count is 1, and pageTypeAt makes position 0 the purchases page.
        int size = 0;
        if (appConfiguration.libraryEnableMyPurchase()) size++;
        if (!appConfiguration.libraryDisableMyEditions()) size++;
        return size;
      }

      @NonNull
      @Override
      public Fragment getItem(int position) {
        return KSLibraryPageFragment.Companion.newInstance(pageTypeAt(appConfiguration, position));
      }

      @Override
      public CharSequence getPageTitle(int position) {
        switch (pageTypeAt(appConfiguration, position)) {
          case MY_EDITIONS:
            return getString(R.string.ks_library_navigation_filter_local);
          case MY_PURCHASES:
            return getString(R.string.ks_library_navigation_filter_purchases);
        }
        // Reached only when the type matches neither case; the local label is used as a fallback.
        return getString(R.string.ks_library_navigation_filter_local);
      }
    });

    pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // NOP
      }

      @Override
      public void onPageSelected(int position) {
        // Position 0 emits LIBRARY_PRESENT_LOCAL and any other position emits
        // LIBRARY_PRESENT_REMOTE.
        selectedPage = position;
        if (mRootActivity != null) {
          mRootActivity.getKSEvents().onNext(new KSEvent(selectedPage == EDITIONS ? KSEvent.Event.LIBRARY_PRESENT_LOCAL : KSEvent.Event.LIBRARY_PRESENT_REMOTE, null));
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {
        // NOP
      }
    });

    if (tabLayout != null) {
      tabLayout.setupWithViewPager(pager);
      // Selecting a tab also moves the pager to the matching page.
      tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager));
    }

    // Check if we need to scroll on a page
    if (getArguments() != null) {
      // getInt yields 0 when the key is absent, so the first page stays selected. A value that is
      // not below the page count is ignored.
      int screenSelected = getArguments().getInt("SCREEN_SELECTED");
      if (pager.getAdapter() != null && screenSelected < pager.getAdapter().getCount()) {
        pager.setCurrentItem(screenSelected, false);
      }
    }

    return layout;
  }

  @Override
  public void onDestroyView() {
    // Removes the GDPR view that onViewCreated added to this same parent. This runs before super,
    // while the view is still attached.
    if (requireView().getParent() instanceof ViewGroup) {
      GDPRUtils.Companion.removeView((ViewGroup) requireView().getParent());
    }
    super.onDestroyView();
  }

  @Override
  public void onStart() {
    super.onStart();

    if (mRootActivity != null) {
      // Sent again on each start, so returning to the fragment reports the page currently shown.
      mRootActivity.getKSEvents().onNext(new KSEvent(selectedPage == EDITIONS ? KSEvent.Event.LIBRARY_PRESENT_LOCAL : KSEvent.Event.LIBRARY_PRESENT_REMOTE, null));
    }
  }


  // ---------------
  // Setup gdpr view for the fragment
  // --------------------------------

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    if (view.getParent() instanceof ViewGroup) {
      GDPRUtils.Companion.addGDPRUtils(getRootActivity(), (ViewGroup) view.getParent());
    }

  }

  /**
   * Position 0 is editions unless editions are disabled, in which case purchases moves into the
   * first slot. Every other position is purchases.
   */
  public final KSLibraryPageFragment.Type pageTypeAt(KSConfiguration configuration, int position) {
    if (position == EDITIONS) {
      if (configuration.libraryDisableMyEditions()) return KSLibraryPageFragment.Type.MY_PURCHASES;
      else return KSLibraryPageFragment.Type.MY_EDITIONS;
    } else {
      return KSLibraryPageFragment.Type.MY_PURCHASES;
    }
  }

  @NonNull
  public static KSLibraryFragment newInstance(int position) {
    Bundle args = new Bundle();
    args.putInt("SCREEN_SELECTED", position);
    KSLibraryFragment fragment = new KSLibraryFragment();
    fragment.setArguments(args);
    return fragment;
  }
}
