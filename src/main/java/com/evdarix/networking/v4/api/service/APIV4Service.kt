/*
 * Declares a Retrofit client in which each call posts a RequestParamsV4 envelope wrapping typed
 * params and emits one NetworkResponseV4 holding either an error or a result. The paths are
 * relative, so the configured base URL supplies the rest.
 */
package com.evdarix.networking.v4.api.service

import com.evdarix.networking.v4.model.dto.auth.AuthenticateMemberV4Params
import com.evdarix.networking.v4.model.dto.base.NetworkResponseV4
import com.evdarix.networking.v4.model.dto.base.RequestParamsV4
import com.evdarix.networking.v4.model.dto.member.AuthenticateMemberResponseV4
import com.evdarix.networking.v4.model.dto.rights.CompiledRightsV4Params
import com.evdarix.networking.v4.model.dto.rights.RightsV4Params
import com.evdarix.networking.v4.model.dto.rights.RightsV4Response
import com.evdarix.networking.v4.model.dto.title.TitleV4Response
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface APIV4Service {

    companion object {
        const val HEADER_ACCEPT_JSON = "Accept: application/json"
    }

    @Headers(HEADER_ACCEPT_JSON)
    @POST("member")
    fun authenticateMember(
        @Body params: RequestParamsV4<AuthenticateMemberV4Params>
    ): Single<NetworkResponseV4<AuthenticateMemberResponseV4>>

    /**
     * Posts to the same "right" path as getRights; the two differ only in the params type sent and
     * the response type decoded.
     */
    @Headers(HEADER_ACCEPT_JSON)
    @POST("right")
    fun getCompiledRights(
        @Body genericParam: RequestParamsV4<CompiledRightsV4Params>
    ): Single<NetworkResponseV4<List<TitleV4Response>>>

    @Headers(HEADER_ACCEPT_JSON)
    @POST("right")
    fun getRights(
        @Body genericParam: RequestParamsV4<RightsV4Params>
    ): Single<NetworkResponseV4<List<RightsV4Response>>>
}
