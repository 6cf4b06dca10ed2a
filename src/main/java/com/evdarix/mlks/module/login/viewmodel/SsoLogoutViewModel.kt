/*
 * Handles SSO logout. It exposes the logout URL, tries a token refresh when the session has
 * expired, and after the logout form finishes either performs the API and local logout or reports
 * cancellation. A failed API logout is logged and ignored, while local logout through
 * loginRepository runs whenever the form reports success.
 */
package com.evdarix.mlks.module.login.viewmodel

import com.evdarix.lib.mlkc.dependencies.repository.ILoginRepository
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.module.login.contract.SsoLogoutContract
import com.evdarix.networking.v5.repository.ICredentialsRepository
import io.reactivex.Completable
import io.reactivex.Single
import java.util.concurrent.CancellationException
import retrofit2.HttpException

class SsoLogoutViewModel(
        val credentialsRepository: ICredentialsRepository,
        val loginRepository: ILoginRepository
) : SsoLogoutContract.ViewModel {

    companion object {
        val TAG = SsoLogoutViewModel::class.java.simpleName

        /**
         * Only an HttpException with code 400 triggers a local logout. Any other code, or a
         * non-HTTP error (code is null), re-emits the refresh error. The original throwable is
         * used only in the log line.
         */
        private fun logoutOnRefreshError(throwable: Throwable, viewModel: SsoLogoutViewModel, refreshError: Throwable): Completable {
            return when ((refreshError as? HttpException)?.code()) {
                400 -> {
                    Log.d(TAG, "isSessionExpired: refreshMember: error: 400 - $throwable")
                    viewModel.loginRepository.logout()
                }
                else -> Completable.error(refreshError)
            }
        }

        private fun logoutIfCompleted(viewModel: SsoLogoutViewModel, isLogoutCompleted: Boolean): Completable {
            return if (isLogoutCompleted) {
                Log.d(TAG, "onLogoutResult: logoutFromApi")
                // onErrorComplete comes before doOnComplete, so the delete log line and the local
                // logout run whether the API call succeeded or failed.
                viewModel.credentialsRepository.logoutFromApi()
                        .doOnError { logLogoutApiError(it) }
                        .onErrorComplete()
                        .doOnComplete { logDeleteStoredValue() }
                        .andThen(viewModel.loginRepository.logout())
            } else {
                Log.d(TAG, "onLogoutResult: logout has been cancelled")
                // A cancelled form ends in CancellationException, and no logout is done.
                Completable.error(CancellationException())
            }
        }

        private fun logLogoutApiError(e: Throwable) {
            Log.e(TAG, "logout: logoutFromApi: error: $e")
        }

        private fun logDeleteStoredValue() {
            Log.d(TAG, "logout: delete stored value")
        }
    }

    override fun getLogoutFormUrl(): Single<String> = credentialsRepository.getLogoutUrl()

    override fun logoutOnSessionExpired(throwable: Throwable): Completable {
        // The refreshed token value is discarded by ignoreElement; a successful refresh completes
        // without logging out.
        Log.d(TAG, "isSessionExpired: error: 401 - try to refresh token")
        return credentialsRepository
                .refreshMemberToken()
                .ignoreElement()
                .onErrorResumeNext { refreshError -> logoutOnRefreshError(throwable, this, refreshError) }
    }

    override fun onLogoutResult(hasSucceed: Boolean): Completable {
        // Wrapping in a Single delays logoutIfCompleted until subscription instead of running it
        // when this method is called.
        return Single.just(hasSucceed).flatMapCompletable { logoutIfCompleted(this, it) }
    }
}
