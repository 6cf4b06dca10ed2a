/*
 * Completes a getIssues Single after a running remote issue fetch, when that fetch also has a
 * product retrieval operation. On fetch success it emits the locally queried issues at once if the
 * product operation has already finished. Otherwise it hands emission to a
 * RetrieveProductsListener, which reads this object's emitter and subscriber. A fetch failure
 * errors the Single whatever the state of the product operation.
 */
package com.evdarix.mlks.repository;

import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation;
import com.evdarix.lib.mlkc.operations.standard.KCRetrieveProductsOperation;

import io.reactivex.SingleEmitter;

public class FetchIssuesListener implements KCBaseOperation.Listener<KCFetchRemoteIssuesForVersionOperation, KCFetchRemoteIssuesForVersionOperation.Response> {

    public final KCRetrieveProductsOperation retrieveProductOperation;
    public final SingleEmitter emitter;
    public final LazyIssuesSubscriber lazySubscriber;

    public FetchIssuesListener(LazyIssuesSubscriber lazySubscriber, KCRetrieveProductsOperation retrieveProductOperation, SingleEmitter emitter) {
        this.lazySubscriber = lazySubscriber;
        this.retrieveProductOperation = retrieveProductOperation;
        this.emitter = emitter;
    }

    @Override
    public void onSuccess(KCFetchRemoteIssuesForVersionOperation operation, KCFetchRemoteIssuesForVersionOperation.Response response) {
        // Checked only after the fetch succeeds, so the Single never completes before both
        // operations are done.
        if (retrieveProductOperation.isFinished()) {
            emitter.onSuccess(lazySubscriber.repository.private_buildIssuesQuery(lazySubscriber.params));
        } else {
            // Joined to any private listener on the product operation; emission moves to that
            // callback.
            retrieveProductOperation.setPrivateListener(new JoinedListener<>(retrieveProductOperation.privateListener, new RetrieveProductsListener(this)));
        }
    }

    @Override
    public void onFailure(KCFetchRemoteIssuesForVersionOperation operation, KCBaseOperation.Error error) {
        emitter.onError(new Exception("KCFetchRemoteIssuesForVersion failed"));
    }
}
