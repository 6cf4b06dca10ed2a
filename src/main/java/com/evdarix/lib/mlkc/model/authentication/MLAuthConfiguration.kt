/*
 * Gives a default login configuration that subclasses can override one property at a time. The
 * defaults are password login, the feature switched off, and no texts or links.
 */
package com.evdarix.lib.mlkc.model.authentication

open class MLAuthConfiguration :
    IAuthConfiguration {
    /**
     * Each getter returns a constant, so every read gives the same value unless a subclass
     * overrides it.
     */
    override val loginMethod: LoginMethod
        get() = LoginMethod.LOGIN_PASSWORD_V4
    override val isFeatureEnabled: Boolean
        get() = false
    /**
     * This and every text or link property below return null, so callers must handle the missing
     * case.
     */
    override val externalAccountTitle: String?
        get() = null
    override val externalAccountDescription: String?
        get() = null
    override val externalAccountUrl: String?
        get() = null
    override val externalAccountButtonText: String?
        get() = null
    override val forgotPasswordUrl: String?
        get() = null
    override val loginTitle: String?
        get() = null
    override val loginDescription: String?
        get() = null
    override val loginEmailHint: String?
        get() = null
    override val loginPasswordHint: String?
        get() = null
}
