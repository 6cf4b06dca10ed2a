/*
 * Keeps one app-wide article search state as a singleton, so the search fragment and the filters
 * screen share it. init must run before a request can succeed. getArticlesFilters turns the
 * current date filter and title mids into rows, and saveArticleFilters reads the checked rows
 * back. launchArticlesRequest records the text and builds its parameters from those filters. It
 * returns a Single that enqueues a KCSearchOperation when subscribed and cancels it when disposed.
 */
package com.evdarix.mlks.core.ui.search.manager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.api.search.request.SearchFilter;
import com.evdarix.lib.mlkc.model.api.search.request.SearchParams;
import com.evdarix.lib.mlkc.model.api.search.response.SearchResponse;
import com.evdarix.lib.mlkc.model.api.search.response.SearchResult;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCSearchOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.ui.search.articles.filters.DATE_FILTER;
import com.evdarix.mlks.core.ui.search.articles.filters.Item;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Cancellable;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the article search shared by the search screen and its filters screen: the last text, the
 * results shown so far and the chosen filters. Requests run through KCSearchOperation.
 */
public final class SearchManager {

    /**
     * Field of a search result the title filter matches.
     */
    @NonNull
    public static final String TITLE_FILTER_FIELD = "title_mid";

    /**
     * Created lazily; getInstance is synchronized, so only one instance is ever made.
     */
    @Nullable
    private static SearchManager instance;

    @Nullable
    private KCContext kcContext;
    @Nullable
    private Context context;

    @Nullable
    private String searchText;
    @NonNull
    private final List<SearchResult> articlesResults = new ArrayList<>();

    @NonNull
    private DATE_FILTER dateFilter = DATE_FILTER.DATE_FILTER_ANY_TIME;
    @NonNull
    private final List<String> midFilters = new ArrayList<>();

    private SearchManager() {
    }

    @NonNull
    public static synchronized SearchManager getInstance() {
        if (instance == null) {
            instance = new SearchManager();
        }
        return instance;
    }

    /**
     * Gives the manager the kiosk context its requests run on and a context for the filter texts.
     */
    public void init(@NonNull KCContext kcContext, @NonNull Context context) {
        this.kcContext = kcContext;
        // Only the application context is kept, so this long-lived singleton does not hold on to
        // the activity.
        this.context = context.getApplicationContext();
    }

    @Nullable
    public String getSearchText() {
        return searchText;
    }

    // region results

    @NonNull
    public List<SearchResult> getArticlesResults() {
        return articlesResults;
    }

    public void setArticlesResults(@NonNull List<SearchResult> results) {
        // The caller may pass the adapter's own list, so it is copied before clearing.
        List<SearchResult> copy = new ArrayList<>(results);
        articlesResults.clear();
        articlesResults.addAll(copy);
    }

    public void clearArticlesResults() {
        articlesResults.clear();
    }

    /**
     * Names each result after its title, when the catalog holds that title.
     */
    public void checkSearchResults(@NonNull List<SearchResult> results) {
        // If a result's title is missing from the local store or has no name, the main title falls
        // back to the result's own title.
        Realm realm = Utils.getRealmInstance();
        for (SearchResult result : results) {
            KCTitle title = realm.where(KCTitle.class).equalTo("mid", result.getTitleMid()).findFirst();
            if (title != null && title.getName() != null) {
                result.setMainTitle(title.getName());
            } else {
                result.setMainTitle(result.getTitle());
            }
        }
    }

    // endregion

    // region filters

    @NonNull
    public DATE_FILTER getDateFilter() {
        return dateFilter;
    }

    @NonNull
    public List<String> getMidFilters() {
        return midFilters;
    }

    /**
     * Rows for the filters screen: the date ranges, then "every title" and each catalog title,
     * with the current choices checked.
     */
    @NonNull
    public List<Item> getArticlesFilters() {
        List<Item> items = new ArrayList<>();

        // Type 0 rows are section headers and are never checked.
        items.add(new Item(0, false, R.string.search_filter_date, null));
        for (DATE_FILTER filter : DATE_FILTER.values()) {
            // The single date row matching the current filter is checked.
            Item item = new Item(1, filter == dateFilter, filter.textId, null);
            item.dateFilter = filter;
            items.add(item);
        }

        items.add(new Item(0, false, R.string.search_filter_titles, null));
        // The "every title" row is checked when no title mid is chosen, and its mid stays null.
        // Its text is null if init was never called.
        Item allTitles = new Item(2, midFilters.isEmpty(), 0, context != null ? context.getString(R.string.search_filter_titles_all) : null);
        items.add(allTitles);
        // Only titles in the catalog are offered, in their position order.
        RealmResults<KCTitle> titles = Utils.getRealmInstance().where(KCTitle.class).equalTo("inCatalog", true).findAll().sort("position");
        for (KCTitle title : titles) {
            Item item = new Item(2, midFilters.contains(title.getMid()), 0, title.getName());
            item.mid = title.getMid();
            items.add(item);
        }
        return items;
    }

    public void saveArticleFilters(@NonNull List<Item> items) {
        // Title choices are rebuilt from scratch, but the date filter is replaced only when a
        // checked date row exists. If several date rows are checked, the last one wins. The "every
        // title" row has no mid, so checking it alone leaves the list empty, which means all
        // titles.
        midFilters.clear();
        for (Item item : items) {
            if (!item.isChecked) {
                continue;
            }
            if (item.type == 1 && item.dateFilter != null) {
                dateFilter = item.dateFilter;
            } else if (item.type == 2 && item.mid != null) {
                midFilters.add(item.mid);
            }
        }
    }

    // endregion

    // region request

    /**
     * Searches the text with the current filters; the response comes on the main thread.
     */
    @NonNull
    public Single<SearchResponse> launchArticlesRequest(@NonNull final String text, final int page) {
        // The text is recorded when the request is built, even if the Single is never subscribed.
        searchText = text;

        final SearchParams params = new SearchParams();
        params.setSearchText(text);
        params.setPage(page);
        params.setBeginDate(dateFilter.getBeginDate());
        // Each chosen mid becomes one term filter on title_mid. With no mids, an empty array is
        // sent.
        SearchFilter[] filters = new SearchFilter[midFilters.size()];
        for (int i = 0; i < filters.length; i++) {
            filters[i] = new SearchFilter(TITLE_FILTER_FIELD, "term", midFilters.get(i));
        }
        params.setFilters(filters);

        // The context is captured now, so a missing init is only reported as an error once the
        // Single is subscribed.
        final KCContext kcContext = this.kcContext;
        return Single.create(new SingleOnSubscribe<SearchResponse>() {
            @Override
            public void subscribe(final SingleEmitter<SearchResponse> emitter) {
                if (kcContext == null) {
                    emitter.onError(new IllegalStateException("SearchManager has no KCContext."));
                    return;
                }
                final KCSearchOperation operation = new KCSearchOperation(kcContext);
                operation.setSearchParams(params);
                operation.setListener(new KCBaseOperation.Listener<KCSearchOperation, KCSearchOperation.Response>() {
                    @Override
                    public void onSuccess(KCSearchOperation op, KCSearchOperation.Response response) {
                        emitter.onSuccess(response.getSearchResponse());
                    }

                    @Override
                    public void onFailure(KCSearchOperation op, KCBaseOperation.Error error) {
                        // tryOnError is used so that a failure arriving after the subscriber has
                        // disposed is dropped instead of being raised as an undeliverable error.
                        emitter.tryOnError(new Exception(String.valueOf(error)));
                    }
                });
                // Disposing the subscription cancels the running operation.
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        operation.cancel();
                    }
                });
                kcContext.enqueueOperation(operation);
            }
        });
    }

    // endregion
}
