/*
 * Bridges the Google Play Billing client to the KCIPurchaseBackend interface, turning billing
 * callbacks into listener calls with numeric status codes. initialize builds the billing client
 * and starts setup. When setup finishes, the listener hears of initialization and
 * restoreTransactions runs at once. While billingClient is still null, purchase does nothing, and
 * confirmPurchase and restoreTransactions report failure; retrievePrices needs initialize to have
 * run first. Owned purchases of both product types are gathered into one list and posted to the
 * server as a Base64 receipt, and the server's answer becomes the restore result.
 */
package com.evdarix.lib.mlkc.utilities.purchase.backend.googleplay

import android.app.Activity
import android.util.Base64
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.utilities.general.KCJSON
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.lib.mlkc.utilities.purchase.backend.KCIPurchaseBackend
import com.evdarix.lib.mlkc.utilities.purchase.backend.KCIPurchaseBackend.PriceInfo
import com.evdarix.lib.mlkc.utilities.purchase.backend.KCIPurchaseBackendListener
import com.evdarix.lib.mlkc.utilities.purchase.backend.googleplay.models.Restore
import com.evdarix.lib.mlkc.utilities.purchase.callbacks.OnPurchaseUpdatedListener
import java.util.Collections

/**
 * appPublicKey is stored and later handed to MyBillingImpl when the billing client is built;
 * activity is the first host for purchase flows and can be swapped later with setActivity.
 */
class KCGooglePlayPurchaseBackend(mKCCtx: KCContext, activity: Activity, appPublicKey: String) : KCIPurchaseBackend {
    /**
     * Passed to launchPurchaseFlow on each purchase; the billing client itself keeps the activity
     * it was given in startBillingClient.
     */
    private var activity: Activity
    /**
     * Stays null until initialize runs startBillingClient; destroy ends its connection but leaves
     * the reference in place.
     */
    private var billingClient: MyBillingImpl? = null

    val context: KCContext
    /**
     * Callbacks read this field when they fire, not when the call started, so a listener set after
     * an asynchronous call begins still receives its result.
     */
    private var listener: KCIPurchaseBackendListener? = null

    val publicKey: String

    companion object {
        val LOG_TAG: String = KCGooglePlayPurchaseBackend::class.java.simpleName
    }


    /**
     * Serializes the restore list to JSON, Base64-encodes it as the receipt and enqueues a
     * purchase/restore API request on the context. The method returns without waiting; the outcome
     * arrives later as restore result 0 on success or 1 on failure.
     */
    private fun sendRestoreToServer(restores: List<Restore>) {
        val json = KCJSON.toJSON(restores)
        val receipt = Base64.encodeToString(json.toByteArray(), Base64.DEFAULT)

        val req = KCAPIRequestOperation(this.context, "purchase", "restore")
        req.addParam("payment_service_provider", this.context.settings.paymentServiceProvider)
        req.addParam("device_id", this.context.settings.getDeviceId(this.context))
        req.addParam("receipt", receipt)

        req.setListener(object : KCBaseOperation.Listener<KCAPIRequestOperation, KCAPIRequestOperation.Response> {
            override fun onSuccess(operation: KCAPIRequestOperation, response: KCAPIRequestOperation.Response) {
                listener!!.onRestoreTransactionsResult(0)
            }

            override fun onFailure(operation: KCAPIRequestOperation, error: KCBaseOperation.Error) {
                listener!!.onRestoreTransactionsResult(1)
            }
        })
        this.context.enqueueOperation(req)
    }

    /**
     * Creates a new billing client on every call and starts its connection; nothing here waits for
     * the connection, so success handling and the first restore happen only in the setup callback.
     */
    private fun startBillingClient() {
        Log.d(KCGooglePlayPurchaseBackend.LOG_TAG, "Creating IAB helper.")
        this.billingClient = MyBillingImpl(this.activity, this.publicKey)
        Log.d(KCGooglePlayPurchaseBackend.LOG_TAG, "Start in-app setup")
        this.billingClient!!.startSetup(object : BillingClientStateListener {
            // Reports initialization success with the result's debug message as the message entry,
            // then restores owned purchases, so a restore result follows every completed setup.
            override fun onBillingSetupFinished(result: BillingResult) {
                Log.d(KCGooglePlayPurchaseBackend.LOG_TAG, "Setup successful. Querying inventory.")
                if (listener != null) {
                    listener!!.onInitializeSuccess(Collections.singletonMap("message", result.debugMessage))
                }
                restoreTransactions()
            }

            // A disconnect is only logged; the listener is not told.
            override fun onBillingServiceDisconnected() {
                Log.d(KCGooglePlayPurchaseBackend.LOG_TAG, "onBillingServiceDisconnected")
            }
        })
    }

    /**
     * Logs the whole price map and forwards it when a listener is set; retrievePrices calls it at
     * most once per billing callback.
     */
    private fun notifyPricesRetrieved(prices: Map<String, PriceInfo>) {
        Log.i(KCGooglePlayPurchaseBackend.LOG_TAG, "Prices retrieved: $prices")
        if (this.listener != null) {
            listener!!.onPricesRetrieved(prices)
        }
    }

    /**
     * Finalizes an owned purchase: subscriptions are acknowledged, in-app items are consumed
     * unless consumption is turned off in settings. The outcome goes to onPurchaseConfirmSuccess
     * or onPurchaseConfirmFailure with a message map. For example, payload "Yearly-TERM" takes the
     * subscription path, while "gem-pack" takes the in-app path.
     */
    override fun confirmPurchase(payload: String, productIdentifier: String) {
        Log.d(KCGooglePlayPurchaseBackend.LOG_TAG, "Manager.confirmPurchase($payload, $productIdentifier) ...")
        val data: MutableList<String> = ArrayList()
        data.add(productIdentifier)

        // Stays null when billingClient is null or getPurchaseFromSku finds nothing for this
        // product, which leads to a failure report below.
        var skusPurchased: Purchase? = null

        // Payloads mentioning a term are subscriptions: they are acknowledged instead of consumed
        if (payload.contains("term", ignoreCase = true)) {
            if (billingClient != null) {
                skusPurchased = billingClient!!.getPurchaseFromSku(BillingClient.SkuType.SUBS, productIdentifier)
            }
            if (skusPurchased != null && billingClient != null) {
                // Acknowledgement is asynchronous; the listener hears the outcome only from the
                // completion lambda.
                billingClient!!.acknowledgeAsync(
                    skusPurchased,
                    AcknowledgePurchaseHandler@ {
                        if (it.responseCode == BillingClient.BillingResponseCode.OK) {
                            Log.d(KCGooglePlayPurchaseBackend.LOG_TAG, "Purchase Consumed Successfully")
                            if (listener != null) {
                                listener!!.onPurchaseConfirmSuccess(payload, productIdentifier, Collections.singletonMap("message", "Purchase Consumed Successfully"))
                            }
                        } else {
                            Log.e(KCGooglePlayPurchaseBackend.LOG_TAG, "Failed to acknowledge purchase user is going to be refunded")
                            if (listener != null) {
                                listener!!.onPurchaseConfirmFailure(payload, productIdentifier, Collections.singletonMap("message", "Failed to acknowledge purchase user is going to be refunded"))
                            }
                        }
                    })
            } else {
                // No billing client or no owned subscription for this product is reported with the
                // same message as a failed acknowledgement.
                if (listener != null) {
                    listener!!.onPurchaseConfirmFailure(payload, productIdentifier, Collections.singletonMap("message", "Failed to acknowledge purchase user is going to be refunded"))
                }
            }
        } else {
            if (billingClient != null) {
                skusPurchased = billingClient!!.getPurchaseFromSku(BillingClient.SkuType.INAPP, productIdentifier)
            }
            // An in-app product that is not found cannot be consumed, so the confirm fails without
            // calling Google Play.
            if (skusPurchased == null) {
                Log.e(KCGooglePlayPurchaseBackend.LOG_TAG, "Item not owned cannot be consumed to confirm purchase.")
                if (listener != null) {
                    listener!!.onPurchaseConfirmFailure(payload, productIdentifier, Collections.singletonMap("message", "Item not owned cannot be consumed to confirm purchase."))
                }
            } else if (!this.context.settings.isConsumeInAppPurchase) {
                Log.i(KCGooglePlayPurchaseBackend.LOG_TAG, "Consume for inApp purchases is disable. Skipping it.")
                if (listener != null) {
                    listener!!.onPurchaseConfirmSuccess(payload, productIdentifier, Collections.singletonMap("message", "Consume for inApp purchases is disable. Skipping it."))
                }
            } else {
                // Consuming ends ownership so the same in-app product can be bought again; the
                // outcome is reported from the callback.
                billingClient!!.consumeAsync(
                    skusPurchased,
                    ConsumePurchaseHandler@ { billingResult, _ ->
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            Log.d(KCGooglePlayPurchaseBackend.LOG_TAG, "Purchase Consumed Successfully")
                            if (listener != null) {
                                listener!!.onPurchaseConfirmSuccess(payload, productIdentifier, Collections.singletonMap("message", "Purchase Consumed Successfully"))
                            }
                        } else {
                            Log.e(KCGooglePlayPurchaseBackend.LOG_TAG, "Error when Consuming purchase:")
                            if (listener != null) {
                                listener!!.onPurchaseConfirmFailure(payload, productIdentifier, Collections.singletonMap("message", "Error when Consuming purchase:"))
                            }
                        }
                    })
            }
        }
    }

    /**
     * Only assigns the constructor arguments; no billing work starts until initialize.
     */
    init {
        context = mKCCtx
        Log.d(KCGooglePlayPurchaseBackend.LOG_TAG, "Init with public key: $appPublicKey")
        publicKey = appPublicKey
        this.activity = activity
    }

    /**
     * Ends the billing connection if one was created; before initialize this does nothing.
     */
    override fun destroy() {
        if (this.billingClient != null) {
            this.billingClient!!.endConnection()
        }
    }

    override fun initialize() {
        startBillingClient()
    }

    /**
     * Launches the Google Play purchase flow on the current activity and maps the outcome to
     * onPurchaseSuccess or onPurchaseFailure with a status code: 0 for a new purchase, 2 for an
     * item already owned, 1 for errors. Without a billing client nothing happens and no callback
     * fires.
     */
    override fun purchase(payload: String, productIdentifier: String) {
        Log.d(KCGooglePlayPurchaseBackend.LOG_TAG, "Backend.purchase($payload, $productIdentifier) ...")
        if (this.billingClient != null) {
            this.billingClient!!.launchPurchaseFlow(this.activity, payload, productIdentifier, object : OnPurchaseUpdatedListener {
                override fun onPurchaseUpdated(result: BillingResult, purchase: Purchase?) {
                    // For an already owned item the receipt comes from the returned purchase or,
                    // failing that, from getPurchaseFromSku with a null type argument. With a
                    // listener set, the method returns here even if no receipt is found, so no
                    // callback fires in that case.
                    if (result.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        Log.e(KCGooglePlayPurchaseBackend.LOG_TAG, "Item Already OWNED ")
                        if (listener != null) {
                            var receipt = purchase
                            if (receipt == null && billingClient != null) {
                                receipt = billingClient!!.getPurchaseFromSku(null, productIdentifier)
                            }
                            if (receipt != null) {
                                val purchaseData: MutableMap<String, String> = HashMap()
                                purchaseData["receipt"] = receipt.purchaseToken
                                purchaseData["message"] = "Item Already OWNED "
                                listener!!.onPurchaseSuccess(
                                    payload, productIdentifier,
                                    2, purchaseData
                                )
                            }
                            return
                        }
                    }
                    // A null purchase with any other response code is failure code 1, carrying the
                    // billing debug message.
                    if (purchase == null) {
                        val errorMsg = "Google Play purchase error: ${result.debugMessage}"
                        Log.e(KCGooglePlayPurchaseBackend.LOG_TAG, errorMsg)
                        if (listener != null) {
                            listener!!.onPurchaseFailure(
                                payload, productIdentifier,
                                1, Collections.singletonMap("message", errorMsg)
                            )
                        }
                    } else if (productIdentifier != purchase.sku) {
                        // A purchase for a different product than the one requested is rejected as
                        // failure code 1.
                        val errorMsg = "Google Play returned wrong sku: ${purchase.sku} should be $productIdentifier"
                        Log.e(KCGooglePlayPurchaseBackend.LOG_TAG, errorMsg)
                        if (listener != null) {
                            listener!!.onPurchaseFailure(
                                payload, productIdentifier,
                                1, Collections.singletonMap("message", errorMsg)
                            )
                        }
                    } else {
                        // The purchase token is passed on as the receipt; the full original JSON
                        // goes only into the message and the log.
                        val successMsg = "Google Play purchase success: ${purchase.originalJson}"
                        Log.i(KCGooglePlayPurchaseBackend.LOG_TAG, successMsg)
                        val purchaseData: MutableMap<String, String> = HashMap()
                        purchaseData["receipt"] = purchase.purchaseToken
                        purchaseData["message"] = successMsg

                        if (listener != null) {
                            listener!!.onPurchaseSuccess(
                                payload, productIdentifier, 0,
                                purchaseData
                            )
                        }
                    }
                }
            })
        }
    }

    /**
     * Queries owned in-app and subscription purchases and turns each into a Restore entry typed
     * "item" or "subscription". It reports through onRestoreTransactionsResult: 2 when both
     * queries succeed with nothing owned, 1 when either query fails, and otherwise the server
     * request decides between 0 and 1.
     */
    override fun restoreTransactions() {
        val inAppResult: Purchase.PurchasesResult? = billingClient?.getPurchases(BillingClient.SkuType.INAPP)
        val subsResult: Purchase.PurchasesResult? = billingClient?.getPurchases(BillingClient.SkuType.SUBS)
        val restoreData: MutableList<Restore> = ArrayList()
        inAppResult?.purchasesList?.let {
            it.forEach { p: Purchase ->
                restoreData.add(Restore("item", p.purchaseToken, p.sku))
            }
        }
        subsResult?.purchasesList?.let {
            it.forEach { p: Purchase ->
                restoreData.add(Restore("subscription", p.purchaseToken, p.sku))
            }
        }

        // Each flag means its query returned OK, with or without purchases; an empty but
        // successful result still counts as true.
        val hasInAppOwnedItems = inAppResult != null && inAppResult.responseCode == BillingClient.BillingResponseCode.OK
        val hasSubsOwnedItems = subsResult != null && subsResult.responseCode == BillingClient.BillingResponseCode.OK


        // Both queries must succeed; if only one fails, the purchases collected from the other are
        // not sent. Example: one owned in-app item plus a failed subscription query gives result
        // 1.
        if (hasInAppOwnedItems && hasSubsOwnedItems) {
            if (restoreData.isEmpty()) {
                if (this.listener != null) {
                    listener!!.onRestoreTransactionsResult(2)
                }
            } else {
                sendRestoreToServer(restoreData)
            }
        } else {
            // Without a billing client both results are null, both messages are appended with a
            // null code, and the result is 1.
            var restoreError = ""
            if(!hasInAppOwnedItems) {
                restoreError += "Error when restoring In App transactions: " + inAppResult?.billingResult?.responseCode + " "
            }
            if(!hasSubsOwnedItems) {
                restoreError += "Error when restoring Subscription transactions: " + subsResult?.billingResult?.responseCode + " "
            }
            Log.e(KCGooglePlayPurchaseBackend.LOG_TAG, restoreError)
            if (this.listener != null) {
                listener!!.onRestoreTransactionsResult(1)
            }
        }
    }

    /**
     * Must be called after initialize, since billingClient is dereferenced directly. When the
     * query succeeds, every requested id gets an entry: a real price where Google Play returned
     * details, an invalid placeholder otherwise. Duplicate ids collapse into one map key. A failed
     * query yields an empty map.
     */
    override fun retrievePrices(productIdentifiers: Collection<String>) {
        val skus = ArrayList<String>()
        skus.addAll(productIdentifiers)
        Log.d(KCGooglePlayPurchaseBackend.LOG_TAG, "Querying inventory to retrieve prices of: $skus.")
        billingClient!!.getSkuDetails(
            skus
        ) { billingResult, purchasesList ->
            if (billingClient == null) {
                return@getSkuDetails
            }
            val prices: MutableMap<String, PriceInfo> = HashMap()
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                this.notifyPricesRetrieved(prices)
                return@getSkuDetails
            }

            for(sku in productIdentifiers) {
                // Details are matched to requests by product id, so the order of the returned list
                // does not matter.
                val skuDetails = purchasesList.firstOrNull { it?.sku == sku }
                if(skuDetails != null){
                    val priceInfo = PriceInfo()
                    priceInfo.priceCurrency = skuDetails.priceCurrencyCode
                    priceInfo.priceString = skuDetails.price
                    // Micros are millionths of the currency unit: 1990000 micros gives 1.99.
                    priceInfo.priceValue = skuDetails.priceAmountMicros * 1.0E-6
                    priceInfo.valid = true
                    prices[sku] = priceInfo
                }
            }

            // Ids Google Play did not return get priceString "?", priceValue -1.0, a null currency
            // and valid false.
            skus.forEach { sku ->
                if (!prices.containsKey(sku)) {
                    val price = PriceInfo()
                    price.priceCurrency = null
                    price.priceString = "?"
                    price.priceValue = -1.0
                    price.valid = false
                    prices[sku] = price
                }
            }
            this.notifyPricesRetrieved(prices)
        }
    }

    override val paymentServiceProviderSlug: String
        get() = "google-play"

    /**
     * Affects only later purchase flows; the billing client built in startBillingClient keeps its
     * original activity.
     */
    override fun setActivity(activity: Activity) {
        this.activity = activity
    }

    /**
     * Passing null silences every listener call guarded by a null check.
     */
    override fun setListener(listener: KCIPurchaseBackendListener?) {
        this.listener = listener
    }
}
