/*
 * Lets OkHttp retry a rejected request with a new token. It picks a member refresh or a device
 * fetch by the request's token type, blocks for the result and re-signs the original request.
 */
package com.evdarix.networking.v5.api.interceptor

import android.util.Log
import com.evdarix.networking.v5.model.dto.TokenType
import com.evdarix.networking.v5.repository.ICredentialsRepository
import com.evdarix.networking.v5.utils.tokenType
import com.evdarix.networking.v5.utils.signedRequest
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class TokenAuthenticator(private val credentialsRepository: ICredentialsRepository) : Authenticator {

    /**
     * OkHttp calls this on a 401 reply; returning null gives up and passes the 401 on.
     */
    override fun authenticate(route: Route?, response: Response): Request? =
            resignRequest(response)

    private fun resignRequest(response: Response): Request? {

        var newRequest: Request? = null

        try {
            val tokenType = response.request.tokenType

            val token: String = when (tokenType) {
                // Errors and empty results both fall back to an empty token, which skips the
                // retry.
                TokenType.MEMBER -> credentialsRepository.refreshMemberToken().onErrorComplete().blockingGet("")
                TokenType.DEVICE -> credentialsRepository.fetchDeviceToken().onErrorComplete().blockingGet("")
                else -> ""
            }

            if (token.isNotEmpty()) {
                newRequest = response.request.signedRequest(token)
            }

        } catch (error: Throwable) {
            Log.e("TokenAuthenticator", "Failed to re-sign request with error: ${error.message}")
        }

        return newRequest
    }
}
