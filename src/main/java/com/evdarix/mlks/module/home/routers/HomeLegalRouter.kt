/*
 * Opens legal pages inside the app. Each HomeContract.LegalRouter method pairs a title string
 * resource with a URL read from the injected legal configuration. It hands both to openUrlInApp,
 * which forwards them to the root activity.
 */
package com.evdarix.mlks.module.home.routers

import com.evdarix.lib.mlkc.model.legal.ILegalConfiguration
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.module.home.HomeContract

/**
 * This class is used to open the legal webpages (notice, terms of use, etc.)
 */
class HomeLegalRouter(
    val rootActivity: KSRootActivity,
    val legalConfiguration: ILegalConfiguration
) : HomeContract.LegalRouter {

    companion object {
        /**
         * Log tag taken from the class's simple name, used by the debug message in openUrlInApp.
         */
        val TAG: String = HomeLegalRouter::class.java.simpleName
    }

    override fun goToLegalNotice(fromBottomMenu: Boolean) {
        openUrlInApp(fromBottomMenu, R.string.ks_legal_notice_title, legalConfiguration.legalNoticeUrl())
    }

    override fun goToPrivacyPolicy(fromBottomMenu: Boolean) {
        openUrlInApp(fromBottomMenu, R.string.ks_privacy_policy_title, legalConfiguration.privacyPolicyUrl())
    }

    override fun goToTermsOfSale(fromBottomMenu: Boolean) {
        openUrlInApp(fromBottomMenu, R.string.ks_terms_of_sale_title, legalConfiguration.termsOfSaleUrl())
    }

    override fun goToTermsOfUse(fromBottomMenu: Boolean) {
        openUrlInApp(fromBottomMenu, R.string.ks_terms_of_use_title, legalConfiguration.termsOfUseUrl())
    }

    /**
     * A null or empty URL is only logged at debug level, and nothing is opened. Any other string,
     * even a malformed one, is passed on unchanged together with the fromBottomMenu flag and the
     * title.
     */
    fun openUrlInApp(fromBottomMenu: Boolean, titleResId: Int, url: String?) {
        if (url.isNullOrEmpty()) {
            Log.d(TAG, "openUrlInApp: can't open the following url: $url (could be empty)")
            return
        }
        rootActivity.openUrlInApp(fromBottomMenu, titleResId, url)
    }
}
