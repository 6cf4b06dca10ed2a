/*
 * Exposes the v4 endpoints through one process-wide Retrofit client, built once when the object is
 * first used. The three calls forward their parameters to the generated APIV4Service and return
 * RxJava 2 Singles with Gson-parsed responses. No request starts until a caller subscribes.
 */
package com.evdarix.networking.v4.api.client

import com.evdarix.networking.v4.api.service.APIV4Service
import com.evdarix.networking.v4.model.dto.auth.AuthenticateMemberV4Params
import com.evdarix.networking.v4.model.dto.base.NetworkResponseV4
import com.evdarix.networking.v4.model.dto.base.RequestParamsV4
import com.evdarix.networking.v4.model.dto.member.AuthenticateMemberResponseV4
import com.evdarix.networking.v4.model.dto.rights.CompiledRightsV4Params
import com.evdarix.networking.v4.model.dto.rights.RightsV4Params
import com.evdarix.networking.v4.model.dto.rights.RightsV4Response
import com.evdarix.networking.v4.model.dto.title.TitleV4Response
import io.reactivex.Single
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

internal object APIV4RestClient {
  private val apiService: APIV4Service

  /**
   * Must stay declared above the init block, since initializers run in textual order and
   * apiService is created from it.
   */
  private var retrofit: Retrofit = createRetrofit("https://api.newsstand-legacy.example/4.0/", 30L, 30L)

  init {
    apiService = retrofit.create(APIV4Service::class.java)
  }

  /**
   * responseTimeOut sets both the read and write limits; with the 30 passed above, each limit is
   * 30 seconds.
   */
  private fun createHttpClient(connectTimeOut: Long, responseTimeOut: Long): OkHttpClient =
    OkHttpClient.Builder().writeTimeout(responseTimeOut, TimeUnit.SECONDS)
      .connectTimeout(connectTimeOut, TimeUnit.SECONDS)
      .readTimeout(responseTimeOut, TimeUnit.SECONDS).build()

  /**
   * The Rx adapter lets service methods return Single, and the Gson converter maps JSON bodies to
   * the response types.
   */
  private fun createRetrofit(baseUrl: String, connectTimeOut: Long, responseTimeOut: Long): Retrofit =
    Retrofit.Builder()
      .baseUrl(baseUrl)
      .client(createHttpClient(connectTimeOut, responseTimeOut))
      .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
      .addConverterFactory(GsonConverterFactory.create())
      .build()

  fun authenticateMember(params: RequestParamsV4<AuthenticateMemberV4Params>):
    Single<NetworkResponseV4<AuthenticateMemberResponseV4>> = apiService.authenticateMember(params)

  fun getCompiledRights(params: RequestParamsV4<CompiledRightsV4Params>):
    Single<NetworkResponseV4<List<TitleV4Response>>> = apiService.getCompiledRights(params)

  fun getRights(params: RequestParamsV4<RightsV4Params>):
    Single<NetworkResponseV4<List<RightsV4Response>>> = apiService.getRights(params)
}
