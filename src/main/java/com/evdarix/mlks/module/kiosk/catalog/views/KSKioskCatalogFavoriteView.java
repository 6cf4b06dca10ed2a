/*
 * A catalog row that lists favorite titles horizontally under a fixed header. setFavorites swaps
 * in a Realm result set and refreshes the list. The adapter reads that field for every count and
 * bind, treating a null or invalid result as empty. Tapping a cell pushes a favorite-mode title
 * pager for that title and then emits a favorite click event with the title's mid. recycle only
 * redraws and keeps the current results.
 */
package com.evdarix.mlks.module.kiosk.catalog.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.module.kiosk.KSTitlePagerFragment;

import io.realm.RealmResults;

import java.util.HashMap;
import java.util.Map;

public class KSKioskCatalogFavoriteView extends LinearLayout
{
    /************************
     * INNER CLASSES
     ************************/

    public static class Holder extends RecyclerView.ViewHolder
    {
        private final @NonNull KSKioskCatalogFavoriteView favoriteView;

        public Holder(final @NonNull KSKioskCatalogFavoriteView itemView)
        {
            super(itemView);
            this.favoriteView = itemView;
        }

        public @NonNull KSKioskCatalogFavoriteView getFavoriteView()
        {
            return favoriteView;
        }
    }

    /************************
     * VARIABLES
     ************************/

    private final @NonNull KSRootActivity rootActivity;

    private final @NonNull KSKioskCatalogCategoryHeaderView headerView;
    /**
     * The adapter registers no change listener, so the list redraws only when setFavorites or
     * recycle notifies it.
     */
    private @Nullable RealmResults<KCTitle> favorites;
    private @NonNull RecyclerView recyclerView;

    /************************
     * CONSTRUCTORS
     ************************/

    public KSKioskCatalogFavoriteView(final @NonNull KSRootActivity rootActivity)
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
        // The header title is a fixed string resource. No category is set and no listener is
        // attached to its view-all button here.
        headerView.setTitle(rootActivity.getString(R.string.fragment_catalog_favorite_title));
        addView(headerView);

        recyclerView = new RecyclerView(rootActivity);
        final LinearLayout.LayoutParams recyclerViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        recyclerView.setLayoutParams(recyclerViewLayoutParams);
        recyclerViewLayoutParams.weight = 1;
        recyclerView.setLayoutManager(new LinearLayoutManager(rootActivity,
            LinearLayoutManager.HORIZONTAL,
            false));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {

            @Override
            public int getItemCount()
            {
                // Invalid results, such as those left after their Realm closes, count as empty
                // instead of being read.
                return favorites != null && favorites.isValid() ? favorites.size() : 0;
            }

            @Override
            public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder,
                                         final int position)
            {
                // The same null, validity and bounds checks as getItemCount, because the results
                // can change between count and bind.
                if (holder instanceof KSKioskCatalogCategoryTitleView.Holder && favorites != null && favorites.isValid() &&
                    position < favorites.size())
                {
                    final KSKioskCatalogCategoryTitleView titleView = ((KSKioskCatalogCategoryTitleView.Holder) holder).getTitleView();
                    final KCTitle title = favorites.get(position);
                    titleView.setTitle(title);

                    titleView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View v)
                        {
                            if (title != null)
                            {
                                final Map<String, Object> params = new HashMap<>(1);
                                params.put("titleMid", title.getMid());
                                // The pager is pushed first, and the event carrying the title's
                                // mid is emitted after it.
                                rootActivity.pushFragment(KSTitlePagerFragment.newFavoriteInstance(title));

                                rootActivity.getKSEvents().onNext(new KSEvent(KSEvent.Event.CATALOG_ON_CLICK_FAVORITE, params));
                            }
                        }
                    });
                }
            }

            @Override
            public @NonNull RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
                                                                       final int viewType)
            {
                final KSKioskCatalogCategoryTitleView titleView = new KSKioskCatalogCategoryTitleView(rootActivity);
                // Cells get a fixed width from the configuration, measured against this row's
                // context, and the full height of the row.
                titleView.setLayoutParams(new ViewGroup.LayoutParams(configuration.catalogCategoryCellWidth(KSKioskCatalogFavoriteView.this.getContext()),
                    ViewGroup.LayoutParams.MATCH_PARENT));

                return new KSKioskCatalogCategoryTitleView.Holder(titleView);
            }

            @Override
            public void onViewRecycled(final RecyclerView.ViewHolder holder)
            {
                super.onViewRecycled(holder);

                // The cast holds because onCreateViewHolder only creates title holders; the
                // listener is cleared so a parked cell does not open its old title.
                final KSKioskCatalogCategoryTitleView titleView = ((KSKioskCatalogCategoryTitleView.Holder) holder).getTitleView();
                if (titleView != null)
                {
                    titleView.recycle();
                    titleView.setOnClickListener(null);
                }
            }
        });
        addView(recyclerView);
    }

    /************************
     * @utils
     ************************/

    public void recycle()
    {
        // The favorites are kept; this only redraws the cells from them.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    public void setFavorites(final RealmResults<KCTitle> favorites)
    {
        // A null value is accepted and shows an empty list.
        this.favorites = favorites;
        recyclerView.getAdapter().notifyDataSetChanged();
    }
}
