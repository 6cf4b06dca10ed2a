/*
 * Declares the V4 API calls as Singles that yield the response payload. Each call takes the API
 * configuration and a KCContext, and RemoteV4Repository implements them.
 */
package com.evdarix.dependencyinjection.repository.remoteV4

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.networking.v4.configuration.IApiV4Configuration
import com.evdarix.networking.v4.model.dto.member.AuthenticateMemberResponseV4
import com.evdarix.networking.v4.model.dto.rights.RightsV4Response
import com.evdarix.networking.v4.model.dto.title.TitleV4Response
import io.reactivex.Single

/**
 * A repository which takes care of operations relying on the V4 api
 */
interface IRemoteV4Repository {

    /**
     * Signs a member in by login, with a password that may be null, and emits the authentication
     * response.
     */
    fun authenticateMember(apiConfiguration: IApiV4Configuration,
                           login: String,
                           password: String?,
                           kcContext: KCContext): Single<AuthenticateMemberResponseV4>

    /**
     * Emits the title list returned by the compiled rights request.
     */
    fun getCompiledRights(apiConfiguration: IApiV4Configuration,
                          kcContext: KCContext): Single<List<TitleV4Response>>

    /**
     * Emits the list of rights entries returned by the rights request.
     */
    fun getUserRights(apiConfiguration: IApiV4Configuration,
                      kcContext: KCContext): Single<List<RightsV4Response>>
}
