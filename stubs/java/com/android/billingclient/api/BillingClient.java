package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for Google Play Billing 3.x's BillingClient (called members only). There is no store
 * behind it: it connects, knows no SKU prices, finds no purchases and answers a purchase flow
 * unpaid (ITEM_UNAVAILABLE). Only a test may give it purchases, through setPurchasesForTest, or
 * items with their prices, through setSkuDetailsForTest.
 * Callbacks are posted on the main looper, as the store library does.
 */
public final class BillingClient {

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    // Test-only purchases by sku type; empty in every run that is not a test.
    private static final Map<String, List<Purchase>> testPurchases = new HashMap<>();
    // Test-only items with their prices by sku type; empty in every run that is not a test.
    private static final Map<String, List<SkuDetails>> testSkuDetails = new HashMap<>();
    private static final Set<BillingClient> connected = Collections.newSetFromMap(new WeakHashMap<BillingClient, Boolean>());

    /**
     * TEST ONLY. Replaces the purchases of the given sku type: queryPurchases returns them, a
     * purchase flow for one of their skus completes with it, and connected clients' listeners
     * are told of them. No app code may call this.
     */
    public static void setPurchasesForTest(String skuType, List<Purchase> purchases) {
        List<Purchase> list = new ArrayList<>(purchases);
        synchronized (testPurchases) {
            testPurchases.put(skuType, list);
        }
        if (!list.isEmpty()) {
            for (BillingClient client : new ArrayList<>(connected)) {
                client.post(() -> client.listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), new ArrayList<>(list)));
            }
        }
    }

    /**
     * TEST ONLY. Replaces the items (with their prices) the store lists for the given sku type.
     * Listing an item buys nothing: a purchase flow still needs a purchase from setPurchasesForTest.
     * No app code may call this.
     */
    public static void setSkuDetailsForTest(String skuType, List<SkuDetails> details) {
        synchronized (testSkuDetails) {
            testSkuDetails.put(skuType, new ArrayList<>(details));
        }
    }

    private static List<Purchase> purchasesOf(String skuType) {
        synchronized (testPurchases) {
            List<Purchase> list = testPurchases.get(skuType);
            return list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    /**
     * The context is ignored and may be null; the Play library's build rejects a null context with
     * IllegalArgumentException.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Records nothing, so build works without it; the Play library's build throws
         * IllegalArgumentException unless enablePendingPurchases was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    private void post(Runnable r) {
        handler.post(r);
    }

    private BillingResult state() {
        return ready ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing client is not connected.");
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Connects at once and always reports OK; nothing here ever calls
     * onBillingServiceDisconnected, which the Play library calls when its service connection
     * drops.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        connected.add(this);
        post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
        connected.remove(this);
    }

    /**
     * The feature is ignored: every feature is reported supported (OK) while connected, where the
     * Play library answers FEATURE_NOT_SUPPORTED for one the device lacks.
     */
    public BillingResult isFeatureSupported(String feature) {
        return state();
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        BillingResult state = state();
        return new Purchase.PurchasesResult(state, ready ? purchasesOf(skuType) : null);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        BillingResult state = state();
        List<SkuDetails> details = null;
        if (ready) {
            // The only items known are those a test listed, with their prices, or gave a
            // purchase for, without one.
            details = new ArrayList<>();
            synchronized (testSkuDetails) {
                for (SkuDetails listed : testSkuDetails.getOrDefault(params.getSkuType(), new ArrayList<>())) {
                    if (params.getSkusList().contains(listed.getSku())) {
                        details.add(listed);
                    }
                }
            }
            for (Purchase purchase : purchasesOf(params.getSkuType())) {
                if (params.getSkusList().contains(purchase.getSku()) && !listed(details, purchase.getSku())) {
                    try {
                        details.add(new SkuDetails(new JSONObject().put("productId", purchase.getSku())
                                .put("type", params.getSkuType()).toString()));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        List<SkuDetails> answer = details;
        post(() -> responseListener.onSkuDetailsResponse(state, answer));
    }

    private static boolean listed(List<SkuDetails> details, String sku) {
        for (SkuDetails d : details) {
            if (d.getSku().equals(sku)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The activity is ignored and no purchase screen is shown; the outcome comes only from the
     * purchases a test set.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return state();
        }
        SkuDetails details = params.getSkuDetails();
        for (Purchase purchase : purchasesOf(details.getType())) {
            if (purchase.getSku().equals(details.getSku())) {
                List<Purchase> bought = new ArrayList<>(Collections.singletonList(purchase));
                post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), bought));
                return result(BillingResponseCode.OK, "");
            }
        }
        BillingResult unpaid = result(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase.");
        post(() -> listener.onPurchasesUpdated(unpaid, null));
        return unpaid;
    }

    /**
     * Only checks that the token is owned: the stored purchase is left as it was, so its
     * isAcknowledged does not change, unlike the Play library, whose later queries report an
     * acknowledged purchase as acknowledged.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        BillingResult answer = ready && owns(params.getPurchaseToken(), false) ? result(BillingResponseCode.OK, "")
                : ready ? result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.") : state();
        post(() -> responseListener.onAcknowledgePurchaseResponse(answer));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        // A consumed purchase is no longer owned.
        BillingResult answer = ready && owns(params.getPurchaseToken(), true) ? result(BillingResponseCode.OK, "")
                : ready ? result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.") : state();
        post(() -> responseListener.onConsumeResponse(answer, params.getPurchaseToken()));
    }

    private static boolean owns(String purchaseToken, boolean consume) {
        synchronized (testPurchases) {
            for (List<Purchase> list : testPurchases.values()) {
                for (Purchase purchase : list) {
                    if (purchase.getPurchaseToken().equals(purchaseToken)) {
                        if (consume) {
                            list.remove(purchase);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
