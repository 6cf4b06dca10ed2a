/*
 * Gson request body for member sync, holding a cache time and optional login credentials.
 */
package com.evdarix.networking.v4.model.dto.member

import com.google.gson.annotations.SerializedName

class MemberSyncV4Params(
    @SerializedName("cache_time") var cacheTime: Int = 3600,
    @SerializedName("params") var params: Params? = null
) {
    /**
     * Nested under the params key, so login and password are serialized inside that JSON object.
     */
    class Params(
        @SerializedName("login") var login: String?,
        @SerializedName("password") var password: String?
    )
}
