package com.evdarix.networking.v5.model.dto.auth

import com.google.gson.annotations.SerializedName

/**
 * Returned by the API during authentication process
 *
 * @param url Url to display the web page to enter the user credentials
 */
data class AuthLoginResponse(
    @SerializedName("url") val url: String
)
