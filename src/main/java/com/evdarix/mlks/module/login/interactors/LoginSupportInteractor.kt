/*
 * Builds the support section of the login screen, with an FAQ link and a mail-support link. Each
 * link is gated by its own configuration checks, and the section is enabled when either link is.
 */
package com.evdarix.mlks.module.login.interactors

import android.content.Context

import com.evdarix.mlks.R
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.module.login.models.LoginLinkItemModel
import com.evdarix.mlks.module.login.models.LoginSectionItemModel

class LoginSupportInteractor(val context: Context,
                             val configuration: KSConfiguration) {

    fun getSectionItem(): LoginSectionItemModel {
        return LoginSectionItemModel(context.getString(R.string.ks_login_support_section))
    }

    fun getFaqItem(): LoginLinkItemModel {
        // The FAQ row has no message, only a button label; getMailItem builds its row the same
        // way.
        return LoginLinkItemModel(null, buttonText = context.getString(R.string.ks_login_support_faq_button))
    }

    fun getMailItem(): LoginLinkItemModel {
        return LoginLinkItemModel(null, buttonText = context.getString(R.string.ks_login_support_mail_button))
    }

    fun isEnabled(): Boolean {
        // For example, with an FAQ URL set but the contact button off, the section still shows for
        // the FAQ link.
        return isFaqEnabled() || isMailEnabled()
    }

    fun isFaqEnabled(): Boolean {
        return configuration.memberLoginFaqUrl() != null
    }

    fun isMailEnabled(): Boolean {
        // Mail support needs both the contact-button flag and a non-null support receiver; either
        // one alone is not enough.
        return configuration.memberLoginContactButton()
                && configuration.aboutContactSupportReceiver() != null
    }

    /**
     * Returns an empty string when no FAQ URL is configured, so callers should check isFaqEnabled
     * first.
     */
    fun getFaqUrl(): String {
        return configuration.memberLoginFaqUrl() ?: ""
    }
}
