/*
 * Contract for SSO logout, shaped like the login one. The view model supplies the logout form URL,
 * records the outcome as a success flag, and logs out from a session-expired throwable, each as an
 * Rx type. Unlike the login view, this View does not extend BaseContract.View.
 */
package com.evdarix.mlks.module.login.contract

import android.net.Uri

import io.reactivex.Completable
import io.reactivex.Single

interface SsoLogoutContract {

    interface View {

        fun onLogoutStart()

        fun onLogoutResult(resultUri: Uri?)

        fun openUrl(url: String)

        fun showLoading()

        fun showErrorMessage(throwable: Throwable)

        fun goToBack()

        fun goToBackWithResult(hasSucceed: Boolean)

        fun onLogoutSucceed()

        fun onCancelClicked()
    }

    interface ViewModel {

        fun getLogoutFormUrl(): Single<String>

        fun onLogoutResult(hasSucceed: Boolean): Completable

        fun logoutOnSessionExpired(throwable: Throwable): Completable
    }
}
