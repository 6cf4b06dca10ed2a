/*
 * Pulls the terms of sale from the backend and writes them into Realm. Execute posts to the
 * background handler and enqueues one API request asking for the payment service provider's
 * product ids. On success a second background post runs one transaction: it upserts each term by
 * mid, then marks every stored term the response did not name as unavailable. After the commit it
 * queues a product retrieval for the collected product identifiers and reports success without
 * waiting for it.
 */
package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCKeyPath;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import com.google.gson.Gson;

import io.realm.Realm;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Syncs the terms of sale with the backend: one API call, then one Realm transaction that upserts
 * every listed term and makes the ones the response no longer lists unavailable. The products of
 * the terms are then priced by a queued {@link KCRetrieveProductsOperation}, which sets the terms'
 * status.
 */
public final class KCFetchRemoteTermsOperation extends KCBaseOperation<KCFetchRemoteTermsOperation, KCFetchRemoteTermsOperation.Response> {
    /*
        The log Tag
     */
    @NonNull private static final String TAG = KCFetchRemoteTermsOperation.class.getSimpleName();

    /**
     * The queued pricing of the terms' products, null when no term has a product.
     */
    @Nullable public KCRetrieveProductsOperation retrieveProductsOperation;

    /**
     * Runs on the background worker, like the sales and summary fetches.
     */
    public KCFetchRemoteTermsOperation(@NonNull final KCContext context) {
        super(context, Worker.BACKGROUND);
    }

    @Override public void execute() {
        mKCCtx.getBackgroundHandler().post(new Runnable() {
            @Override public void run() {
                KCAPIRequestOperation apiRequestOp = new KCAPIRequestOperation(mKCCtx, "term", "retrieve");
                // "product_ids.0" is the product of the app's payment service provider
                apiRequestOp.addParam("with_product_ids", Collections.singletonList(mKCCtx.getSettings().getPaymentServiceProvider()));

                apiRequestOp.setListener(new Listener<KCAPIRequestOperation, KCAPIRequestOperation.Response>() {
                    @Override public void onSuccess(KCAPIRequestOperation sender, @NonNull KCAPIRequestOperation.Response response) {
                        final List<Map<String, Object>> mapList = KCKeyPath.getMapList(response.result, "value");
                        // A malformed answer fails before any transaction begins, so no term is
                        // changed or marked unavailable.
                        if (mapList == null) {
                            triggerFailure("Expecting an array of terms, instead of: " + KCKeyPath.get(response.result, "value"));
                            return;
                        }

                        mKCCtx.getBackgroundHandler().post(new Runnable() {
                            @Override public void run() {
                                Realm r = Utils.getRealmInstance();
                                r.beginTransaction();

                                // Collects every listed mid, used after the loop to find the terms
                                // the response dropped.
                                Set<String> termIds = new HashSet<>();
                                // A set, so a product shared by several terms is requested once.
                                Set<String> productIdentifiers = new HashSet<>();
                                // Turns each scope value back into JSON text for storage; one
                                // instance serves the whole batch.
                                Gson gson = new Gson();

                                for (Map<String, Object> m : mapList) {
                                    String mid = KCKeyPath.getNonEmptyString(m, "mid");
                                    if (mid == null) {
                                        Log.e(TAG, KCKeyPath.get(m, "mid") + " is not a valid mid");
                                        continue;
                                    }

                                    // find or create term (upsert)
                                    KCTerm term = r.where(KCTerm.class).equalTo("mid", mid).findFirst();
                                    // A duplicate mid in the response finds the term created
                                    // earlier in this loop, so the later entry's values win.
                                    if (term == null) {
                                        term = KCRealm.createWithObjectId(r, KCTerm.class);
                                        term.setMid(mid);
                                    }

                                    // populate data
                                    term.setName(KCKeyPath.getNonEmptyString(m, "name"));
                                    term.setKind(KCKeyPath.getNonEmptyString(m, "kind"));
                                    term.setIsAvailable(KCKeyPath.getBoolean(m, "is_available"));
                                    // Only the first product id is kept, which the request limits
                                    // to the payment service provider's product.
                                    String productIdentifier = KCKeyPath.getNonEmptyString(m, "product_ids.0");
                                    term.setProductIdentifier(productIdentifier);
                                    Object scopeTitles = KCKeyPath.get(m, "scope.titles");
                                    Object scopeVersions = KCKeyPath.get(m, "scope.versions");
                                    Object scopeIssues = KCKeyPath.get(m, "scope.issues");
                                    // A missing scope is stored as null rather than as the JSON
                                    // text "null".
                                    term.setRawScopeTitle(scopeTitles != null ? gson.toJson(scopeTitles) : null);
                                    term.setRawScopeVersion(scopeVersions != null ? gson.toJson(scopeVersions) : null);
                                    term.setRawScopeIssue(scopeIssues != null ? gson.toJson(scopeIssues) : null);
                                    // Runs after every field above is set, since the status is
                                    // computed from them; moving it earlier would compute it from
                                    // the old values.
                                    KCTerm.computeStatus(term);

                                    if (productIdentifier != null) {
                                        productIdentifiers.add(productIdentifier);
                                    }
                                    termIds.add(mid);
                                }

                                // terms no longer listed are kept (sales refer to them) but not offered
                                for (KCTerm t : r.where(KCTerm.class).findAll()) {
                                    if (!termIds.contains(t.getMid())) {
                                        t.setIsAvailable(false);
                                    }
                                }

                                r.commitTransaction();

                                // Queued, not awaited, as the catalog's product retrieval.
                                if (productIdentifiers.size() > 0) {
                                    retrieveProductsOperation = new KCRetrieveProductsOperation(mKCCtx);
                                    retrieveProductsOperation.setProductIdentifiers(productIdentifiers);
                                    mKCCtx.enqueueOperation(retrieveProductsOperation);
                                }

                                // Success does not mean the products are priced yet; callers who
                                // need that can follow retrieveProductsOperation.
                                triggerSuccess(new Response());
                            }
                        });
                    }

                    @Override public void onFailure(KCAPIRequestOperation sender, @NonNull Error error) {
                        triggerFailure(error);
                    }
                });
                mKCCtx.enqueueOperation(apiRequestOp);
            }
        });
    }

    @Override public void finish() {
    }

    // nested operations & models
    // ------------------------------------------------------------------------------------------------------

    public static class Response {
        // nothing here
    }
}
