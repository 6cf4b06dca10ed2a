/*
 * A catalog row for one category: a header with the category name and a view-all button, an
 * optional action view from the configuration, and a horizontal list of the category's title
 * cells. setCategory swaps the title list, refreshes the adapter, and rebuilds the header and
 * action view; recycle drops the category and empties the list. The view-all button and a tap on
 * any title cell do the same thing. Each emits a category-detail click event and pushes the grid
 * fragment for the whole category, not for the tapped title.
 */
package com.evdarix.mlks.module.kiosk.catalog.views;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.module.kiosk.catalog.KSKioskCategoryDetailFragment;

import io.realm.RealmList;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("ViewConstructor")
public final class KSKioskCatalogCategoryView extends LinearLayout
{
    /************************
     * INNER CLASSES
     ************************/

    public static class Holder extends RecyclerView.ViewHolder
    {
        private final @NonNull KSKioskCatalogCategoryView categoryView;

        public Holder(final @NonNull KSKioskCatalogCategoryView itemView)
        {
            super(itemView);
            this.categoryView = itemView;
        }

        public @NonNull KSKioskCatalogCategoryView getCategoryView()
        {
            return categoryView;
        }
    }

    /************************
     * VARIABLES
     ************************/

    private final @NonNull KSRootActivity rootActivity;
    private @Nullable KCCategory category;
    /**
     * Never null: it is replaced with an empty list when the category is null and on recycle, so
     * the adapter always has a list to read.
     */
    private @NonNull RealmList<KCTitle> titles = new RealmList<>();

    private final @NonNull KSKioskCatalogCategoryHeaderView headerView;
    /**
     * Inserted at index 1, between the header and the list. It is removed before each replacement,
     * so at most one is present.
     */
    private @Nullable View categoryActionView;
    private @NonNull RecyclerView recyclerView;

    /************************
     * CONSTRUCTORS
     ************************/

    public KSKioskCatalogCategoryView(final @NonNull KSRootActivity rootActivity)
    {
        super(rootActivity);

        this.rootActivity = rootActivity;

        setOrientation(LinearLayout.VERTICAL);

        final KSConfiguration configuration = rootActivity.getAppConfiguration();
        final int padding = configuration.themeDefaultSpacing(rootActivity);

        headerView = new KSKioskCatalogCategoryHeaderView(rootActivity);
        headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        headerView.setPadding(padding, padding / 2, padding, padding / 2);
        addView(headerView);

        recyclerView = new RecyclerView(rootActivity);
        // With a height of MATCH_PARENT and a weight of 1, the list takes the height left in the
        // row after the header and the action view.
        final LinearLayout.LayoutParams recyclerViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        recyclerView.setLayoutParams(recyclerViewLayoutParams);
        // The weight is set after setLayoutParams but still applies, because the view holds this
        // same params object.
        recyclerViewLayoutParams.weight = 1;
        recyclerView.setLayoutManager(new LinearLayoutManager(rootActivity,
            LinearLayoutManager.HORIZONTAL,
            false));
        // The adapter reads titles and category through the row reference on every call, so it
        // sees the list that setCategory installed once notified.
        recyclerView.setAdapter(new TitlesAdapter(this, rootActivity, configuration));
        addView(recyclerView);
    }

    /************************
     * ADAPTER
     ************************/

    private static class TitlesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        final KSKioskCatalogCategoryView categoryView;

        final KSRootActivity rootActivity;

        final KSConfiguration configuration;

        public TitlesAdapter(KSKioskCatalogCategoryView kioskCatalogCategoryView, KSRootActivity rootActivity, KSConfiguration configuration) {
            super();
            this.categoryView = kioskCatalogCategoryView;
            this.rootActivity = rootActivity;
            this.configuration = configuration;
        }

        @Override
        public int getItemCount() {
            // titles is never null here, so this returns its size.
            return this.categoryView.titles != null
                    ? this.categoryView.titles.size()
                    : 0;
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder,
                                     final int position) {
            // The position check keeps a stale bind from reading past the current list.
            if (holder instanceof KSKioskCatalogCategoryTitleView.Holder && this.categoryView.titles != null &&
                    position < this.categoryView.titles.size()) {
                final KSKioskCatalogCategoryTitleView titleView = ((KSKioskCatalogCategoryTitleView.Holder) holder).getTitleView();
                final KCTitle title = this.categoryView.titles.get(position);
                titleView.setTitle(title);

                // A tap ignores the bound title and opens the whole category. It reads the row's
                // category at click time and does nothing while it is null.
                titleView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        final Map params;
                        if (TitlesAdapter.this.categoryView.category != null && TitlesAdapter.this.rootActivity != null && title != null) {
                            params = new HashMap(1);
                            params.put("category", TitlesAdapter.this.categoryView.category.getMid());
                            TitlesAdapter.this.rootActivity.getKSEvents().onNext(new KSEvent(KSEvent.Event.CATALOG_ON_CLICK_CATEGORY_DETAIL, params));

                            TitlesAdapter.this.rootActivity.pushFragment(KSKioskCategoryDetailFragment.newInstance(TitlesAdapter.this.categoryView.category));
                        }

                    }
                });
            }

        }

        @Override
        public @NonNull
        RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final KSKioskCatalogCategoryTitleView titleView = new KSKioskCatalogCategoryTitleView(this.rootActivity);
            // Cells get a fixed width from the configuration and the full height of the row.
            titleView.setLayoutParams(new ViewGroup.LayoutParams(this.configuration.catalogCategoryCellWidth(this.categoryView.getContext()),
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return new KSKioskCatalogCategoryTitleView.Holder(titleView);
        }

        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            // The cast holds because onCreateViewHolder only creates title holders. Clearing the
            // listener stops a parked cell from reacting to its old binding.
            final KSKioskCatalogCategoryTitleView titleView = ((KSKioskCatalogCategoryTitleView.Holder) holder).getTitleView();
            if (titleView != null) {
                titleView.recycle();
                titleView.setOnClickListener(null);
            }

        }
    }

    /************************
     * @utils
     ************************/

    public void recycle()
    {
        // The header and the action view keep their last content; only the list is emptied and
        // redrawn.
        category = null;
        titles = new RealmList<>();
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    public void setCategory(final @Nullable KCCategory category)
    {
        final KSConfiguration configuration = rootActivity.getAppConfiguration();

        // The fields are set before notifyDataSetChanged so the adapter redraws from the new list.
        this.category = category;

        if (category == null)
        {
            titles = new RealmList<>();
        }
        else
        {
            titles = category.getTitles();
        }

        recyclerView.getAdapter().notifyDataSetChanged();

        headerView.setCategory(category);
        // An empty header title stands in when there is no category.
        headerView.setTitle(category != null ? configuration.categoryName(category) : "");
        // Each call replaces the previous listener. The listener reads the category at click time,
        // so it returns early once recycle has cleared it.
        headerView.getButtonViewAll().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                final Map<String, Object> params = new HashMap<>(1);
                final KCCategory currentCategory = KSKioskCatalogCategoryView.this.category;
                if (currentCategory == null)
                {
                    return;
                }
                params.put("category", currentCategory.getMid());
                rootActivity.getKSEvents().onNext(new KSEvent(KSEvent.Event.CATALOG_ON_CLICK_CATEGORY_DETAIL, params));

                rootActivity.pushFragment(KSKioskCategoryDetailFragment.newInstance(currentCategory));
            }
        });

        // The old action view is removed first, so switching categories never stacks several
        // action views.
        if (categoryActionView != null)
        {
            removeView(categoryActionView);
        }
        categoryActionView = configuration.catalogCategoryActionView(this.category);
        if (categoryActionView != null)
        {
            addView(categoryActionView, 1);
        }
    }

    /**
     * The cast relies on the LinearLayoutManager set in the constructor. The count tells it how
     * many cells to prefetch when this row is nested inside another scrolling RecyclerView.
     */
    public void setInitialItemPrefetchItemCount(final int itemCount)
    {
        ((LinearLayoutManager) recyclerView.getLayoutManager()).setInitialPrefetchItemCount(itemCount);
    }
}
