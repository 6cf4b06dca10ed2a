/*
 * Decides, on each subscription, how a getIssues Single gets its issues. With lazy loading off it
 * queries Realm at once. With lazy loading on it resolves the version, then either joins a fetch
 * already running for that version by chaining a listener onto that operation, or starts
 * fetchIssuesIfNeeded and lets the repository's callback emit. Each path ends by emitting the
 * Realm query result or an error.
 */
package com.evdarix.mlks.repository;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation;
import com.evdarix.lib.mlkc.operations.standard.KCRetrieveProductsOperation;
import com.evdarix.lib.mlkc.utilities.Utils;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.annotations.NonNull;
import io.realm.RealmResults;

public class LazyIssuesSubscriber implements SingleOnSubscribe<RealmResults<KCIssue>>{

    public final IssuesRepository repository;
    public final IssuesDataSource.Params params;

    public LazyIssuesSubscriber(IssuesRepository repository, IssuesDataSource.Params params) {
        this.repository = repository;
        this.params = params;
    }

    @Override
    public void subscribe(@NonNull final SingleEmitter<RealmResults<KCIssue>> emitter) throws Exception {
        if (repository.configuration.kioskEnableLazyLoading()) {
            // Lazy loading needs the version row locally; without it there is nothing to fetch
            // against.
            KCVersion version = Utils.getRealmInstance().where(KCVersion.class).equalTo("objectId", params.getVersionObjectId()).findFirst();
            if (version == null) {
                emitter.onError(new Throwable("getIssues() : version is null"));
                return;
            }

            // Compared by getValue rather than by reference to the enum constant.
            if (KCVersion.getFetchingstate(repository.context, version).getValue() == KCVersion.FetchingState.FETCHING.getValue()) {
                // Attach to an already running fetch for this version, if any
                boolean exists = false;
                for (KCFetchRemoteIssuesForVersionOperation operation : KCBaseOperation.getPendingOperations(KCFetchRemoteIssuesForVersionOperation.class)) {
                    // Matches the pending operation by version object id; the first match is
                    // joined and the loop stops.
                    if (params.getVersionObjectId().equals(operation.getVersionObjectId())) {

                        // With a product operation, FetchIssuesListener waits for it too; without
                        // one, FetchCompletionListener emits on fetch success alone.
                        KCRetrieveProductsOperation retrieveProductOperation = operation.getRetrieveProductOperation();
                        // Joined to the private listener the running operation had, so every
                        // subscriber is notified.
                        if (retrieveProductOperation != null) {
                            operation.setPrivateListener(new JoinedListener<>(operation.privateListener, new FetchIssuesListener(this, retrieveProductOperation, emitter)));
                        } else {
                            operation.setPrivateListener(new JoinedListener<>(operation.privateListener, new FetchCompletionListener(this, emitter)));
                        }
                        exists = true;
                        break;
                    }
                }

                // The state said fetching but no pending operation matches, so this falls back to
                // fetchIssuesIfNeeded, which may still emit without fetching if the data is fresh.
                if (!exists) {
                    repository.fetchIssuesIfNeeded(version).subscribe(repository.createFetchCallback(emitter, params));
                }
            } else {
                repository.fetchIssuesIfNeeded(version).subscribe(repository.createFetchCallback(emitter, params));
            }
        } else {
            RealmResults<KCIssue> issues = repository.private_buildIssuesQuery(params);
            emitter.onSuccess(issues);
        }
    }
}
