/*
 * Wraps the Google Play billing client so callers can set it up, read owned purchases and SKU
 * details, buy, acknowledge and consume. startSetup must run first: it builds the lateinit
 * billingClient and connects it, and every other method reads that field. The class is also the
 * client's PurchasesUpdatedListener, so purchase-flow results come back into onPurchasesUpdated.
 * There, each purchase's signature is checked before it is handed to the listener that
 * launchPurchaseFlow stored.
 */
package com.evdarix.lib.mlkc.utilities.purchase.backend.googleplay

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.lib.mlkc.utilities.purchase.backend.googleplay.support.Security
import com.evdarix.lib.mlkc.utilities.purchase.callbacks.OnPurchaseUpdatedListener
import org.json.JSONException

/**
 * mSignatureBase64 is passed as the key to Security.verifyPurchase for every purchase reported
 * through onPurchasesUpdated.
 */
internal class MyBillingImpl(
    val context: Context,
    var mSignatureBase64: String
) : PurchasesUpdatedListener {
    private val logTag = MyBillingImpl::class.java.name
    /**
     * Null until launchPurchaseFlow reaches the launch step, and replaced on each launch. Because
     * of the safe calls, updates that arrive before any launch are dropped.
     */
    private var purchaseListener: OnPurchaseUpdatedListener? = null
    /**
     * Becomes true only when setup returns OK and the SUBSCRIPTIONS feature check also returns OK;
     * it stays false after a failed setup.
     */
    private var subscriptionsSupported = false
    /**
     * Assigned in startSetup; calling any other method before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient

    /**
     * Returns the first purchase whose sku equals the given one, or null. With a null itemType,
     * INAPP is searched first and SUBS only when INAPP gives no match or a null list. For example,
     * a SKU owned only as a subscription misses in INAPP and is then found in SUBS.
     */
    fun getPurchaseFromSku(
        itemType: String?,
        sku: String
    ): Purchase? = if (itemType != null) {
        billingClient
            .queryPurchases(itemType)
            .purchasesList
            ?.firstOrNull { purchase -> purchase.sku == sku }
    } else {
        billingClient
            .queryPurchases(BillingClient.SkuType.INAPP)
            .purchasesList
            ?.firstOrNull { purchase -> purchase.sku == sku }
            ?: billingClient
                .queryPurchases(BillingClient.SkuType.SUBS)
                .purchasesList
                ?.firstOrNull { purchase -> purchase.sku == sku }
    }

    /**
     * Builds a fresh client on every call. The caller's listener is told only about a successful
     * setup; a failed setup or a later disconnection is just logged, and there is no retry or
     * reconnect.
     */
    fun startSetup(listener: BillingClientStateListener?) {
        billingClient = BillingClient
            .newBuilder(context)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                logDebug("Billing service Disconnected.")
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                logDebug("Billing service connected.")
                val responseCode: Int = billingResult.responseCode

                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    logDebug("In-app billing was successfully set up ${context.packageName}")
                    // Set before the caller's listener runs, so that callback already sees the
                    // final value.
                    subscriptionsSupported =
                        billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).responseCode ==
                                BillingClient.BillingResponseCode.OK

                    listener?.onBillingSetupFinished(billingResult)
                } else {
                    logError("Failed to set up In-app billing error code : ${billingResult.responseCode} && debug message : ${billingResult.debugMessage}")
                }
            }
        })
    }

    /**
     * Synchronous query of the given type, returned unchanged.
     */
    fun getPurchases(itemType: String): Purchase.PurchasesResult = billingClient.queryPurchases(itemType)

    /**
     * With an itemType, one query runs and its list (or an empty list if null) is passed on. With
     * a null itemType, both INAPP and SUBS are queried and the callback fires once with the merged
     * list.
     */
    fun getSkuDetails(
        skuList: ArrayList<String>,
        @BillingClient.SkuType itemType: String? = null,
        onDetailsRetrieved: (billingResult: BillingResult, detailsList: List<SkuDetails>) -> Unit
    ) {
        itemType?.let {
            SkuDetailsParams
                .newBuilder()
                .setType(it)
                .setSkusList(skuList)
                .build()
                .apply {
                    billingClient.querySkuDetailsAsync(this) { billingResult, skuDetailsList ->
                        onDetailsRetrieved.invoke(billingResult, skuDetailsList ?: arrayListOf())
                    }
                }
        } ?: run {
            val inAppQuery = SkuDetailsParams
                .newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build()
            val subscriptionQuery = SkuDetailsParams
                .newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.SUBS)
                .build()
            // A null here means that query has not answered yet. Each callback stores its own
            // list, then merges only if the other list is already set. Example: INAPP answers [a]
            // first and SUBS answers [b] later, so the callback receives [b, a] with the SUBS
            // BillingResult. The result code of whichever query answered first is not reported.
            var retrievedSubsList: MutableList<SkuDetails>? = null
            var retrievedInAppList: MutableList<SkuDetails>? = null

            // Whichever query answers last merges both lists and reports them
            billingClient.querySkuDetailsAsync(inAppQuery) { inAppBillingResult, skuInAppDetailsList ->
                retrievedInAppList = skuInAppDetailsList ?: arrayListOf()

                retrievedSubsList?.let {
                    retrievedInAppList?.addAll(it)
                    onDetailsRetrieved.invoke(inAppBillingResult, retrievedInAppList ?: arrayListOf())
                }
            }

            billingClient.querySkuDetailsAsync(subscriptionQuery) { subsBillingResult, skuSubsDetailsList ->
                retrievedSubsList = skuSubsDetailsList ?: arrayListOf()

                retrievedInAppList?.let {
                    retrievedSubsList?.addAll(it)
                    onDetailsRetrieved.invoke(subsBillingResult, retrievedSubsList ?: arrayListOf())
                }
            }
        }
    }

    fun launchPurchaseFlow(
        activity: Activity,
        payload: String,
        sku: String,
        listener: OnPurchaseUpdatedListener
    ) {
        // The purchase type comes from the payload text alone: "Issue-7" (case ignored) gives
        // INAPP, while "monthly" gives SUBS.
        val itemType = if (payload.contains("issue", true)) BillingClient.SkuType.INAPP else BillingClient.SkuType.SUBS
        val skuList = arrayListOf(sku)
        val params = SkuDetailsParams
            .newBuilder()
            .setSkusList(skuList)
            .setType(itemType)
            .build()

        billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                // The details query failed, so its result is forwarded with no purchase, and
                // purchaseListener is left unchanged.
                listener.onPurchaseUpdated(billingResult, null)
            } else if (skuDetailsList.isNullOrEmpty()) {
                // An OK result with no details is turned into a SERVICE_DISCONNECTED result
                // carrying a debug message, so the caller sees a non-OK code.
                val detailsBillingResult = BillingResult
                    .newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                    .setDebugMessage("SKU details is null")
                    .build()

                listener.onPurchaseUpdated(detailsBillingResult, null)
            } else {
                // Only one SKU was requested, so the first entry is the one to buy.
                val details = skuDetailsList[0]
                logDebug("Launching purchase $sku")
                // Stored before the flow starts so that onPurchasesUpdated can report this
                // purchase's outcome to this caller.
                purchaseListener = listener
                val flowParams = BillingFlowParams
                    .newBuilder()
                    .setSkuDetails(details)
                    .build()

                // The purchase outcome arrives later through onPurchasesUpdated, not through this
                // call.
                billingClient.launchBillingFlow(activity, flowParams)
            }
        }
    }

    /**
     * Acknowledges only unacknowledged purchases. For a purchase that is already acknowledged,
     * nothing is sent and onAcknowledgeFinished is never invoked.
     */
    fun acknowledgeAsync(
        purchase: Purchase,
        onAcknowledgeFinished: (billingResult: BillingResult) -> Unit
    ) {
        if (!purchase.isAcknowledged) {
            AcknowledgePurchaseParams
                .newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .apply {
                    billingClient.acknowledgePurchase(build()) { billingResult ->
                        onAcknowledgeFinished.invoke(billingResult)
                    }
                }
        }
    }

    /**
     * Consumes by purchase token and passes the client's result and token straight to the
     * callback.
     */
    fun consumeAsync(
        purchase: Purchase,
        onConsumeFinished: (billingResult: BillingResult, purchaseToken: String) -> Unit
    ) {
        billingClient.consumeAsync(
            ConsumeParams
                .newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
        ) { billingResult, purchaseToken ->
            onConsumeFinished.invoke(billingResult, purchaseToken)
        }
    }

    fun endConnection() {
        billingClient.endConnection()
    }

    /**
     * The purchase is forwarded only if Security.verifyPurchase accepts its original JSON and
     * signature with mSignatureBase64. If verification fails or parsing throws JSONException, the
     * listener gets the same (OK) billingResult with a null purchase, so callers must check the
     * purchase as well as the code.
     */
    private fun verifyAndNotifyPurchase(billingResult: BillingResult, purchase: Purchase) {
        val purchaseData: String = purchase.originalJson
        val dataSignature: String = purchase.signature
        // Despite its name, this holds the purchase time as text and is used only in the log line
        // below.
        val expectedItemType: String = purchase.purchaseTime.toString()

        logDebug("Successful resultcode from purchase activity.")
        logDebug("Purchase data: $purchaseData")
        logDebug("Data signature: $dataSignature")
        logDebug("Expected item : $expectedItemType")

        try {
            val sku: String = purchase.sku

            if (Security.verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                logDebug("Purchase signature successfully verified.")
            } else {
                logError("Purchase signature verification FAILED for sku $sku")
                purchaseListener?.onPurchaseUpdated(billingResult, null)

                return
            }
        } catch (e: JSONException) {
            logError("Failed to parse purchase data.")
            e.printStackTrace()
            purchaseListener?.onPurchaseUpdated(billingResult, null)

            return
        }

        purchaseListener?.onPurchaseUpdated(billingResult, purchase)
    }

    private fun logDebug(msg: String) = Log.d(logTag, msg)

    private fun logError(msg: String) = Log.e(logTag, "In-app billing error: $msg")

    /**
     * An OK result with a non-null list verifies each purchase separately, so the listener may be
     * called once per purchase. An OK result with a null list falls into the final branch and is
     * logged as a failure.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        val responseCode: Int = billingResult.responseCode
        val debugMessage: String = billingResult.debugMessage

        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                verifyAndNotifyPurchase(billingResult, purchase)
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            logDebug("Purchase canceled - Response: $debugMessage")
            purchaseListener?.onPurchaseUpdated(billingResult, null)
        } else {
            logError("Purchase failed. Result code: $responseCode. Response: $debugMessage")
            purchaseListener?.onPurchaseUpdated(billingResult, null)
        }
    }
}
