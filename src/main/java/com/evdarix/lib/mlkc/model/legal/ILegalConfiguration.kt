/*
 * Supplies optional legal page URLs and reports whether any is set.
 */
package com.evdarix.lib.mlkc.model.legal

interface ILegalConfiguration {
    fun hasAtLeastOneLink(): Boolean
    fun legalNoticeUrl(): String?
    fun privacyPolicyUrl(): String?
    fun termsOfUseUrl(): String?
    fun termsOfSaleUrl(): String?
}
