/*
 * Buys a store product on behalf of either an issue or a term, registers the store receipt with
 * the API, and then confirms the purchase with the purchase manager. execute checks the inputs set
 * through the setters and refuses to run beside another pending purchase operation. It then
 * records the attempt in Realm and hands the purchase to KCPurchaseManager. An accepted purchase
 * state is posted to the background handler, where registerIssuePurchase or registerTermPurchase
 * enqueues an API request whose listener calls confirmPurchase and then triggerSuccess or
 * triggerFailure. finish branches on the result error, updates the issue in Realm and notifies
 * ContextListener instances on the main thread.
 */
package com.evdarix.lib.mlkc.operations.standard;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.KCContextListener;
import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCProduct;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.lib.mlkc.utilities.general.KCValidator;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.lib.mlkc.utilities.purchase.KCPurchaseManager;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.realm.Realm;

import java.util.List;

/**
 * Purchases a product to the platform in order to gain access to the content.
 */
public final class KCPurchaseProductOperation extends KCBaseOperation<KCPurchaseProductOperation, KCPurchaseProductOperation.Response> {

    /**
     * Log tag, used by the term registration path in registerTermPurchase.
     */
    public static final String TAG12 = KCPurchaseProductOperation.class.getSimpleName();

    /**
     * Interface to be implemented for
     * listening to events triggered from {@link KCPurchaseProductOperation} objects.
     */
    public interface ContextListener extends KCContextListener {

        /**
         * Posted to the main handler at the very start of execute, before any input is checked, so
         * a listener can receive this event and then a failure for the same operation.
         */
        void contextWillStartPurchasingProduct(@NonNull KCPurchaseProductOperation operation,
                                               @NonNull RequestContext requestContext);

        /**
         * Called on the main thread from finish when there is no result error; the
         * transactionState passed from this class is always 0.
         */
        void contextDidFinishPurchasingProduct(@NonNull KCPurchaseProductOperation operation, //NOSONAR
                                               int transactionState,
                                               @NonNull RequestContext requestContext);
        /**
         * Called on the main thread from finish when a result error exists; code is the error's
         * code, such as the state or the 1 or 3 passed to triggerFailure.
         */
        void contextDidFailToPurchaseProduct(@NonNull KCPurchaseProductOperation operation,
                                             int code,
                                             @NonNull RequestContext requestContext);
    }

    /**
     * Handed back unchanged with every listener callback, so a caller can match events to its own
     * request.
     */
    @NonNull
    public final RequestContext requestContext;
    /**
     * These inputs are read by execute and read again later by the asynchronous callbacks.
     * Changing them while a purchase runs changes which branch those callbacks take.
     */
    public @Nullable String issueObjectId;
    public @Nullable String productIdentifier;
    public @Nullable String termObjectId;

    /**
     * Runs on the background worker. The product identifier and one of the issue or term ids must
     * be set through the setters before execute.
     */
    public KCPurchaseProductOperation(@NonNull KCContext kcCtx, @NonNull RequestContext requestContext) {
        super(kcCtx, Worker.BACKGROUND);
        this.requestContext = requestContext;
    }

    /**
     * Callers post this to the main handler, so the callbacks run on the main thread; listeners
     * that are not a ContextListener are skipped.
     */
    private void notifyListenersWillStart(List<KCContextListener> listeners) {
        // Notify start of the operation
        for (KCContextListener listener : listeners) {
            if (listener instanceof ContextListener) {
                ((ContextListener) listener).contextWillStartPurchasingProduct(
                        KCPurchaseProductOperation.this,
                        requestContext);
            }
        }
    }

    @Override
    public void execute() {
        //Collect listeners:
        final List<KCContextListener> listeners = mKCCtx.getListeners();
        // The listener list is captured at this point, so listeners added later miss the start
        // event. When the list is empty, nothing is posted.
        if (listeners.size() > 0) {
            mKCCtx.getMainHandler().post(()-> notifyListenersWillStart(listeners));
        }

        final Realm realm = Utils.getRealmInstance();
        // A null or empty product identifier fails with code 1 before anything is looked up.
        if (!KCValidator.isNonEmptyString(productIdentifier)) {
            triggerFailure(1, "Missing product identifier");
            return;
        }

        // Only one purchase may run at a time. The pending list is compared by reference against
        // this operation, so only a different instance causes the failure.
        List<KCPurchaseProductOperation> mOperations = getPendingOperations(KCPurchaseProductOperation.class);
        for (KCPurchaseProductOperation op : mOperations) {
            if (op != null && op != this) {
                triggerFailure(1, "There is already another " +
                        "purchase operation running: " + op);
                return;
            }
        }

        //
        // Get product
        //
        final KCProduct product = realm.where(KCProduct.class)
                .equalTo("productIdentifier", productIdentifier).findFirst();
        // Code 3 is used for a missing product here and in both register methods; the other checks
        // use code 1.
        if (product == null) {
            triggerFailure(3, "No product found for identifier " + productIdentifier);
            return;
        }

        if (KCProduct.getStatus(product) != KCProduct.Status.VALID) {
            // Only a valid product can be purchased
            triggerFailure(1, "Cannot start purchase of product " + productIdentifier + " with status " + KCProduct.getStatus(product));
            return;
        }

        // Checked after the product lookup, so a missing or invalid product is reported even when
        // purchases cannot be made.
        if (!mKCCtx.canMakePurchases()) {
            triggerFailure(1, "Cannot start purchase because purchase manager is not ready.");
            return;
        }

        // Register the purchase attempt on the related issue or term:
        final String purchaseKey;
        // The issue takes precedence: when issueObjectId is set, termObjectId is ignored here.
        // purchaseKey is "issue:" or "term:" followed by the object's mid.
        if (issueObjectId != null) {
            final KCIssue issue = realm.where(KCIssue.class).equalTo("objectId", issueObjectId).findFirst();
            if (issue == null) {
                triggerFailure(1, "Cannot purchase product because its related issue was not found");
                return;
            }

            // The attempt increment and the PURCHASING status share one transaction.
            // updateIssueStatus joins it when it runs on the background handler's looper instead
            // of opening a nested one.
            realm.beginTransaction();

            issue.setPurchaseAttempts(issue.getPurchaseAttempts() + 1);
            updateIssueStatus(issue, KCIssue.Status.PURCHASING);
            realm.commitTransaction();

            purchaseKey = "issue:" + issue.getMid();
         } else if (termObjectId != null) {
            final KCTerm term = realm.where(KCTerm.class).equalTo("objectId", termObjectId).findFirst();
            if (term == null) {
                triggerFailure(1, "Cannot purchase product because its related term was not found");
                return;
            }

            // Only the attempt counter is written for a term; no status is set here.
            realm.beginTransaction();
            term.setPurchaseAttempts(term.getPurchaseAttempts() + 1);
            realm.commitTransaction();

            purchaseKey = "term:" + term.getMid();
        } else {
             triggerFailure(1, "Cannot purchase product with identifier " +
                       productIdentifier + " because no related term or issue was provided.");
             return;
         }
        // Start the purchase through the purchase manager
        KCPurchaseManager purchaseManager =  mKCCtx.getPurchaseManager();
        // By this point the attempt counter is already incremented and the issue may be marked
        // PURCHASING. On a result error, finish sets the issue back to PURCHASABLE.
        if(purchaseManager !=null) {
            purchaseManager.purchase(purchaseKey, productIdentifier, new KCPurchaseManager.PurchaseCallback() {

                @Override
                public void onSuccess(@NonNull String referenceId, String productId, int state, @NonNull KCPurchaseManager.Response response) {
                    // Worked cases: state 1 or 3 fails with that state as the code. State 2 with
                    // issueObjectId "x" and termObjectId null falls into default and registers
                    // with status 2. State 2 with a term id set fails with code 2. Any other
                    // state, such as 0, registers directly.
                    switch (state) {
                        case 1:
                            // Fall through:
                        case 3:
                            // These states end the operation, the state being the error code.
                            triggerFailure(state, "");
                            return;

                        case 2:
                            // This state is only registered for an issue without a term.
                            if (issueObjectId == null || termObjectId != null) {
                                triggerFailure(state, "");
                                return;
                            }
                            // Fall through on purpose
                        default:
                            // Registration moves to the background handler, and the ids are read
                            // again when the Runnable runs, not when the store answered.
                            mKCCtx.getBackgroundHandler().post(new Runnable() {

                                @Override
                                public void run() {
                                    if (issueObjectId != null) {
                                        // The store state is passed along so that later failures
                                        // on the issue path report code 2 for state 2 and code 1
                                        // otherwise.
                                        KCPurchaseProductOperation.this.registerIssuePurchase(referenceId, KCValidator.asNonEmptyString(response.info.get("receipt")), state);
                                    } else if (termObjectId != null) {
                                        // Term registration takes no state, so its failures use
                                        // only code 1 or 3.
                                        KCPurchaseProductOperation.this.registerTermPurchase(referenceId, KCValidator.asNonEmptyString(response.info.get("receipt")));
                                    } else {
                                        triggerFailure(1, "Nothing to register");
                                    }
                                }
                            });
                            break;
                    }
                }

                @Override
                public void onFailure(@NonNull String referenceId, @Nullable String productId, int state, @NonNull KCPurchaseManager.Error error) {
                    // Store failures report code 1 whatever the state was; the message comes from
                    // the manager's error.
                    triggerFailure(1, error.message);
                }
            });
        }else{
            triggerFailure(1, "PurchaseManager is null.");
        }


    }

    @Override
    public void finish() {
        // The issue is looked up again by id. It is null for a term purchase, so that path changes
        // nothing in Realm here.
        final Realm realm = Utils.getRealmInstance();
        final KCIssue issue = issueObjectId != null ? KCRealm.findFirst(realm, KCIssue.class, issueObjectId) : null;
        //
        // Notify user of operation outcome
        //
        final Error error = getResultError();
        if (error != null) {
            // Handle failure:
            if (issue != null) {
                realm.beginTransaction();
                // On failure the status is reset to PURCHASABLE and then recomputed by
                // computeStatus inside this transaction, which updateIssueStatus reuses when
                // called on the background looper.
                updateIssueStatus(issue, KCIssue.Status.PURCHASABLE);
                KCIssue.computeStatus(issue);
                realm.commitTransaction();
            }

            final List<KCContextListener> listeners = mKCCtx.getListeners();
            if (!listeners.isEmpty()) {
                // Flowable.just emits a single placeholder item observed on the main thread, so
                // the listeners are called there; the item itself is ignored.
                Flowable.just(new Object())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Object>() {

                            @Override
                            public void accept(@NonNull Object ignore) throws Exception {
                                for (KCContextListener listener : listeners) {
                                    if (listener instanceof ContextListener) {
                                        ((ContextListener) listener).contextDidFailToPurchaseProduct(
                                                KCPurchaseProductOperation.this,
                                                error.code,
                                                requestContext);
                                    }
                                }
                            }
                        });
            }

        } else {
            // Handle success:
            if (issue != null) {
                realm.beginTransaction();
                // The right is granted before computeStatus runs, so the recomputed status
                // reflects the purchase.
                issue.setHasRight(Boolean.TRUE);
                KCIssue.computeStatus(issue);
                realm.commitTransaction();
            }

            final List<KCContextListener> listeners = mKCCtx.getListeners();
            if (!listeners.isEmpty()) {
                Flowable.just(new Object())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Object>() {

                            @Override
                            public void accept(@NonNull Object ignore) throws Exception {
                                for (KCContextListener listener : listeners) {
                                    if (listener instanceof ContextListener) {
                                        ((ContextListener) listener).contextDidFinishPurchasingProduct(
                                                KCPurchaseProductOperation.this,
                                                0,
                                                requestContext);
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * @return The id of the related issue (the issue that grants access to the content to purchase)
     */
    public @Nullable String getIssueObjectId() {
        return issueObjectId;
    }

    /**
     * @return The store identifier of the product to purchase
     */
    public @Nullable String getProductIdentifier() {
        return productIdentifier;
    }

    /**
     * @return The id of the related term (the term that grants access to the digital content to purchase)
     */
    public @Nullable String getTermObjectId() {
        return termObjectId;
    }

    /**
     * Set the id of the related issue (the issue that grants access to the content to purchase)
     *
     * @param objectId The id
     */
    public void setIssueObjectId(String objectId) {
        // Setting this makes execute take the issue path even if a term id is also set.
        issueObjectId = objectId;
    }

    /**
     * Set the store identifier of the product to purchase
     *
     * @param productIdentifier The id
     */
    public void setProductIdentifier(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    /**
     * Set the id of the related term (the term that grants access to the digital content to purchase)
     *
     * @param objectId The id
     */
    public void setTermObjectId(String objectId) {
        // Used only when no issue id is set, both in execute and in the registration Runnable.
        termObjectId = objectId;
    }

    /**
     * @param purchaseKey The reference of the purchase returned by the purchase manager
     * @param receipt the receipt delivered by the store, sent to the API
     * @param status the transaction state reported by the purchase manager
     */
    public final void registerIssuePurchase(final String purchaseKey, String receipt, final int status) {
        // Guards direct calls. The path from execute only reaches here after checking that an
        // issue id is set.
        if (issueObjectId == null) {
            triggerFailure(1, "issueObjectId is not set. Cannot confirmIssuePurchase()");
            return;
        }

        // The request is built first but enqueued only after the product and issue are found; on
        // an early failure it is never sent.
        final KCAPIRequestOperation registerOp = new KCAPIRequestOperation(mKCCtx, "purchase", "purchase_issue");
        final Realm realm = Utils.getRealmInstance();

        //
        // Post purchase and receipt to the API
        //

        final KCProduct product = realm.where(KCProduct.class)
                .equalTo("productIdentifier", productIdentifier).findFirst();
        if (product == null) {
            triggerFailure(3,
                    "Unable to find product with identifier " + productIdentifier + " when registering issue");
            return;
        }

        final KCIssue issue = KCRealm.findFirst(realm, KCIssue.class, issueObjectId);
        if (issue == null) {
            triggerFailure(1, "Unable to find issue when registering it");
            return;
        }

        // Parameters for the purchase_issue endpoint. The price comes from the product's
        // normalized price, and the issue is identified by its mid.
        registerOp.addParam("device_id", mKCCtx.getSettings().getDeviceId(mKCCtx));
        registerOp.addParam("product_id", productIdentifier);
        registerOp.addParam("payment_service_provider", mKCCtx.getSettings().getPaymentServiceProvider());
        registerOp.addParam("receipt", receipt);
        registerOp.addParam("issue", issue.getMid());
        registerOp.addParam("price", KCProduct.getNormalizedPrice(product));

        // The member parameter is sent only for an authenticated member with a non-empty mid.
        final KCMember member = KCMember.getMainAuthenticatedMember();
        if (member != null && KCValidator.isNonEmptyString(member.getMid())) {
            registerOp.addParam("member", member.getMid());
        }

        // The listener carries the purchase key and the store state, because confirmation with the
        // purchase manager only happens after the API accepts the receipt.
        registerOp.setListener(new IssuePurchaseListener(this, purchaseKey, status));
        mKCCtx.enqueueOperation(registerOp);
    }

    /**
     * Chains API registration to store confirmation for issue purchases. Every failure maps state
     * 2 to code 2 and any other state to code 1; for example, status 0 fails with code 1.
     */
    public class IssuePurchaseListener implements KCBaseOperation.Listener<KCAPIRequestOperation, KCAPIRequestOperation.Response> {
        public final KCPurchaseProductOperation owner;
        public final String purchaseKey;

        // transaction state reported by the purchase manager
        public final int status;

        public IssuePurchaseListener(KCPurchaseProductOperation owner,String purchaseKey,int status) {
            this.owner = owner;
            this.purchaseKey = purchaseKey;
            this.status = status;
        }

        @Override
        public void onSuccess(KCAPIRequestOperation source, KCAPIRequestOperation.Response response) {
            // Runs after the API accepted the receipt. The purchase manager is fetched again and
            // checked for null before confirming.
            KCPurchaseManager purchaseManager = owner.mKCCtx.getPurchaseManager();
            if(purchaseManager !=null) {
                purchaseManager.confirmPurchase(purchaseKey, owner.productIdentifier, new ConfirmPurchaseListener(this));
            } else {
                owner.triggerFailure(status!=2 ? 1
                        : 2, "PurchaseManager is null. Cannot confirm.");
            }
        }

        @Override
        public void onFailure(
                KCAPIRequestOperation source,
                @NonNull Error error)
        {
            owner.triggerFailure(status!=2 ? 1
                    : 2, error.message);
        }

        /**
         * Ends the issue purchase. Success needs nothing from the confirmation, whose arguments
         * are ignored.
         */
        public class ConfirmPurchaseListener implements KCPurchaseManager.ConfirmPurchaseCallback
        {
            public final IssuePurchaseListener issuePurchaseListener;

            public ConfirmPurchaseListener(IssuePurchaseListener issuePurchaseListener) {
                this.issuePurchaseListener = issuePurchaseListener;
            }

            @Override
            public void onSuccess(@NonNull String ignoredPurchaseId, @Nullable String ignoredProductId, @NonNull KCPurchaseManager.Response ignoredResponse){
                issuePurchaseListener.owner.triggerSuccess(new Response());
            }

            @Override
            public void onFailure(@NonNull String purchaseId, @Nullable String productId, @NonNull KCPurchaseManager.Error error){
                // status here is the field of the enclosing IssuePurchaseListener, so the same
                // 2-to-2, otherwise-1 mapping applies.
                issuePurchaseListener.owner.triggerFailure(status!=2 ? 1
                        : 2, error.message);
            }

        }
    }

    /**
     * @param purchaseKey The reference of the purchase returned by the purchase manager
     * @param receipt The receipt delivered by the store, sent to the API
     */
    public final void registerTermPurchase(final String purchaseKey, String receipt) {
        // Follows the same steps as registerIssuePurchase but for terms, posting to
        // purchase_with_term with the term's mid. Its failures use code 1, or code 3 for a missing
        // product.
        final KCAPIRequestOperation registerOp = new KCAPIRequestOperation(mKCCtx, "purchase", "purchase_with_term");
        final Realm realm = Utils.getRealmInstance();

        //
        // Post purchase and receipt to the API
        //

        final KCProduct product = realm.where(KCProduct.class)
                .equalTo("productIdentifier", productIdentifier).findFirst();
        if (product == null) {
            triggerFailure(3, "Unable to find product with identifier " + productIdentifier + " when registering issue");
            return;
        }

        // A null termObjectId is treated like a missing term and fails with code 1.
        final KCTerm term = termObjectId != null ? KCRealm.findFirst(realm, KCTerm.class, termObjectId) : null;
        if (term == null) {
            triggerFailure(1, "Unable to find term when registering it");
            return;
        }

        registerOp.addParam("device_id", mKCCtx.getSettings().getDeviceId(mKCCtx));
        registerOp.addParam("product_id", productIdentifier);
        registerOp.addParam("payment_service_provider", mKCCtx.getSettings().getPaymentServiceProvider());
        registerOp.addParam("receipt", receipt);
        registerOp.addParam("term", term.getMid());
        registerOp.addParam("price", KCProduct.getNormalizedPrice(product));

        final KCMember member = KCMember.getMainAuthenticatedMember();
        if (member != null && KCValidator.isNonEmptyString(member.getMid())) {
            registerOp.addParam("member", member.getMid());
        }

        // This anonymous listener reads productIdentifier and termObjectId from the operation when
        // each callback runs.
        registerOp.setListener(new KCBaseOperation.Listener<KCAPIRequestOperation, KCAPIRequestOperation.Response>() {

            @Override
            public void onSuccess(KCAPIRequestOperation source, KCAPIRequestOperation.Response response) {
                KCPurchaseManager purchaseManager = mKCCtx.getPurchaseManager();
                if(purchaseManager !=null){
                    purchaseManager.confirmPurchase(purchaseKey, productIdentifier, new KCPurchaseManager.ConfirmPurchaseCallback() {
                        @Override
                        public void onSuccess(@NonNull String ignoredPurchaseId, @Nullable String ignoredProductId, @NonNull KCPurchaseManager.Response ignoredResponse){
                            // After a confirmed term purchase, rights are invalidated; consumables
                            // and sales are invalidated only when the settings ask for it.
                            if (termObjectId != null) {
                                mKCCtx.invalidateRights();
                                if(mKCCtx.getSettings().getRefreshConsumables()) {
                                    mKCCtx.invalidateConsumables();
                                }
                                if(mKCCtx.getSettings().getRefreshSales()) {
                                    mKCCtx.invalidateSales();
                                }
                                if (mKCCtx.getSettings().isShouldAutoRefreshRightsAndConsumablesAfterPurchasingTerm()) {
                                    Log.d(TAG12, "Finished registering term. Refresh rights and consumables...");
                                    // A null result means nothing needed refreshing, so the
                                    // purchase succeeds at once. Otherwise success waits for the
                                    // refresh, and a refresh error fails with code 1.
                                    final KCBaseOperation fOp = mKCCtx.refreshInvalidatedContents();
                                    if (fOp == null) {
                                        Log.w(TAG12, "There is nothing invalidated after registering term.");
                                        triggerSuccess(new Response());
                                    } else {
                                        fOp.setPrivateListener(new KCBaseOperation.Listener<KCRefreshInvalidatedContentsOperation, KCRefreshInvalidatedContentsOperation.Response>() {
                                            @Override
                                            public void onSuccess(KCRefreshInvalidatedContentsOperation source, KCRefreshInvalidatedContentsOperation.Response response) {
                                                triggerSuccess(new Response());
                                            }

                                            @Override
                                            public void onFailure(KCRefreshInvalidatedContentsOperation source, Error error) {
                                                triggerFailure(1, "Error when refreshing invalidated contents after purchasing term");
                                            }
                                        });
                                    }
                                } else {
                                    // With auto-refresh off, the invalidated contents are left for
                                    // a later refresh and the purchase succeeds now.
                                    triggerSuccess(new Response());
                                }
                            } else {
                                triggerSuccess(new Response());
                            }
                        }

                        @Override
                        public void onFailure(@NonNull String purchaseId, @Nullable String productId, @NonNull KCPurchaseManager.Error error){
                            triggerFailure(1, error.message);
                        }
                    });
                }else{
                    triggerFailure(1, "PurchaseManager is null. Cannot confirm purchase.");
                }
            }

            @Override
            public void onFailure(
                    KCAPIRequestOperation source,
                    @NonNull Error error)
            {
                triggerFailure(1, error.message);
            }
        });

        mKCCtx.enqueueOperation(registerOp);
    }

    /**
     * The operation response upon success. It does not contain anything.
     */
    public static class Response {}
    /**
     * Sets the issue's status on the background handler's thread. A call from any other thread is
     * re-posted there and returns at once, so the caller does not yet see the change.
     */
    public final void updateIssueStatus(final @NonNull KCIssue issue, final @NonNull KCIssue.Status status) {
        if (!(mKCCtx.getBackgroundHandler().getLooper() == Looper.myLooper())) {
            mKCCtx.getBackgroundHandler().post(new Runnable() {

                @Override
                public void run() {
                    updateIssueStatus(issue, status);
                }
            });
            return;
        }

        final Realm realm = Utils.getRealmInstance();
        // When the status already matches, nothing is written and no transaction is opened.
        if (KCIssue.getStatus(issue) != status) {
            // change the status only if it differs, reusing a running transaction:
            final boolean alreadyInTransaction = realm.isInTransaction();
            if (!alreadyInTransaction) {
                realm.beginTransaction();
            }
            KCIssue.setStatus(issue, status);
            if (!alreadyInTransaction) {
                realm.commitTransaction();
            }
        }
    }
}
