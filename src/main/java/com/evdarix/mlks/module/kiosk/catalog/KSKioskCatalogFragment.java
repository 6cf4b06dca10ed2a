/*
 * Builds the kiosk catalog screen as a vertical RecyclerView. Its first row is a marketing header,
 * the second is a favorites row when any title is marked favorite, and the rest are one row per
 * Realm category sorted by position. onCreate registers the fragment for remote carousel fetch
 * callbacks and runs the Realm queries once, and onCreateView builds the view tree from those
 * results. When a fetch finishes, the marketing view is rebuilt and every row is rebound. The view
 * tree is a FrameLayout that stacks the list, a floating search button that pushes a
 * SearchFragment, and a favorite banner shown until its OK button is pressed once. Scroll position
 * and column count are kept on fields, so they outlive a destroyed view and are reapplied when it
 * is rebuilt.
 */
package com.evdarix.mlks.module.kiosk.catalog;

import android.animation.Animator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteCarouselsOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.lib.mlkc.vendor.afc.WeakArrayList;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.core.ui.ads.KSINativeAdView;
import com.evdarix.mlks.core.ui.ads.KSNativeAdViewHolder;
import com.evdarix.mlks.module.base.KSFragment;
import com.evdarix.mlks.module.kiosk.catalog.views.KSKioskCatalogCategoryView;
import com.evdarix.mlks.module.kiosk.catalog.views.KSKioskCatalogFavoriteView;
import com.evdarix.mlks.module.kiosk.search.SearchFragment;

import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Acts as its own carousel fetch listener, added in onCreate and removed in onDestroy, so a fetch
 * completion reaches it for the whole fragment lifetime even while it has no view.
 */
public final class KSKioskCatalogFragment extends KSFragment implements KCFetchRemoteCarouselsOperation.ContextListener {
    /**
     * Root of the view tree, created fresh in each onCreateView; children added later draw above
     * earlier ones, which is why the search button and banner overlay the list.
     */
    @Nullable
    private FrameLayout rootContainer;

    /**
     * Set in onCreateView and cleared in onDestroyView, so a null value here means no view exists
     * and fetch callbacks skip the refresh.
     */
    @Nullable
    private RecyclerView recyclerView;

    /**
     * Live Realm results created once in onCreate; the adapter is built on them, so category
     * inserts or removals update the list without manual notification.
     */
    @Nullable
    private RealmResults<KCCategory> categories;

    /**
     * Titles whose favorite flag is true; whether this is empty decides if row 1 is a favorites
     * row or the first category row.
     */
    @Nullable
    private RealmResults<KCTitle> favoriteTitles;
    /**
     * View shown in the header row; it is only built or replaced by refreshMarketingView.
     */
    @Nullable
    private View marketingView;
    /**
     * Every category row view the adapter creates is added here so a later column count change can
     * be pushed to all of them.
     */
    private final WeakArrayList<KSKioskCatalogCategoryView> categoryViews = new WeakArrayList<>();

    /**
     * First fully visible row saved when the view is destroyed, then scrolled to when the list is
     * rebuilt.
     */
    private int scrollPosition = 0;
    /**
     * Starts at 2 and is only ever replaced by a larger measured count, so it never falls back to
     * 2 once raised.
     */
    private int columnCount = 2;

    /**
     * Holder for the header row; it wraps an empty vertical LinearLayout that receives the
     * marketing view on bind and is emptied on recycle.
     */
    public static final class ContainerHolder extends RecyclerView.ViewHolder {
        @NonNull
        private final LinearLayout container;

        public ContainerHolder(@NonNull final LinearLayout container) {
            super(container);
            this.container = container;
        }

        @NonNull
        public LinearLayout getContainer() {
            return container;
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ViewType {
    }

    @NonNull
    private static final String TAG = KSKioskCatalogFragment.class.getSimpleName();

    /**
     * Does nothing without a root activity; otherwise asks the configuration for a fresh catalog
     * marketing view.
     */
    private void refreshMarketingView() {
        if (mRootActivity == null) {
            return;
        }

        final KSConfiguration configuration = mRootActivity.getAppConfiguration();

        // When the configuration limits marketing to logged-out users and a main member is
        // authenticated, marketingView keeps whatever value it had before this call.
        if (configuration.marketingViewShowedOnlyIfNotLogged() && KCMember.getMainAuthenticatedMember() != null) {
            //don't show the marketing view if the user is logged in
        }
        else {
            marketingView = configuration.marketingViewForCatalog(mRootActivity);
        }
    }

    public boolean showSearchButton() {
        return true;
    }

    /**
     * Slides the view up by its own measured height, so it ends just above its start position. For
     * example, a 120 px banner moves to translationY -120.
     */
    private void slideOutAndRemove(final ViewGroup view) {
        view.animate()
                .translationY(-view.getMeasuredHeight())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(final Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(final Animator animator) {
                        // Removal happens only when the animation ends; rootContainer may be null
                        // by then if the view was torn down.
                        if (rootContainer != null) {
                            rootContainer.removeView(view);
                        }
                    }

                    @Override
                    public void onAnimationCancel(final Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(final Animator animator) {

                    }
                })
                .start();
    }

    /**
     * Increments the shared-preference counter that showFavoriteBanner reads, but only when the
     * title V2 screen is enabled, the same flag that gates showing the banner.
     */
    private void recordBannerShown(final KSConfiguration configuration) {
        if (configuration.kioskEnableTitleV2Screen()) {
            if (mRootActivity != null) {

                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mRootActivity);
                final int valueShowed = preferences.getInt("SP_IS_FAVORITE_BANNER_SHOWED", 0);
                preferences.edit()
                        .putInt("SP_IS_FAVORITE_BANNER_SHOWED", valueShowed + 1)
                        .apply();
            }
        }
    }

    /**
     * Inflates the banner against rootContainer for layout params without attaching it (false),
     * then adds it explicitly when the counter allows.
     */
    private void showFavoriteBanner(final KSConfiguration configuration) {
        if (configuration.kioskEnableTitleV2Screen()) {
            if (rootContainer != null) {
                if (mRootActivity != null) {
                    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mRootActivity);
                    final int valueShowed = preferences.getInt("SP_IS_FAVORITE_BANNER_SHOWED", 0);

                    // The counter starts at 0, so the banner appears on every view creation until
                    // OK is pressed once; that press sets it to 1 and later checks fail.
                    if (valueShowed < 1) {
                        final ViewGroup favoriteBanner = (ViewGroup) LayoutInflater
                                .from(mRootActivity)
                                .inflate(R.layout.fragment_catalog_banner_add_favorite, rootContainer, false);
                        final View buttonView = favoriteBanner.findViewById(R.id.buttonOk);
                        buttonView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // Records the dismissal before animating, so the counter is
                                // updated even if the animation never finishes.
                                recordBannerShown(mRootActivity.getAppConfiguration());
                                slideOutAndRemove(favoriteBanner);
                            }
                        });

                        // Added after the list and search button, so the banner is drawn on top of
                        // both.
                        rootContainer.addView(favoriteBanner);
                    }
                }
            }
        }
    }

    //region ContextListener

    @Override
    public void contextWillStartFetchRemoteCarousels(@NonNull final KCFetchRemoteCarouselsOperation operation) {

    }

    @Override
    public void contextDidFailToFetchRemoteCarousels(@NonNull final KCFetchRemoteCarouselsOperation operation) {

    }

    /**
     * New carousels can change the marketing content, so the header view is rebuilt first and then
     * every row is rebound to pick it up.
     */
    @Override
    public void contextDidFinishToFetchRemoteCarousels(@NonNull final KCFetchRemoteCarouselsOperation operation) {
        refreshMarketingView();

        if (recyclerView != null) {
            // A full data set change is used because the header row is not backed by Realm data
            // and does not refresh by itself.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    //endregion

    //region KSFragment

    @Override
    public String getTitle(@NonNull final Context context) {
        return context.getString(R.string.ks_kiosk_title);
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener and the Realm queries are set up once per fragment instance, including
        // after a state restore.
        if (categories == null) {
            if (mRootActivity != null) {
                mRootActivity.getKCContext().addListener(KSKioskCatalogFragment.this);
            }

            // Categories are ordered by their position field; the adapter maps list rows onto this
            // order after the header rows.
            final Realm realm = Utils.getRealmInstance();
            categories = realm.where(KCCategory.class)
                    .findAll()
                    .sort("position");

            // Matches titles whose mIsFavorite field is true; being live results, the list tracks
            // favorites added or removed later.
            favoriteTitles = realm.where(KCTitle.class).equalTo("mIsFavorite", Boolean.TRUE).findAll();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        if (mRootActivity == null) {
            return null;
        }

        final Context context = getContext();
        if (context == null) {
            return null;
        }

        // A new root is made on each view creation, so the banner and search button are re-added
        // every time.
        rootContainer = new FrameLayout(context);

        final KSConfiguration configuration = mRootActivity.getAppConfiguration();

        // Built before the adapter exists so the header row has a marketing view on its first
        // bind.
        refreshMarketingView();

        //region RecyclerView

        recyclerView = new RecyclerView(context) {
            // After each measure, the new width is divided by the configured cell width to get how
            // many category cells fit per row.
            @Override
            public void onMeasure(final int widthSpec, final int heightSpec) {
                super.onMeasure(widthSpec, heightSpec);

                if (recyclerView != null) {
                    // For example, a width of 1080 with a cell width of 300 gives floor(3.6) = 3
                    // columns.
                    final int newColumnCount = (int) Math.floor(recyclerView.getMeasuredWidth() / configuration.catalogCategoryCellWidth(context));

                    // Only counts above 2 that differ from the current value are applied; each
                    // known category view then gets it as its initial prefetch item count.
                    if (newColumnCount != columnCount && newColumnCount > 2) {
                        columnCount = newColumnCount;
                        for (final KSKioskCatalogCategoryView categoryView : categoryViews) {
                            categoryView.setInitialItemPrefetchItemCount(columnCount);
                        }
                    }
                }
            }
        };
        recyclerView.setBackgroundColor(configuration.themeMainBackgroundColor());
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Restores the row saved in onDestroyView; on first creation this is row 0.
        recyclerView.getLayoutManager().scrollToPosition(scrollPosition);
        // The true flag turns on the adapter's auto update, so it listens to changes in the
        // categories results.
        recyclerView.setAdapter(new RealmRecyclerViewAdapter<KCCategory, RecyclerView.ViewHolder>(categories, true) {
            private int getHeaderCount() {
                // Returns 2 rows (marketing and favorites) when at least one favorite exists,
                // otherwise 1 (marketing only).
                return favoriteTitles != null && !favoriteTitles.isEmpty() ? 2 : 1;
            }

            @Override
            public int getItemCount() {
                // Adds the header rows to the category count. For example, 5 categories with
                // favorites present gives 7 rows.
                return getHeaderCount() + super.getItemCount();
            }

            // 0: marketing header, 1: favorites row, 2: category row
            @Override
            public int getItemViewType(final int position) {
                switch (position) {
                    case 0:
                        return 0;
                    case 1:
                        // Row 1 is the favorites row only when favorites exist; otherwise it is
                        // the first category row.
                        return favoriteTitles != null && !favoriteTitles.isEmpty() ? 1 : 2;
                    default:
                        return 2;
                }
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
                switch (viewType) {
                    case 0: {
                        final LinearLayout linearLayout = new LinearLayout(context);
                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        ));

                        // The container is left empty here; the marketing view is placed into it
                        // during bind.
                        return new ContainerHolder(linearLayout);
                    }

                    case 1: {
                        final KSKioskCatalogFavoriteView view = new KSKioskCatalogFavoriteView(mRootActivity);
                        view.setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                configuration.catalogCategoryHeight(mRootActivity)
                        ));
                        return new KSKioskCatalogFavoriteView.Holder(view);
                    }

                    case 2: {
                        final KSKioskCatalogCategoryView view = new KSKioskCatalogCategoryView(mRootActivity);
                        view.setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                configuration.catalogCategoryHeight(context)
                        ));
                        // Registered at creation time so onMeasure can update its prefetch count
                        // later.
                        categoryViews.add(view);
                        return new KSKioskCatalogCategoryView.Holder(view);
                    }

                    default:
                        return new RecyclerView.ViewHolder(new View(context)) {
                            @Override
                            public String toString() {
                                return super.toString();
                            }
                        };
                }
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
                // A View can have only one parent, so the shared marketing view is detached from
                // any earlier header container before being added here.
                if (holder instanceof ContainerHolder && marketingView != null) {
                    final LinearLayout container = ((ContainerHolder) holder).getContainer();
                    marketingView.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            configuration.marketingViewHeightForCatalog(context)
                    ));
                    if (marketingView.getParent() != null) {
                        ((ViewGroup) marketingView.getParent()).removeView(marketingView);
                    }
                    container.addView(marketingView);
                }
                else if (holder instanceof KSKioskCatalogFavoriteView.Holder && favoriteTitles != null) {
                    final KSKioskCatalogFavoriteView categoryView = ((KSKioskCatalogFavoriteView.Holder) holder).getFavoriteView();
                    categoryView.setFavorites(favoriteTitles);
                    categoryView.setBackgroundColor(configuration.catalogCategoryBackgroundColor(position, null));
                }
                else if (holder instanceof KSKioskCatalogCategoryView.Holder && categories != null) {
                    // Removes the header offset. For example, with favorites present row 4 maps to
                    // category 2; without favorites, row 1 maps to category 0.
                    final int categoryPosition = position - getHeaderCount();
                    // Guards against a row index past the current result size; the row is then
                    // left unbound.
                    if (categories.size() > categoryPosition) {
                        final KCCategory category = categories.get(categoryPosition);
                        final KSKioskCatalogCategoryView categoryView = ((KSKioskCatalogCategoryView.Holder) holder).getCategoryView();
                        categoryView.setCategory(category);
                        categoryView.setBackgroundColor(configuration.catalogCategoryBackgroundColor(position, category));
                    }
                }
                else if (holder instanceof KSNativeAdViewHolder) {
                    final KSNativeAdViewHolder adHolder = (KSNativeAdViewHolder) holder;
                    if (adHolder.getView() instanceof KSINativeAdView) {
                        final KSINativeAdView view = (KSINativeAdView) adHolder.getView();
                        if (!view.isLoaded()) {
                            view.load(null, null);
                        }
                    }
                }
            }

            @Override
            public void onViewRecycled(@NonNull final RecyclerView.ViewHolder holder) {
                super.onViewRecycled(holder);

                // Emptying the header container releases the marketing view, so the next bound
                // header can take it.
                if (holder instanceof ContainerHolder) {
                    ((ContainerHolder) holder).getContainer().removeAllViews();
                }
                else if (holder instanceof KSKioskCatalogCategoryView.Holder) {
                    ((KSKioskCatalogCategoryView.Holder) holder).getCategoryView().recycle();
                }
                else if (holder instanceof KSNativeAdViewHolder) {
                    final KSNativeAdViewHolder adHolder = (KSNativeAdViewHolder) holder;
                    if (adHolder.getView() instanceof KSINativeAdView) {
                        final KSINativeAdView nativeAdView = (KSINativeAdView) adHolder.getView();
                        nativeAdView.recycle();
                    }
                }
            }
        });
        // Added first, so the list sits at the bottom of the frame's drawing order.
        rootContainer.addView(recyclerView);

        //endregion RecyclerView

        final View searchButton = LayoutInflater.from(context).inflate(R.layout.view_catalog_search_button, rootContainer,false);
        // The button view is inflated with rootContainer for its layout params, then added
        // explicitly above the list.
        rootContainer.addView(searchButton);

        final View button = searchButton.findViewById(R.id.floatingButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SearchFragment searchFragment = new SearchFragment();

                if (mRootActivity != null) {
                    FragmentManager fragmentManager = mRootActivity.getSupportFragmentManager();
                    final FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // Adds the search screen into the main container on top of the current
                    // content; the back stack entry lets Back remove it again.
                    transaction.setReorderingAllowed(false);
                    transaction.add(R.id.app_main_container, searchFragment, SearchFragment.class.getName());
                    transaction.addToBackStack(SearchFragment.class.getName());
                    transaction.commit();
                }
                Log.e("Floating Button Click Success", "Floating Button Click Success");
            }
        });

        // Runs last so the banner is stacked above the list and the search button.
        showFavoriteBanner(configuration);

        return rootContainer;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mRootActivity != null) {
            // Pairs with the registration in onCreate, ending fetch callbacks for this instance.
            mRootActivity.getKCContext().removeListener(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (recyclerView != null) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // Saves the first completely visible row before the view is dropped; the next
            // onCreateView scrolls back to it.
            scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            recyclerView = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mRootActivity != null) {
            // Emits a catalog presented event on the activity's event stream each time the
            // fragment starts.
            mRootActivity.getKSEvents().onNext(new KSEvent(KSEvent.Event.KIOSK_PRESENT_CATALOG, null));
        }
    }

    //endregion KSFragment

}
