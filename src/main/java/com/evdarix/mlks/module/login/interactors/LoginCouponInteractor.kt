/*
 * Builds the coupon link row for the login screen from string resources, and reports whether a
 * member coupon URL is configured.
 */
package com.evdarix.mlks.module.login.interactors

import android.content.Context

import com.evdarix.mlks.R
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.module.login.models.LoginLinkItemModel

class LoginCouponInteractor(val context: Context,
                            val configuration: KSConfiguration) {

    fun getItem(): LoginLinkItemModel {
        val message = context.getString(R.string.ks_account_member_form_coupon_message)
        val linkText = context.getString(R.string.ks_account_member_form_coupon)
        return LoginLinkItemModel(message, buttonText = linkText)
    }

    fun isEnabled(): Boolean {
        // The coupon row counts as enabled only when the configuration returns a non-null coupon
        // URL.
        return configuration.memberCouponURL() != null
    }

    /**
     * Falls back to an empty string when no URL is configured, so callers should check isEnabled
     * first.
     */
    fun getUrl(): String {
        return configuration.memberCouponURL() ?: ""
    }
}
