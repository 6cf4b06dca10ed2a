/*
 * Exposes nullable kiosk credentials and identifiers for building requests.
 */
package com.evdarix.networking.v4.configuration

interface IApiV4Configuration {
    val kioskBasicAuth: String?
    val kioskBusinessMid: String?
    val kioskPointOfSaleMid: String?
    val memberDatabaseMid: String?
}
