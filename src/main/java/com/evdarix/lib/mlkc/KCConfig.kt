/*
 * Holds the library's settings as mutable fields: nullable ids and credentials, feature flags, a
 * count, a tag URL and carousel sources. Each with-method assigns one field and returns the same
 * instance, so calls chain on one object. The last call for a field wins, and no value is checked.
 */
package com.evdarix.lib.mlkc

class KCConfig {

    /**
     * The four id and credential fields start null. They stay null unless their with-method is
     * called.
     */
    var pointOfSaleMid: String? = null
    var businessMid: String? = null
    var basicAuth: String? = null
    var memberUserDatabaseMid: String? = null

    var salesEnabled = false
    var consumableEnabled = false
    var memberSyncEnabled = false
    var consumeInAppPurchase = false
    var lazyLoading = false
    var pagingEnabled = false
    var wifiOnlyEnabled = false
    /**
     * This flag and allowGoogleAccountSelection default to true. Every other flag starts false.
     */
    var rawRightsEnabled = true
    /**
     * The default is 30. withIssuesByVersion stores any Int as given, including zero or negative
     * values.
     */
    var issuesByVersion = 30
    var allowGoogleAccountSelection = true
    /**
     * These start non-null as an empty string and an empty set, so readers need no null check.
     */
    var tagUrl = ""
    var carouselSourceUrls: Set<String> = emptySet()

    /**
     * Returns this rather than a copy. For example,
     * KCConfig().withSalesEnabled(true).withLazyLoading(true) yields one object with both flags
     * set.
     */
    fun withAllowGoogleAccountSelection(allowGoogleAccountSelection: Boolean): KCConfig {
        this.allowGoogleAccountSelection = allowGoogleAccountSelection
        return this
    }

    /**
     * Passing null clears a previously set value, as with the other nullable setters.
     */
    fun withBasicAuth(basicAuth: String?): KCConfig {
        this.basicAuth = basicAuth
        return this
    }

    fun withBusinessMid(businessMid: String?): KCConfig {
        this.businessMid = businessMid
        return this
    }

    fun withCarouselSourceUrls(carouselSourceUrls: Set<String>): KCConfig {
        this.carouselSourceUrls = carouselSourceUrls
        return this
    }

    fun withConsumableEnabled(consumableEnabled: Boolean): KCConfig {
        this.consumableEnabled = consumableEnabled
        return this
    }

    fun withConsumeInAppPurchase(consumeInAppPurchase: Boolean): KCConfig {
        this.consumeInAppPurchase = consumeInAppPurchase
        return this
    }

    fun withIssuesByVersion(issuesByVersion: Int): KCConfig {
        this.issuesByVersion = issuesByVersion
        return this
    }

    fun withLazyLoading(lazyLoading: Boolean): KCConfig {
        this.lazyLoading = lazyLoading
        return this
    }

    fun withMemberSyncEnabled(memberSyncEnabled: Boolean): KCConfig {
        this.memberSyncEnabled = memberSyncEnabled
        return this
    }

    fun withMemberUserDatabaseMid(memberUserDatabaseMid: String?): KCConfig {
        this.memberUserDatabaseMid = memberUserDatabaseMid
        return this
    }

    fun withPagingEnabled(pagingEnabled: Boolean): KCConfig {
        this.pagingEnabled = pagingEnabled
        return this
    }

    fun withPointOfSaleMid(pointOfSaleMid: String?): KCConfig {
        this.pointOfSaleMid = pointOfSaleMid
        return this
    }

    fun withRawRightsEnabled(rawRightsEnabled: Boolean): KCConfig {
        this.rawRightsEnabled = rawRightsEnabled
        return this
    }

    fun withSalesEnabled(salesEnabled: Boolean): KCConfig {
        this.salesEnabled = salesEnabled
        return this
    }

    fun withTagUrl(tagUrl: String): KCConfig {
        this.tagUrl = tagUrl
        return this
    }

    fun withWifiOnlyEnabled(wifiOnlyEnabled: Boolean): KCConfig {
        this.wifiOnlyEnabled = wifiOnlyEnabled
        return this
    }

}
