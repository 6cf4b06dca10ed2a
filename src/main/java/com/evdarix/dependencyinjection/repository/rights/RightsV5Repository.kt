/*
 * Refreshes V5 rights by fetching rights with the member token and the device token, merging them
 * and replacing the store contents. When the sync time has passed, a server-side synchronisation
 * runs first. refreshRights routes every caller through one shared run held in refreshRightsShare.
 * refreshRightsProcess uses the stored sync and refresh times to choose between sync plus fetch,
 * fetch only, or nothing.
 */
package com.evdarix.dependencyinjection.repository.rights

import com.evdarix.dependencyinjection.utils.RightsUtils
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.dependencies.managers.device.IDateManager
import com.evdarix.lib.mlkc.dependencies.stores.member.IMemberStore
import com.evdarix.lib.mlkc.dependencies.stores.rights.IRightsStore
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.model.KCRight
import com.evdarix.networking.IApiConfiguration
import com.evdarix.networking.v5.api.service.RightsService
import com.evdarix.networking.v5.model.dto.TokenType
import com.evdarix.networking.v5.model.dto.rights.RightResponse

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.functions.BiFunction

class RightsV5Repository(
    kcContext: KCContext,
    apiConfiguration: IApiConfiguration,
    val rightsService: RightsService,
    rightsStore: IRightsStore,
    val memberStore: IMemberStore,
    val dateManager: IDateManager,
) : BaseRightsRepository(kcContext, apiConfiguration, rightsStore) {

    /**
     * Holds the refresh run currently in flight so that concurrent refreshRights calls join it. It
     * is reset to null once that run ends or a subscriber disposes.
     */
    private var refreshRightsShare: Completable? = null

    fun convertRightsFromApiToStore(
        rightsFromApi: List<RightResponse>,
        member: KCMember? = null
    ): List<KCRight> {
        // Member rights when a member is given, device rights otherwise
        return with(RightsUtils) {
            // toDaoList comes into scope from RightsUtils, and the member's mid is passed only
            // when converting member rights.
            member?.let { rightsFromApi.toDaoList(it.mid) } ?: rightsFromApi.toDaoList()
        }
    }

    fun getRightsForDevice(): Single<List<KCRight>> {
        return rightsService.getRights(TokenType.DEVICE)
            .map { convertRightsFromApiToStore(it.rights) }
    }

    fun getRightsForMember(): Single<List<KCRight>> {
        // With no connected member the Maybe is empty, so no member-token request is sent and an
        // empty list is returned.
        return memberStore.getConnectedMember().flatMap { member ->
            rightsService.getRights(TokenType.MEMBER)
                .map { convertRightsFromApiToStore(it.rights, member) }
                .toMaybe()
        }.switchIfEmpty(Single.just(listOf())) // User not connected -> return empty list
    }

    override fun refreshRights(): Completable {
        return Completable.defer {
            if (refreshRightsShare == null) {
                // Converted to an Observable so that share() can multicast it; the String type is
                // arbitrary because nothing is ever emitted.
                refreshRightsShare =
                    refreshRightsProcess().toObservable<String>().share().ignoreElements()
                        .doOnTerminate {
                            // To let process occurs again
                            refreshRightsShare = null
                        }
                        .doOnDispose {
                            // To let process occurs again
                            refreshRightsShare = null
                        }
            }
            refreshRightsShare!!
        }
    }

    fun refreshRightsFromApi(): Completable {
        // Both requests must succeed. Member rights come first, so 2 member rights and 3 device
        // rights give a 5-item list in that order, and any failure leaves the store untouched.
        return Single.zip<List<KCRight>, List<KCRight>, List<KCRight>>(
            getRightsForMember(),
            getRightsForDevice(),
            BiFunction { memberRights, deviceRights -> memberRights + deviceRights }
        ).flatMapCompletable { rights ->
            // Replace the old rights by the new ones
            rightsStore.resetRights(rights)
        }
    }

    fun refreshRightsProcess(): Completable {
        return Completable.defer {
            val syncAt = rightsStore.syncAt
            val refreshAt = rightsStore.refreshAt
            // A due sync takes precedence and also fetches the rights. lastSyncAt is updated only
            // after both the sync and the fetch complete.
            if (!dateManager.isAfterCurrentDate(syncAt)) {
                synchronizeRights().andThen(refreshRightsFromApi())
                    .doOnComplete { rightsStore.updateLastSyncAtToNow() }
            } else if (!dateManager.isAfterCurrentDate(refreshAt)) {
                refreshRightsFromApi()
            } else {
                Completable.complete()
            }
        }
    }

    fun synchronizeRights(): Completable {
        // isEmpty turns the member lookup into a true or false result, and only a connected member
        // triggers the synchronisation request.
        return memberStore.getConnectedMember()
            .isEmpty
            .flatMapCompletable { isMemberNotConnected ->
                // Implicitly: When the user is not connected, we succeed the operation.
                if (isMemberNotConnected) Completable.complete()
                else rightsService.synchronizeRights()
            }
    }

}
