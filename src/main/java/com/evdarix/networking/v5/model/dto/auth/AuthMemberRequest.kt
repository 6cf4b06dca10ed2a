package com.evdarix.networking.v5.model.dto.auth

import com.google.gson.annotations.SerializedName

/**
 * Used to request an url when authenticating a user
 *
 * @param clientId Client public id
 * @param accountDatabaseId Database hash/mid
 * @param state State value sent with the request
 * @param redirectUri Uri to redirect to after authentication
 */
data class AuthMemberRequest(
    @SerializedName("client_id") val clientId: String,
    @SerializedName("account_database_id") val accountDatabaseId: String,
    @SerializedName("state") val state: String,
    @SerializedName("redirect_uri") val redirectUri: String = "evdarix://redirect/oauth2"
)
