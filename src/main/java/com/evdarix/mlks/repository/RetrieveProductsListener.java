/*
 * Finishes a getIssues Single after the product retrieval that a joined issue fetch was waiting
 * on. It uses the emitter, repository and params reached through the owning FetchIssuesListener.
 */
package com.evdarix.mlks.repository;

import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCRetrieveProductsOperation;

public class RetrieveProductsListener implements KCBaseOperation.Listener<KCRetrieveProductsOperation, KCRetrieveProductsOperation.Response> {

    public final FetchIssuesListener fetchListener;

    public RetrieveProductsListener(FetchIssuesListener fetchListener) {
        this.fetchListener = fetchListener;
    }

    @Override
    public void onSuccess(KCRetrieveProductsOperation operation, KCRetrieveProductsOperation.Response response) {
        // Emits the local Realm query result; the product response itself is not read.
        fetchListener.emitter.onSuccess(fetchListener.lazySubscriber.repository.private_buildIssuesQuery(fetchListener.lazySubscriber.params));
    }

    // Issues are still delivered when product retrieval fails.
    @Override
    public void onFailure(KCRetrieveProductsOperation operation, KCBaseOperation.Error error) {
        fetchListener.emitter.onSuccess(fetchListener.lazySubscriber.repository.private_buildIssuesQuery(fetchListener.lazySubscriber.params));
    }
}
