/*
 * Sits between callers and a purchase backend: it registers a listener on the backend, starts its
 * initialization, and then serves purchase, confirm, restore and price requests. Each request
 * method first moves itself onto the main handler's thread, checks the initialization state,
 * stores the caller's callback, then calls the backend. The listener answers by removing the
 * stored callback and delivering the result, keyed by product id for purchases and confirms and by
 * a sorted-id key for prices. Confirm and price requests made before initialization succeeds are
 * queued and run on success, while purchases are rejected instead.
 */
package com.evdarix.lib.mlkc.utilities.purchase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.general.KCJSON;
import com.evdarix.lib.mlkc.utilities.general.KCValidator;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.lib.mlkc.utilities.purchase.backend.KCIPurchaseBackend;
import com.evdarix.lib.mlkc.utilities.purchase.backend.KCIPurchaseBackendListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Man in The Middle
// Facilitate purchase/restore/etc for operations.
public final class KCPurchaseManager {

    private static final @NonNull String logTag = KCPurchaseManager.class.getSimpleName();


    // region > Error / Success POJOS
    public static class Error {

        public final int code;
        public final @NonNull String message;

        public Error(int code, @NonNull String message) {
            this.code = code;
            this.message = message;
        }

        /**
         * Builds an error from a backend info map; the code goes through KCValidator.asInt, and a
         * missing or non-string message becomes an empty string so the field stays non-null.
         */
        public Error(@NonNull Map<String, ?> info) {
            this.code = KCValidator.asInt(info.get("code"));
            String message = KCValidator.asString(info.get("message"));
            this.message = (message != null ? message : "");
        }

        @NonNull
        @Override
        public String toString() {
            // Produces text such as "-4 / Cannot purchase. A purchase is already running for
            // payload: x", which is what the log lines print.
            return code + " / " + message;
        }

    }

    public static class Response {

        /**
         * Holds the backend's map reference as given; the constructor does not copy it.
         */
        public final @NonNull Map<String, ?> info;

        public Response(@NonNull Map<String, ?> info) {
            this.info = info;
        }

        @Override
        public String toString() {
            return info.toString();
        }

    }
    // endregion


    // region > Callback definitions
    public interface PurchaseCallback {
        /**
         * errorCode is the backend's own code on backend results, but every failure raised inside
         * this manager passes 1 here.
         */
        void onSuccess(@NonNull String productId, @Nullable String transactionId, int errorCode, @NonNull Response info);
        void onFailure(@NonNull String productId, @Nullable String transactionId, int errorCode, @NonNull Error error);
    }

    public interface ConfirmPurchaseCallback {
        void onSuccess(@NonNull String productId, @Nullable String transactionId, @NonNull Response info);
        void onFailure(@NonNull String productId, @Nullable String transactionId, @NonNull Error error);
    }

    public interface RetrievePricesCallback {
        void onSuccess(@Nullable Map<String, KCIPurchaseBackend.PriceInfo> priceInfoMap);
        /**
         * The collection is the one the caller asked for, passed back as received.
         */
        void onFailure(@Nullable Collection<String> productIdentifiers, Error error);
    }

    public interface RestorePurchasesCallback {
        /**
         * 0 means the backend restored successfully; this manager itself reports 1 when the
         * backend failed to initialize and 3 when a restore request operation is already pending.
         */
        void onResult(int errorCode);
    }
    // endregion


    private @NonNull final Map<String, PurchaseCallback> purchaseCallbacks = Collections.synchronizedMap(new HashMap<>());
    /**
     * Keyed by product id, so a later confirm for the same id replaces the earlier callback, and
     * only the latest one is told the result.
     */
    private @NonNull final Map<String, ConfirmPurchaseCallback> confirmCallbacks = Collections.synchronizedMap(new HashMap<>());
    /**
     * Runnables queued while the backend is not ready; they run in insertion order on
     * initialization success and are discarded on failure.
     */
    private @NonNull final List<Runnable> pendingActions = Collections.synchronizedList(new ArrayList<>());
    /**
     * Keyed by toPriceKey of the requested ids, so callers asking for the same set share one list
     * and are all notified by the first matching result.
     */
    private @NonNull final Map<String, List<RetrievePricesCallback>> priceCallbacks = Collections.synchronizedMap(new HashMap<>());

    private @NonNull final KCContext context;
    private @NonNull final KCIPurchaseBackend backend;
    /**
     * Both flags stay false until the backend reports; in that window purchases fail with -32
     * while confirms and price requests are queued.
     */
    private boolean ready = false;
    private boolean initializeFailed = false;
    /**
     * Only one restore callback is held; it is cleared once notified.
     */
    private @Nullable RestorePurchasesCallback restoreCallback = null;


    public KCPurchaseManager(@NonNull KCContext context, @NonNull KCIPurchaseBackend backend) {
        this.context = context;
        this.backend = backend;
        // The listener is set before initialize() is called so that a result reported during
        // initialization reaches it.
        backend.setListener(new KCIPurchaseBackendListener() {

            @Override
            public void onInitializeFailure(@NonNull Map<String, ?> info) {
                Error error = new Error(info);
                Log.e(logTag, "Backend: initialize failure " + error);
                ready = false;
                initializeFailed = true;
                // Queued runnables are dropped here without their callbacks being told anything.
                pendingActions.clear();
            }

            @Override
            public void onInitializeSuccess(@NonNull Map<String, ?> info) {
                Response response = new Response(info);
                Log.i(logTag, "Backend: initialize success " + response);
                ready = true;
                initializeFailed = false;
                // Snapshotting and clearing before running means the loop does not walk the shared
                // list that other calls append to, and each queued action runs once.
                List<Runnable> actionsCopy = new ArrayList<>(pendingActions);
                pendingActions.clear();
                for (Runnable action : actionsCopy) {
                    action.run();
                }
            }

            @Override
            public void onPricesRetrieved(@NonNull Map<String, KCIPurchaseBackend.PriceInfo> priceInfoMap) {
                Log.i(logTag, "Backend: prices retrieved " + priceInfoMap);
                // The key is rebuilt from the returned ids, so it matches only if the backend
                // answers with exactly the requested set; a request for b and a builds the key
                // from a, b, and a reply holding only a finds no callbacks.
                String priceKey = toPriceKey(priceInfoMap.keySet());
                List<RetrievePricesCallback> priceCallbackList = priceCallbacks.remove(priceKey);
                if (priceCallbackList != null) {
                    for (RetrievePricesCallback priceCallback : priceCallbackList) {
                        priceCallback.onSuccess(priceInfoMap);
                    }
                }
            }

            @Override
            public void onRestoreTransactionsResult(int errorCode) {
                // On success, rights are invalidated and a content refresh runs even when no
                // restore callback is waiting, and before that callback hears the result.
                if (errorCode == 0) {
                    context.invalidateRights();
                    context.refreshInvalidatedContents();
                    if (restoreCallback != null) {
                        restoreCallback.onResult(errorCode);
                        restoreCallback = null;
                    }
                }
                else if (restoreCallback != null) {
                    restoreCallback.onResult(errorCode);
                    restoreCallback = null;
                }
            }

            @Override
            public void onPurchaseSuccess(@NonNull String productId, @Nullable String transactionId, int errorCode, @NonNull Map<String, ?> info) {
                Response response = new Response(info);
                Log.i(logTag, "Backend: purchase success " + productId + " / " + transactionId + " / " + response);
                // Removing the callback frees the product id, so a new purchase of it is no longer
                // rejected as a duplicate; results with no stored callback are only logged.
                PurchaseCallback callback = purchaseCallbacks.remove(productId);
                if (callback != null) {
                    callback.onSuccess(productId, transactionId, errorCode, response);
                }
            }

            @Override
            public void onPurchaseFailure(@NonNull String productId, @Nullable String transactionId, int errorCode, @NonNull Map<String, ?> info) {
                Error error = new Error(info);
                Log.i(logTag, "Backend: purchase failure " + productId + " / " + transactionId + " / " + error);
                PurchaseCallback callback = purchaseCallbacks.remove(productId);
                if (callback != null) {
                    callback.onFailure(productId, transactionId, errorCode, error);
                }
            }

            @Override
            public void onPurchaseConfirmSuccess(@NonNull String productId, @Nullable String transactionId, @NonNull Map<String, ?> info) {
                Response response = new Response(info);
                Log.i(logTag, "Backend: purchase confirm success " + productId + " / " + transactionId + " / " + response);
                // Same remove-then-notify pattern as purchases, keyed by product id.
                ConfirmPurchaseCallback callback = confirmCallbacks.remove(productId);
                if (callback != null) {
                    callback.onSuccess(productId, transactionId, response);
                }
            }

            @Override
            public void onPurchaseConfirmFailure(@NonNull String productId, @Nullable String transactionId, @NonNull Map<String, ?> info) {
                Error error = new Error(info);
                Log.i(logTag, "Backend: purchase confirm failure " + productId + " / " + transactionId + " / " + error);
                ConfirmPurchaseCallback callback = confirmCallbacks.remove(productId);
                if (callback != null) {
                    callback.onFailure(productId, transactionId, error);
                }
            }

        });
        // Initialization results arrive through the listener above, which sets the ready or failed
        // flag.
        backend.initialize();
    }


    /**
     * Checks run in order: failed initialization gives -2, a purchase already stored for this
     * product gives -4, a backend not yet ready gives -32; purchases are never queued.
     */
    public void purchase(@NonNull final String productId, final String transactionId, final PurchaseCallback callback) {
        // If executed outside the UI thread, re-launch the call in the UI thread.
        if (context.getMainHandler().getLooper().getThread() != Thread.currentThread()) {
            // Re-posting the same call keeps every state change on the main looper's thread; the
            // caller returns at once and hears the result through the callback.
            context.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    purchase(productId, transactionId, callback);
                }
            });
            return;
        }

        // Sanity checks...
        // Failed to initialize
        if (initializeFailed) {
            notifyPurchaseError(callback, productId, transactionId, -2, "Cannot purchase. Purchase backend is broken (failed to initialize)");
            return;
        }
        // Pre-verify to avoid duplicates
        if (purchaseCallbacks.containsKey(productId)) {
            notifyPurchaseError(callback, productId, transactionId, -4, "Cannot purchase. A purchase is already running for payload: " + productId);
            return;
        }

        // Call the backend if it is ready, otherwise report an error
        if (ready) {
            try {
                // The callback is stored before the backend call so that a result reported
                // synchronously by the backend finds it.
                purchaseCallbacks.put(productId, callback);
                backend.purchase(productId, transactionId);
            }
            catch (Throwable throwable) {
                // Capture crashes
                throwable.printStackTrace();

                // Notify the result
                PurchaseCallback c = (callback == purchaseCallbacks.get(productId) ? callback : null);
                // The callback is told only if it is still stored; if the backend already
                // delivered a result and removed it, it is not notified a second time and the
                // error is just logged.
                notifyPurchaseError(c, productId, transactionId, -16, "Error when performing purchase with backend.");
            }
        }
        else {
            // Delegate error
            notifyPurchaseError(callback, productId, transactionId, -32, "Backend is not initialized yet.");
        }
    }

    /**
     * Unlike purchase, this neither checks for failed initialization nor rejects duplicates; it
     * runs at once when ready or is queued until initialization succeeds.
     */
    public void confirmPurchase(@NonNull final String productId, @Nullable final String transactionId, @NonNull final ConfirmPurchaseCallback callback) {
        // If executed outside the UI thread, re-launch the call in the UI thread.
        if (context.getMainHandler().getLooper().getThread() != Thread.currentThread()) {
            context.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    confirmPurchase(productId, transactionId, callback);
                }
            });
            return;
        }

        // Call the backend or postpone until it is ready
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Stored before the backend call for the same reason as in purchase, so a
                    // synchronous confirm result finds its callback.
                    confirmCallbacks.put(productId, callback);
                    if (transactionId != null) {
                        backend.confirmPurchase(productId, transactionId);
                    }
                    else {
                        Log.e(logTag, "productIdentifier is null. Unable to confirmPurchase()");
                    }
                }
                catch (Throwable throwable) {
                    // Capture crashes
                    throwable.printStackTrace();

                    // Notify the result
                    ConfirmPurchaseCallback c = (callback == confirmCallbacks.get(productId) ? callback : null);
                    // As in purchase, the callback is notified only while still stored, so a
                    // result already delivered is not followed by this error.
                    notifyConfirmError(c, productId, transactionId, -64, "Error when performing confirm purchase with backend.");
                }
            }
        };

        // Execute the runnable or postpone it
        if (ready) {
            runnable.run();
        }
        else {
            // Delegate for later
            pendingActions.add(runnable);
        }
    }

    /**
     * Restore does not wait for readiness: unless initialization failed or a restore is already
     * pending, the backend is called at once.
     */
    public void restoreTransactions(@Nullable final RestorePurchasesCallback callback) {
        if (context.getMainHandler().getLooper().getThread() != Thread.currentThread()) {
            context.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    restoreTransactions(callback);
                }
            });
            return;
        }

        if (initializeFailed) {
            Log.e(logTag, "restoreTransactions() : Backend is broken");
            if (callback != null) {
                callback.onResult(1);
            }
            return;
        }

        // A pending API request operation for service purchase with method restore counts as a
        // running restore, and the new request is answered with 3.
        for (KCAPIRequestOperation operation: KCBaseOperation.<KCAPIRequestOperation>getPendingOperations(KCAPIRequestOperation.class)) {
            if (operation.getService().equals("purchase") && operation.getMethod().equals("restore")) {
                Log.e(logTag, "Any restore operation is already running...");
                if (callback != null) {
                    callback.onResult(3);
                }
                return;
            }
        }

        // Overwrites any earlier restore callback, so only the latest caller hears the result.
        this.restoreCallback = callback;
        backend.restoreTransactions();
    }

    /**
     * Failed initialization gives -128; a null callback still triggers the backend request but
     * registers nothing.
     */
    public void retrievePrices(@NonNull final Collection<String> productIdentifiers, @Nullable final RetrievePricesCallback callback) {
        if (context.getMainHandler().getLooper().getThread() != Thread.currentThread()) {
            context.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    retrievePrices(productIdentifiers, callback);
                }
            });
            return;
        }

        if (initializeFailed) {
            notifyPricesError(callback, productIdentifiers, -128, "Cannot retrieve prices. Purchase backend is broken (failed to initialize)");
            return;
        }

        if (callback != null) {
            String priceKey = toPriceKey(productIdentifiers);
            List<RetrievePricesCallback> priceCallbackList = priceCallbacks.get(priceKey);
            // The first caller for a given key creates the shared list; later callers add to it.
            // Two calls with a, b and b, a share one list of two callbacks, both backend requests
            // are issued, the first result notifies both, and the second finds nothing.
            if (priceCallbackList == null) {
                priceCallbackList = Collections.synchronizedList(new ArrayList<>());
            }
            priceCallbacks.put(priceKey, priceCallbackList);
            priceCallbackList.add(callback);
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Runs after the callback is registered, so a result reported synchronously can
                // find it.
                backend.retrievePrices(productIdentifiers);
            }
        };

        // Execute the runnable or postpone it
        if (ready) {
           runnable.run();
        }
        else {
            // Delegate for later
            pendingActions.add(runnable);
        }
    }

    /**
     * Wraps the code and message in an Error and hands it on to be reported.
     */
    private void notifyPurchaseError(@Nullable PurchaseCallback callback, @NonNull String productId, @Nullable String transactionId, int code, @NonNull String message) {
        Error error = new Error(code, message);
        notifyPurchaseFailure(callback, productId, transactionId, error);
    }

    private void notifyPurchaseFailure(@Nullable PurchaseCallback callback, @NonNull String productId, @Nullable String transactionId, @NonNull Error error) {
        if (callback != null) {
            // The errorCode argument is fixed at 1 for all failures raised by this manager; the
            // specific reason is in error.code.
            callback.onFailure(productId, transactionId, 1, error);
        }
        else {
            // With no callback to tell, the failure is only logged.
            Log.e(logTag, error.toString());
        }
    }

    private void notifyConfirmError(@Nullable ConfirmPurchaseCallback callback, @NonNull String productId, @Nullable String transactionId, int code, @NonNull String message) {
        Error error = new Error(code, message);
        notifyConfirmFailure(callback, productId, transactionId, error);
    }

    private void notifyConfirmFailure(@Nullable ConfirmPurchaseCallback callback, @NonNull String productId, @Nullable String transactionId, @NonNull Error error) {
        if (callback != null) {
            callback.onFailure(productId, transactionId, error);
        }
        else {
            Log.e(logTag, error.toString());
        }
    }

    /**
     * Same wrap-and-report pattern, used for price requests.
     */
    private void notifyPricesError(@Nullable RetrievePricesCallback callback, @Nullable Collection<String> productIdentifiers, int code, @NonNull String message) {
        Error error = new Error(code, message);
        notifyPricesFailure(callback, productIdentifiers, error);
    }

    private void notifyPricesFailure(@Nullable RetrievePricesCallback callback, @Nullable Collection<String> productIdentifiers, @NonNull Error error) {
        if (callback != null) {
            callback.onFailure(productIdentifiers, error);
        }
        else {
            Log.e(logTag, error.toString());
        }
    }

    // Builds a stable key from the sorted product identifiers
    private String toPriceKey(@NonNull Collection<String> productIdentifiers) {
        // Sorting a copy leaves the caller's collection untouched and makes the key independent of
        // order; duplicates are kept, so a, a and a give different keys.
        List<String> numberList = new ArrayList<>(productIdentifiers);
        Collections.sort(numberList);
        return KCJSON.toJSON(numberList);
    }

    @NonNull
    public KCIPurchaseBackend getBackend() {
        // Exposes the backend passed to the constructor.
        return backend;
    }

    public boolean isReady() {
        // Reflects the latest initialization result; false before any result arrives and after a
        // failure.
        return ready;
    }

}
