/*
 * Body for refreshToken, posted to the same path as device login; grant_type defaults to
 * "refresh_token".
 */
package com.evdarix.networking.v5.model.dto.auth

import com.google.gson.annotations.SerializedName

data class AuthTokenRequest(
    @SerializedName("client_id") val clientId: String,
    @SerializedName("refresh_token") val refreshToken: String,
    @SerializedName("grant_type") val grantType: String = "refresh_token"
)
