/*
 * Declares the calls a purchase store accepts from the manager and the price record it fills. No
 * call returns a result, so every outcome arrives through the listener passed to setListener.
 */
package com.evdarix.lib.mlkc.utilities.purchase.backend

import android.app.Activity

/**
 * A store the purchase manager talks to. Results reach the listener set with setListener.
 */
interface KCIPurchaseBackend {

    /**
     * Price of a product as the store gives it.
     */
    class PriceInfo {
        @JvmField var priceCurrency: String? = null
        @JvmField var priceString: String? = null
        /**
         * priceValue stays 0.0 and valid stays false until a store fills them, so check valid
         * before trusting the price.
         */
        @JvmField var priceValue: Double = 0.0
        @JvmField var valid: Boolean = false
    }

    /**
     * The payment service provider named to the API.
     */
    val paymentServiceProviderSlug: String

    fun initialize()

    fun purchase(payload: String, productIdentifier: String)

    fun confirmPurchase(payload: String, productIdentifier: String)

    fun restoreTransactions()

    fun retrievePrices(productIdentifiers: Collection<String>)

    fun setActivity(activity: Activity)

    fun setListener(listener: KCIPurchaseBackendListener?)

    fun destroy()
}
