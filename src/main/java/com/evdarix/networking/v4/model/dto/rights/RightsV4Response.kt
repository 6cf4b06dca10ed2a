/*
 * Holds one rights record that Gson reads from JSON, binding each property to its JSON key through
 * SerializedName. It shares its first six keys with TitleV4Response. It then adds mid references
 * to a title, version, issue, term and account, and issue dates and numbers given singly or as
 * start and end pairs. Only mid is non-nullable.
 */
package com.evdarix.networking.v4.model.dto.rights

import com.google.gson.annotations.SerializedName
import com.evdarix.networking.v4.model.dto.version.VersionV4Response

/**
 * Issue dates stay as raw JSON strings and are not parsed into dates here; issue numbers are read
 * as Int.
 */
data class RightsV4Response(
    @SerializedName("mid") val mid: String,
    @SerializedName("discriminator") val discriminator: String?,
    @SerializedName("description") val description: String?,
    @SerializedName("periodicity") val periodicity: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("versions") val versions: List<VersionV4Response>?,
    @SerializedName("title_mid") val titleMid: String?,
    @SerializedName("version_mid") val versionMid: String?,
    @SerializedName("issue_mid") val issueMid: String?,
    @SerializedName("issue_date") val issueDate: String?,
    @SerializedName("issue_date_start") val issueDateStart: String?,
    @SerializedName("issue_date_end") val issueDateEnd: String?,
    @SerializedName("issue_number") val issueNumber: Int?,
    @SerializedName("issue_number_start") val issueNumberStart: Int?,
    @SerializedName("issue_number_end") val issueNumberEnd: Int?,
    @SerializedName("term_mid") val termMid: String?,
    @SerializedName("account_mid") val accountMid: String?
)
