/*
 * Takes the product identifiers given to setProductIdentifiers and asks the purchase manager for
 * their prices. When the answer comes, storePrices writes them on the background handler. After
 * the request, one of two things ends the operation: the answer, which stores the prices and
 * succeeds, or a timer posted for TIMEOUT milliseconds, which fails it. storePrices checks
 * isFinished first, so an answer that arrives after the timeout writes nothing. A missing manager
 * or an empty identifier set ends in success without asking the store.
 */
package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCProduct;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.lib.mlkc.utilities.purchase.KCPurchaseManager;
import com.evdarix.lib.mlkc.utilities.purchase.backend.KCIPurchaseBackend;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Asks the store, through the purchase manager, the prices of products, stores them as
 * KCProducts (valid when the store sells them) and recomputes the status of the issues and terms
 * sold with them. Without a purchase manager nothing can be sold: the products are left as they are.
 */
public class KCRetrieveProductsOperation extends KCBaseOperation<KCRetrieveProductsOperation, KCRetrieveProductsOperation.Response> {

    @NonNull public static final String TAG = "KCRetrieveProductsOperation";

    /**
     * How long the store may take to answer, in milliseconds.
     */
    public static final long TIMEOUT = 30000;

    /**
     * A response is empty.
     */
    public static class Response {}

    /**
     * A LinkedHashSet drops duplicate identifiers and keeps their insertion order.
     */
    @NonNull public final Set<String> mProductIdentifiers = new LinkedHashSet<>();

    public KCRetrieveProductsOperation(@NonNull KCContext context) {
        super(context, Worker.BACKGROUND);
    }

    @Override
    public void execute() {
        final KCPurchaseManager purchaseManager = mKCCtx.getPurchaseManager();
        if (purchaseManager == null) {
            Log.w(TAG, "No purchase manager: the prices of " + mProductIdentifiers + " stay unknown.");
            triggerSuccess(new Response());
            return;
        }

        if (mProductIdentifiers.isEmpty()) {
            triggerSuccess(new Response());
            return;
        }

        // A copy, so the request and the timeout message keep the identifiers as they were at this
        // moment.
        final List<String> productIdentifiers = new ArrayList<>(mProductIdentifiers);
        purchaseManager.retrievePrices(productIdentifiers, new KCPurchaseManager.RetrievePricesCallback() {
            @Override
            public void onSuccess(@Nullable final Map<String, KCIPurchaseBackend.PriceInfo> priceInfoMap) {
                // Storing moves to the background handler, which also runs the timeout, so the
                // isFinished check and the write happen on that thread.
                mKCCtx.getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        storePrices(priceInfoMap);
                    }
                });
            }

            @Override
            public void onFailure(@Nullable Collection<String> productIdentifiers, KCPurchaseManager.Error error) {
                // The store's own error code and message are passed on unchanged.
                triggerFailure(error.code, error.message);
            }
        });

        // The manager waits for the store to be set up and answers only a complete price list.
        mKCCtx.getBackgroundHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                triggerFailure("The store did not give the prices of " + productIdentifiers + " in time.");
            }
        }, TIMEOUT);
    }

    private void storePrices(@Nullable Map<String, KCIPurchaseBackend.PriceInfo> priceInfoMap) {
        if (isFinished()) {
            return;
        }

        final Realm realm = Utils.getRealmInstance();
        realm.beginTransaction();
        // Example: identifiers a and b, with a map that holds a valid price only for a. Product a
        // becomes VALID with its price, and b becomes INVALID. A null map makes every product
        // INVALID.
        for (String productIdentifier : mProductIdentifiers) {
            final KCIPurchaseBackend.PriceInfo priceInfo = priceInfoMap != null ? priceInfoMap.get(productIdentifier) : null;

            KCProduct product = realm.where(KCProduct.class).equalTo("productIdentifier", productIdentifier).findFirst();
            if (product == null) {
                // A product that is not stored yet is created so that its status can be recorded.
                product = KCRealm.createWithObjectId(realm, KCProduct.class);
                product.setProductIdentifier(productIdentifier);
            }

            if (priceInfo != null && priceInfo.valid) {
                product.setLocalizedPrice(priceInfo.priceString);
                product.setPriceCurrency(priceInfo.priceCurrency);
                product.setPriceValue((float) priceInfo.priceValue);
                KCProduct.setStatus(product, KCProduct.Status.VALID);
            } else {
                KCProduct.setStatus(product, KCProduct.Status.INVALID);
            }

            // The issues and terms sold with this identifier are recomputed inside the same
            // transaction, so they see the status just set.
            for (KCIssue issue : realm.where(KCIssue.class).equalTo("productIdentifier", productIdentifier).findAll()) {
                KCIssue.computeStatus(issue);
            }
            for (KCTerm term : realm.where(KCTerm.class).equalTo("productIdentifier", productIdentifier).findAll()) {
                KCTerm.computeStatus(term);
            }
        }
        realm.commitTransaction();

        triggerSuccess(new Response());
    }

    @Override
    public void finish() {
    }

    /**
     * Replaces the whole set instead of adding to it.
     */
    public void setProductIdentifiers(@NonNull Collection<String> productIdentifiers) {
        mProductIdentifiers.clear();
        mProductIdentifiers.addAll(productIdentifiers);
    }
}
