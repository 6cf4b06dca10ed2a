package com.evdarix.networking.v5.model.dto.auth

import com.google.gson.annotations.SerializedName

/**
 * Returned by the API during authentication process or refresh
 *
 * @param accessToken The access token to use in requests
 * @param refreshToken The refresh token to use to refresh tokens
 * @param tokenType Type of the access token
 * @param expiresIn Access token validity
 */
data class AuthTokenResponse(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String?,
    @SerializedName("token_type") val tokenType: String,
    @SerializedName("expires_in") val expiresIn: Long
)
