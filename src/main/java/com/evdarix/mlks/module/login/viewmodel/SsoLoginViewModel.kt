/*
 * Drives a browser-based SSO login in two steps. getLoginFormUrl generates a state value, fetches
 * the login URL for it and appends optional extra parameters. onLoginResult turns the redirect URI
 * into credentials, saves them and resets and refreshes the member; if either step fails, it rolls
 * everything back and re-emits the error. Refreshing rights comes last and never fails the login.
 */
package com.evdarix.mlks.module.login.viewmodel

import android.net.Uri
import com.evdarix.lib.mlkc.dependencies.repository.member.IMemberRepository
import com.evdarix.lib.mlkc.dependencies.repository.rights.IRightsRepository
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.module.login.contract.SsoLoginContract
import com.evdarix.networking.v5.model.dao.auth.TokenCredentials
import com.evdarix.networking.v5.repository.ICredentialsRepository
import io.reactivex.Completable
import io.reactivex.Single
import java.util.concurrent.CancellationException

class SsoLoginViewModel(
        val credentialsRepository: ICredentialsRepository,
        val memberRepository: IMemberRepository,
        val rightsRepository: IRightsRepository
) : SsoLoginContract.ViewModel {

    companion object {
        val TAG = SsoLoginViewModel::class.java.simpleName
        val URI_CANCEL_STRING: String = "evdarix://cancel"

        /**
         * Joins with "&" without checking the URL, e.g. "u?a=1" plus "b=2" gives "u?a=1&b=2"; null
         * extras return the URL unchanged.
         */
        private fun appendExternalParameters(externalParameters: String?, loginUrl: String): String = externalParameters
                ?.let { loginUrl + "&" + it }
                ?: loginUrl

        /**
         * The cancel check runs first; for a null receiver it compares null with the string,
         * fails, and falls through to the null branch. A cancel becomes CancellationException, so
         * callers can tell it apart from a failed login.
         */
        private fun Uri?.toLoginResultSingle(): Single<Uri> = when {
            this?.toString() == URI_CANCEL_STRING -> Single.error(CancellationException())
            this == null -> Single.error(Error("Login failed: no uri"))
            else -> Single.just(this)
        }
    }

    /**
     * generateState runs as soon as this method is called, not when the Single is subscribed.
     */
    override fun getLoginFormUrl(externalParameters: String?): Single<String> = credentialsRepository
            .generateState()
            .let { state ->
                credentialsRepository.getLoginUrl(state)
                        .map { loginUrl -> appendExternalParameters(externalParameters, loginUrl) }
            }

    /**
     * defer postpones the URI check until subscription, so nothing runs if the Completable is
     * never subscribed.
     */
    override fun onLoginResult(resultUri: Uri?): Completable = Single
            .defer { resultUri.toLoginResultSingle() }
            // Credentials
            .flatMapCompletable { result -> credentialsRepository.getCredentialsFromUri(result).flatMapCompletable { saveCredentials(it) } }
            // Member
            .andThen(Completable.defer {
                Log.d(TAG, "process: member step")
                // The member is cleared and invalidated before the refresh, so no earlier member
                // survives a new login.
                memberRepository.setAuthenticatedMember(null)
                        .andThen(memberRepository.invalidate())
                        .andThen(memberRepository.refreshMember())
            })
            // Roll back the stored credentials if a step above failed
            .onErrorResumeNext { error ->
                Log.d(TAG, "process: rollback because error occured")
                // This recovery covers both the credentials and member steps. It deletes the saved
                // credentials, clears the member and re-emits the original error, which skips the
                // rights step. If the deletion itself fails, its error is emitted instead.
                credentialsRepository
                        .deleteCredentialsForMember()
                        .andThen(memberRepository.setAuthenticatedMember(null))
                        .andThen(Completable.error(error))
            }
            // Rights
            .andThen(Completable.defer {
                Log.d(TAG, "process: rights step")
                // onErrorComplete swallows rights failures, so the login still completes when
                // rights cannot be refreshed.
                rightsRepository.invalidate().andThen(rightsRepository.refreshRights()).onErrorComplete()
            })

    private fun saveCredentials(it: TokenCredentials): Completable = credentialsRepository
            .saveCredentialsForMember(it)
}
