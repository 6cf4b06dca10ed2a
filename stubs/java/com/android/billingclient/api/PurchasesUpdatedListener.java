package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play Billing 3.x's PurchasesUpdatedListener.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
