package com.evdarix.lib.mlkc.dependencies.stores.member

import android.content.Context
import com.evdarix.lib.mlkc.model.KCMember
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import java.util.Date

/**
 * Contract for persisting the single connected member and the timestamps that drive its refresh
 * and sync schedule. Only one member is meant to be the main, authenticated one at a time.
 */
interface IMemberStore {

    /**
     * Return the current connected member from the Realm database
     */
    fun getConnectedMember(): Maybe<KCMember>

    /**
     * Save the new [member] in the Realm database.
     * If there is already a connected member, replace it by [member].
     */
    fun saveConnectedMember(member: KCMember): Completable

    /**
     * Save the new member into Realm given all the parameters.
     * @param password is encrypted before being stored.
     * If there is already a connected member, replace it by the current.
     */
    fun saveConnectedMember(
            login: String,
            password: String,
            mid: String,
            memberInfo: Map<String, Any>?,
            context: Context): Completable

    /**
     * Delete the current connected member and the rights related to it
     */
    fun deleteConnectedMember(): Completable

    /**
     * Observe the changes on the current connected member
     */
    fun observeOnConnectedMemberChanges(): Observable<KCMember>

    /**
     * Update the last date when the member data was synced
     */
    fun updateLastSyncAtToNow()

    /**
     * Delete the date when the member data was synced
     */
    fun deleteLastSyncAt()

    /**
     * Delete the date when the member data was updated
     */
    fun deleteLastUpdateAt()

    /**
     * Update the last date when the member data was updated
     */
    fun updateLastUpdateAtToNow()

    /**
     * Return the date of the next refresh of the member
     */
    fun getRefreshAt(): Date

    /**
     * Return the date of the next sync of the member
     */
    fun getSyncAt(): Date
}
