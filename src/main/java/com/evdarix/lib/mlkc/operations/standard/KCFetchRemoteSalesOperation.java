/*
 * Pulls the list of sales from the backend and writes them into Realm. Execute posts to the
 * background handler, builds one API request with the device id and, when there is one, the
 * logged-in member's mid, and enqueues it. On success a second background post runs a single
 * transaction that finds or creates each sale by mid and links its member and term. Sales already
 * stored but absent from the response are left untouched.
 */
package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCSale;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCDate;
import com.evdarix.lib.mlkc.utilities.general.KCKeyPath;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.lib.mlkc.utilities.general.KCValidator;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import io.realm.Realm;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Syncs the sales of the device and of the logged in member with the backend: one API call, then
 * one Realm transaction that upserts every listed sale with its member, term, expiration and
 * automatic renewal.
 */
public final class KCFetchRemoteSalesOperation extends KCBaseOperation<KCFetchRemoteSalesOperation, KCFetchRemoteSalesOperation.Response> {
    /*
        The log Tag
     */
    @NonNull private static final String TAG = KCFetchRemoteSalesOperation.class.getSimpleName();

    public KCFetchRemoteSalesOperation(@NonNull final KCContext context) {
        super(context, Worker.BACKGROUND);
    }

    @Override public void execute() {
        mKCCtx.getBackgroundHandler().post(new Runnable() {
            @Override public void run() {
                // Always sent: the device id; the member list is added only for a main
                // authenticated member with a non-empty mid.
                KCAPIRequestOperation apiRequestOp = new KCAPIRequestOperation(mKCCtx, "sale", "retrieve");
                apiRequestOp.addParam("device_id", mKCCtx.getSettings().getDeviceId(mKCCtx));

                // sales of the effective logged in member
                KCMember mainAuthenticatedMember = KCMember.getMainAuthenticatedMember();
                if (mainAuthenticatedMember != null && KCValidator.isNonEmptyString(mainAuthenticatedMember.getMid())) {
                    // For a member with mid "m1" the request carries members = ["m1"].
                    apiRequestOp.addParam("members", Collections.singletonList(mainAuthenticatedMember.getMid()));
                }

                apiRequestOp.setListener(new Listener<KCAPIRequestOperation, KCAPIRequestOperation.Response>() {
                    @Override public void onSuccess(KCAPIRequestOperation sender, @NonNull KCAPIRequestOperation.Response response) {
                        final List<Map<String, Object>> mapList = KCKeyPath.getMapList(response.result, "value");
                        // A malformed answer fails before any transaction begins, so nothing is
                        // stored.
                        if (mapList == null) {
                            triggerFailure("Expecting an array of sales, instead of: " + KCKeyPath.get(response.result, "value"));
                            return;
                        }

                        // The write is posted back to the background handler, so the transaction
                        // runs on that thread rather than on the one that delivers the callback.
                        mKCCtx.getBackgroundHandler().post(new Runnable() {
                            @Override public void run() {
                                Realm r = Utils.getRealmInstance();
                                r.beginTransaction();

                                // An empty list commits an empty transaction and still reports
                                // success.
                                for (Map<String, Object> m : mapList) {
                                    String mid = KCKeyPath.getNonEmptyString(m, "mid");
                                    // A sale without a usable mid is logged and skipped; the other
                                    // sales in the batch are still stored.
                                    if (mid == null) {
                                        Log.e(TAG, KCKeyPath.get(m, "mid") + " is not a valid mid");
                                        continue;
                                    }

                                    // find or create sale (upsert)
                                    KCSale sale = r.where(KCSale.class).equalTo("mid", mid).findFirst();
                                    if (sale == null) {
                                        sale = KCRealm.createWithObjectId(r, KCSale.class);
                                        sale.setMid(mid);
                                    }

                                    // populate data
                                    String memberMid = KCKeyPath.getNonEmptyString(m, "member.mid");
                                    // A member mid with no local member, or no member mid at all,
                                    // clears the sale's member link.
                                    sale.setMember(memberMid != null ? r.where(KCMember.class).equalTo("mid", memberMid).findFirst() : null);
                                    sale.setExpirationDate(KCDate.asDate(KCKeyPath.getNonEmptyString(m, "expires_at")));
                                    sale.setAutomaticRenew(KCKeyPath.getBoolean(m, "automatic_renew"));

                                    // find or create the sale's term, filled by the terms fetch
                                    String termMid = KCKeyPath.getNonEmptyString(m, "term.mid");
                                    KCTerm term = termMid != null ? r.where(KCTerm.class).equalTo("mid", termMid).findFirst() : null;
                                    // The placeholder term holds only its mid. If the term list
                                    // never names it, the terms fetch marks it unavailable.
                                    if (termMid != null && term == null) {
                                        term = KCRealm.createWithObjectId(r, KCTerm.class);
                                        term.setMid(termMid);
                                    }
                                    sale.setTerm(term);
                                }

                                // Success is triggered only after the commit, so listeners see
                                // every stored sale.
                                r.commitTransaction();
                                triggerSuccess(new Response());
                            }
                        });
                    }

                    @Override public void onFailure(KCAPIRequestOperation sender, @NonNull Error error) {
                        // An API failure is passed on unchanged, and no Realm write happens.
                        triggerFailure(error);
                    }
                });
                mKCCtx.enqueueOperation(apiRequestOp);
            }
        });
    }

    /**
     * Nothing to clean up: all results are in Realm or reported through the trigger calls.
     */
    @Override public void finish() {
    }

    // nested operations & models
    // ------------------------------------------------------------------------------------------------------

    public static class Response {
        // nothing here
    }
}
