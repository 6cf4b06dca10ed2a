/*
 * Contract for receiving a billing result together with the purchase it concerns, which may be
 * null.
 */
package com.evdarix.lib.mlkc.utilities.purchase.callbacks

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

interface OnPurchaseUpdatedListener {
	fun onPurchaseUpdated(result: BillingResult, purchase: Purchase?)
}
