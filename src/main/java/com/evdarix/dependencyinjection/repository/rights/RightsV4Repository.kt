/*
 * Implements the V4 rights refresh, skipping the network while the store's refresh time is still
 * ahead. Otherwise it fetches either raw user rights or compiled rights, depending on the context
 * settings. Both paths save the response through KCRightManager, stamp the last update time and
 * then emit an operation success event.
 */
package com.evdarix.dependencyinjection.repository.rights

import com.evdarix.dependencyinjection.manager.KCRightManager
import com.evdarix.dependencyinjection.repository.remoteV4.RemoteV4Repository
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.dependencies.managers.device.IDateManager
import com.evdarix.lib.mlkc.dependencies.stores.rights.IRightsStore
import com.evdarix.lib.mlkc.operations.base.KCOperation
import com.evdarix.lib.mlkc.operations.base.KcOperationStatus
import com.evdarix.networking.IApiConfiguration

import io.reactivex.Completable

class RightsV4Repository(
    kcContext: KCContext,
    apiConfiguration: IApiConfiguration,
    rightsStore: IRightsStore,
    val dateManager: IDateManager,
) : BaseRightsRepository(kcContext, apiConfiguration, rightsStore) {

    override fun refreshRights(): Completable {
        // Deferred so that refreshAt and the raw-rights setting are read when the Completable is
        // subscribed, not when refreshRights is called.
        return Completable.defer {
            val refreshAt = rightsStore.refreshAt
            // For example, a refreshAt that dateManager places after the current date completes at
            // once without sending any request.
            if (dateManager.isAfterCurrentDate(refreshAt)) {
                Completable.complete()
            } else if (kcContext.settings.isRawRightsEnabled) {
                refreshRawRights()
            } else {
                refreshCompiledRights()
            }
        }
    }

    fun refreshRawRights(): Completable {
        // The update time is stamped before the response is saved, and the COMPILE_RIGHTS success
        // event follows only after both steps finish without error.
        return RemoteV4Repository.getUserRights(apiConfiguration, kcContext)
            .doOnSuccess { takeRights ->
                rightsStore.updateLastUpdateAtToNow()
                // Save takeRights
                KCRightManager.saveResponseToDB(takeRights)

            }.ignoreElement().andThen(
                RemoteV4Repository.emitEvent(
                    KCOperation.COMPILE_RIGHTS,
                    KcOperationStatus.SUCCEEDED
                )
            )
    }

}
