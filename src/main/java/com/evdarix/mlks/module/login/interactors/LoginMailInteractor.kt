/*
 * Turns the authentication configuration into the mail login form model and starts member login.
 * The login method decides which fields the form shows. Both login calls hand the credentials to
 * KSActionsUtils.loginMember with the root activity.
 */
package com.evdarix.mlks.module.login.interactors

import com.evdarix.lib.mlkc.model.authentication.IAuthConfiguration
import com.evdarix.lib.mlkc.model.authentication.LoginMethod
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.module.login.models.LoginMailItemModel
import com.evdarix.mlks.utils.KSActionsUtils

class LoginMailInteractor(val rootActivity: KSRootActivity,
                          val authConfiguration: IAuthConfiguration) {

    val TAG = LoginMailInteractor::class.java.simpleName

    fun getLoginItem(): LoginMailItemModel {
        // OAUTH2_V5 shows neither description nor identifier field, since that method logs in
        // without a typed credential form.
        return LoginMailItemModel(
                isDescriptionEnabled = authConfiguration.loginMethod != LoginMethod.OAUTH2_V5,
                isIdentifierEnabled = authConfiguration.loginMethod != LoginMethod.OAUTH2_V5,
                isPasswordEnabled = isPasswordEnabled(),
                isResetPasswordEnabled = isResetPasswordEnabled()
        )
    }

    /**
     * Returns an empty string when no forgot-password URL is configured; isResetPasswordEnabled
     * reports that same null check.
     */
    fun getResetPasswordUrl(): String {
        return authConfiguration.forgotPasswordUrl ?: ""
    }

    /**
     * Callers can use this to choose between the two V4 login calls below.
     */
    fun getLoginMethod(): LoginMethod {
        return authConfiguration.loginMethod
    }

    /**
     * Only LOGIN_PASSWORD_V4 has a password field; the other methods log in without one.
     */
    fun isPasswordEnabled(): Boolean {
        return authConfiguration.loginMethod == LoginMethod.LOGIN_PASSWORD_V4
    }

    fun isResetPasswordEnabled(): Boolean {
        return authConfiguration.forgotPasswordUrl != null
    }

    /**
     * Passes both values through to loginMember unchanged; blank input is not checked here.
     */
    fun loginWithPasswordV4(identifier: String, password: String) {
        KSActionsUtils.loginMember(rootActivity, identifier, password)
    }

    /**
     * Subscriber-number login reuses the password login call with an empty password, which fits a
     * form where isPasswordEnabled is false.
     */
    fun loginWithSubscriberNumberV4(identifier: String) {
        KSActionsUtils.loginMember(rootActivity, identifier, "")
    }
}
