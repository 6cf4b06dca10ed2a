/*
 * Keeps KCRight records in Realm and the times of the last rights sync and update in
 * SharedPreferences, and exposes both through RxJava types. Each reactive method opens its own
 * Realm instance inside its create block, so the work runs only on subscription, on the
 * subscribing thread. saveRights merges by mid while resetRights replaces everything. Both then
 * commit, rebuild the hasRight flags on KCIssue records through updateRightsForIssues, and stamp
 * the last update time. syncAt and refreshAt turn those stored stamps into dates through
 * dateManager.
 */
package com.evdarix.lib.mlkc.dependencies.stores.rights

import android.content.SharedPreferences

import com.evdarix.lib.mlkc.dependencies.managers.device.IDateManager
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCRight
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.logger.Log

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmQuery
import io.realm.RealmResults

import java.util.Date

class RightsStore(
    val sharedPreferences: SharedPreferences,
    val dateManager: IDateManager
) : IRightsStore {
    val TAG = RightsStore::class.java.simpleName

    /**
     * Preference keys holding epoch-millisecond stamps; refreshAt reads the update key and syncAt
     * reads the sync key.
     */
    val KEY_RIGHTS_LAST_UPDATED_AT = "user:rights:last_update_at"
    val KEY_RIGHTS_LAST_SYNC_AT = "user:rights:last_sync_at"
    /**
     * Deltas handed to dateManager.addDelta: 300000 ms (five minutes) for refreshAt and 3600000 ms
     * (one hour) for syncAt.
     */
    val REFRESH_DELTA_IN_MILLIS = 300000L
    val SYNC_DELTA_IN_MILLIS = 3600000L

    override val refreshAt: Date
        get() {
            // A missing key yields 0L, so a store never updated, or one cleared by
            // deleteLastUpdateAt, still produces a date built from timestamp 0.
            val rightsLastUpdateAt = sharedPreferences.getLong(KEY_RIGHTS_LAST_UPDATED_AT, 0L)
            return dateManager
                .getDateFromTimestamp(rightsLastUpdateAt)
                .let { dateManager.addDelta(it, REFRESH_DELTA_IN_MILLIS) }
        }

    override val rights: Single<List<KCRight>>
        get() = Single.create { emitter ->
            val realm = Utils.getRealmInstance()
            lateinit var copyRights: List<KCRight>

            // Closes the realm instance when the subscription is disposed
            emitter.setCancellable { realm.close() }

            realm.use {
                // Detached copy so the result can leave the realm thread
                copyRights = it.copyFromRealm(getRightsQuery(it).findAll()).toList()
            }

            // Emits after use has closed the instance; the copied list does not depend on the
            // realm.
            emitter.onSuccess(copyRights)
        }

    override val syncAt: Date
        get() {
            // Falls back to 0L in the same way as refreshAt when no sync has been recorded.
            val rightsLastSyncAt = sharedPreferences.getLong(KEY_RIGHTS_LAST_SYNC_AT, 0L)
            return dateManager
                .getDateFromTimestamp(rightsLastSyncAt)
                .let { dateManager.addDelta(it, SYNC_DELTA_IN_MILLIS) }
        }

    override fun deleteRights(): Completable {
        return Completable.create { emitter ->
            val realm = Utils.getRealmInstance()

            // Closes the realm instance when the subscription is disposed
            emitter.setCancellable { realm.close() }

            realm.use {
                realm.executeTransaction {
                    // Removes every KCRight, since getRightsQuery applies no filter; unlike
                    // saveRights and resetRights, issue flags are not recomputed here.
                    getRightsQuery(it).findAll()
                        .deleteAllFromRealm()
                }
            }
            emitter.onComplete()
        }
    }

    override fun observeOnRightsChanges(): Observable<List<KCRight>> {
        return Observable.create { emitter ->
            val realm = Utils.getRealmInstance()

            // These results stay live while subscribed. The realm is closed only on dispose, not
            // by use, so the listener keeps receiving changes.
            val dbRights = getRightsQuery(realm).findAll()

            // Each notification emits a detached copy of the full current rights list, not only
            // the rows that changed.
            val listener = RealmChangeListener<RealmResults<KCRight>> { rights ->
                rights.let { realm.copyFromRealm(it) }
                    .let { emitter.onNext(it.toList()) }
            }
            dbRights.addChangeListener(listener)

            // Stops listening and releases the realm once disposed
            emitter.setCancellable {
                dbRights.removeChangeListener(listener)
                realm.close()
            }
        }
    }

    override fun saveRights(rightsToSave: List<KCRight>): Completable {
        return Completable.create { emitter ->
            val realm = Utils.getRealmInstance()

            // Closes the realm instance when the subscription is disposed
            emitter.setCancellable { realm.close() }

            realm.use {
                realm.executeTransaction {
                    val dbRights = it.where(KCRight::class.java)
                        .findAll()

                    // Existing rights that are replaced by the new ones are removed first
                    val rightsToSaveMid = rightsToSave.map { right -> right.mid }
                    // Example: if the stored mids are A and B and A and C are saved, A is deleted
                    // and B is kept. The next line then writes A and C, leaving A, B and C.
                    dbRights.filter { right -> right.mid in rightsToSaveMid }
                        .forEach { right -> right.deleteFromRealm() }

                    it.copyToRealmOrUpdate(rightsToSave)
                }
            }

            // Runs after the transaction above has committed, in a transaction of its own, so the
            // recomputation reads the rights just saved.
            updateRightsForIssues()
            updateLastUpdateAtToNow()

            emitter.onComplete()
        }
    }

    override fun resetRights(rightsToSave: List<KCRight>): Completable {
        return Completable.create { emitter ->
            val realm = Utils.getRealmInstance()

            // Closes the realm instance when the subscription is disposed
            emitter.setCancellable { realm.close() }

            realm.use {
                realm.executeTransaction {
                    // Everything is removed before writing, so an empty rightsToSave leaves no
                    // rights and the issue rebuild that follows only clears flags.
                    it.where(KCRight::class.java)
                        .findAll()
                        .deleteAllFromRealm()

                    it.copyToRealmOrUpdate(rightsToSave)
                }
            }

            updateRightsForIssues()
            updateLastUpdateAtToNow()

            emitter.onComplete()
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously, so
     * syncAt sees the new stamp straight away.
     */
    override fun updateLastSyncAtToNow() {
        val now = dateManager
            .getCurrentDate()
            .time

        sharedPreferences
            .edit()
            .putLong(KEY_RIGHTS_LAST_SYNC_AT, now)
            .apply()
    }

    override fun updateLastUpdateAtToNow() {
        val now = dateManager
            .getCurrentDate()
            .time

        sharedPreferences
            .edit()
            .putLong(KEY_RIGHTS_LAST_UPDATED_AT, now)
            .apply()
    }

    override fun deleteLastSyncAt() {
        sharedPreferences
            .edit()
            .remove(KEY_RIGHTS_LAST_SYNC_AT)
            .apply()
    }

    override fun deleteLastUpdateAt() {
        sharedPreferences
            .edit()
            .remove(KEY_RIGHTS_LAST_UPDATED_AT)
            .apply()
    }

    /**
     * Unfiltered query over all KCRight rows, shared by rights, deleteRights and
     * observeOnRightsChanges.
     */
    fun getRightsQuery(realm: Realm): RealmQuery<KCRight> {
        return realm.where(KCRight::class.java)
    }

    /**
     * Clearing comes before compiling inside one transaction. An issue that still matches a right
     * therefore ends with hasRight true, and other Realm readers never see the cleared
     * intermediate state.
     */
    fun updateRightsForIssues() {
        Utils.getRealmInstance().use { realm ->
            realm.executeTransaction {
                clearRightsForIssues(realm)
                compileRightsForIssues(realm)
            }
        }
    }

    /**
     * Resets only issues flagged by the rights held here; issues with hasRightFromCatalog true
     * keep hasRight. Changing managed objects needs an open write transaction, which
     * updateRightsForIssues provides.
     */
    fun clearRightsForIssues(realm: Realm = Utils.getRealmInstance()) {
        realm.where(KCIssue::class.java)
            .equalTo("hasRight", true)
            .equalTo("hasRightFromCatalog", false)
            .findAll()
            .forEach {
                it.hasRight = false
                KCIssue.computeStatus(it)
            }
    }

    fun compileRightsForIssues(realm: Realm = Utils.getRealmInstance()) {
        val rights = realm.where(KCRight::class.java).findAll()

        var issuesForRights: RealmResults<KCIssue>? = null
        // With no rights, the query is skipped and issuesForRights stays null, which the check at
        // the end logs.
        if (rights.isNotEmpty()) {
            // Catalog issues matching any of the rights' filters (OR of grouped filters)
            issuesForRights = realm.where(KCIssue::class.java)
                .equalTo("inCatalog", true).beginGroup().run {
                    var lastQuery = this

                    // Builds inCatalog AND ((filters of r1) OR (filters of r2) OR ...). With three
                    // rights, or() is appended after indexes 0 and 1 only, never after the last
                    // group.
                    rights.forEachIndexed { index, right ->
                        lastQuery = KCRight.applyFiltersOnIssueQuery(right, lastQuery.beginGroup()).endGroup()
                        if (index != rights.lastIndex) {
                            lastQuery = lastQuery.or()
                        }
                    }

                    return@run lastQuery
                }.endGroup()
                .findAll()
                .onEach {
                    it.hasRight = true
                    KCIssue.computeStatus(it)

                    // The add-ins of each matched issue have their status recomputed as well.
                    KCIssue.getAddIns(it).forEach { addin ->
                        KCIssue.computeStatus(addin)
                    }
                }

            Log.d(TAG, "compileRightsForIssues: number of issue: ${issuesForRights.size}")
        }

        if (issuesForRights == null) {
            Log.d(TAG, "compileRightsForIssues: no issue rights to update")
        }
    }
}
