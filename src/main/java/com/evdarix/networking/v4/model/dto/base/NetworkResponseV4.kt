/*
 * Response envelope echoing the jsonrpc version and request id; callers must check error and
 * result, since both are nullable.
 */
package com.evdarix.networking.v4.model.dto.base

import com.google.gson.annotations.SerializedName

data class NetworkResponseV4<T>(
    @SerializedName("jsonrpc") val jsonRPC: String,
    @SerializedName("id") val requestId: String,
    @SerializedName("error") val error: NetworkErrorResponseV4?,
    @SerializedName("result") val result: NetworkResultV4<T>?
)
