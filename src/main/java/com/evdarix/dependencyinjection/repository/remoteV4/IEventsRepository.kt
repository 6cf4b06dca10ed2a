package com.evdarix.dependencyinjection.repository.remoteV4

import com.evdarix.lib.mlkc.operations.base.KCOperation
import com.evdarix.lib.mlkc.operations.base.KcOperationStatus
import io.reactivex.Completable

/**
 * A repository which takes care of sending events and errors to the app layer
 */
interface IEventsRepository {

    /**
     * The returned Completable does nothing until subscribed; the error is reported with a FAILED
     * status.
     */
    fun emitError(operation: KCOperation, throwable: Throwable): Completable

    /**
     * Listeners are told only once the Completable is subscribed, and then on the main thread.
     */
    fun emitEvent(operation: KCOperation, status: KcOperationStatus): Completable

}
