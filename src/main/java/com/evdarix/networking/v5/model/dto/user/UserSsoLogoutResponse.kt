/*
 * Gson response body whose url field getLogoutUrl passes on.
 */
package com.evdarix.networking.v5.model.dto.user

import com.google.gson.annotations.SerializedName

data class UserSsoLogoutResponse(
        @SerializedName("url")
        val url: String
)
