/*
 * Builds the login screen's item list from five interactors and wires each item's click callbacks
 * back to view actions. updateView asks each builder for its items, concatenates them in a fixed
 * order (login, external account, Google, coupon, support) and hands the result to showLogin, and
 * onViewCreated runs it after the base setup. Listener lambdas read URLs from their interactors
 * only when clicked, not when the list is built. A login click hides the keyboard and dispatches
 * on the login method reported by the mail interactor.
 */
package com.evdarix.mlks.module.login.presenter

import com.evdarix.lib.mlkc.model.authentication.LoginMethod
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.module.abstracts.BasePresenter
import com.evdarix.mlks.module.login.contract.LoginContract
import com.evdarix.mlks.module.login.interactors.LoginCouponInteractor
import com.evdarix.mlks.module.login.interactors.LoginExternalInteractor
import com.evdarix.mlks.module.login.interactors.LoginGoogleInteractor
import com.evdarix.mlks.module.login.interactors.LoginMailInteractor
import com.evdarix.mlks.module.login.interactors.LoginSupportInteractor
import com.evdarix.mlks.module.login.models.LoginItemModel

class LoginPresenter(
        view: LoginContract.View,
        val couponInteractor: LoginCouponInteractor,
        val externalAccountInteractor: LoginExternalInteractor,
        val googleInteractor: LoginGoogleInteractor,
        val loginInteractor: LoginMailInteractor,
        val supportInteractor: LoginSupportInteractor
) : BasePresenter<LoginContract.View>(view), LoginContract.Presenter {

    companion object {
        val TAG = LoginPresenter::class.java.simpleName
    }

    fun getCouponItem(): List<LoginItemModel> = couponInteractor
            .run {
                // Yields an empty list when the coupon feature is disabled, otherwise a
                // one-element list whose button opens the coupon URL.
                val coupon = if (isEnabled()) getItem().apply { buttonClickListener = { mView.goToUrl(couponInteractor.getUrl()) } } else null
                listOfNotNull(coupon)
            }

    fun getExternalAccountItems(): List<LoginItemModel> = externalAccountInteractor
            .run {
                // isEnabled is queried separately for the section header and the account item, and
                // listOfNotNull keeps the header first and drops whichever is null.
                val section = if (isEnabled()) getSectionItem() else null
                val account = if (isEnabled()) getItem().apply { buttonClickListener = { mView.goToUrl(externalAccountInteractor.getUrl()) } } else null
                listOfNotNull(section, account)
            }

    fun getGoogleAccount(): List<LoginItemModel> = mutableListOf<LoginItemModel>().apply {
        // The header is added when either option is on, so the restore item never appears without
        // it. With only account selection enabled, the list holds just the header and no other
        // Google item.
        if (googleInteractor.isAccountSelectionEnabled() || googleInteractor.isRestorePurchasesAllowed()) {
            add(googleInteractor.getAccountSelectionSectionItem())
        }

        if (googleInteractor.isRestorePurchasesAllowed()) {
            add(googleInteractor.getRestorePurchasesItem().apply { buttonClickListener = { mView.restorePurchase() } })
        }
    }

    /**
     * Always returns exactly one item. Its login callback goes through onLoginClicked, so UI
     * clicks and contract calls share one path.
     */
    fun getLoginItem(): List<LoginItemModel> = listOf(loginInteractor.getLoginItem().apply {
        loginClickListener = { username, password -> onLoginClicked(username, password) }
        resetPasswordClickListener = { mView.goToUrl(loginInteractor.getResetPasswordUrl()) }
    })

    /**
     * Create the support item list
     *
     * @return List of [LoginItemModel]
     */
    fun getSupportItems(): List<LoginItemModel> = mutableListOf<LoginItemModel>().apply {
        // Section
        if (supportInteractor.isEnabled()) {
            // Section, FAQ and mail flags are checked independently, so FAQ or mail items can
            // appear without the section header.
            add(supportInteractor.getSectionItem())
        }

        // FAQ
        if (supportInteractor.isFaqEnabled()) {
            add(supportInteractor.getFaqItem().apply {
                buttonClickListener = { mView.goToUrl(supportInteractor.getFaqUrl()) }
            })
        }

        // Contact form/mail
        if (supportInteractor.isMailEnabled()) {
            add(supportInteractor.getMailItem().apply { buttonClickListener = { mView.goToMailClient() } })
        }
    }

    /**
     * The keyboard is hidden before dispatch for every method, including unknown ones, which are
     * only logged. Null inputs become empty strings. The subscriber-number flow uses only the
     * identifier, and OAUTH2_V5 ignores both inputs and hands off to the view's SSO login.
     */
    override fun onLoginClicked(identifier: String?, password: String?) {
        mView.hideKeyboard()
        val loginMethod = loginInteractor.getLoginMethod()
        when (loginMethod) {
            LoginMethod.LOGIN_PASSWORD_V4 -> loginInteractor.loginWithPasswordV4(identifier ?: "", password ?: "")
            LoginMethod.SUBSCRIBER_NUMBER_V4 -> loginInteractor.loginWithSubscriberNumberV4(identifier ?: "")
            LoginMethod.OAUTH2_V5 -> mView.goToSsoLogin()
            else -> Log.d(TAG, "onLoginClicked: unknown login method: $loginMethod")
        }
    }

    override fun onViewCreated() {
        super.onViewCreated()
        updateView()
    }

    /**
     * Rebuilds every item and listener on each call.
     */
    fun updateView() {
        val items = listOf(
            getLoginItem(),
            getExternalAccountItems(),
            getGoogleAccount(),
            getCouponItem(),
            getSupportItems()
        ).flatten()
        mView.showLogin(items)
    }
}
