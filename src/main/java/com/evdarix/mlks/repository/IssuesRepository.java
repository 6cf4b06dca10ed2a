/*
 * Serves issue lists as RxJava Singles backed by a local Realm store, optionally refreshing that
 * store from remote first. getIssues defers the work to a LazyIssuesSubscriber, which either
 * queries Realm directly or goes through fetchIssuesIfNeeded. createFetchCallback turns that
 * Boolean outcome into the query result. private_buildIssuesQuery builds the Realm query, and the
 * listener classes call it too once their operations finish. The configuration supplies the
 * lazy-loading switch and the refresh interval, and the context is passed to the version fetch
 * calls.
 */
package com.evdarix.mlks.repository;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation;
import com.evdarix.lib.mlkc.operations.standard.KCRetrieveProductsOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.mlks.config.KSConfiguration;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.BiConsumer;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Date;

public class IssuesRepository implements IssuesDataSource {

    /**
     * Shared instance created by getInstance; null until the first call.
     */
    @Nullable
    public static IssuesRepository instance = null;

    @NonNull
    public final KSConfiguration configuration;
    @NonNull
    public final KCContext context;

    public IssuesRepository(@NonNull KSConfiguration configuration,
                            @NonNull KCContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    public static IssuesRepository getInstance(@NonNull KSConfiguration configuration,
                                               @NonNull KCContext context) {
        // Checked again inside the lock so two threads racing past the first check create only one
        // instance; once it is set, later calls return it and ignore their arguments.
        if (instance == null) {
            synchronized (IssuesRepository.class) {
                if (instance == null) {
                    instance = new IssuesRepository(configuration, context);
                }
            }
        }

        return instance;
    }

    /**
     * Builds the subscribe callback for fetchIssuesIfNeeded. RxJava passes a non-null value on
     * success, and a null value with the throwable on error. So both true (refetched) and false
     * (still fresh) lead to querying Realm with params, and only an error fails the outer emitter.
     */
    public final BiConsumer<Boolean, Throwable> createFetchCallback(@NonNull final SingleEmitter<RealmResults<KCIssue>> emitter,
                                                                    @NonNull final Params params) {
        return new BiConsumer<Boolean, Throwable>() {
            @Override
            public void accept(Boolean aBoolean, Throwable throwable) throws Exception {
                if (aBoolean != null) {
                    RealmResults<KCIssue> issues = IssuesRepository.this.private_buildIssuesQuery(params);
                    emitter.onSuccess(issues);
                } else {
                    emitter.onError(new Exception("fetchIssuesIfNeeded failure."));
                }
            }
        };
    }

    public final Single<Boolean> fetchIssuesIfNeeded(@NonNull final KCVersion version) {
        return Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@NonNull final SingleEmitter<Boolean> emitter) throws Exception {
                // Refetches only when the time since the version's last fetch exceeds the
                // configured interval. With an interval of 300 and a last fetch 500 before now,
                // 300 < 500 and a fetch starts; with a last fetch 200 before now, it emits false.
                if (configuration.kioskAutoRefreshTimeInterval() < new Date().getTime() - KCVersion.getLastFetchTime(context, version)) {
                    KCVersion.fetchIssues(context, version, new KCBaseOperation.Listener<KCFetchRemoteIssuesForVersionOperation, KCFetchRemoteIssuesForVersionOperation.Response>() {
                        @Override
                        public void onFailure(KCFetchRemoteIssuesForVersionOperation operation, KCBaseOperation.Error error) {
                            emitter.onError(new Exception("fetchIssues failed"));
                        }

                        @Override
                        public void onSuccess(KCFetchRemoteIssuesForVersionOperation operation, KCFetchRemoteIssuesForVersionOperation.Response response) {
                            // A fetch may carry a product retrieval; the Single completes true
                            // only once that retrieval has finished, or at once when there is
                            // none.
                            KCBaseOperation base = operation.getRetrieveProductOperation();
                            if (base == null || base.isFinished()) {
                                emitter.onSuccess(true);
                            } else {
                                // A product retrieval failure here fails the whole Single, unlike
                                // RetrieveProductsListener which still delivers issues.
                                // Joined to the listener of a subscriber that joined this fetch.
                                base.setPrivateListener(new JoinedListener<>(base.privateListener, new KCBaseOperation.Listener<KCRetrieveProductsOperation, KCRetrieveProductsOperation.Response>() {
                                    @Override
                                    public void onSuccess(KCRetrieveProductsOperation operation, KCRetrieveProductsOperation.Response response) {
                                        emitter.onSuccess(true);
                                    }

                                    @Override
                                    public void onFailure(KCRetrieveProductsOperation operation, KCBaseOperation.Error error) {
                                        emitter.onError(new Exception("Product retrieve failure."));
                                    }
                                }));
                            }
                        }
                    });
                } else {
                    // The stored issues are recent enough, so no remote call is made.
                    emitter.onSuccess(false);
                }
            }
        });
    }

    @Override
    public Single<RealmResults<KCIssue>> getIssues(@NonNull Params params) {
        // Nothing runs until subscription, and each subscription runs the subscriber's logic again
        // with these params.
        return Single.create(new LazyIssuesSubscriber(this, params));
    }

    /**
     * Returns null when params is neither AddinsParams nor IssuesParams; AddinsParams is tested
     * first, so it wins if an object matches both.
     */
    public final RealmResults<KCIssue> private_buildIssuesQuery(@NonNull Params params) {
        RealmResults<KCIssue> issues = null;
        RealmQuery<KCIssue> realmQuery = Utils.getRealmInstance().where(KCIssue.class);

        if (params instanceof AddinsParams) {
            AddinsParams addinsParams = (AddinsParams) params;
            // Add-ins: issues whose addInParentIssue is the selected issue, newest date first.
            issues = realmQuery.equalTo("addInParentIssue.objectId", addinsParams.getSelectedIssue().getObjectId())
                    .findAll().sort("date", Sort.DESCENDING);
        } else if (params instanceof IssuesParams) {
            IssuesParams issuesParams = (IssuesParams) params;
            // Issues of one version with the requested catalog flag, excluding the one excepted
            // issue id, sorted by the params' field and direction.
            issues = realmQuery.equalTo("parentVersion.objectId", issuesParams.getVersionObjectId())
                    .equalTo("inCatalog", issuesParams.isInCatalog())
                    .notEqualTo("objectId", issuesParams.getIssueObjectIdException())
                    .findAll().sort(issuesParams.getSortField(), issuesParams.getSort());
        }

        return issues;
    }
}
