/*
 * Request envelope that defaults to JSON-RPC 2.0 and the method retrieve, so each call supplies
 * only the id and params.
 */
package com.evdarix.networking.v4.model.dto.base

import com.google.gson.annotations.SerializedName

data class RequestParamsV4<T>(
    @SerializedName("jsonrpc") val jsonrpc: String = "2.0",
    @SerializedName("method") val method: String = "retrieve",
    @SerializedName("id") val mRequestID: String,
    @SerializedName("params") val requestParams: T
)
