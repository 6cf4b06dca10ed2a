/*
 * Keeps the connected member in a local store and refreshes it from the network when the stored
 * sync or update times say it is due. getAuthenticatedMember first runs a refresh and only then
 * reads the member from the store. Every refresh goes through one shared Completable, so
 * concurrent subscribers join the refresh that is already running. The two timestamps in
 * memberStore decide whether a pass synchronizes and then reloads, only reloads, or does nothing.
 * invalidate deletes both of the timestamps that this check reads.
 */
package com.evdarix.dependencyinjection.repository.member

import com.evdarix.lib.mlkc.dependencies.managers.device.IDateManager
import com.evdarix.lib.mlkc.dependencies.repository.member.IMemberRepository
import com.evdarix.lib.mlkc.dependencies.stores.member.IMemberStore
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.networking.v5.api.service.MemberService
import com.evdarix.networking.v5.model.dto.user.UserInformationResponse

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable

class MemberV5Repository(
        val dateManager: IDateManager,
        val memberService: MemberService,
        val memberStore: IMemberStore
) : IMemberRepository {

    /**
     * Holds the refresh that is running now, or null when none is. It is cleared on termination or
     * disposal, so the next call builds a new one.
     */
    private var refreshShareCompletable: Completable? = null

    override fun getAuthenticatedMember(): Maybe<KCMember> {
        // The store is read only after the refresh completes. If the refresh errors, the Maybe
        // errors and the store is never read.
        return refreshMember()
                .andThen(memberStore.getConnectedMember())
    }

    override fun observeOnConnectionChanges(): Observable<KCMember> {
        return memberStore.observeOnConnectedMemberChanges()
    }

    override fun refreshMember(): Completable {
        // defer runs the shared lookup at subscription time, so a Completable obtained earlier
        // still joins whichever refresh is running when it is subscribed.
        return Completable.defer { refreshMemberShared() }
    }

    override fun setAuthenticatedMember(member: KCMember?): Completable {
        // A null member means no one is connected, so the stored member is deleted. logout relies
        // on this.
        return if (member != null) {
            memberStore.saveConnectedMember(member)
        } else {
            memberStore.deleteConnectedMember()
        }
    }

    override fun invalidate(): Completable {
        // The deletions run on subscription, not when invalidate() is called. An exception thrown
        // inside create is delivered to the subscriber as an error.
        return Completable.create { emitter ->
            memberStore.deleteLastUpdateAt()
            memberStore.deleteLastSyncAt()
            emitter.onComplete()
        }
    }

    override fun logout(): Completable {
        return setAuthenticatedMember(null)
    }

    private fun saveMemberFromApi(memberFromApi: UserInformationResponse): Completable {
        val member = convertMemberFromApiToStore(memberFromApi)
        return memberStore.saveConnectedMember(member)
    }

    fun refreshMemberProcess(): Completable {
        return Completable.defer { refreshMemberWithSyncCheck() }
    }

    // Shares a single running refresh between concurrent subscribers
    private fun refreshMemberShared(): Completable {
        if (refreshShareCompletable == null)
            // share keeps one upstream subscription while any subscriber remains, and
            // ignoreElements turns the result back into a Completable. The String type parameter
            // is never used, because a Completable emits no items.
            refreshShareCompletable = refreshMemberProcess().toObservable<String>()
                    .share()
                    .ignoreElements()
                    .doOnTerminate { refreshShareCompletable = null }
                    .doOnDispose { refreshShareCompletable = null }
        return refreshShareCompletable!!
    }

    private fun refreshMemberWithSyncCheck(): Completable {
        val lastSyncAt = memberStore.getSyncAt()
        val lastUpdateAt = memberStore.getRefreshAt()
        // If the stored sync time is not after now, the pass synchronizes, reloads, and updates
        // the sync time only after both succeed. Otherwise, if the update time is not after now,
        // it only reloads.
        return when {
            // Sync is due: synchronize, then reload the member
            !dateManager.isAfterCurrentDate(lastSyncAt) ->
                memberService.synchronizeUser()
                        .andThen(refreshMemberFromApi())
                        .doOnComplete { memberStore.updateLastSyncAtToNow() }
            // Only a reload is due
            !dateManager.isAfterCurrentDate(lastUpdateAt) ->
                refreshMemberFromApi()
            // Member is up to date
            else ->
                Completable.complete()
        }
    }

    fun refreshMemberFromApi(): Completable {
        return memberService.getUserInformation()
                .flatMapCompletable { saveMemberFromApi(it) }
    }

    fun convertMemberFromApiToStore(memberFromApi: UserInformationResponse): KCMember {
        // Only mid and rawInfo come from the response. Every other KCMember field keeps its
        // default.
        return KCMember().apply {
            mid = memberFromApi.id
            rawInfo = memberFromApi.extra
        }
    }
}
