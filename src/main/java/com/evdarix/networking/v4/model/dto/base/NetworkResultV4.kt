/*
 * Result payload: optional server messages as key-value maps, plus the typed value.
 */
package com.evdarix.networking.v4.model.dto.base

import com.google.gson.annotations.SerializedName

data class NetworkResultV4<T>(
    @SerializedName("messages") val messages: List<Map<String, String>>?,
    @SerializedName("value") val value: T
)
