/*
 * Maps one right from a JSON payload through Gson, each property bound to its snake_case key by
 * SerializedName.
 */
package com.evdarix.networking.v5.model.dto.rights

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Issue date and issue number each come as a single value plus a start and end pair; only id and
 * titleMid are non-nullable, and titleMid defaults to an empty string.
 */
data class RightResponse(
    @SerializedName("id") var id: String,
    @SerializedName("issue_date") var issueDate: Date? = null,
    @SerializedName("issue_date_end") var issueDateEnd: Date? = null,
    @SerializedName("issue_date_start") var issueDateStart: Date? = null,
    @SerializedName("issue_mid") var issueMid: String? = null,
    @SerializedName("issue_number") var issueNumber: Long? = null,
    @SerializedName("issue_number_end") var issueNumberEnd: Long? = null,
    @SerializedName("issue_number_start") var issueNumberStart: Long? = null,
    @SerializedName("point_of_sale_mid") var pointOfSaleMid: String? = null,
    @SerializedName("vendor_mid") var vendorMid: String? = null,
    @SerializedName("version_mid") var versionMid: String? = null,
    @SerializedName("title_mid") var titleMid: String = "",
)
