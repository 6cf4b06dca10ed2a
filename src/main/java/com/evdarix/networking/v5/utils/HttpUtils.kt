/*
 * Helpers on OkHttp types: counting prior responses, reading a request's TokenType tag with MEMBER
 * as default, and setting a bearer Authorization header.
 */
package com.evdarix.networking.v5.utils

import com.evdarix.networking.v5.model.dto.TokenType
import okhttp3.Request
import okhttp3.Response

// Response

internal val Response.retryCount: Int
    get() {
        // A response with no priorResponse gives 0; one preceded by two earlier responses gives 2.
        var count = 0
        var response: Response? = priorResponse

        while (response != null) {
            response = response.priorResponse
            count++
        }

        return count
    }

// Request
internal val Request.tokenType: TokenType
    get() = tag(TokenType::class.java) ?: TokenType.MEMBER

/**
 * Sign the current request using the given [accessToken].
 */
internal fun Request.signedRequest(accessToken: String): Request =
    newBuilder().header("Authorization", "Bearer $accessToken").build()
