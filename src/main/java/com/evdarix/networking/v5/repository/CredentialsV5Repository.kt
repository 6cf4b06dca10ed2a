/*
 * Obtains, stores and refreshes OAuth tokens for the device and for a signed-in member, and builds
 * the login and logout URLs. getDeviceToken and getMemberToken both go through getAccessToken,
 * which takes the stored credentials if there are any and otherwise falls back to a refresh
 * observable that fetches, saves and emits a new access token. Member login takes three steps in
 * order: generateState stores a random state, getLoginUrl sends that state, and
 * getCredentialsFromUri uses it up and checks the redirect against it. A refresh that fails with
 * HTTP 400 pushes true to logoutObserver.
 */
package com.evdarix.networking.v5.repository

import android.net.Uri

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.dependencies.managers.device.IDateManager
import com.evdarix.networking.IApiConfiguration
import com.evdarix.networking.v5.api.service.AuthService
import com.evdarix.networking.v5.model.dao.auth.TokenCredentials
import com.evdarix.networking.v5.model.dto.auth.AuthDeviceRequest
import com.evdarix.networking.v5.model.dto.auth.AuthMemberRequest
import com.evdarix.networking.v5.model.dto.auth.AuthTokenRequest
import com.evdarix.networking.v5.model.dto.user.UserSsoLogoutRequest
import com.evdarix.networking.v5.model.error.InvalidStateError
import com.evdarix.networking.v5.model.error.NoStateError
import com.evdarix.networking.v5.store.ICredentialsStore

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observer
import io.reactivex.Single

import java.security.InvalidParameterException
import java.util.Date
import java.util.UUID

import retrofit2.HttpException

class CredentialsV5Repository(val apiConfiguration : IApiConfiguration,
                              private val authService : AuthService,
                              private val credentialsStore : ICredentialsStore,
                              val dateManager: IDateManager,
                              val logoutObserver: Observer<Boolean>,
                              val kcContext: KCContext): ICredentialsRepository {

    /**
     * Holds the value from generateState until getCredentialsFromUri reads and clears it, so each
     * state can be matched only once.
     */
    var temporaryState: String? = null

    override fun deleteCredentialsForMember(): Completable =
            credentialsStore.deleteCredentialsForMember()


    /**
     * The !! reads run as soon as this is called, not on subscription, so getDeviceToken fails
     * right away when configuration is missing, even if a token is already stored.
     */
    override fun fetchDeviceToken(): Maybe<String> {
        val clientId = apiConfiguration.clientId!!
        val clientSecret = apiConfiguration.clientSecret!!
        val databaseMid = apiConfiguration.deviceDatabaseMid!!
        // A null device id from settings is sent as an empty string.
        val deviceId: String = kcContext.getSettings().getDeviceId(kcContext) ?: ""

        val authDeviceRequest = AuthDeviceRequest(clientId, clientSecret, deviceId, databaseMid)
        return authService.loginForDevice(authDeviceRequest)
                .flatMapMaybe { authResponse ->
                    val credentials = toTokenCredentials(
                            authResponse.accessToken,
                            authResponse.refreshToken!!,
                            authResponse.expiresIn
                    )
                    // The access token is emitted only after the save completes, so a failed save
                    // becomes an error and no token is returned.
                    credentialsStore.saveTokenCredentialsForDevice(credentials)
                            .andThen(
                                    Maybe.just(credentials.accessToken)
                            )
                }
    }


    override fun generateState(): String {
        temporaryState = UUID.randomUUID().toString()
        return temporaryState!!
    }


    /**
     * When the stored Maybe completes empty, or the flatMap branch gives Maybe.empty(),
     * switchIfEmpty subscribes refreshObs. Whichever path runs, the result is a single access
     * token, an error, or empty if refreshObs is empty too.
     */
    fun getAccessToken(tokenCredentialsObs: Maybe<TokenCredentials>, refreshObs: Maybe<String>): Maybe<String> =
            tokenCredentialsObs
                    .flatMap {
                        // A stored non-empty access token is returned without checking expiredAt.
                        when {
                            // Access token still valid
                            it.accessToken.isNotEmpty() ->
                                Maybe.just(it.accessToken)

                            // Can't refresh the token
                            dateManager.isAfterCurrentDate(it.expiredAt) ->
                                Maybe.empty()

                            // Expired token: refresh
                            else ->
                                refreshObs
                        }
                    }
                    // No token in store, it has to be fetched
                    .switchIfEmpty(refreshObs)


    /**
     * The Single fails with NoStateError when generateState was not called first, and with
     * NullPointerException when uri is null.
     */
    override fun getCredentialsFromUri(uri: Uri?): Single<TokenCredentials> =
            Single.create {

                val stateAsked: String? = temporaryState
                // The state is cleared before any check, so a second callback after a failure also
                // gets NoStateError.
                temporaryState = null
                when {
                    stateAsked == null ->
                        it.onError(NoStateError())

                    uri == null ->
                        it.onError(NullPointerException())

                    else -> {
                        // Move the parameters from the fragment to the query part to read them easily
                        val tokenUri = Uri.parse(uri.scheme + "://" + uri.host + "?" + uri.fragment)
                        val accessToken = tokenUri.getQueryParameter("access_token")
                        val refreshToken = tokenUri.getQueryParameter("refresh_token")
                        // A non-numeric value throws NumberFormatException, and Single.create
                        // delivers it as an error.
                        val expiresIn = tokenUri.getQueryParameter("expires_in")?.toLong()
                        val returnState = tokenUri.getQueryParameter("state")

                        when {
                            // Missing parameters are checked before the state, so a redirect with
                            // no tokens reports InvalidParameterException even when its state is
                            // also wrong.
                            accessToken.isNullOrEmpty() || refreshToken.isNullOrEmpty() || expiresIn == null -> {
                                it.onError(InvalidParameterException())
                            }

                            // A missing state returns null, which never equals the non-null stored
                            // state, so it gives InvalidStateError.
                            returnState != stateAsked -> {
                                it.onError(InvalidStateError())
                            }

                            else -> {
                                it.onSuccess(
                                    toTokenCredentials(accessToken, refreshToken, expiresIn)
                                )
                            }
                        }
                    }
                }
            }

    override fun getDeviceToken(): Maybe<String> {

        val tokenCredentialsObs = credentialsStore.getTokenCredentialsForDevice()
        val refreshObs = fetchDeviceToken()
        return getAccessToken(tokenCredentialsObs, refreshObs)
    }

    /**
     * forState should be the value from generateState, because getCredentialsFromUri compares the
     * redirect against temporaryState and not against this argument.
     */
    override fun getLoginUrl(forState : String): Single<String> =
            authService.loginForUser(
                    AuthMemberRequest(
                            apiConfiguration.clientId!!,
                            apiConfiguration.memberDatabaseMid!!,
                            forState,
                            "${apiConfiguration.v5AuthRedirectUri()}/login"
                    ))
                    .map {
                        it.url
                    }


    /**
     * When no member token is available, flatMapSingle on the empty Maybe fails with
     * NoSuchElementException.
     */
    override fun getLogoutUrl(): Single<String> =
            getMemberToken().flatMapSingle {
                authService.logoutSso("Bearer $it", UserSsoLogoutRequest("${apiConfiguration.v5AuthRedirectUri()}/logout"))
                        .map {
                            it.url
                        }
            }

    override fun getMemberToken(): Maybe<String> {
        val tokenCredentialsObs = credentialsStore.getTokenCredentialsForMember()
        val refreshObs = refreshMemberToken()
        return getAccessToken(tokenCredentialsObs, refreshObs)
    }

    fun isLogoutError(error: Throwable): Boolean =
            (error is HttpException && error.code() == 400)

    /**
     * With no member token this completes without calling the logout endpoint.
     */
    override fun logoutFromApi(): Completable {
        return getMemberToken().flatMapCompletable {
            authService.logout("Bearer $it")
        }
    }

    /**
     * Completes empty when no member credentials are stored, since there is no refresh token to
     * send.
     */
    override fun refreshMemberToken(): Maybe<String> =
            credentialsStore.getTokenCredentialsForMember().flatMap { oldTokenCredentials ->
                val authTokenRequest = AuthTokenRequest(
                        apiConfiguration.clientId!!,
                        oldTokenCredentials.refreshToken
                )
                authService.refreshToken(authTokenRequest).toMaybe().flatMap { authTokenResponse ->
                    val newCredentials = toTokenCredentials(
                            authTokenResponse.accessToken,
                            authTokenResponse.refreshToken
                                    ?: oldTokenCredentials.refreshToken,
                            authTokenResponse.expiresIn
                    )
                    saveCredentialsForMember(newCredentials)
                            .andThen(
                                    Maybe.just(newCredentials.accessToken)
                            )
                }
            }.doOnError {
                if (isLogoutError(it)) {
                    logoutObserver.onNext(true)
                }
            }


    override fun saveCredentialsForMember(tokenCredentials: TokenCredentials): Completable =
            credentialsStore.saveTokenCredentialsForMember(tokenCredentials)


    private fun toTokenCredentials(accessToken: String, refreshToken: String, expireIn: Long): TokenCredentials {
        // The expiry date is the current date moved forward by expireIn, as computed by
        // dateManager.
        val expirateAt: Date = dateManager.addDeltaToCurrentDate(expireIn)
        return TokenCredentials(accessToken, refreshToken, expirateAt)
    }
}
