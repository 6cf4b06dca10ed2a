/*
 * Contract for the login screen: the presenter takes login clicks with an identifier and password
 * that may be null, and the view shows login items and opens URLs, mail, account selection,
 * purchase restore or SSO login.
 */
package com.evdarix.mlks.module.login.contract

import com.evdarix.mlks.module.abstracts.BaseContract
import com.evdarix.mlks.module.login.models.LoginItemModel

interface LoginContract {

    interface View : BaseContract.View {
        fun showLogin(loginItemsModels: List<LoginItemModel>)

        fun goToUrl(url: String)

        fun hideKeyboard()

        fun goToMailClient()

        fun showAccountSelection()
        fun restorePurchase()
        fun goToSsoLogin()

    }

    interface Presenter : BaseContract.Presenter {
        fun onLoginClicked(identifier: String?, password: String?)
    }
}
