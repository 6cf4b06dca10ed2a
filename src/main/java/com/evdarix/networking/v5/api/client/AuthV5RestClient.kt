/*
 * Builds a separate Retrofit instance for the v5 auth base URL and exposes its AuthService. Its
 * requests get no token interceptor or authenticator, so they go out unsigned.
 */
package com.evdarix.networking.v5.api.client

import com.google.gson.Gson
import com.evdarix.networking.v5.api.service.AuthService
import com.evdarix.networking.v5.configuration.IApiV5Configuration
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class AuthV5RestClient(val gson: Gson,
                       val apiConfiguration: IApiV5Configuration) {

    val authClient: Retrofit = initClient()

    /**
     * Returns a new proxy on every access.
     */
    val authenticateService: AuthService
        get() = authClient.create(AuthService::class.java)

    fun initClient(): Retrofit {

        // Redirects are not followed, so a 3xx reply reaches the caller with its headers intact.
        val okHttpClientBuilder: OkHttpClient.Builder = OkHttpClient.Builder().followRedirects(false)

        return Retrofit.Builder()
                .baseUrl(apiConfiguration.v5AuthBaseUrl())
                .client(okHttpClientBuilder.build())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
    }
}
