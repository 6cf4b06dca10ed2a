/*
 * Builds the optional external-account section and link row from the configuration. It also
 * reports whether an external-account URL exists and whether the row's button is enabled.
 */
package com.evdarix.mlks.module.login.interactors

import android.content.Context

import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.module.login.models.LoginLinkItemModel
import com.evdarix.mlks.module.login.models.LoginSectionItemModel

class LoginExternalInteractor(val context: Context,
                              val configuration: KSConfiguration) {

    /**
     * Returns null when the configuration has no external-account title, so no section header is
     * built.
     */
    fun getSectionItem(): LoginSectionItemModel? {
        configuration.memberExternalAccountTitle(context)?.let {
            return LoginSectionItemModel(it)
        }
        return null
    }

    fun getItem(): LoginLinkItemModel {
        // The button text is empty when the button is disabled, or when it is enabled but the
        // configuration gives no text.
        val linkText = if (isButtonEnabled()) {
            configuration.memberExternalAccountButtonText(context) ?: ""
        } else {
            ""
        }
        // The message is passed as the configuration returns it, with no fallback.
        return LoginLinkItemModel(configuration.memberExternalAccountMessage(context), buttonText = linkText)
    }

    fun isButtonEnabled(): Boolean {
        return configuration.memberExternalAccountButtonEnabled()
    }

    fun isEnabled(): Boolean {
        return configuration.memberExternalAccountURL() != null
    }

    fun getUrl(): String {
        return configuration.memberExternalAccountURL() ?: ""
    }
}
