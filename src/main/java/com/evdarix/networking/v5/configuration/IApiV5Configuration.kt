package com.evdarix.networking.v5.configuration

/**
 * Supplies URLs and credentials for the API; the nullable values may be absent, so callers must
 * check before use.
 */
interface IApiV5Configuration {
    // Base url
    fun v5BaseUrl(): String

    // Auth base url
    fun v5AuthBaseUrl(): String

    // Auth redirect uri
    fun v5AuthRedirectUri(): String

    // Client id
    val clientId: String?

    // Client secret
    val clientSecret: String?

    // Device database mid
    val deviceDatabaseMid: String?

    // Member database mid
    val memberDatabaseMid: String?
}
