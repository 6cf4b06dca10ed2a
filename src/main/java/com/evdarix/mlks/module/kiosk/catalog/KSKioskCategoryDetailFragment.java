/*
 * A fragment that shows every title of one catalog category in a grid. newInstance stores only the
 * category's object id in the arguments; onCreate reads it back, or reads it from the saved state
 * after recreation, then looks up the category in Realm and takes its title list.
 * onSaveInstanceState writes the id again so the same lookup can run next time. onCreateView
 * builds a RecyclerView whose column count follows its measured width, fed by an auto-updating
 * Realm adapter over that list. Tapping a cell emits a click event and pushes a pager fragment for
 * the title the cell holds.
 */
package com.evdarix.mlks.module.kiosk.catalog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.core.ui.ads.KSINativeAdView;
import com.evdarix.mlks.core.ui.ads.KSNativeAdViewHolder;
import com.evdarix.mlks.module.base.KSFragment;
import com.evdarix.mlks.module.kiosk.KSTitlePagerFragment;
import com.evdarix.mlks.module.kiosk.catalog.views.KSKioskCatalogCategoryTitleView;

import io.realm.RealmList;
import io.realm.RealmRecyclerViewAdapter;

import java.util.HashMap;
import java.util.Map;

public final class KSKioskCategoryDetailFragment extends KSFragment
{
    @NonNull public static final String TAG = KSKioskCategoryDetailFragment.class.getSimpleName();

    /**
     * The only state that survives recreation; category and titles are derived from it again in
     * every onCreate.
     */
    private @Nullable String categoryObjectId;
    /**
     * Null when no category in Realm matches the id; titles then stays null and the adapter is
     * handed a null list.
     */
    private @Nullable KCCategory category;
    private @Nullable RealmList<KCTitle> titles;
    /**
     * Kept as a field so the measuring code inside the anonymous RecyclerView can reach its layout
     * manager.
     */
    private @Nullable RecyclerView recyclerView;

    /************************
     * CONSTRUCTORS
     ************************/

    public KSKioskCategoryDetailFragment()
    {
    }

    /**
     * The key written here must match the one read in onCreate and written in onSaveInstanceState.
     */
    @NonNull
    public static KSKioskCategoryDetailFragment newInstance(@NonNull final KCCategory category)
    {
        final KSKioskCategoryDetailFragment fragment = new KSKioskCategoryDetailFragment();

        final Bundle args = new Bundle();
        args.putString("CATEGORY_OBJECT_ID_KEY", category.getObjectId());
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns null until onCreate has found the category, and whenever mRootActivity is null; the
     * context argument is not used.
     */
    @Override
    public String getTitle(@NonNull final Context context)
    {
        if (category != null && mRootActivity != null)
        {
            return mRootActivity.getAppConfiguration().categoryName(category);
        }
        return null;
    }

    /************************
     * LIFECYCLE
     ************************/

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // On first creation the id comes from the newInstance arguments; after recreation it comes
        // from the saved state. If there are no arguments, the id stays null.
        if (savedInstanceState == null)
        {
            final Bundle args = getArguments();
            if (args != null)
            {
                categoryObjectId = args.getString("CATEGORY_OBJECT_ID_KEY");
            }
        }
        else
        {
            categoryObjectId = savedInstanceState.getString("CATEGORY_OBJECT_ID_KEY");
        }

        // findFirst returns null when no category has this objectId, and titles is then left null.
        category = Utils.getRealmInstance()
            .where(KCCategory.class)
            .equalTo("objectId", categoryObjectId)
            .findFirst();
        if (category != null)
        {
            titles = category.getTitles();
        }

        // Runs after the lookup because getTitle needs the category to produce a name.
        final Activity activity = getActivity();
        if (activity != null)
        {
            activity.setTitle(getTitle(activity.getApplicationContext()));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        // No view is built without the root activity or a context; configuration and cell creation
        // both depend on them.
        if (mRootActivity == null)
        {
            return null;
        }

        final KSConfiguration configuration = mRootActivity.getAppConfiguration();

        final Context context = getContext();
        if (context == null)
        {
            return null;
        }

        // Recomputes the grid's column count whenever the measured size changes. Example: width
        // 1080 and cell width 300 give 1080 / 300 = 3 columns; a width of 250 gives 0, which is
        // raised to 1. The division is between ints, so it is already truncated before Math.floor.
        recyclerView = new RecyclerView(context) {

            // Starting at -1 makes the first measure always compute a column count, since measured
            // sizes are never negative.
            int _lastWidth = -1;
            int _lastHeight = -1;

            @Override
            public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
            {
                final int width = MeasureSpec.getSize(widthMeasureSpec);
                final int height = MeasureSpec.getSize(heightMeasureSpec);

                if (width != _lastWidth || height != _lastHeight)
                {
                    _lastWidth = width;
                    _lastHeight = height;

                    final int cellWidth = configuration.issueViewCellWidth(context);
                    int columnCount = (int) Math.floor(width / cellWidth);
                    // Uses the fragment field rather than this view; the cast relies on the
                    // GridLayoutManager set below.
                    if (recyclerView != null)
                    {
                        ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(Math.max(columnCount, 1));
                    }
                }

                // Called after the span count is updated so this measure pass already lays out
                // with the new column count.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };

        // Only large-thumbnail cells skip their own padding and name label, so the grid gets top
        // padding instead.
        if (configuration.catalogLargeThumbnails())
        {
            recyclerView.setPadding(0, configuration.themeDefaultPadding(context), 0, 0);
        }
        // One column to start; onMeasure replaces the span count once the width is known.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));
        // autoUpdate is true, so the adapter listens to the Realm list and refreshes itself when
        // its contents change.
        recyclerView.setAdapter(new RealmRecyclerViewAdapter<KCTitle, RecyclerView.ViewHolder>(titles, true) {

            // Every position reports type 0, and onCreateViewHolder ignores the type and always
            // builds a title cell.
            @Override
            public int getItemViewType(final int position)
            {
                return 0;
            }

            @Override
            public int getItemCount()
            {
                return super.getItemCount();
            }

            @Override
            public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder,
                                         final int position)
            {
                if (holder instanceof KSKioskCatalogCategoryTitleView.Holder)
                {
                    final KSKioskCatalogCategoryTitleView titleView = ((KSKioskCatalogCategoryTitleView.Holder) holder).getTitleView();
                    // Guards against a list shorter than the position; the cell then keeps
                    // whatever title it held.
                    if (titles != null && titles.size() > position)
                    {
                        titleView.setTitle(titles.get(position));
                    }

                    // The listener reads titleView.getTitle() at click time, so it opens the title
                    // the cell holds when tapped.
                    titleView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View v)
                        {
                            if (category != null)
                            {
                                final FragmentActivity activity = getActivity();
                                // The event goes out through mRootActivity before the push, and
                                // the push needs the hosting activity to be a KSRootActivity.
                                if (activity instanceof KSRootActivity && titleView.getTitle() != null)
                                {
                                    final Map<String, Object> params = new HashMap<>(1);
                                    params.put("title", titleView.getTitle().getMid());
                                    mRootActivity.getKSEvents().onNext(new KSEvent(KSEvent.Event.CATEGORY_DETAIL_ON_CLICK_TITLE, params));

                                    ((KSRootActivity) activity).pushFragment(KSTitlePagerFragment.newInstance(category, titleView.getTitle()));
                                }
                            }
                        }
                    });
                }
                else if (holder instanceof KSNativeAdViewHolder)
                {
                    // Ad views are loaded only once; the isLoaded check stops every rebind from
                    // starting another load.
                    KSNativeAdViewHolder nativeAdHolder = (KSNativeAdViewHolder)holder;
                    if (nativeAdHolder.getView() instanceof KSINativeAdView
                        && !((KSINativeAdView) nativeAdHolder.getView()).isLoaded())
                    {
                        ((KSINativeAdView) nativeAdHolder.getView()).load(null, null);
                    }
                }
            }

            @Override
            public @NonNull RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
                                                                       final int viewType)
            {
                // Each cell fills its column's width and takes its height from the configuration;
                // mRootActivity was checked non-null in onCreateView.
                final KSKioskCatalogCategoryTitleView titleView = new KSKioskCatalogCategoryTitleView(mRootActivity);
                titleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    configuration.issueViewCellHeight(context)));

                return new KSKioskCatalogCategoryTitleView.Holder(titleView);
            }

            @Override
            public void onViewRecycled(final RecyclerView.ViewHolder holder)
            {
                // Clearing the cell on recycle keeps a reused cell from showing the previous title
                // or cover.
                super.onViewRecycled(holder);

                if (holder instanceof KSKioskCatalogCategoryTitleView.Holder)
                {
                    ((KSKioskCatalogCategoryTitleView.Holder)holder).getTitleView().recycle();
                }
                else if (holder instanceof KSNativeAdViewHolder)
                {
                    KSNativeAdViewHolder nativeAdHolder = (KSNativeAdViewHolder)holder;
                    if (nativeAdHolder.getView() instanceof KSINativeAdView)
                    {
                        ((KSINativeAdView)nativeAdHolder.getView()).recycle();
                    }
                }
            }
        });

        return recyclerView;
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved even when null, so the next onCreate reads null rather than falling back to the
        // arguments.
        outState.putString("CATEGORY_OBJECT_ID_KEY", categoryObjectId);
    }
}
