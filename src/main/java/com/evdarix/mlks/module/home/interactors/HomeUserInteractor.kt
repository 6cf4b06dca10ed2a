/*
 * Wraps account actions in Rx types. It offers a check of the member login flag and a
 * Google-account device ID update that completes or fails through a listener on KCContext. It also
 * offers a purchase restore whose result is shown as a toast on the main thread.
 */
package com.evdarix.mlks.module.home.interactors

import android.content.Context
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.operations.standard.KCUpdateDeviceIdFromGoogleAccountOperation
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.module.abstracts.BaseContract
import com.evdarix.mlks.utils.RestoreUtils
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

class HomeUserInteractor(val configuration: KSConfiguration, val applicationContext: Context, val kcContext: KCContext) : BaseContract.Interactor {

    fun isMemberAuthentificationEnabled(): Boolean {
        return configuration.memberEnableAuthentication()
    }

    /**
     * The listener is added before the update is launched, so it is in place for any callback.
     * Each terminal callback removes it, so it stays registered only until the Completable ends.
     */
    fun loginWithGoogle(): Completable {
        return Completable.create { emitter ->

            // Listen on the operation state
            val listener = object : KCUpdateDeviceIdFromGoogleAccountOperation.ContextListener {

                // The start notification is ignored. Only finish or failure ends the Completable.
                override fun contextWillStartUpdatingDeviceIdFromGoogleAccount(operation: KCUpdateDeviceIdFromGoogleAccountOperation) {
                }

                override fun contextDidFailToUpdateDeviceIdFromGoogleAccount(operation: KCUpdateDeviceIdFromGoogleAccountOperation) {
                    kcContext.removeListener(this)
                    // The error carries only a fixed message and no details from the operation.
                    emitter.onError(Throwable("contextDidFailToUpdateDeviceIdFromGoogleAccount"))
                }

                override fun contextDidFinishUpdatingDeviceIdFromGoogleAccount(operation: KCUpdateDeviceIdFromGoogleAccountOperation) {
                    kcContext.removeListener(this)
                    emitter.onComplete()
                }
            }
            kcContext.addListener(listener)

            // Launch the update
            kcContext.updateDeviceIdFromGoogleAccount()
        }
    }

    /**
     * The Int emitted is whatever restoreTransactions passes to its callback. observeOn moves the
     * toast step onto the main thread, whichever thread that callback runs on.
     */
    fun restorePurchases(): Single<Int> {
        return Single.create<Int> { singleEmitter ->
            if (kcContext.purchaseManager != null) {
                kcContext.purchaseManager!!.restoreTransactions { result ->
                    singleEmitter.onSuccess(result)
                }
            } else {
                // The Single fails at once when there is no purchase manager, and no toast is
                // shown because doOnSuccess runs only on success.
                singleEmitter.onError(Throwable("KCContext.purchaseManager doesn't exist"))
            }
        }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess { result ->
                    RestoreUtils.showToastForPurchasesRestoredResult(applicationContext, result)
                }
    }
}
