/*
 * Member authentication params nesting the auth block and sync settings; auth and pointOfSale are
 * mutable, while database and sync are fixed and non-null.
 */
package com.evdarix.networking.v4.model.dto.auth

import com.google.gson.annotations.SerializedName
import com.evdarix.networking.v4.model.dto.member.MemberSyncV4Params

data class AuthenticateMemberV4Params(
    @SerializedName("auth") var auth: AuthV4Params,
    @SerializedName("point_of_sale") var pointOfSale: String?,
    @SerializedName("database") val databaseMid: String,
    @SerializedName("sync") val memberSyncParams: MemberSyncV4Params
)
