/*
 * Token set with JSON names matching the Kotlin property names and an absolute expiry date.
 */
package com.evdarix.networking.v5.model.dao.auth

import com.google.gson.annotations.SerializedName
import java.util.Date

data class TokenCredentials(
    @SerializedName("accessToken") val accessToken: String,
    @SerializedName("refreshToken") val refreshToken: String,
    @SerializedName("expiredAt") val expiredAt: Date
)
