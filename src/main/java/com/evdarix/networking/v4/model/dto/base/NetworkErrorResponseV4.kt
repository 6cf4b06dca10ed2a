/*
 * Error object that is also a Throwable carrying the server message, so it can be emitted as an Rx
 * error.
 */
package com.evdarix.networking.v4.model.dto.base

import com.google.gson.annotations.SerializedName

data class NetworkErrorResponseV4(
    @SerializedName("message") val errorMessage: String,
    @SerializedName("code") val errorCode: Int
) : Throwable(errorMessage)
