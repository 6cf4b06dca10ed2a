/*
 * Contract for SSO login. The view model supplies the login form URL as a Single and turns the
 * result Uri into a Completable. The view opens URLs, shows loading or errors, and goes back with
 * a success flag.
 */
package com.evdarix.mlks.module.login.contract

import android.net.Uri

import com.evdarix.mlks.module.abstracts.BaseContract

import io.reactivex.Completable
import io.reactivex.Single

interface SsoLoginContract {

    interface View : BaseContract.View {

        /**
         * External parameters default to null, so callers may start a login without them.
         */
        fun onLoginStart(externalParameters: String? = null)

        fun onLoginResult(resultUri: Uri?)

        fun openUrl(url: String)

        fun showLoading()

        fun showErrorMessage(throwable: Throwable)

        fun goToBack()

        fun goToBackWithResult(hasSucceed: Boolean)

        fun onLoginSucceed()

        fun onCancelClicked()
    }

    interface ViewModel {

        fun getLoginFormUrl(externalParameters: String? = null): Single<String>

        fun onLoginResult(resultUri: Uri?): Completable
    }
}
