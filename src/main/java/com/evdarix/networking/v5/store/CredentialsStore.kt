/*
 * Persists member and device token credentials as JSON strings in SharedPreferences under one key
 * per kind, returning Maybe for reads and Completable for writes and deletes. The public per-kind
 * methods all delegate to the key-taking helpers, so both kinds share one encoding. Writes and
 * deletes use commit, which blocks the subscribing thread until the disk write finishes.
 */
package com.evdarix.networking.v5.store

import android.annotation.SuppressLint
import android.content.SharedPreferences
import com.google.gson.Gson
import com.evdarix.networking.v5.model.dao.auth.TokenCredentials
import io.reactivex.Completable
import io.reactivex.Maybe
import java.util.UUID

class CredentialsStore(
    val gson: Gson,
    val sharedPreferences: SharedPreferences
) : ICredentialsStore {

    val KEY_USER_TOKEN_CREDENTIALS = "user:credentials"
    val KEY_DEVICE_TOKEN_CREDENTIALS = "device:credentials"

    override fun getTokenCredentialsForMember(): Maybe<TokenCredentials> =
        getTokenCredentials(KEY_USER_TOKEN_CREDENTIALS)

    override fun getTokenCredentialsForDevice(): Maybe<TokenCredentials> =
        getTokenCredentials(KEY_DEVICE_TOKEN_CREDENTIALS)

    fun getTokenCredentials(key: String): Maybe<TokenCredentials> {
        val encodedCredentials = sharedPreferences.getString(key, "")

        // A missing key and a stored empty string both give an empty Maybe.
        return if (encodedCredentials.isNullOrEmpty()) {
            Maybe.empty()
        } else {
            // Gson parses when this method is called, not on subscribe, so malformed JSON throws
            // to the caller instead of being emitted as an error.
            Maybe.just(gson.fromJson(encodedCredentials, TokenCredentials::class.java))
        }
    }

    override fun saveTokenCredentialsForMember(tokenCredentials: TokenCredentials): Completable =
        saveTokenCredentials(KEY_USER_TOKEN_CREDENTIALS, tokenCredentials)

    override fun saveTokenCredentialsForDevice(tokenCredentials: TokenCredentials): Completable =
        saveTokenCredentials(KEY_DEVICE_TOKEN_CREDENTIALS, tokenCredentials)

    @SuppressLint("ApplySharedPref")
    fun saveTokenCredentials(key: String, tokenCredentials: TokenCredentials): Completable =
        Completable.create { emitter ->
            sharedPreferences.edit()
                .putString(key, gson.toJson(tokenCredentials))
                .commit()

            // Completion is signalled only after commit has returned.
            emitter.onComplete()
        }

    override fun deleteCredentialsForDevice(): Completable =
        deleteCredentials(KEY_DEVICE_TOKEN_CREDENTIALS)

    override fun deleteCredentialsForMember(): Completable =
        deleteCredentials(KEY_USER_TOKEN_CREDENTIALS)

    @SuppressLint("ApplySharedPref")
    fun deleteCredentials(key: String): Completable =
        Completable.create { emitter ->
            sharedPreferences.edit()
                .remove(key)
                .commit()

            emitter.onComplete()
        }

    /**
     * Each call gives a new random UUID string and stores nothing.
     */
    override fun getTemporaryUUID() = UUID.randomUUID().toString()
}
