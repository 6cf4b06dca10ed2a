/*
 * Wraps the JSON rights array, defaulting to an empty list when built without arguments.
 */
package com.evdarix.networking.v5.model.dto.rights

import com.google.gson.annotations.SerializedName

data class RightsResponse(
    @SerializedName("rights") var rights: List<RightResponse> = listOf(),
)
