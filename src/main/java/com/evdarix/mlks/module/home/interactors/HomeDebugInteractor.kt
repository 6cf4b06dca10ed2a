/*
 * Deletes the most recent issue and every release row that points to it from the local Realm
 * store, wrapped in a Completable that completes whether or not an issue was found.
 */
package com.evdarix.mlks.module.home.interactors

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.core.utilities.model.KSIssue
import com.evdarix.mlks.module.abstracts.BaseContract
import io.reactivex.Completable

class HomeDebugInteractor(val kcContext: KCContext) : BaseContract.Interactor {

    fun deleteLastIssueDebug(): Completable {
        return Completable.create { emitter ->
            val realm = Utils.getRealmInstance()
            val issue = KSIssue.getLastIssue(kcContext)

            issue?.apply {
                realm.beginTransaction()
                // The releases are deleted before the issue because this query reads
                // issue.objectId, and a Realm object can no longer be read once it has been
                // deleted.
                realm.where(KCIssueRelease::class.java)
                        .equalTo("parentIssue.objectId", issue.objectId)
                        .findAll().deleteAllFromRealm()
                issue.deleteFromRealm()
                realm.commitTransaction()
            }

            emitter.onComplete()
        }
    }
}
