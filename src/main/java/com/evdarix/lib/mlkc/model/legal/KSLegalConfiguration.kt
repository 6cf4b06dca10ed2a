/*
 * Base legal configuration with every URL null; subclasses override only the getters they need.
 */
package com.evdarix.lib.mlkc.model.legal

open class KSLegalConfiguration : ILegalConfiguration {
    override fun legalNoticeUrl(): String? = null
    override fun privacyPolicyUrl(): String? = null
    override fun termsOfUseUrl(): String? = null
    override fun termsOfSaleUrl(): String? = null

    /**
     * True when any getter returns a non-empty string; with the defaults here it returns false.
     */
    override fun hasAtLeastOneLink(): Boolean {
        return !legalNoticeUrl().isNullOrEmpty() ||
                !privacyPolicyUrl().isNullOrEmpty() ||
                !termsOfUseUrl().isNullOrEmpty() ||
                !termsOfSaleUrl().isNullOrEmpty()
    }
}
