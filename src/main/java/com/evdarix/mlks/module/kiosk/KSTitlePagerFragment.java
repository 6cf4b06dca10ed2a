/*
 * Builds a tab strip and a pager whose pages are title screens. The factories store only object
 * ids and a favorites flag in the arguments. onCreate resolves them from Realm into the shared
 * titles list, which fixes page order for the adapter and listeners. currentTitleObjectId follows
 * the selected page and is written to saved state, so a rebuilt view reopens on the same title.
 * onStart and page selection send present-category and present-title events through the root
 * activity.
 */
package com.evdarix.mlks.module.kiosk;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.module.base.KSFragment;
import com.evdarix.mlks.module.kiosk.title.KSKioskTitleFragment;
import com.evdarix.mlks.module.kiosk.title.KSKioskTitleV2Fragment;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pages through the titles of a category (or the favorite titles) to their title screens, with a
 * tab per title. Without a category it shows the first category, or every catalog title when
 * there is none.
 */
public final class KSTitlePagerFragment extends KSFragment {

    @NonNull public static final String TAG = KSTitlePagerFragment.class.getSimpleName();
    /**
     * TITLE_OBJECT_ID_KEY names both the argument and the saved-state entry for the current title.
     */
    private static final String CATEGORY_OBJECT_ID_KEY = "CATEGORY_OBJECT_ID_KEY";
    private static final String TITLE_OBJECT_ID_KEY = "TITLE_OBJECT_ID_KEY";
    private static final String FAVORITES_KEY = "FAVORITES_KEY";

    /**
     * Generated once per process, so the pager keeps its id when the view is rebuilt.
     */
    public static final int pagerViewId = View.generateViewId();

    /**
     * Resolved in onCreate. It stays null in favorites mode and when no category is found.
     */
    @Nullable public KCCategory category;
    /**
     * Filled only in onCreate and never reordered, so page position i is always titles.get(i).
     */
    @NonNull public final List<KCTitle> titles = new ArrayList<>();
    public boolean favorites = false;
    /**
     * Updated on every page selection, so onSaveInstanceState stores the title last shown.
     */
    @Nullable public String currentTitleObjectId;

    /**
     * Set in onCreateView and cleared in onDestroyView. It is null whenever no view exists.
     */
    @Nullable public ViewPager pager;

    /**
     * FACTORY
     **/

    @NonNull public static KSTitlePagerFragment newInstance(@Nullable KCCategory category, @Nullable KCTitle title) {
        KSTitlePagerFragment fragment = new KSTitlePagerFragment();

        Bundle args = new Bundle();
        // A null category id makes onCreate pick the first category by position.
        args.putString(CATEGORY_OBJECT_ID_KEY, category != null ? category.getObjectId() : null);
        args.putString(TITLE_OBJECT_ID_KEY, title != null ? title.getObjectId() : null);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Pages through the favorite titles, starting on the given one.
     */
    @NonNull public static KSTitlePagerFragment newFavoriteInstance(@NonNull KCTitle title) {
        KSTitlePagerFragment fragment = new KSTitlePagerFragment();

        Bundle args = new Bundle();
        args.putString(TITLE_OBJECT_ID_KEY, title.getObjectId());
        // No category id is stored, and onCreate checks the favorites flag first, so no category
        // is ever resolved here.
        args.putBoolean(FAVORITES_KEY, true);
        fragment.setArguments(args);

        return fragment;
    }

    /** FACTORY **/

    @Override
    public String getTitle(@NonNull Context context) {
        // Favorites wins over any category. A category that is deleted or unreachable falls back
        // to the kiosk title.
        if (favorites) {
            return context.getString(R.string.fragment_catalog_favorite_title);
        }
        if (category != null && category.isValid() && mRootActivity != null) {
            return mRootActivity.getAppConfiguration().categoryName(category);
        }
        return context.getString(R.string.ks_kiosk_title);
    }

    /**
     * LIFECYCLE
     **/

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String categoryObjectId = null;
        Bundle args = getArguments();
        if (args != null) {
            categoryObjectId = args.getString(CATEGORY_OBJECT_ID_KEY);
            currentTitleObjectId = args.getString(TITLE_OBJECT_ID_KEY);
            favorites = args.getBoolean(FAVORITES_KEY, false);
        }
        // The title shown last wins over the one the pager was opened on.
        if (savedInstanceState != null) {
            // Bundle.getString with a default also returns the default when a null was saved, so a
            // null saved id keeps the argument's title.
            currentTitleObjectId = savedInstanceState.getString(TITLE_OBJECT_ID_KEY, currentTitleObjectId);
        }

        Realm realm = Utils.getRealmInstance();
        // The list is rebuilt from scratch here, so titles never hold entries from an earlier
        // query.
        titles.clear();
        if (favorites) {
            titles.addAll(realm.where(KCTitle.class).equalTo("mIsFavorite", Boolean.TRUE).findAll().sort("position"));
        } else {
            if (categoryObjectId != null) {
                // findFirst gives null when the category no longer exists, which falls through to
                // every catalog title.
                category = realm.where(KCCategory.class).equalTo("objectId", categoryObjectId).findFirst();
            } else {
                RealmResults<KCCategory> categories = realm.where(KCCategory.class).findAll().sort("position");
                category = categories.isEmpty() ? null : categories.first();
            }
            if (category != null) {
                // Category titles keep the category's own order instead of being sorted by
                // position.
                titles.addAll(category.getTitles());
            } else {
                titles.addAll(realm.where(KCTitle.class).equalTo("inCatalog", true).findAll().sort("position"));
            }
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a root activity or context, no view is built.
        if (mRootActivity == null) {
            return null;
        }

        final Context context = getContext();
        if (context == null) {
            return null;
        }

        final KSConfiguration configuration = mRootActivity.getAppConfiguration();

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setBackgroundColor(configuration.themeMainBackgroundColor());

        CustomTabLayout tabLayout = null;
        // A single title needs no tab to switch to it.
        if (titles.size() > 1) {
            tabLayout = new CustomTabLayout(context);
            layout.addView(tabLayout);
        }

        final ViewPager viewPager = new ViewPager(context);
        // Child page fragments are attached to the container with this id, so it must be the same
        // each time the view is rebuilt.
        viewPager.setId(pagerViewId);
        // Zero height with weight 1 lets the pager take all the space left below the tabs.
        viewPager.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(viewPager);
        pager = viewPager;

        // Only the visible page is resumed; neighbouring pages the adapter keeps are held below
        // resumed.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return titles.size();
            }

            @NonNull
            @Override
            public Fragment getItem(int position) {
                KCTitle title = titles.get(position);
                // The configuration is read each time a page is created, so it picks the screen
                // version per page.
                if (configuration.kioskEnableTitleV2Screen()) {
                    return KSKioskTitleV2Fragment.newInstance(title);
                }
                return KSKioskTitleFragment.newInstance(title);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position).getName();
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // NOP
            }

            @Override
            public void onPageSelected(int position) {
                // This guards the list lookup against a position beyond the titles list.
                if (position < titles.size()) {
                    currentTitleObjectId = titles.get(position).getObjectId();
                    presentTitle(titles.get(position));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // A tap that ends a swipe must not open the issue under the finger.
                KSKioskTitleFragment.setDidScrollInLastGesture(state != ViewPager.SCROLL_STATE_IDLE);
            }
        });

        if (tabLayout != null) {
            tabLayout.setupWithViewPager(viewPager);
        }

        // A null or unknown id gives 0. For example, the saved id of the third title gives 2, and
        // the pager jumps there without animation. Position 0 is already the pager's first page,
        // so only positive values move it.
        int position = indexOfTitle(currentTitleObjectId);
        if (position > 0) {
            viewPager.setCurrentItem(position, false);
        }

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mRootActivity != null) {
            // A category that is null, such as in favorites mode or with no category, or that is
            // no longer valid, sends no category event.
            if (category != null && category.isValid()) {
                Map<String, Object> params = new HashMap<>(1);
                params.put("category", category.getMid());
                mRootActivity.getKSEvents().onNext(new KSEvent(KSEvent.Event.KIOSK_PRESENT_CATEGORY, params));
            }
            // The current title's event is sent on every start, including a return to this screen,
            // not only on a page change.
            if (pager != null && pager.getCurrentItem() < titles.size()) {
                presentTitle(titles.get(pager.getCurrentItem()));
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // This may be null when no title was given, and onCreate then falls back to the argument.
        outState.putString(TITLE_OBJECT_ID_KEY, currentTitleObjectId);
    }

    @Override
    public void onDestroyView() {
        // This is cleared before the view goes away, so onStart never reads a pager from a
        // destroyed view.
        pager = null;
        super.onDestroyView();
    }

    /** LIFECYCLE **/

    /**
     * HELPERS
     **/

    private int indexOfTitle(@Nullable String objectId) {
        // Position 0 is the fallback for both a null id and an id not in the list.
        if (objectId == null) {
            return 0;
        }
        for (int i = 0; i < titles.size(); i++) {
            if (objectId.equals(titles.get(i).getObjectId())) {
                return i;
            }
        }
        return 0;
    }

    private void presentTitle(@NonNull KCTitle title) {
        // An invalid Realm object, for example a deleted title, sends no event.
        if (mRootActivity != null && title.isValid()) {
            Map<String, Object> params = new HashMap<>(1);
            params.put("title", title.getMid());
            mRootActivity.getKSEvents().onNext(new KSEvent(KSEvent.Event.KIOSK_PRESENT_TITLE, params));
        }
    }

    /** HELPERS **/
}
