/*
 * Keeps the connected member and its rights in Realm and two timestamps in SharedPreferences. Each
 * Realm call runs inside an Rx source that opens its own Realm instance when subscribed and closes
 * it on dispose or when the work ends. Saving a member marks it as the only main member and stamps
 * the last update time. getRefreshAt and getSyncAt add fixed deltas to the stored update and sync
 * times.
 */
package com.evdarix.lib.mlkc.dependencies.stores.member

import android.content.Context
import android.content.SharedPreferences
import com.evdarix.lib.mlkc.dependencies.managers.device.IDateManager
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.model.KCRight
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCRealm
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmQuery
import io.realm.RealmResults
import java.util.Date

class MemberStore(

        private val preferences: SharedPreferences,
        private val dateManager: IDateManager

) : IMemberStore {

    /**
     * observeOnConnectedMemberChanges emits this same instance whenever no connected member
     * matches, so subscribers get an event instead of silence and can detect it by identity.
     */
    val NO_MEMBER = KCMember()

    private val lastUpdateAtKey = "user:profile:last_update_at"
    private val lastSyncAtKey = "user:profile:last_sync_at"
    /**
     * 15 minutes (15 * 60 * 1000 = 900000 ms), added to the last update time in getRefreshAt.
     */
    private val refreshDeltaMillis = 15 * 60 * 1000L
    /**
     * One hour (3600000 ms), added to the last sync time in getSyncAt.
     */
    private val syncDeltaMillis = 60 * 60 * 1000L

    /**
     * Finds the stored member with the same mid or creates one, then copies in mid, login,
     * password and info. The flags on the passed member are not copied; the loop below sets them
     * instead.
     */
    override fun saveConnectedMember(member: KCMember): Completable =
            Completable.create {
                val realm = Utils.getRealmInstance()
                // Closes the instance if the subscriber disposes before the work ends; use also
                // closes it when the block returns.
                it.setCancellable {
                    realm.close()
                }
                realm.use {
                    realm.executeTransaction { transaction ->
                        // Check if there is existing member
                        val queriedMember = transaction
                                .where(KCMember::class.java)
                                .equalTo(KCMember::mid.name, member.mid)
                                .findFirst()
                        // If there is not any member, create a new one
                        val copiedMember = queriedMember
                                ?: KCRealm.createWithObjectId(transaction, KCMember::class.java)
                        // Update properties
                        copiedMember.mid = member.mid
                        copiedMember.login = member.login
                        copiedMember.rawPassword = member.rawPassword
                        copiedMember.rawInfo = member.rawInfo
                        // Save or update the member
                        transaction.copyToRealmOrUpdate(copiedMember)
                        // Update the property isMainMember
                        val allMembers = transaction
                                .where(KCMember::class.java)
                                .findAll()
                        // Members with other mids lose isMainMember but keep their isAuthenticated
                        // value, so afterwards only the saved mid passes getConnectedMembersQuery.
                        allMembers.forEach {
                            if (it.mid == member.mid) {
                                it.isMainMember = true
                                it.isAuthenticated = true
                            } else {
                                it.isMainMember = false
                            }
                        }
                        // Bind the updates from the query to Realm
                        transaction.copyToRealmOrUpdate(allMembers)
                    }
                }
                // Runs only after the transaction has returned. If it throws, Completable.create
                // reports the error and the timestamp is left unchanged.
                updateLastUpdateAtToNow()
                it.onComplete()
            }

    /**
     * The member, encrypted password and info are built when this is called, not when the
     * Completable is subscribed. Nothing reaches Realm until subscription.
     */
    override fun saveConnectedMember(
            login: String,
            password: String,
            mid: String,
            memberInfo: Map<String, Any>?,
            context: Context): Completable {
        // Prepare the member to save
        val member = KCMember().apply {
            this.mid = mid
            this.login = login
            this.isAuthenticated = true
            this.isMainMember = true
            this.encryptPassword(context, password)
            KCMember.setInfo(this, memberInfo)
        }
        // Save the member in a transaction
        return saveConnectedMember(member)
    }

    /**
     * Both flags must be true, so a member marked main but not authenticated does not count as
     * connected.
     */
    private fun getConnectedMembersQuery(realm: Realm): RealmQuery<KCMember> =
        realm
                .where(KCMember::class.java)
                .equalTo(KCMember::isMainMember.name, true)
                .equalTo(KCMember::isAuthenticated.name, true)

    override fun getConnectedMember(): Maybe<KCMember> =
            Maybe.create {
                val realm = Utils.getRealmInstance()
                it.setCancellable {
                    realm.close()
                }
                // copyFromRealm detaches the object so it stays readable after use closes the
                // Realm. With no match, the Maybe completes empty.
                val copiedObject: KCMember? = realm.use {
                    getConnectedMembersQuery(realm)
                            .findFirst()
                            ?.let { realm.copyFromRealm(it) }
                }
                when {
                    copiedObject != null -> it.onSuccess(copiedObject)
                    else -> it.onComplete()
                }
            }

    /**
     * The Realm stays open for the whole subscription because the live results and their listener
     * need it. It is closed only on dispose, after the listener is removed.
     */
    override fun observeOnConnectedMemberChanges(): Observable<KCMember> =
            Observable.create {
                val realm = Utils.getRealmInstance()
                val objectsFetch = getConnectedMembersQuery(realm).findAll()
                val listener = RealmChangeListener<RealmResults<KCMember>> { objects ->
                    val member = objects.firstOrNull() ?: NO_MEMBER
                    it.onNext(member)
                }
                objectsFetch.addChangeListener(listener)
                it.setCancellable {
                    objectsFetch.removeChangeListener(listener)
                    realm.close()
                }
            }

    /**
     * Selects the rights whose accountMid equals the given mid.
     */
    fun getRightsRelatedToMember(realm: Realm, mid: String): RealmQuery<KCRight> =
            realm.where(KCRight::class.java)
                    .equalTo(KCRight::accountMid.name, mid)

    /**
     * In one transaction, deletes the rights of the first connected member, then every connected
     * member. With no connected member, both steps delete nothing and the Completable still
     * completes.
     */
    override fun deleteConnectedMember(): Completable =
            Completable.create {
                val realm = Utils.getRealmInstance()
                it.setCancellable {
                    realm.close()
                }
                realm.use {
                    realm.executeTransaction {
                        getConnectedMembersQuery(it).findFirst()?.mid?.let { mid ->
                            getRightsRelatedToMember(it, mid)
                                    .findAll()
                                    .deleteAllFromRealm()
                        }
                        getConnectedMembersQuery(it).findAll().deleteAllFromRealm()
                    }
                }
                it.onComplete()
            }

    /**
     * Stores the current time from dateManager as epoch milliseconds.
     */
    override fun updateLastSyncAtToNow() {
        dateManager
                .getCurrentDate()
                .time
                .also { dateValue ->
                    preferences
                            .edit()
                            .putLong(lastSyncAtKey, dateValue)
                            .apply()
                }
    }

    override fun deleteLastSyncAt() {
        preferences
                .edit()
                .remove(lastSyncAtKey)
                .apply()
    }

    override fun deleteLastUpdateAt() {
        preferences
                .edit()
                .remove(lastUpdateAtKey)
                .apply()
    }

    override fun updateLastUpdateAtToNow() {
        dateManager
                .getCurrentDate()
                .time
                .also { dateValue ->
                    preferences
                            .edit()
                            .putLong(lastUpdateAtKey, dateValue)
                            .apply()
                }
    }

    /**
     * With nothing stored, the read falls back to 0. For example, a stored 1000000 gives
     * dateManager's date for 1000000 moved by 900000 ms.
     */
    override fun getRefreshAt(): Date {
        val lastDateMillis = preferences.getLong(lastUpdateAtKey, 0)
        return dateManager
                .getDateFromTimestamp(lastDateMillis)
                .let { dateManager.addDelta(it, refreshDeltaMillis) }
    }

    /**
     * Same as getRefreshAt but with the sync key and the one hour delta, so a stored 0 gives the
     * date for 0 plus 3600000 ms.
     */
    override fun getSyncAt(): Date {
        val lastDateMillis = preferences.getLong(lastSyncAtKey, 0)
        return dateManager
                .getDateFromTimestamp(lastDateMillis)
                .let { dateManager.addDelta(it, syncDeltaMillis) }
    }

}
