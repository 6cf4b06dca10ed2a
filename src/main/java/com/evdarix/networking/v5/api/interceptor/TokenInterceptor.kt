/*
 * Attaches a token to each outgoing v5 request, choosing the stored member or device token by the
 * request's token type. Without a token it skips the network and answers locally with a 501.
 */
package com.evdarix.networking.v5.api.interceptor

import com.evdarix.networking.v5.model.dto.TokenType
import com.evdarix.networking.v5.repository.ICredentialsRepository
import com.evdarix.networking.v5.utils.tokenType
import com.evdarix.networking.v5.utils.signedRequest
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class TokenInterceptor(private val credentialsRepository: ICredentialsRepository) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {

        val request = chain.request()
        val tokenType = request.tokenType

        val token: String = when (tokenType) {
            // Blocks the calling thread; an error or empty result yields an empty token.
            TokenType.MEMBER -> credentialsRepository.getMemberToken().onErrorComplete().blockingGet("")
            TokenType.DEVICE -> credentialsRepository.getDeviceToken().onErrorComplete().blockingGet("")
            else -> ""
        }

        if (token.isNotEmpty()) {
            return chain.proceed(request.signedRequest(token))
        } else {
            // Returned without calling proceed, so no request is sent and the authenticator is not
            // consulted.
            return Response.Builder()
                    .code(501)
                    .body("".toResponseBody())
                    .protocol(Protocol.HTTP_2)
                    .message("No access token")
                    .request(chain.request())
                    .build()
        }
    }
}
