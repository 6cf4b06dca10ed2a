/*
 * Carries a rights status string from JSON, which can be compared against the companion's success,
 * pending and failure constants; when built without arguments it is failure.
 */
package com.evdarix.networking.v5.model.dto.rights

import com.google.gson.annotations.SerializedName

data class RightsStateResponse(
    @SerializedName("status") var status: String = FAILURE_STATUS,
) {
    companion object {
        val SUCCESS_STATUS = "success"
        val PENDING_STATUS = "pending"
        val FAILURE_STATUS = "failure"
    }
}
