/*
 * Shows article search results as one of five full-screen states and drives paged searches through
 * the shared SearchManager. A search first stores its text and a copy of the current filters,
 * shows the progress state, and subscribes this view to the request; accept then sends the reply
 * to onSearchResponse or onSearchError, which pick the next state. Further pages load when the
 * adapter reports its footer is visible, gated by page, hasNextPage and canLoadMore. Results are
 * written back to SearchManager after each page, so a newly built view can restore them in its
 * constructor. Pending requests are disposed on each new first-page search and in onDestroy.
 */
package com.evdarix.mlks.core.ui.search.articles;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdarix.lib.mlkc.model.api.search.response.SearchResponse;
import com.evdarix.lib.mlkc.model.api.search.response.SearchResult;
import com.evdarix.lib.mlkc.model.api.search.response.SearchSuggestion;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.ui.search.ISearchView;
import com.evdarix.mlks.core.ui.search.articles.filters.ArticlesFiltersFragment;
import com.evdarix.mlks.core.ui.search.articles.filters.DATE_FILTER;
import com.evdarix.mlks.core.ui.search.manager.SearchManager;
import com.evdarix.mlks.core.ui.search.views.FlowLayout;
import com.evdarix.mlks.utils.ViewUtils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.BiConsumer;

import java.util.ArrayList;
import java.util.List;

public class SearchArticlesView extends ConstraintLayout implements ISearchView, BiConsumer<SearchResponse, Throwable>, SearchArticlesAdapter.DataListener {

    @NonNull
    private KSRootActivity activity;
    private SearchArticlesAdapter adapter;
    @Nullable
    private SearchArticlesAdapter.OnClickListener listener;
    private RecyclerView recyclerView;
    /**
     * Indexed by the state numbers given to setCurrentView: 0 blank, 1 results list, 2 no results,
     * 3 connection failed, 4 progress.
     */
    private View[] stateViews = new View[5];
    /**
     * -1 matches no state, so the first setCurrentView call always applies visibility.
     */
    private int currentView = -1;
    private String searchText;
    private TextView noResultText;
    private View newSearchButton;
    private View mSuggestionsView;
    private FlowLayout suggestionsLayout;
    /**
     * Last page number returned by the server; onFooterVisible asks for page + 1.
     */
    private int page = 1;
    /**
     * Set false after an empty first page, or when a later page is shorter than the first page; no
     * further pages are then requested.
     */
    private boolean canLoadMore = true;
    private boolean hasNextPage = false;
    /**
     * Size of the first page, used as the expected full page size when judging later pages.
     */
    private int firstPageSize = 0;
    /**
     * Tells onSearchError whether a failure replaces the screen with the connection-failed state
     * or only hides the loading footer.
     */
    private boolean loadingFirstPage = true;

    private CompositeDisposable disposables = new CompositeDisposable();

    @NonNull
    private SearchManager searchManager = SearchManager.getInstance();

    /**
     * Snapshot of the filters used by the last first-page request; filtersChanged compares it with
     * SearchManager to spot edits made in the filters screen.
     */
    private DATE_FILTER dateFilter = DATE_FILTER.DATE_FILTER_ANY_TIME;
    private List<String> midFilters = new ArrayList<>();

    private OnClickListener filtersClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.pushFragmentToBackStack(new ArticlesFiltersFragment());
        }
    };

    private OnClickListener refreshClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // force is true so a retry runs even when the text and filters are unchanged.
            search(searchText, 1, true);
        }
    };

    public SearchArticlesView(@NonNull KSRootActivity activity, @Nullable SearchArticlesAdapter.OnClickListener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;

        LayoutInflater.from(activity).inflate(R.layout.search_article_view, this, true);

        setBackgroundColor(Color.parseColor("#f4f4f4"));

        recyclerView = findViewById(R.id.recyclerViewArticles);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new SearchArticlesAdapter(this.activity, listener, this);
        recyclerView.setAdapter(adapter);

        noResultText = findViewById(R.id.textViewNoResult);

        newSearchButton = findViewById(R.id.buttonNewSearch);

        View viewConnectionFailed = findViewById(R.id.viewPbConnection);
        viewConnectionFailed.findViewById(R.id.buttonRefresh).setOnClickListener(refreshClickListener);

        findViewById(R.id.floatingButton).setOnClickListener(filtersClickListener);

        ProgressBar progressBar = findViewById(R.id.progressBar);
        ViewUtils.setIndterminateProgressColor(progressBar, Color.BLACK);

        View viewNoResult = findViewById(R.id.viewNoResults);
        mSuggestionsView = viewNoResult.findViewById(R.id.viewSuggestions);
        suggestionsLayout = mSuggestionsView.findViewById(R.id.layoutSuggestions);


        // State 0 has no view, so setCurrentView(0) hides every other state view.
        stateViews[0] = null;
        stateViews[1] = recyclerView;
        stateViews[2] = viewNoResult;
        stateViews[3] = viewConnectionFailed;
        stateViews[4] = progressBar;

        // Restores the previous session: stored text with results shows the list, text without
        // results shows the no-results state, and no text shows the blank state.
        if (!TextUtils.isEmpty(searchManager.getSearchText())) {
            searchText = searchManager.getSearchText();
            if (!searchManager.getArticlesResults().isEmpty()) {

                adapter.setData(searchManager.getArticlesResults());
                setCurrentView(1);
            } else {
                setCurrentView(2);
            }
        } else {
            setCurrentView(0);
        }

        newSearchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSearchArticleNewSearch();
                }
                setCurrentView(0);
            }
        });

        // Runs after inflation so the touch listener reaches every child created from the layout.
        setupParent(this, listener);
    }

    private boolean filtersChanged() {
        // List.equals is order-sensitive, so the same filter ids in another order also count as a
        // change.
        return dateFilter != searchManager.getDateFilter() || !midFilters.equals(searchManager.getMidFilters());
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public void onTextChanged(String text) {
        // nothing to do
    }

    @Override
    public void onClickSearch(String text) {
        search(text, 1, false);
    }

    private void onSearchError(SearchResponse response) {
        // A failed first page has nothing to show; a failed later page keeps the loaded results
        // and only hides the footer.
        if (loadingFirstPage) {
            setCurrentView(3);
        } else {
            adapter.notifyFooterVisible(false);
        }
    }

    private void onSearchResponse(SearchResponse response) {
        if (response != null) {
            page = response.getPage();
            List<SearchResult> result = response.getResults();
            ViewUtils.switchVisibility(mSuggestionsView, View.INVISIBLE);
            // Example: 3 pages in total and page 2 returned gives true; page 3 returned gives
            // false.
            hasNextPage = response.getNbPages() > response.getPage();
            if (response.getPage() == 1) {
                if (result.isEmpty()) {
                    canLoadMore = false;
                    // Clearing the stored results lets a later view built from SearchManager show
                    // the no-results state.
                    searchManager.clearArticlesResults();

                    setCurrentView(2);
                    if (response.getSuggestions() != null && !response.getSuggestions().isEmpty()) {
                        showSuggestions(response.getSuggestions());
                        ViewUtils.switchVisibility(mSuggestionsView, View.VISIBLE);
                    }
                } else {
                    firstPageSize = result.size();
                    canLoadMore = true;
                    searchManager.checkSearchResults(result);
                    adapter.setData(result);
                    // Stores the adapter's full list, not just this page, so a recreated view
                    // restores every loaded page.
                    searchManager.setArticlesResults(adapter.getData());
                    setCurrentView(1);
                }
            } else {
                // Example: first page had 20 results and page 3 returns 12, so canLoadMore becomes
                // false and paging stops.
                canLoadMore = firstPageSize == result.size();
                searchManager.checkSearchResults(result);
                adapter.addData(result);
                searchManager.setArticlesResults(adapter.getData());
            }
            // The footer follows hasNextPage; when it becomes visible the adapter calls
            // onFooterVisible, which requests the next page.
            adapter.notifyFooterVisible(hasNextPage);
        }
    }

    @Override
    public void onFooterVisible() {
        search(searchText, page + 1, false);
    }

    @Override
    public void onResume(String text) {
        search(text, 1, false);
    }

    private void search(String text, int page, boolean force) {
        if (!TextUtils.isEmpty(text)) {
            // A page-1 request runs only if the text or filters changed, the last state was
            // connection failed, or it is forced; a same-text call such as onResume keeps the
            // shown results.
            if (page == 1 && (!text.equals(searchText) || filtersChanged() || currentView == 3 || force)) {
                searchText = text;
                setCurrentView(4);
                updateCurrentFilters();
                // Disposing pending requests, including a next-page load, stops replies to an
                // older query from reaching accept.
                disposables.clear();
                loadingFirstPage = true;
                disposables.add(searchManager.launchArticlesRequest(text, page)
                        .subscribe(this));

            } else if (page > 1 && canLoadMore && text.equals(searchText) && hasNextPage) {
                loadingFirstPage = false;
                disposables.add(searchManager.launchArticlesRequest(text, page)
                        .subscribe(this));
            } else {
                // Any refused request hides the footer, so it stops asking for pages that will not
                // be loaded.
                adapter.notifyFooterVisible(false);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Pending requests are disposed before the fields they use are cleared.
        disposables.clear();
        activity = null;
        newSearchButton.setOnClickListener(null);
        adapter.destroy();
        recyclerView.setAdapter(null);
        listener = null;
    }

    public void setCurrentView(int view) {
        // The message is refreshed on every call with state 2, even when already shown, since the
        // search text may have changed.
        if (view == 2) {
            noResultText.setText(activity.getString(R.string.search_no_results, searchManager.getSearchText()));
        }
        if (currentView != view) {
            currentView = view;
            for (int i = 0; i < stateViews.length; i++) {
                View v = stateViews[i];
                if (v != null) {
                    v.setVisibility(view == i ? VISIBLE : INVISIBLE);
                }
            }
        }
    }

    private void showSuggestions(List<SearchSuggestion> searchSuggestions) {
        suggestionsLayout.removeAllViews();

        // Stops at whichever is smaller: the number of suggestions or the configured limit.
        for (int i = 0; i < searchSuggestions.size() && i < activity.getAppConfiguration().searchArticleSuggestionsLimit(); i++) {
            final SearchSuggestion suggestion = searchSuggestions.get(i);
            TextView textView = new TextView(activity);
            textView.setText(suggestion.getText());
            textView.setPadding(40, 40, 40, 40);

            FlowLayout.LayoutParams param = new FlowLayout.LayoutParams(50, 40);
            textView.setLayoutParams(param);
            textView.setTextColor(Color.BLUE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.search_text_size_default));
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClickArticleSuggestion(suggestion.getText());
                    }
                }
            });
            suggestionsLayout.addView(textView);
        }
    }

    public void setupParent(View parent, @Nullable final SearchArticlesAdapter.OnClickListener listener) {
        // Every non-EditText view in the tree gets a touch listener; returning false lets the
        // touch go on to the view's normal handling.
        if (!(parent instanceof EditText)) {
            parent.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (listener != null) {
                        listener.onCloseKeyboard();
                    }
                    return false;
                }
            });
        }

        // Recurses depth-first through all descendants of each ViewGroup.
        if (parent instanceof ViewGroup) {
            for (int i = 0; i<((ViewGroup) parent).getChildCount(); i++) {
                setupParent(((ViewGroup)parent).getChildAt(i), listener);
            }
        }
    }

    public void updateCurrentFilters() {
        dateFilter = searchManager.getDateFilter();
        // Copies the contents into this view's own list so later filter edits show up as a
        // difference in filtersChanged.
        midFilters.clear();
        midFilters.addAll(searchManager.getMidFilters());
    }

    @Override
    public void accept(SearchResponse searchResponse, Throwable throwable) throws Exception {
        // A non-null throwable means the request failed; onSearchError does not read
        // searchResponse.
        if (throwable != null) {
            onSearchError(searchResponse);
        } else {
            onSearchResponse(searchResponse);
        }
    }
}
