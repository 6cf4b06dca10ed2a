/*
 * Completes a getIssues Single once a running remote issue fetch ends, for the case where that
 * fetch has no product retrieval to wait for. Success re-runs the local Realm query built from the
 * subscriber's params, and failure errors the Single.
 */
package com.evdarix.mlks.repository;

import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation;

import io.reactivex.SingleEmitter;

public class FetchCompletionListener implements KCBaseOperation.Listener<KCFetchRemoteIssuesForVersionOperation, KCFetchRemoteIssuesForVersionOperation.Response> {

    public final SingleEmitter emitter;
    public final LazyIssuesSubscriber lazySubscriber;

    public FetchCompletionListener(LazyIssuesSubscriber lazySubscriber, SingleEmitter emitter) {
        this.lazySubscriber = lazySubscriber;
        this.emitter = emitter;
    }

    @Override
    public void onSuccess(KCFetchRemoteIssuesForVersionOperation operation, KCFetchRemoteIssuesForVersionOperation.Response response) {
        // The response is not read; the emitted results come from querying the local Realm store
        // with the subscriber's params.
        emitter.onSuccess(lazySubscriber.repository.private_buildIssuesQuery(lazySubscriber.params));
    }

    @Override
    public void onFailure(KCFetchRemoteIssuesForVersionOperation operation, KCBaseOperation.Error error) {
        emitter.onError(new Exception("Fetching operation failed"));
    }
}
