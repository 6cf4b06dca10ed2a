/*
 * Body for device login posted to "token"; grant_type defaults to "mobile", which sets it apart
 * from a refresh on the same path.
 */
package com.evdarix.networking.v5.model.dto.auth

import com.google.gson.annotations.SerializedName

data class AuthDeviceRequest(
    @SerializedName("client_id") val clientId: String,
    @SerializedName("client_secret") val clientSecret: String,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("account_database_id") val accountDatabaseId: String,
    @SerializedName("grant_type") val grantType: String = "mobile"
)
