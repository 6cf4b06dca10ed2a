/*
 * Describes the tracking settings a client supplies, including two lists of consent-exempt names.
 */
package com.evdarix.lib.mlkc.model.tracking

interface IXitiConfiguration {
    fun xitiSiteID(): Int
    fun xitiSubdomain(): String?
    fun xitiSiteLevel(): Int
    fun xitiPersistentIdentifier(): Boolean
    fun consentExemptProperties(): Array<String?>
    fun consentExemptStorageFeatures(): Array<String?>
}
