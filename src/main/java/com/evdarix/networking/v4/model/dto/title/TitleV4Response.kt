/*
 * Holds one title record that Gson reads from JSON, with each key bound to a property through
 * SerializedName.
 */
package com.evdarix.networking.v4.model.dto.title

import com.google.gson.annotations.SerializedName
import com.evdarix.networking.v4.model.dto.version.VersionV4Response

/**
 * Only mid is non-nullable, and versions nests VersionV4Response entries, as in RightsV4Response.
 */
data class TitleV4Response(
    @SerializedName("mid") val mid: String,
    @SerializedName("discriminator") val discriminator: String?,
    @SerializedName("description") val description: String?,
    @SerializedName("periodicity") val periodicity: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("versions") val versions: List<VersionV4Response>?
)
