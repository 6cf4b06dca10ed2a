/*
 * Gson auth block; null fields are dropped unless serializeNulls is enabled.
 */
package com.evdarix.networking.v4.model.dto.auth

import com.google.gson.annotations.SerializedName

data class AuthV4Params(
    @SerializedName("basic_auth") val basicAuth: String?,
    @SerializedName("business") val business: String?
)
