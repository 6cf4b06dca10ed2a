/*
 * Holds one version as Gson reads it from JSON: an optional main flag, language code, name, issue
 * list and title around its mid.
 */
package com.evdarix.networking.v4.model.dto.version

import com.google.gson.annotations.SerializedName
import com.evdarix.networking.v4.model.dto.issue.IssueV4Response
import com.evdarix.networking.v4.model.dto.title.TitleV4Response

data class VersionV4Response(

        @SerializedName("is_main")
        val isMain: Boolean?,

        @SerializedName("language_code")
        val languageCode: String?,

        @SerializedName("name")
        val name: String?,

        @SerializedName("mid")
        val mid: String,

        @SerializedName("issues")
        val issues: List<IssueV4Response>?,

        @SerializedName("title")
        val title: TitleV4Response?
)
