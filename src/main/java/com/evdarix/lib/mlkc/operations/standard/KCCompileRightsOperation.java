package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.KCContextListener;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCRight;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BiConsumer;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.Date;
import java.util.Iterator;

/**
 * Recomputes hasRight for issues not granted through the catalog: it clears the flag on every
 * matching issue, then sets it again on in-catalog issues that match at least one stored KCRight.
 */
public class KCCompileRightsOperation extends KCBaseOperation<KCCompileRightsOperation, KCCompileRightsOperation.Response> {

    // Response object
    public static class Response {}

    // Context Listener
    public interface ContextListener extends KCContextListener {
        void contextWillStartCompilingRights(@NonNull KCCompileRightsOperation operation);
        void contextDidFinishCompilingRights(@NonNull KCCompileRightsOperation operation);
        void contextDidFailCompilingRights(@NonNull KCCompileRightsOperation operation);
    }

    // Inputs
    @Nullable public String versionObjectId;
    @Nullable public String issueMid;

    // Debug
    @NonNull
    public final static String TAG = KCCompileRightsOperation.class.getSimpleName();

    // Constructors
    public KCCompileRightsOperation(@NonNull KCContext _ctx) {
        super(_ctx, Worker.BACKGROUND);
    }

    @Override
    public void execute() {
        // Listener callbacks are delivered on the main thread, while the rights computation itself
        // runs on the background handler.
        Single.just(new Object())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BiConsumer<Object, Throwable>() {
                    @Override
                    public void accept(Object t1, Throwable t2) throws Exception {
                        // if rxjava_error != null, unhandleable error. Should never happen.
                        if (t2 != null) {
                            return;
                        }

                        for (KCContextListener listener : mKCCtx.getListeners()) {
                            if (listener instanceof ContextListener) {
                                ((ContextListener)listener).contextWillStartCompilingRights(KCCompileRightsOperation.this);
                            }
                        }
                    }
                });

        // Init timer
        final long start = new Date().getTime();

        // Background code
        mKCCtx.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {

                // Init realm session
                final Realm realm = Utils.getRealmInstance();
                // Clearing and re-granting happen inside one transaction, so no other Realm reader
                // sees issues in the cleared state.
                realm.beginTransaction();
                try {
                    // Get issues that have the rights yet have not been granted thanks to the catalog
                    RealmQuery<KCIssue> query;
                    // When both are set, both filters apply here, as in the grant query below.
                    if (versionObjectId != null) {
                        query = realm.where(KCIssue.class)
                                .equalTo("parentVersion.objectId", versionObjectId)
                                .equalTo("hasRight", true)
                                .equalTo("hasRightFromCatalog", false);
                        if (issueMid != null) {
                            query = query.equalTo("mid", issueMid);
                        }
                    } else if (issueMid != null) {
                        // Only retrieve 1 Issue
                        query = realm.where(KCIssue.class)
                                .equalTo("mid", issueMid)
                                .equalTo("hasRight", true)
                                .equalTo("hasRightFromCatalog", false);
                    } else {
                        // Get all issues that have the right yet have not been granted thanks to the catalog
                        query = realm.where(KCIssue.class)
                                .equalTo("hasRight", true)
                                .equalTo("hasRightFromCatalog", false);
                    }

                    // Removing right
                    for (KCIssue issue : query.findAll()) {
                        // Only rights that did not come from the catalog are reset; issues with
                        // hasRightFromCatalog keep their flag.
                        issue.setHasRight(false);  // Removing the right
                        KCIssue.computeStatus(issue);
                    }

                    // Accelerator: if there is no right in the database,
                    // we stop immediately and return success response
                    if (realm.where(KCRight.class).findAll().size() <= 0) {
                        Log.d(TAG, "No right to compile.");
                        // Success is triggered before the commit, so a callback can run while the
                        // transaction is still open.
                        triggerSuccess(new Response());
                        realm.commitTransaction();
                        return;
                    }

                    // Get all issues to which we may grant access
                    // Note: the "inCatalog" filter always applies.
                    query = realm.where(KCIssue.class)
                            .equalTo("inCatalog", true);

                    // Restrict to a version if a version object id is set
                    if (versionObjectId != null) {
                        query = query
                                .equalTo("parentVersion.objectId", versionObjectId);
                    }

                    // Restrict to an issue if a mid is present
                    if (issueMid != null) {
                        query = query.equalTo("mid", issueMid);
                    }

                    // Group and apply the filters of the right on the issues
                    query.beginGroup();

                    // Apply filters on query (Logical OR)
                    for (Iterator<KCRight> it = realm.where(KCRight.class).findAll().iterator(); it.hasNext(); ) {
                        KCRight right = it.next();
                        // Each right's filters are combined with AND inside their own group, so right
                        // A matches as a whole OR right B matches as a whole.
                        query.beginGroup();
                        query = KCRight.applyFiltersOnIssueQuery(right, query);
                        query.endGroup();
                        // or() is only added between groups; a trailing or() would leave the query
                        // incomplete.
                        if (it.hasNext()) {
                            query = query.or();
                        }
                    }

                    // Close statement
                    query.endGroup();

                    // Register given rights on relevant issues
                    final RealmResults<KCIssue> issueResults = query.findAll();
                    for (KCIssue issue : issueResults) {
                        issue.setHasRight(true);  // Add the right
                        KCIssue.computeStatus(issue);

                        // Enforce the computation of add-in rights by calling them once more.
                        for (KCIssue addIn : KCIssue.getAddIns(issue)) {
                            KCIssue.computeStatus(addIn);
                        }
                    }

                    // Print debug status to logcat
                    long end = new Date().getTime();
                    // Converts milliseconds to seconds, for example 1500 ms gives 1.5 s.
                    double duration = (double)(end - start) * 0.001;
                    Log.d(TAG, "Finish compiling rights. Set has_right on " + issueResults.size() + " issues in " + duration + "s");

                    // If this code is reach, it is a success
                    triggerSuccess(new Response());

                    // Commit transaction
                    realm.commitTransaction();
                } catch (RuntimeException e) {
                    // A failure leaves nothing half written and is reported
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    triggerFailure(e);
                } finally {
                    realm.close();
                }
            }
        });
    }

    @Override
    public void finish() {
        Single.just(new Object())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BiConsumer<Object, Throwable>() {
                    @Override
                    public void accept(Object t1, Throwable t2) throws Exception {
                        // if rxjava_error != null, unhandleable error. Should never happen.
                        if (t2 != null) {
                            return;
                        }

                        if (getResultError() != null) {
                            for (KCContextListener listener : mKCCtx.getListeners()) {
                                if (listener instanceof ContextListener) {
                                    ((ContextListener)listener).contextDidFailCompilingRights(KCCompileRightsOperation.this);
                                }
                            }
                        } else {
                            for (KCContextListener listener : mKCCtx.getListeners()) {
                                if (listener instanceof ContextListener) {
                                    ((ContextListener)listener).contextDidFinishCompilingRights(KCCompileRightsOperation.this);
                                }
                            }
                        }
                    }
                });
    }

    public void setVersionObjectId(@Nullable String versionObjectId) {
        this.versionObjectId = versionObjectId;
    }

    public void setIssueMid(@Nullable String issueMid) {
        this.issueMid = issueMid;
    }
}
