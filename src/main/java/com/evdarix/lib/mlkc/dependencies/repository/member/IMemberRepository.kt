/*
 * Contract for a member repository in which every operation is an RxJava type that runs on
 * subscribe. The authenticated member may be absent (Maybe), and setting it accepts null.
 */
package com.evdarix.lib.mlkc.dependencies.repository.member

import com.evdarix.lib.mlkc.dependencies.repository.IRepository
import com.evdarix.lib.mlkc.model.KCMember
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable

interface IMemberRepository : IRepository {
    fun refreshMember(): Completable
    fun getAuthenticatedMember(): Maybe<KCMember>
    fun setAuthenticatedMember(member: KCMember?): Completable
    fun observeOnConnectionChanges(): Observable<KCMember>
    fun logout(): Completable
    fun invalidate(): Completable
}
