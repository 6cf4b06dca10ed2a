/*
 * Retrofit endpoints on the current user: one reads its information and one triggers a
 * synchronize.
 */
package com.evdarix.networking.v5.api.service

import com.evdarix.networking.v5.model.dto.user.UserInformationResponse
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.GET

interface MemberService {

    @GET("users/me")
    fun getUserInformation(): Single<UserInformationResponse>

    /**
     * Emits only completion or an error; any response body is ignored.
     */
    @GET("users/me/synchronize")
    fun synchronizeUser(): Completable
}
