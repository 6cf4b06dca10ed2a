/*
 * Serves rights from the rights store and refreshes their compiled form from the remote V4
 * service. Subclasses supply refreshRights and decide when that refresh runs. Reads and change
 * streams come straight from rightsStore, and invalidate clears only its two timestamps.
 * refreshCompiledRights runs fetch, save, timestamp update and success event in that order.
 */
package com.evdarix.dependencyinjection.repository.rights

import com.evdarix.dependencyinjection.manager.KCRightManager
import com.evdarix.dependencyinjection.repository.remoteV4.RemoteV4Repository
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.dependencies.repository.rights.IRightsRepository
import com.evdarix.lib.mlkc.dependencies.stores.rights.IRightsStore
import com.evdarix.lib.mlkc.model.KCRight
import com.evdarix.lib.mlkc.operations.base.KCOperation
import com.evdarix.lib.mlkc.operations.base.KcOperationStatus
import com.evdarix.networking.IApiConfiguration

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

abstract class BaseRightsRepository(
    val kcContext: KCContext,
    val apiConfiguration: IApiConfiguration,
    val rightsStore: IRightsStore
) : IRightsRepository {

    override fun getRights(): Single<List<KCRight>> {
        return rightsStore.rights
    }

    override fun invalidate(): Completable {
        // The deletions run on each subscription, not when invalidate is called, and the stored
        // rights themselves are left in place.
        return Completable.create { emitter ->
            rightsStore.deleteLastUpdateAt()
            rightsStore.deleteLastSyncAt()
            emitter.onComplete()
        }
    }

    override fun observeOnRightsChanges(): Observable<List<KCRight>> {
        return rightsStore.observeOnRightsChanges()
    }

    override fun refreshCompiledRights(): Completable {
        // A failed fetch ends the chain with that error, so nothing is saved, the update time is
        // not changed and no success event is emitted.
        return RemoteV4Repository.getCompiledRights(apiConfiguration, kcContext)
            .doOnSuccess { takeRights ->
                KCRightManager.saveCompiledResponseToDB(takeRights)
                rightsStore.updateLastUpdateAtToNow()
            }.ignoreElement()
            .andThen(RemoteV4Repository.emitEvent(KCOperation.RETRIEVE_COMPILED_RIGHTS, KcOperationStatus.SUCCEEDED))
    }

}
