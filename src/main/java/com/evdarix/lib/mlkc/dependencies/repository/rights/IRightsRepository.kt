/*
 * Contract for a rights repository built on RxJava types: refreshes and invalidation complete
 * without a value, and rights are read once as a Single or streamed as lists.
 */
package com.evdarix.lib.mlkc.dependencies.repository.rights

import com.evdarix.lib.mlkc.dependencies.repository.IRepository
import com.evdarix.lib.mlkc.model.KCRight
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

interface IRightsRepository : IRepository {
    fun refreshRights(): Completable
    fun refreshCompiledRights(): Completable
    fun getRights(): Single<List<KCRight>>
    fun observeOnRightsChanges(): Observable<List<KCRight>>
    fun invalidate(): Completable
}
