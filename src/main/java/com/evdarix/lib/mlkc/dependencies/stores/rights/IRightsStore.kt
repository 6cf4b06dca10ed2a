/*
 * Declares the reactive contract for a rights store: reading, observing, saving, replacing and
 * deleting KCRight lists, and recording or clearing the times of the last rights sync and update.
 */
package com.evdarix.lib.mlkc.dependencies.stores.rights

import com.evdarix.lib.mlkc.model.KCRight

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

import java.util.Date

interface IRightsStore {
    val syncAt: Date
    val refreshAt: Date
    val rights: Single<List<KCRight>>

    fun deleteRights(): Completable

    fun observeOnRightsChanges(): Observable<List<KCRight>>

    fun saveRights(rightsToSave: List<KCRight>): Completable

    fun resetRights(rightsToSave: List<KCRight>): Completable

    fun updateLastSyncAtToNow()

    fun updateLastUpdateAtToNow()

    fun deleteLastSyncAt()

    fun deleteLastUpdateAt()
}
