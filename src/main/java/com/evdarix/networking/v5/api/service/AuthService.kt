/*
 * Retrofit endpoints for authentication, each returning an RxJava type that runs the call when
 * subscribed. Member login yields a page URL, device login and refresh yield tokens, and the
 * logout calls take the Authorization value as a parameter.
 */
package com.evdarix.networking.v5.api.service

import com.evdarix.networking.v5.model.dto.auth.AuthDeviceRequest
import com.evdarix.networking.v5.model.dto.auth.AuthLoginResponse
import com.evdarix.networking.v5.model.dto.auth.AuthMemberRequest
import com.evdarix.networking.v5.model.dto.auth.AuthTokenRequest
import com.evdarix.networking.v5.model.dto.auth.AuthTokenResponse
import com.evdarix.networking.v5.model.dto.user.UserSsoLogoutRequest
import com.evdarix.networking.v5.model.dto.user.UserSsoLogoutResponse
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface AuthService {

    @POST("oauth2/login")
    fun loginForUser(@Body memberRequest: AuthMemberRequest): Single<AuthLoginResponse>

    /**
     * Shares the "token" path with refreshToken; only the body differs, and its grant_type
     * defaults to "mobile".
     */
    @POST("token")
    fun loginForDevice(@Body deviceRequest: AuthDeviceRequest): Single<AuthTokenResponse>

    @POST("token")
    fun refreshToken(@Body tokenRequest: AuthTokenRequest): Single<AuthTokenResponse>

    /**
     * The string is sent verbatim as the header value, so any scheme prefix must already be in it.
     */
    @GET("logout")
    fun logout(@Header("Authorization") accessToken: String): Completable

    @POST("oauth2/logout")
    fun logoutSso(
        @Header("Authorization") accessToken: String,
        @Body logoutRequest: UserSsoLogoutRequest
    ): Single<UserSsoLogoutResponse>
}
