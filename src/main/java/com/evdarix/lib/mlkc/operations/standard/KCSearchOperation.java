/*
 * Runs a catalog search through the API's search endpoint and hands the parsed SearchResponse to
 * registered listeners. execute first posts a start notice to the main thread, then builds a
 * KCAPIRequestOperation from searchParams and enqueues it. The request's success handler parses
 * the value, creates any KCIssue rows and default releases missing locally inside one Realm
 * transaction, then chains retrieveProducts and compileRights before calling triggerSuccess. A
 * result list that is empty skips the Realm and rights steps and succeeds at once. finish reports
 * to each ContextListener on the main thread, choosing success or failure by whether getResponse
 * is set, and passes the requested page number along.
 */
package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.KCContextListener;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.model.api.search.request.SearchParams;
import com.evdarix.lib.mlkc.model.api.search.response.SearchResponse;
import com.evdarix.lib.mlkc.model.api.search.response.SearchResult;
import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCJSON;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class KCSearchOperation extends KCBaseOperation<KCSearchOperation, KCSearchOperation.Response> {

    /**
     * Callbacks a context listener can implement to follow searches; all three are invoked on the
     * Android main thread.
     */
    public interface ContextListener extends KCContextListener {
        void contextWillStartSearch();
        void contextDidFinishSearch(@NonNull SearchResponse response, int searchPage);
        void contextDidFailToSearch(int searchPage);
    }

    /**
     * Success payload built from the parsed search response, created only by the success paths of
     * execute and compileRights.
     */
    public static class Response {

        @NonNull
        public final SearchResponse searchResponse;

        public Response(@NonNull SearchResponse response) {
            super();
            searchResponse = response;
        }

        @NonNull
        public SearchResponse getSearchResponse() {
            return searchResponse;
        }

    }

    /**
     * Shared parser that turns the JSON of the API's value field into a SearchResponse.
     */
    @NonNull
    public static final Gson gson = new Gson();
    /**
     * Formats the optional begin date as year-month-day with hyphens, using the US locale so the
     * digits do not depend on the device language.
     */
    @NonNull
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Request criteria read by execute when building API params and by finish for the page number;
     * replaceable through setSearchParams before execution.
     */
    @NonNull
    public SearchParams searchParams;

    /**
     * Runs on the background worker; starts with default SearchParams so execute always has a
     * non-null object to read.
     */
    public KCSearchOperation(@NonNull KCContext kcContext) {
        super(kcContext, Worker.BACKGROUND);
        searchParams = new SearchParams();
    }

    @Override
    public void execute() {

        // Loop the context listeners to notify that the search will start.
        final List<KCContextListener> listeners = mKCCtx.getListeners();
        // Skips the main-thread hop when nobody is listening.
        if (listeners.isEmpty() == false) {
            // Emits a dummy item only to move the listener loop onto the main thread; the value
            // itself is ignored.
            Single.just(new Object())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(@NonNull Object unused) throws Exception {
                            for (final KCContextListener listener : listeners) {
                                if (listener instanceof ContextListener) {
                                    // A cancel that lands before the main thread runs this
                                    // suppresses the start notice.
                                    if (!isCancelled()) {
                                        ((ContextListener) listener).contextWillStartSearch();
                                    }
                                }
                            }
                        }
                    });
        }

        // Fetch the search results from the API.
        final KCAPIRequestOperation op = new KCAPIRequestOperation(mKCCtx, "search", "search");

        // The begin date is optional; when it is null no date param is sent at all.
        op.addParam("filters", searchParams.getFilters());
        if (searchParams.getBeginDate() != null) {
            op.addParam("date", dateFormat.format(searchParams.getBeginDate()));
        }
        op.addParam("fields", searchParams.getFields());
        op.addParam("phrase", searchParams.isPhrase());
        op.addParam("search_text", searchParams.getSearchText());
        op.addParam("only_main_versions", searchParams.isIsOnlyMainVersion());
        op.addParam("page", searchParams.getPage());
        op.addParam("sort_by", searchParams.getSortBy());
        // Relevance order is always requested, in addition to the caller's sort_by.
        op.addParam("sort", new String[] { "_score" });
        op.addParam("payment_service_provider", "google-play");
        // Point-of-sale identifier comes from context settings, not from searchParams.
        op.addParam("point_of_sale", mKCCtx.getSettings().getPointOfSaleMid());

        op.setListener(new KCBaseOperation.Listener<KCAPIRequestOperation, KCAPIRequestOperation.Response>() {

            @Override
            public void onFailure(@NonNull KCAPIRequestOperation op, @NonNull Error error) {
                // Cancelled searches end silently instead of reporting a failure.
                if (!isCancelled()) {
                    triggerFailure();
                }
            }

            @Override
            public void onSuccess(@NonNull KCAPIRequestOperation op, KCAPIRequestOperation.Response response) {

                // Only the value entry of the API result is used; when it is absent the handler
                // falls through to the failure path below.
                final Object value = response.result.get("value");
                if (value != null) {

                    // Round-trips value through JSON text so Gson can map the generic structure
                    // onto SearchResponse.
                    final SearchResponse searchResponse = gson.fromJson(KCJSON.toJSON(value), SearchResponse.class);
                    // A null parse result or a cancel after the response arrived both skip this
                    // block; the check below then reports failure only in the non-cancelled case.
                    if (searchResponse != null && !isCancelled()) {

                        // Stamps the response with the page that was requested, so listeners can
                        // tell pages apart.
                        searchResponse.setPage(searchParams.getPage());
                        searchResponse.checkSuggestions();

                        // When there are no hits, no Realm writes or rights refresh are needed, so
                        // the else branch succeeds directly.
                        if (searchResponse.getResults().isEmpty() == false) {

                            final Realm realm = Utils.getRealmInstance();
                            final Calendar cal = Calendar.getInstance();
                            final Set<String> freeVersionIds = new HashSet<>();
                            final Set<String> notFreeVersionIds = new HashSet<>();
                            // Every issue and release created in the loop is written within this
                            // single transaction and committed together after the loop.
                            realm.beginTransaction();
                            KCIssueRelease release;

                            for (SearchResult result : searchResponse.getResults()) {

                                // Looks up an existing issue by its mid; only results without a
                                // local issue get a new row.
                                KCIssue issue = realm.where(KCIssue.class).equalTo("mid", result.getIssueMid()).findFirst();
                                KCIssue newIssue = null;

                                if (issue == null) {
                                    newIssue = KCRealm.createWithObjectId(realm, KCIssue.class);

                                    // Calendar months are zero-based, so a result month of 3 sets
                                    // index 2; the calendar is reused for each result, and only
                                    // year, month and day are overwritten.
                                    cal.set(result.getYear(), result.getMonth() - 1, result.getDay());

                                    newIssue.setYear(result.getYear());
                                    newIssue.setMonth(result.getMonth());
                                    newIssue.setDay(result.getDay());
                                    newIssue.setDate(cal.getTime());
                                    newIssue.setMid(result.getIssueMid());
                                    newIssue.setIsFree(result.isFree());
                                    newIssue.setParentVersion(realm.where(KCVersion.class).equalTo("mid", result.getVersionMid()).findFirst());
                                    newIssue.setInCatalog(true);
                                    newIssue.setProductIdentifier(result.getProductId());

                                    // Free issues are granted rights directly from the catalog
                                    // without a purchase check.
                                    if (newIssue.getIsFree()) {
                                        newIssue.setHasRight(true);
                                        newIssue.setHasRightFromCatalog(true);
                                    }

                                    // Each newly created issue adds its version mid; compileRights
                                    // narrows to that version only when exactly one distinct mid
                                    // is collected.
                                    freeVersionIds.add(result.getVersionMid());

                                    // Non-free new issues contribute their product id, which
                                    // retrieveProducts passes on as product identifiers; issues
                                    // already stored contribute to neither set.
                                    if (!newIssue.getIsFree()) {
                                        notFreeVersionIds.add(result.getProductId());
                                    }
                                }

                                // After this, issue refers either to the stored row or to the one
                                // just created.
                                if (newIssue != null) {
                                    issue = newIssue;
                                }

                                // Applies to existing issues too: any issue lacking a default
                                // release gets a new release in the x-ml-pdf format linked to it.
                                if (KCIssue.getDefaultRelease(mKCCtx, issue) == null) {
                                    release = KCRealm.createWithObjectId(realm, KCIssueRelease.class);
                                    release.setFormat("x-ml-pdf");
                                    release.setParentIssue(issue);
                                }

                                // Recomputes the issue status after its release and rights fields
                                // are settled, still inside the transaction.
                                KCIssue.computeStatus(issue);
                            }

                            // Commits before retrieveProducts so the following operations see the
                            // new issues and releases.
                            realm.commitTransaction();

                            // Success is not triggered here; it comes from compileRights once the
                            // chained operations finish.
                            retrieveProducts(notFreeVersionIds, freeVersionIds, searchResponse);
                        }

                        else {
                            triggerSuccess(new Response(searchResponse));
                        }

                        // Stops here so a parsed response never also reaches the failure call
                        // below.
                        return;
                    }
                }

                if (!isCancelled()) {
                    triggerFailure();
                }
            }
        });

        mKCCtx.enqueueOperation(op);
    }

    @Override
    public void finish() {

        // finish may be called from the background worker, so listener calls are moved onto the
        // main thread.
        Single.just(new Object())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(@NonNull Object unused) throws Exception {
                        final List<KCContextListener> listeners = mKCCtx.getListeners();
                        for (final KCContextListener listener : listeners) {
                            if (listener instanceof ContextListener) {
                                if (!isCancelled()) {
                                    // getResponse is only set by triggerSuccess, so null here
                                    // means the search failed.
                                    if (getResponse() != null) {
                                        ((ContextListener) listener).contextDidFinishSearch(getResponse().getSearchResponse(), searchParams.getPage());
                                    }
                                    else {
                                        ((ContextListener) listener).contextDidFailToSearch(searchParams.getPage());
                                    }
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Fetches store products for paid issues first when there are any, then continues with
     * compileRights; a failure in the product fetch fails the search.
     */
    public final void retrieveProducts(@NonNull final Set<String> paidVersionIds, @NonNull final Set<String> freeVersionIds, @NonNull final SearchResponse searchResponse) {

        // With no paid product ids, the store lookup is skipped and rights are compiled at once.
        if (!paidVersionIds.isEmpty()) {

            final KCRetrieveProductsOperation retrieveProductsOperation = new KCRetrieveProductsOperation(mKCCtx);
            retrieveProductsOperation.setProductIdentifiers(paidVersionIds);
            retrieveProductsOperation.setListener(new KCBaseOperation.Listener<KCRetrieveProductsOperation, KCRetrieveProductsOperation.Response>() {
                @Override
                public void onFailure(@NonNull KCRetrieveProductsOperation operation, @NonNull Error error) {
                    triggerFailure();
                }

                @Override
                public void onSuccess(@NonNull KCRetrieveProductsOperation operation, KCRetrieveProductsOperation.Response response) {
                    compileRights(freeVersionIds, searchResponse);
                }
            });

            mKCCtx.enqueueOperation(retrieveProductsOperation);
        }
        else {
            compileRights(freeVersionIds, searchResponse);
        }
    }

    /**
     * Refreshes rights and then completes the search with searchResponse; a rights failure fails
     * the whole search.
     */
    public final void compileRights(@NonNull final Set<String> freeVersionIds, @NonNull final SearchResponse searchResponse) {

        KCCompileRightsOperation compileRightsOperation = new KCCompileRightsOperation(mKCCtx);

        // With exactly one version mid the rights refresh is limited to that version; with zero or
        // several no version id is set.
        if (freeVersionIds.size() == 1) {
            compileRightsOperation.setVersionObjectId(freeVersionIds.iterator().next());
        }

        compileRightsOperation.setListener(new KCBaseOperation.Listener<KCCompileRightsOperation, KCCompileRightsOperation.Response>() {

            @Override
            public void onFailure(@NonNull KCCompileRightsOperation op, @NonNull Error error) {
                triggerFailure();
            }

            @Override
            public void onSuccess(@NonNull KCCompileRightsOperation op, KCCompileRightsOperation.Response response) {
                triggerSuccess(new Response(searchResponse));
            }
        });

        mKCCtx.enqueueOperation(compileRightsOperation);
    }

    /**
     * Must be called before the operation executes, since execute and finish read the field
     * directly.
     */
    public void setSearchParams(@NonNull SearchParams searchParams) {
        this.searchParams = searchParams;
    }
}
