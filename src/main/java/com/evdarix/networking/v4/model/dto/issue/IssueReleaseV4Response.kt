package com.evdarix.networking.v4.model.dto.issue

import com.google.gson.annotations.SerializedName

/**
 * One release of an issue: its format and, when the request asked for it, its size in bytes.
 */
data class IssueReleaseV4Response(
    @SerializedName("format") val format: String?,
    @SerializedName("size") val size: Long?
)
