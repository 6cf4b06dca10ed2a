package com.evdarix.lib.mlkc.dependencies.repository

import io.reactivex.Completable
import io.reactivex.Single

/**
 * Repository interface with additional methods used for managing the login.
 */
interface ILoginRepository {

    /**
     * Checks if there is a current member and it's valid.
     *
     * @return [Single] with a [Boolean] which indicates if the connection is valid or not.
     */
    fun isMemberConnectionValid(): Single<Boolean>

    /**
     * Disconnects the current user.
     *
     * @return The [Completable] object representing this operation.
     */
    fun logout(): Completable

    /**
     * Observes the automatic logout.
     *
     * @return A [Completable] completing on automatic logout.
     */
    fun observeOnAutoLogout(): Completable
}
