/*
 * Syncs the consumables of this device, and of the main authenticated member when there is one,
 * from the backend into Realm. execute posts a will-start callback to ContextListener instances on
 * the main handler. It then builds a "consumable"/"retrieve" request on the background handler,
 * carrying the device id and optionally a one-element members list, and enqueues it. On success
 * the "value" list is applied in a single Realm transaction, in which each entry upserts a
 * consumable by mid, marks it unused, numbers it, sets its expiry and upserts its sale and the
 * sale's term. Unused consumables that this response did not process are marked used rather than
 * deleted, and finish reports failure or completion depending on getResultError().
 */
package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.KCContextListener;
import com.evdarix.lib.mlkc.model.KCConsumable;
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
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class KCFetchRemoteConsumablesOperation extends KCBaseOperation<KCFetchRemoteConsumablesOperation, KCFetchRemoteConsumablesOperation.Response> {
    /*
    The log Tag
 */
    private static final String TAG = KCFetchRemoteConsumablesOperation.class.getSimpleName();

    public KCFetchRemoteConsumablesOperation(@NonNull final KCContext context) {
        super(context, Worker.BACKGROUND);
    }

    @Override public void execute() {

        // Only ContextListener implementations receive the callback; it goes through the main
        // handler, so nothing orders it against the background work posted next.
        final List<KCContextListener> listeners = mKCCtx.getListeners();

        if (listeners.size() > 0) {
            mKCCtx.getMainHandler().post(new Runnable() {
                @Override public void run() {
                    for (KCContextListener l : listeners) {
                        if (!(l instanceof ContextListener)) {
                            continue;
                        }

                        ((ContextListener)l).contextWillStartFetchingRemoteConsumables(KCFetchRemoteConsumablesOperation.this);
                    }
                }
            });
        }

        mKCCtx.getBackgroundHandler().post(new Runnable() {
            @Override public void run() {

                // device_id is always sent, while the member filter below is added only for an
                // authenticated member with a non-empty mid.
                KCAPIRequestOperation apiRequestOp = new KCAPIRequestOperation(mKCCtx, "consumable", "retrieve");

                // update consumable from supplied device id
                apiRequestOp.addParam("device_id", mKCCtx.getSettings().getDeviceId(mKCCtx));

                // get effective logged in user `MID`
                KCMember mainAuthenticatedMember = KCMember.getMainAuthenticatedMember();
                // Without such a member the request carries no "members" param at all, rather than
                // an empty list.
                if (mainAuthenticatedMember != null && KCValidator.isNonEmptyString(mainAuthenticatedMember.getMid())) {
                    String mid = mainAuthenticatedMember.getMid();

                    // update authenticated member consumables from supplied `MID`
                    apiRequestOp.addParam("members", Collections.singletonList(mid));
                }

                apiRequestOp.setListener(new Listener<KCAPIRequestOperation, KCAPIRequestOperation.Response>() {
                    @Override public void onSuccess(KCAPIRequestOperation sender, @NonNull KCAPIRequestOperation.Response response) {
                        // A null from getMapList fails the operation with the raw "value" in the
                        // message, before any Realm work.
                        final List<Map<String, Object>> mapList = KCKeyPath.getMapList(response.result,"value");
                        if (mapList == null) {
                            String errorMessage = "Expecting an array of consumables, instead of: " + KCKeyPath.get(response.result, "value");
                            triggerFailure(errorMessage);
                            return;
                        }

                        // The write is posted back to the background handler instead of running
                        // inside this callback, so it executes on that handler's thread.
                        mKCCtx.getBackgroundHandler().post(new Runnable() {
                            @Override public void run() {

                                // once we have consumable response we open a transaction so the Realm is always
                                // up-to-date with backend response. All modifications will be atomic when committing
                                // the transaction
                                Realm r = Utils.getRealmInstance();
                                // All upserts and the used-marking below commit together as one
                                // transaction.
                                r.beginTransaction();

                                // Only records matched by this isUsed == false query are
                                // candidates for being marked used at the end; a used consumable
                                // stays used unless the response lists it, in which case
                                // setUsed(false) below revives it.
                                RealmResults<KCConsumable> allCurrentConsumable = r.where(KCConsumable.class).equalTo("isUsed", false).findAll();
                                // Holds the mids of fully processed consumables; an entry skipped
                                // for a bad sale or term mid is left out, even though its
                                // consumable was already updated.
                                Set<String> processedConsumableIdsSet = new HashSet<>();

                                // Positions follow response order and are used up even by entries
                                // later skipped for a bad sale or term mid. Example: entries X, Y
                                // (bad sale mid) and Z get positions 0, 1 and 2, but only X and Z
                                // enter the processed set.
                                int position = 0;

                                // update or insert consumables in data base
                                for (Map<String, Object> m : mapList) {
                                    // An entry without a non-empty mid is skipped before any
                                    // record is touched, and it does not use up a position.
                                    String mid = KCKeyPath.getNonEmptyString(m,"mid");
                                    if (mid == null) {
                                        // invalid consumable
                                        Log.e(TAG, KCKeyPath.get(m, "mid") + " is not a valid mid");
                                        continue;
                                    }

                                    // find or create consumable (upsert)
                                    KCConsumable consumable = r.where(KCConsumable.class).equalTo("mid", mid).findFirst();
                                    // Lookup by mid keeps one record per backend id; a mid
                                    // repeated in the response updates the same record again and
                                    // takes the later position.
                                    if (consumable == null) {
                                        consumable = KCRealm.createWithObjectId(r, KCConsumable.class);
                                        consumable.setMid(mid);
                                    }

                                    // populate data
                                    consumable.setUsed(false);
                                    consumable.setPosition(position++);
                                    // The expiry is overwritten on every sync with whatever
                                    // KCDate.asDate makes of the "expires_at" string.
                                    consumable.setExpiresDate(KCDate.asDate(KCKeyPath.getNonEmptyString(m, "expires_at")));

                                    // retrieve consumable sale
                                    Map<String, Object> saleMap = KCKeyPath.getNonEmptyMap(m, "sale");

                                    // if consumable have a sale we add it in data base
                                    if (saleMap != null) {
                                        // Only a sale with a non-empty mid is linked; an entry
                                        // with no sale map leaves the consumable's current sale
                                        // link unchanged.
                                        String saleMid = KCKeyPath.getNonEmptyString(saleMap, "mid");
                                        if (saleMid == null) {
                                            // invalid sale
                                            Log.e(TAG, KCKeyPath.get(saleMap, "mid") + " is not a valid mid");
                                            // The consumable was already marked unused and
                                            // repositioned above, but this continue keeps it out
                                            // of processedConsumableIdsSet, so the final pass
                                            // marks it used if the unused query matches it.
                                            continue;
                                        }

                                        // find or create sale (upsert)
                                        KCSale sale = r.where(KCSale.class).equalTo("mid", saleMid).findFirst();
                                        // Sales are upserted by mid, so consumables that share a
                                        // sale mid point to the same record.
                                        if (sale == null) {
                                            sale = KCRealm.createWithObjectId(r, KCSale.class);
                                            sale.setMid(saleMid);
                                        }

                                        // attach it to consumable
                                        consumable.setSale(sale);


                                        // retrieve sale term
                                        Map<String, Object> termMap = KCKeyPath.getNonEmptyMap(saleMap, "term");

                                        // if sale have a term we add it in data base
                                        if (termMap != null) {
                                            // As with the sale, an entry with no term map keeps
                                            // the sale's existing term link.
                                            String termMid = KCKeyPath.getNonEmptyString(termMap, "mid");
                                            if (termMid == null) {
                                                Log.e(TAG, KCKeyPath.get(termMap, "mid") + " is not a valid mid");
                                                // Same as for the sale: an invalid term mid leaves
                                                // the consumable out of the processed set.
                                                continue;
                                            }

                                            // find or create term (upsert)
                                            KCTerm term = r.where(KCTerm.class).equalTo("mid", termMid).findFirst();
                                            // Terms are upserted by mid and attached to the sale,
                                            // not to the consumable.
                                            if (term == null) {
                                                term = KCRealm.createWithObjectId(r, KCTerm.class);
                                                term.setMid(termMid);
                                            }
                                            sale.setTerm(term);

                                            // update processed consumable set
                                            processedConsumableIdsSet.add(consumable.getMid());

                                        }
                                        else {
                                            // update processed consumable set
                                            processedConsumableIdsSet.add(consumable.getMid());
                                        }
                                    }
                                    else {
                                        // update processed consumable set
                                        processedConsumableIdsSet.add(consumable.getMid());
                                    }
                                }

                                // The loop walks a copied list, so setting isUsed, the field the
                                // query filters on, does not change the collection being iterated.
                                for (KCConsumable c : new ArrayList<>(allCurrentConsumable)) {
                                    // Consumables are never deleted here; every unused one that
                                    // this response did not process, including those skipped for a
                                    // bad sale or term mid, is flagged used instead.
                                    if (!processedConsumableIdsSet.contains(c.getMid())) {
                                        // mark consumables missing from the response as used
                                        c.setUsed(true);
                                    }
                                }

                                // commit modifications on Realm
                                r.commitTransaction();

                                // trigger success
                                triggerSuccess(new Response());
                            }
                        });
                    }
                    // Request errors pass the Error straight to triggerFailure without opening a
                    // transaction.
                    @Override public void onFailure(KCAPIRequestOperation sender, @NonNull Error error) {
                        triggerFailure(error);
                    }
                });
                // The API request runs as its own operation in the context queue, and this
                // operation continues only through the listener above.
                mKCCtx.enqueueOperation(apiRequestOp);
            }
        });
    }

    /**
     * getResultError() picks the callback: non-null sends the fail callback and returns, null
     * sends the finish callback, and both are posted to the main handler.
     */
    @Override public void finish() {
        if (getResultError() != null) {
            final List<KCContextListener> listeners = mKCCtx.getListeners();

            if (listeners.size() > 0) {
                mKCCtx.getMainHandler().post(new Runnable() {
                    @Override public void run() {
                        for (KCContextListener l : listeners) {
                            if (!(l instanceof ContextListener)) {
                                continue;
                            }

                            ((ContextListener)l).contextDidFailToFetchRemoteConsumables(KCFetchRemoteConsumablesOperation.this);
                        }
                    }
                });
            }
            return;
        }

        final List<KCContextListener> listeners = mKCCtx.getListeners();

        if (listeners.size() > 0) {
            mKCCtx.getMainHandler().post(new Runnable() {
                @Override public void run() {
                    for (KCContextListener l : listeners) {
                        if (!(l instanceof ContextListener)) {
                            continue;
                        }

                        ((ContextListener)l).contextDidFinishFetchingRemoteConsumables(KCFetchRemoteConsumablesOperation.this);
                    }
                }
            });
        }
    }

    // nested operations & models
    // ------------------------------------------------------------------------------------------------------
    public static class Response {
        // nothing here
    }

    // listeners
    // ------------------------------------------------------------------------------------------------------

    public interface ContextListener extends KCContextListener {
        /**
         * Posted on the main handler before the request is enqueued.
         */
        void contextWillStartFetchingRemoteConsumables(@NonNull final KCFetchRemoteConsumablesOperation operation);
        /**
         * Posted from finish when getResultError() is non-null.
         */
        void contextDidFailToFetchRemoteConsumables(@NonNull final KCFetchRemoteConsumablesOperation operation);
        /**
         * Posted from finish when getResultError() is null.
         */
        void contextDidFinishFetchingRemoteConsumables(@NonNull final KCFetchRemoteConsumablesOperation operation);
    }
}
