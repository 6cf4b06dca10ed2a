/*
 * Abstracts storage of token credentials for two holders, the member and the device: reads return
 * Maybe so absence can be empty, and saves and deletes return Completable.
 */
package com.evdarix.networking.v5.store

import com.evdarix.networking.v5.model.dao.auth.TokenCredentials
import io.reactivex.Completable
import io.reactivex.Maybe

interface ICredentialsStore {

    fun getTokenCredentialsForMember(): Maybe<TokenCredentials>

    fun getTokenCredentialsForDevice(): Maybe<TokenCredentials>

    fun saveTokenCredentialsForMember(tokenCredentials: TokenCredentials): Completable

    fun saveTokenCredentialsForDevice(tokenCredentials: TokenCredentials): Completable

    fun deleteCredentialsForDevice(): Completable

    fun deleteCredentialsForMember(): Completable

    fun getTemporaryUUID(): String
}
