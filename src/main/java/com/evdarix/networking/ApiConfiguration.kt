/*
 * Supplies default endpoints and credentials for both API versions; subclasses override what
 * differs, and each identifier or secret is null by default.
 */
package com.evdarix.networking

open class ApiConfiguration : IApiConfiguration {
  override fun v5AuthBaseUrl(): String = "https://auth.newsstand.example"

  override fun v5AuthRedirectUri(): String = "newsstand://redirect/oauth2"

  override fun v5BaseUrl(): String = "https://api.newsstand.example/v5/"

  override val clientId: String? = null

  override val clientSecret: String? = null

  override val deviceDatabaseMid: String? = null

  override val kioskBasicAuth: String? = null

  /**
   * Follows kioskPointOfSaleMid, so overriding that property also changes this value.
   */
  override val kioskBusinessMid: String?
    get() = kioskPointOfSaleMid

  override val kioskPointOfSaleMid: String? = null

  override val memberDatabaseMid: String? = null
}
