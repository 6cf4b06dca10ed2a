package com.evdarix.networking.v4.model.dto.issue

import com.google.gson.annotations.SerializedName
import com.evdarix.networking.v4.model.dto.version.VersionV4Response

/**
 * An issue as the V4 catalog and compiled rights return it. Gson fills the fields by their JSON
 * keys; a preview or an add-in has the same shape as its parent issue.
 */
data class IssueV4Response(
    @SerializedName("mid") val mid: String,
    @SerializedName("name") val name: String?,
    @SerializedName("date") val date: String?,
    @SerializedName("year") val year: Int?,
    @SerializedName("month") val month: Int?,
    @SerializedName("day") val day: Int?,
    @SerializedName("number") val number: Long?,
    @SerializedName("is_free") val isFree: Boolean,
    @SerializedName("has_right") val hasRight: Boolean,
    @SerializedName("product_ids") val productIds: List<String>?,
    @SerializedName("releases") val releases: List<IssueReleaseV4Response>?,
    @SerializedName("preview") val preview: IssueV4Response?,
    @SerializedName("add_ins") val addIns: List<IssueV4Response>?,
    @SerializedName("version") val version: VersionV4Response?
)
