/*
 * Default tracking settings meant to be subclassed: numbers are -1, the subdomain is null and both
 * lists are empty.
 */
package com.evdarix.lib.mlkc.model.tracking

open class XitiConfiguration : IXitiConfiguration {
    override fun xitiSiteID(): Int = -1
    override fun xitiSubdomain(): String? = null
    override fun xitiSiteLevel(): Int = -1
    /**
     * Unlike the other defaults, this one is enabled unless a subclass overrides it.
     */
    override fun xitiPersistentIdentifier(): Boolean = true
    override fun consentExemptProperties(): Array<String?> = arrayOf()
    override fun consentExemptStorageFeatures(): Array<String?> = arrayOf()
}
