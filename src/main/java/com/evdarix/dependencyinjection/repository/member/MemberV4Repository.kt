/*
 * Keeps the connected member in a local store and refreshes it from the V4 remote API once its
 * refresh date has passed. refreshMember reads that date, logs the stored member in again with
 * their login and decrypted password, and moves the last-update stamp to now on success.
 * getAuthenticatedMember runs this refresh before reading the store. Any logout path deletes the
 * stored member and then refreshes the context's invalidated contents.
 */
package com.evdarix.dependencyinjection.repository.member

import com.evdarix.dependencyinjection.DIModule
import com.evdarix.dependencyinjection.repository.remoteV4.RemoteV4Repository
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.dependencies.managers.device.IDateManager
import com.evdarix.lib.mlkc.dependencies.repository.member.IMemberRepository
import com.evdarix.lib.mlkc.dependencies.stores.member.IMemberStore
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.networking.v4.configuration.IApiV4Configuration
import com.evdarix.networking.v4.model.dto.base.NetworkErrorResponseV4
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/**
 * Implementation of [IMemberRepository]
 *
 */
internal class MemberV4Repository(
    val apiConfiguration: IApiV4Configuration,
    val dependencies: DIModule,
    val kcContext: KCContext,
    val memberStore: IMemberStore,
    val dateManager: IDateManager
) : IMemberRepository {

    override fun observeOnConnectionChanges(): Observable<KCMember> {
        return memberStore.observeOnConnectedMemberChanges()
    }

    /**
     * A null member clears the stored member instead of saving it.
     */
    override fun setAuthenticatedMember(member: KCMember?): Completable {
        return if (member != null) {
            memberStore.saveConnectedMember(member)
        } else {
            memberStore.deleteConnectedMember()
        }
    }

    override fun invalidate(): Completable {
        return Completable.fromAction {
            // Removing the last update forces the next refresh of the member
            memberStore.deleteLastUpdateAt()
        }
    }

    /**
     * The refresh may end in a logout, so the returned Maybe can be empty even when a member was
     * stored before the call.
     */
    override fun getAuthenticatedMember(): Maybe<KCMember> {
        return refreshMember()
            .andThen(memberStore.getConnectedMember())
    }

    override fun refreshMember(): Completable {
        val refreshAt = memberStore.getRefreshAt()

        // The refresh runs only when the refresh date is not after now; a future date skips the
        // network call entirely.
        return if (!dateManager.isAfterCurrentDate(refreshAt)) {
            // With no stored member this Maybe is empty, so authentication is skipped and the
            // refresh completes without action.
            memberStore.getConnectedMember()

                // We try to refresh member by authenticating him
                .flatMapSingleElement {
                    RemoteV4Repository.authenticateMember(
                        apiConfiguration, it.login,
                        it.decryptPassword(kcContext.getAndroidContext()),
                        kcContext
                    )
                }
                .flatMapCompletable {
                    // Postpones the next refresh
                    memberStore.updateLastUpdateAtToNow()

                    Completable.complete()
                }
                // If the member's login is rejected, he has to be disconnected
                .onErrorResumeNext {
                    // Only these three V4 error codes log the member out; every other error, V4 or
                    // not, is dropped and the refresh completes normally.
                    if (it is NetworkErrorResponseV4) {
                        when (it.errorCode) {
                            -42203,
                            -42204,
                            -42211 -> {
                                return@onErrorResumeNext this.logout()
                            }
                        }
                    }
                    Completable.complete()
                }
        } else {
            Completable.complete()
        }
    }

    /**
     * Context invalidation runs only after the deletion completes, so a failed deletion leaves the
     * context untouched.
     */
    override fun logout(): Completable = memberStore.deleteConnectedMember()
        .subscribeOn(Schedulers.io())
        .doOnComplete {
            kcContext.invalidateConsumables()
            kcContext.refreshInvalidatedContents()
        }
}
