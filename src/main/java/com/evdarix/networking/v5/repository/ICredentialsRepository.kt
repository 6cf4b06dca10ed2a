package com.evdarix.networking.v5.repository

import android.net.Uri
import com.evdarix.networking.v5.model.dao.auth.TokenCredentials
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single

/**
 * Repository to manage members credentials
 */
interface ICredentialsRepository {
    /**
     * Get the login url to redirect the member to the authentication page
     */
    fun getLoginUrl(forState: String) : Single<String>

    /**
     * Generate an unique random state to allow login via OAuth process
     */
    fun generateState(): String

    /**
     * Get the logout url in order to logout the member
     */
    fun getLogoutUrl() : Single<String>

    /**
     * Get the credentials created from last member login
     */
    fun getCredentialsFromUri(uri: Uri?): Single<TokenCredentials>

    /**
     * Clear member credentials when the member logout the application
     */
    fun logoutFromApi() : Completable

    /**
     * Get the stored member token
     */
    fun getMemberToken() : Maybe<String>

    /**
     * Refresh member token
     */
    fun refreshMemberToken() : Maybe<String>

    /**
     * Fetch device access token from the store.
     */
    fun getDeviceToken(): Maybe<String>

    /**
     * Fetch a device access token from the api and store it.
     */
    fun fetchDeviceToken(): Maybe<String>

    /**
     * Delete current member credentials
     */
    fun deleteCredentialsForMember(): Completable

    /**
     * Save current member credentials
     */
    fun saveCredentialsForMember(tokenCredentials: TokenCredentials): Completable
}
