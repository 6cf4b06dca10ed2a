package com.evdarix.dependencyinjection.repository

import com.evdarix.dependencyinjection.repository.remoteV4.IEventsRepository
import com.evdarix.lib.mlkc.dependencies.repository.ILoginRepository
import com.evdarix.lib.mlkc.dependencies.repository.member.IMemberRepository
import com.evdarix.lib.mlkc.dependencies.repository.rights.IRightsRepository
import com.evdarix.lib.mlkc.dependencies.stores.member.IMemberStore
import com.evdarix.lib.mlkc.model.authentication.IAuthConfiguration
import com.evdarix.lib.mlkc.model.authentication.LoginMethod
import com.evdarix.lib.mlkc.operations.base.KCOperation
import com.evdarix.lib.mlkc.operations.base.KcOperationStatus
import com.evdarix.networking.v5.store.ICredentialsStore
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Login repository that chains member, credential and rights cleanup on logout, and restarts
 * automatic logout handling after each run.
 */
internal class LoginRepository(
    val logoutObservable: Observable<Boolean>,
    val authConfiguration: IAuthConfiguration,
    val credentialsStore: ICredentialsStore,
    val memberStore: IMemberStore,
    val eventsRepository: IEventsRepository,
    val memberRepository: IMemberRepository,
    val rightsRepository: IRightsRepository,
): ILoginRepository {

    val TAG: String = LoginRepository::class.java.simpleName

    /**
     * Under OAUTH2_V5 the session is valid when token presence and member presence agree: both
     * present or both absent. Any other login method always reports valid.
     */
    override fun isMemberConnectionValid(): Single<Boolean> {
        return when (authConfiguration.loginMethod) {
            LoginMethod.OAUTH2_V5 -> {
                // Deferred so both stores are read when the Single is subscribed, not when this
                // method is called.
                Single.defer {
                    // We check if the member is still present on this store
                    // AND
                    // We check if the tokens are still present in this store
                    // If one is missing, the session is corrupted
                    credentialsStore.getTokenCredentialsForMember()
                        .map { it.accessToken.isNotEmpty() }
                        .toSingle(false)
                        .concatWith(memberStore.getConnectedMember().map { true }
                            .toSingle(false))
                        .toList()
                        .map { it[0] == it[1] }
                }
            }
            else -> {
                //Alternative methods
                Single.just(true)
            }
        }
    }

    override fun logout(): Completable {
        // Order matters: the member is removed before credentials, rights are invalidated and then
        // refreshed for the logged-out state, and SUCCEEDED is emitted only after all of them
        // complete.
        return eventsRepository
            .emitEvent(KCOperation.LOGOUT_MEMBER, KcOperationStatus.STARTED)
            .andThen(memberRepository.logout())
            .andThen(
                when (authConfiguration.loginMethod) {
                    LoginMethod.OAUTH2_V5 -> {
                        // Stored credentials are deleted only for OAUTH2_V5; other methods keep
                        // theirs.
                        credentialsStore.deleteCredentialsForMember()
                    }
                    else -> {
                        // Placeholder keeps the chain uniform for methods that store no member
                        // credentials.
                        Completable.complete()
                    }
                }
            )
            .andThen(rightsRepository.invalidate())
            .andThen(rightsRepository.refreshRights())
            .andThen(eventsRepository.emitEvent(KCOperation.LOGOUT_MEMBER, KcOperationStatus.SUCCEEDED))
            .onErrorResumeNext { throwable ->
                eventsRepository.emitError(KCOperation.LOGOUT_MEMBER, throwable)
                    .andThen(Completable.error(throwable))
            }
    }

	/**
	 * Will try to disconnect the Member if the session has expired
	 * Method will finish upon first logout
	 *
	 * To perform parallels hooks for this event, see [observeOnAutoLogout]
	 *
	 * @return Completable depicting first disconnection execution
	 */
	fun logoutOnFirstRequest(): Completable {
        // The initial validity check is emitted before any event from logoutObservable, so a
        // corrupted session logs out without waiting for an external request.
        return logoutObservable
            // Starts with the session validity: an invalid session requests a logout
            .startWith(isMemberConnectionValid().map { !it }.toObservable())
            .filter { requestLogout ->
                requestLogout
            }
            // Only the first logout request is handled
            .firstElement()
            .flatMapCompletable { logout() }
    }

    /**
     * Will ensure logout process is automatically possible with a simple Rx schedule
     *
     * It will either be hooked on:
     *  - explicit user request to logout
     *  - automatic token invalidation
     */
    override fun observeOnAutoLogout(): Completable {
        // Each cycle handles at most one logout, waits the dispatch interval, then resubscribes.
        // Errors are swallowed, so the loop ends only on disposal.
        return logoutOnFirstRequest()

            // Retry
            // Apply an interval to prevent fast repeat/spam
            .delay(getLogoutDispatchIntervalInMs(), TimeUnit.MILLISECONDS, Schedulers.computation(), true)
            // Errors must not stop the repetition
            .onErrorComplete()
            // Repeat will help to retry auto refresher as long as the logout listener is not disposed
            .repeat()
    }

    /**
     * One second between completed logout cycles; the delay also applies after an error, since
     * onErrorComplete sits after delay.
     */
    fun getLogoutDispatchIntervalInMs(): Long = 1000L
}
