/*
 * Looks up a consumable and an issue by their object ids and asks the API to use that consumable
 * for that issue. When the answer holds a non-empty "right" value, one Realm transaction marks the
 * consumable as used and grants the right to the issue and its add-ins. Callers set both ids
 * before execute. Listeners implementing ContextListener are told on the main handler before the
 * work starts and again in finish, where the result error decides between the failure and success
 * callback. Each notification reloads both objects by id on the main handler rather than sharing
 * the background handler's Realm objects.
 */
package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.KCContextListener;
import com.evdarix.lib.mlkc.model.KCConsumable;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCKeyPath;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import io.realm.Realm;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Marks a consumable as used for an issue through the API and updates the local model.
 */
public final class KCUseConsumableOperation extends KCBaseOperation<KCUseConsumableOperation, KCUseConsumableOperation.Response> {
    /**
     * Callbacks arrive on the context's main handler, and context listeners that do not implement
     * this interface are skipped.
     */
    public interface ContextListener extends KCContextListener {
        /**
         * Called right before proceeding with the consumable consumption.
         */
        void contextWillStartUsingConsumable(@NonNull KCUseConsumableOperation operation, @Nullable KCConsumable consumable, @Nullable KCIssue issue);

        /**
         * Called after a failure at any moment during the consumable consumption.
         */
        void contextDidFailToUseConsumable(@NonNull KCUseConsumableOperation operation, @Nullable KCConsumable consumable, @Nullable KCIssue issue);

        /**
         * Called after a successful consumable consumption.
         */
        void contextDidFinishUsingConsumable(@NonNull KCUseConsumableOperation operation, @Nullable KCConsumable consumable, @Nullable KCIssue issue);
    }

    /**
     * Carries no data: success is signalled only by its delivery, and the outcome lives in the
     * updated Realm objects.
     */
    public static final class Response { }

    @NonNull
    public static final String TAG = "KCUseConsumableOperation";

    /**
     * Both ids must match stored objects when the background step runs, otherwise the operation
     * fails before any request is sent.
     */
    @Nullable public String consumableObjectId;
    @Nullable public String issueObjectId;

    /**
     * The Realm lookups and writes in execute are posted explicitly to the context's background
     * handler, whatever the worker chosen here.
     */
    public KCUseConsumableOperation(@NonNull KCContext kcCtx) {
        super(kcCtx, Worker.BACKGROUND);
    }

    @Override
    public void execute() {
        // Trigger listeners (if any)
        final List<KCContextListener> listeners = mKCCtx.getListeners();
        // With no listeners registered, nothing is posted to the main handler for the start
        // notice.
        if (listeners.size() > 0) {
            mKCCtx.getMainHandler().post(new Runnable() { public void run() {
                for (KCContextListener listener : listeners) {
                    if (!(listener instanceof ContextListener)) {
                        continue;
                    }

                    // A Realm instance and both lookups are made for each matching listener on the
                    // main handler, and either object may be null if its id is unset or matches
                    // nothing.
                    Realm realm = Utils.getRealmInstance();
                    KCConsumable consumable = realm.where(KCConsumable.class).equalTo("objectId", consumableObjectId).findFirst();
                    KCIssue issue = realm.where(KCIssue.class).equalTo("objectId", issueObjectId).findFirst();

                    ((ContextListener) listener).contextWillStartUsingConsumable(KCUseConsumableOperation.this, consumable, issue);
                }
            }});
        }

        // The objects loaded here are reused in the success step, which is posted back to this
        // same handler before touching them, since Realm objects may only be used on the thread
        // that loaded them.
        mKCCtx.getBackgroundHandler().post(new Runnable() {
            public void run() {
                // Fetch the model
                final Realm realm = Utils.getRealmInstance();
                final KCConsumable consumable = realm.where(KCConsumable.class).equalTo("objectId", consumableObjectId).findFirst();
                final KCIssue issue = realm.where(KCIssue.class).equalTo("objectId", issueObjectId).findFirst();

                // A missing consumable or issue fails the operation here, so the API is never
                // called with an unknown mid.
                if (consumable == null || issue == null) {
                    triggerFailure("Cannot send consumable use request because at least one of the parameters is undefined");
                    return;
                }

                // Set up request
                KCAPIRequestOperation request = new KCAPIRequestOperation(mKCCtx, "consumable", "use");
                // The API identifies both objects by their mid, not by the local objectId used for
                // the lookup.
                request.addParam("consumable", consumable.getMid());
                request.addParam("issue", issue.getMid());
                request.setListener(new Listener<KCAPIRequestOperation, KCAPIRequestOperation.Response>() {
                    @Override
                    public void onFailure(KCAPIRequestOperation operation, @NonNull Error error) {
                        KCUseConsumableOperation.this.triggerFailure(error);
                    }

                    @Override
                    public void onSuccess(KCAPIRequestOperation operation, @NonNull KCAPIRequestOperation.Response response) {
                        // The payload must hold a map under "value"; any other shape fails the
                        // operation without changing the model.
                        final Map<String,Object> map = KCKeyPath.getMap(response.result, "value");
                        if (map == null) {
                            KCUseConsumableOperation.this.triggerFailure("Expecting a map");
                            return;
                        }

                        mKCCtx.getBackgroundHandler().post(new Runnable() { public void run() {
                            // Save response in model
                            String right = KCKeyPath.getNonEmptyString(map, "right");
                            // A missing or empty "right" entry also counts as failure, and nothing
                            // is written to the model.
                            if (right == null) {
                                // A null Locale makes String.format apply no localization to the
                                // message.
                                triggerFailure(String.format((Locale) null, "Consumption response is empty for consumable: %s and issue: %s", consumableObjectId, issueObjectId));
                                return;
                            }

                            // The consumable flag, the issue and add-in flags and the recomputed
                            // statuses are written in one transaction, so they are committed
                            // together.
                            realm.beginTransaction();
                            consumable.setUsed(true);
                            issue.setHasRight(true);

                            // Each add-in of the issue also receives the right, and its status is
                            // recomputed after its flag changes.
                            for (KCIssue addIn : KCIssue.getAddIns(issue)) {
                                addIn.setHasRight(true);
                                KCIssue.computeStatus(addIn);
                            }

                            // The issue's own status is recomputed only after its hasRight flag
                            // has been set.
                            KCIssue.computeStatus(issue);
                            realm.commitTransaction();

                            Log.i(TAG, "Finished updating model from consumable and issue.");

                            // Trigger success
                            KCUseConsumableOperation.this.triggerSuccess(new Response());
                        }});
                    }
                });
                // The request runs as a separate queued operation, and this operation's outcome
                // comes from the listener callbacks set above.
                mKCCtx.enqueueOperation(request);
            }
        });
    }

    @Override
    public void finish() {
        // A non-null result error selects the failure callback; otherwise listeners hear of
        // success.
        if (this.getResultError() != null) {
            // In case of failure we can trigger the end handler directly
            final List<KCContextListener> listeners = mKCCtx.getListeners();
            if (!listeners.isEmpty()) {
                mKCCtx.getMainHandler().post(new Runnable() { public void run() {
                    // Both objects are reloaded on the main handler, and on failure either may be
                    // null when its id matched nothing.
                    Realm realm = Utils.getRealmInstance();
                    KCConsumable consumable = realm.where(KCConsumable.class).equalTo("objectId", consumableObjectId).findFirst();
                    KCIssue issue = realm.where(KCIssue.class).equalTo("objectId", issueObjectId).findFirst();

                    for (KCContextListener listener : listeners) {
                        if (!(listener instanceof ContextListener)) {
                            continue;
                        }

                        ((ContextListener) listener).contextDidFailToUseConsumable(KCUseConsumableOperation.this, consumable, issue);
                    }
                }});
            }
        } else {
            // In case of success we can trigger the end handler directly
            final List<KCContextListener> listeners = mKCCtx.getListeners();
            if (!listeners.isEmpty()) {
                mKCCtx.getMainHandler().post(new Runnable() { public void run() {
                    Realm realm = Utils.getRealmInstance();
                    KCConsumable consumable = realm.where(KCConsumable.class).equalTo("objectId", consumableObjectId).findFirst();
                    KCIssue issue = realm.where(KCIssue.class).equalTo("objectId", issueObjectId).findFirst();

                    for (KCContextListener listener : listeners) {
                        if (!(listener instanceof ContextListener)) {
                            continue;
                        }

                        ((ContextListener) listener).contextDidFinishUsingConsumable(KCUseConsumableOperation.this, consumable, issue);
                    }
                }});
            }
        }
    }

    //-- Setters
    public void setConsumableObjectId(@Nullable String objectId)   { this.consumableObjectId = objectId;  }
    /**
     * Same effect as assigning the public fields directly, and both ids should be set before
     * execute.
     */
    public void setIssueObjectId(@Nullable String objectId)        { this.issueObjectId = objectId;        }
}
