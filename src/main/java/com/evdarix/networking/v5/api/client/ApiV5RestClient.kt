/*
 * Builds the Retrofit instance for the v5 API and hands out its member and rights services. Each
 * request passes TokenInterceptor, which signs it with a stored token. A 401 reply goes to
 * TokenAuthenticator, which may retry with a new token. Both share the credentials repository.
 */
package com.evdarix.networking.v5.api.client

import com.google.gson.Gson
import com.evdarix.networking.v5.api.interceptor.TokenAuthenticator
import com.evdarix.networking.v5.api.interceptor.TokenInterceptor
import com.evdarix.networking.v5.api.service.MemberService
import com.evdarix.networking.v5.api.service.RightsService
import com.evdarix.networking.v5.configuration.IApiV5Configuration
import com.evdarix.networking.v5.repository.ICredentialsRepository
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class ApiV5RestClient(val gson: Gson,
                      val apiConfiguration: IApiV5Configuration,
                      val credentialsRepository: ICredentialsRepository) {

    /**
     * Built once when the client is constructed; the constructor properties it reads are already
     * set by then.
     */
    val apiClient: Retrofit = initInstance()

    /**
     * These are custom getters with no backing field, so each access creates a new service proxy.
     */
    val memberService: MemberService
        get() = apiClient.create(MemberService::class.java)

    val rightsService: RightsService
        get() = apiClient.create(RightsService::class.java)

    fun initInstance(): Retrofit {

        val okHttpClientBuilder: OkHttpClient.Builder = OkHttpClient.Builder()
                .addInterceptor(TokenInterceptor(credentialsRepository))
                .authenticator(TokenAuthenticator(credentialsRepository))

        return Retrofit.Builder()
                .baseUrl(apiConfiguration.v5BaseUrl())
                .client(okHttpClientBuilder.build())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
    }
}
