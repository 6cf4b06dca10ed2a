/*
 * Builds the login rows for purchase restore and account selection from string resources. It reads
 * configuration flags that decide whether each row is allowed.
 */
package com.evdarix.mlks.module.login.interactors

import android.content.Context

import com.evdarix.mlks.R
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.module.login.models.LoginLinkItemModel
import com.evdarix.mlks.module.login.models.LoginSectionItemModel

class LoginGoogleInteractor(val context: Context,
                            val rootActivity: KSRootActivity,
                            val configuration: KSConfiguration) {

    /**
     * This row shares its message string with getSelectAccountItem, so only the button text tells
     * the two rows apart.
     */
    fun getRestorePurchasesItem(): LoginLinkItemModel {
        val message = context.getString(R.string.ks_account_login_restore_text)
        val linkText = context.getString(R.string.ks_purchases_restore)
        return LoginLinkItemModel(message, buttonText = linkText)
    }

    /**
     * The restore row is gated only by the kiosk purchase-restore flag.
     */
    fun isRestorePurchasesAllowed(): Boolean {
        return configuration.kioskAllowPurchasesRestore()
    }

    /**
     * The section title reuses the restore title string.
     */
    fun getAccountSelectionSectionItem(): LoginSectionItemModel {
        return LoginSectionItemModel(context.getString(R.string.ks_account_login_restore_title))
    }

    fun getSelectAccountItem(): LoginLinkItemModel {
        val message = context.getString(R.string.ks_account_login_restore_text)
        val linkText = context.getString(R.string.ks_account_login_restore_button_text)
        return LoginLinkItemModel(message, buttonText = linkText)
    }

    /**
     * Account selection is gated only by the kiosk account-selection flag, separately from
     * purchase restore.
     */
    fun isAccountSelectionEnabled(): Boolean {
        return configuration.kioskEnableAccountSelection()
    }
}
