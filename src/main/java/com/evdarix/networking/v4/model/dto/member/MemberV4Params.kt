/*
 * Pairs a member id with optional sync settings, under the JSON keys mid and sync.
 */
package com.evdarix.networking.v4.model.dto.member

import com.google.gson.annotations.SerializedName

data class MemberV4Params(
    @SerializedName("mid") var mid: String?,
    @SerializedName("sync") val memberSync: MemberSyncV4Params?
)
