/*
 * Describes how login is set up: which login method to use, whether the feature is on, and
 * optional texts and links for the login and external-account screens. Every text property may be
 * null.
 */
package com.evdarix.lib.mlkc.model.authentication

interface IAuthConfiguration {
    val loginMethod: LoginMethod
    val isFeatureEnabled: Boolean
    val externalAccountTitle: String?
    val externalAccountDescription: String?
    val externalAccountUrl: String?
    val externalAccountButtonText: String?
    val forgotPasswordUrl: String?
    val loginTitle: String?
    val loginDescription: String?
    val loginEmailHint: String?
    val loginPasswordHint: String?
}
