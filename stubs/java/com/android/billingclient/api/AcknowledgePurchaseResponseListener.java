package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing 3.x's AcknowledgePurchaseResponseListener.
 */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
