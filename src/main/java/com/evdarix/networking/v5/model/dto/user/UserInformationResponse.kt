/*
 * Gson response body pairing a required id with an optional info string.
 */
package com.evdarix.networking.v5.model.dto.user

import com.google.gson.annotations.SerializedName

data class UserInformationResponse(
        @SerializedName("id")
        val id: String,
        @SerializedName("info")
        val extra: String? = null
)
