/*
 * Shows the article filters held by SearchManager in a list, with a back icon. The adapter edits
 * the filter items in place, and onPause hands that list back through saveArticleFilters.
 * SearchArticlesView later compares the saved filters with its own snapshot to decide whether to
 * search again.
 */
package com.evdarix.mlks.core.ui.search.articles.filters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdarix.mlks.R;
import com.evdarix.mlks.core.ui.search.manager.SearchManager;
import com.evdarix.mlks.module.base.KSDialogFragment;

public class ArticlesFiltersFragment extends KSDialogFragment {

    private RecyclerView recyclerView;

    private ArticlesFiltersAdapter adapter;

    private SearchManager searchManager;

    @Override
    public boolean isBackIconDisplayed() {
        return true;
    }

    @Nullable
    @Override
    public String getTitle(@NonNull Context context) {
        return context.getString(R.string.search_title);
    }

    @Nullable
    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a root activity there is no content view.
        if (mRootActivity == null) {
            return null;
        }
        searchManager = SearchManager.getInstance();
        recyclerView = (RecyclerView)inflater.inflate(R.layout.search_article_filters_fragment, container, false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mRootActivity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new ArticlesFiltersAdapter();
        // The adapter works directly on the list SearchManager returns.
        adapter.setData(searchManager.getArticlesFilters());
        recyclerView.setAdapter(adapter);

        return recyclerView;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Saving on every pause stores the selections whenever this screen leaves the foreground,
        // including when going back to the results.
        searchManager.saveArticleFilters(adapter.getData());
        super.onPause();
    }
}
