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
        // OAUTH2_V5 shows neither identifier nor secret fields, since that method logs in without
        // a typed credential form.
        return LoginMailItemModel(
                hasIdentifier = authConfiguration.getLoginMethod() != LoginMethod.OAUTH2_V5,
                hasSecret = authConfiguration.getLoginMethod() != LoginMethod.OAUTH2_V5,
                isPasswordLostUrlEnabled = isPasswordEnabled(),
                isPasswordResetButtonEnabled = isResetPasswordEnabled()
        )
    }

    fun getResetPasswordUrl(): String {
        // Empty when no forgot-password URL is configured; isResetPasswordEnabled reports that
        // case.
        return authConfiguration.getForgotPasswordUrl() ?: ""
    }

    fun getLoginMethod(): LoginMethod {
        return authConfiguration.getLoginMethod()
    }

    /**
     * Only LOGIN_PASSWORD_V4 offers the lost-password link; other methods return false even if a
     * reset URL exists.
     */
    fun isPasswordEnabled(): Boolean {
        return authConfiguration.getLoginMethod() == LoginMethod.LOGIN_PASSWORD_V4
    }

    fun isResetPasswordEnabled(): Boolean {
        return authConfiguration.getForgotPasswordUrl() != null
    }

    fun loginWithPasswordV4(identifier: String, password: String) {
        KSActionsUtils.loginMember(rootActivity, identifier, password)
    }

    /**
     * Subscriber-number login reuses the member login call with an empty password.
     */
    fun loginWithSubscriberNumberV4(identifier: String) {
        KSActionsUtils.loginMember(rootActivity, identifier, "")
    }
}
