/*
 * Builds V4 request parameters for authentication and rights lookups, sends them through
 * APIV4RestClient, and turns each response into its payload or an error. Every request carries
 * auth fields from the configuration and a fresh UUID request id. The rights calls also carry the
 * device id and, when one exists, the main authenticated member. The same singleton relays
 * operation status and errors to the registered listeners by posting to the main thread from
 * inside a Completable.
 */
package com.evdarix.dependencyinjection.repository.remoteV4

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.operations.base.KCOperation
import com.evdarix.lib.mlkc.operations.base.KcOperationStatus
import com.evdarix.networking.v4.api.client.APIV4RestClient
import com.evdarix.networking.v4.configuration.IApiV4Configuration
import com.evdarix.networking.v4.model.dto.auth.AuthV4Params
import com.evdarix.networking.v4.model.dto.auth.AuthenticateMemberV4Params
import com.evdarix.networking.v4.model.dto.base.NetworkResponseV4
import com.evdarix.networking.v4.model.dto.base.RequestParamsV4
import com.evdarix.networking.v4.model.dto.member.MemberSyncV4Params
import com.evdarix.networking.v4.model.dto.member.MemberV4Params
import com.evdarix.networking.v4.model.dto.rights.CompiledRightsV4Params
import com.evdarix.networking.v4.model.dto.rights.RightsV4Params
import io.reactivex.Completable
import io.reactivex.Single
import java.util.UUID

/**
 * A repository which takes care of sending events and errors to the app layer
 */
internal object RemoteV4Repository : IRemoteV4Repository, IEventsRepository {

    // api request listener
    val listeners = ArrayList<APIRequestListener>()

    /**
     * Api request listener
     */
    interface APIRequestListener {
        // Runs on the main thread. networkResponse is null for notifications from emitEvent and
        // emitError, and throwable is set only by emitError.
        fun onRequestChangeListener(operation: KCOperation,
                                    operationStatus: KcOperationStatus,
                                    networkResponse: NetworkResponseV4<*>?,
                                    throwable: Throwable?)
    }

    /**
     * All parameters, the request id included, are built when this method is called, not when the
     * returned Single is subscribed. The mapped Single fails if the response has an error or no
     * result.
     */
    override fun authenticateMember(apiConfiguration: IApiV4Configuration,
                                    login: String,
                                    password: String?,
                                    kcContext: KCContext) =
        RequestParamsV4(
            method = "authenticate",
            mRequestID = newRequestId(),
            requestParams = AuthenticateMemberV4Params(
                auth = buildAuthParams(apiConfiguration),
                pointOfSale = apiConfiguration.kioskPointOfSaleMid,
                databaseMid = apiConfiguration.memberDatabaseMid ?: "",
                memberSyncParams = MemberSyncV4Params(
                    params = MemberSyncV4Params.Params(
                        login = login,
                        password = password
                    )
                )
            )
        ).let { params ->
            APIV4RestClient.authenticateMember(params).map { getResultOrThrowError(it) }
        }

    /**
     * Reads the main authenticated member at call time. With no such member, the member list sent
     * is empty, leaving only auth, point of sale and device id.
     */
    override fun getCompiledRights(apiConfiguration: IApiV4Configuration, kcContext: KCContext) =
        RequestParamsV4(
            mRequestID = newRequestId(),
            requestParams = CompiledRightsV4Params(
                auth = buildAuthParams(apiConfiguration),
                pointOfSale = apiConfiguration.kioskPointOfSaleMid,
                deviceId = kcContext.settings.getDeviceId(kcContext),
                memberParams = buildMemberParams(KCMember.getMainAuthenticatedMember(), kcContext.androidContext)
            )
        ).let { params ->
            APIV4RestClient.getCompiledRights(params).map { getResultOrThrowError(it) }
        }

    /**
     * Has the same parameter shape as getCompiledRights, wrapped in RightsV4Params and sent
     * through APIV4RestClient.getRights.
     */
    override fun getUserRights(apiConfiguration: IApiV4Configuration, kcContext: KCContext) =
        RequestParamsV4(
            mRequestID = newRequestId(),
            requestParams = RightsV4Params(
                auth = buildAuthParams(apiConfiguration),
                pointOfSale = apiConfiguration.kioskPointOfSaleMid,
                deviceId = kcContext.settings.getDeviceId(kcContext),
                memberParams = buildMemberParams(KCMember.getMainAuthenticatedMember(), kcContext.androidContext)
            )
        ).let { params ->
            APIV4RestClient.getRights(params).map { getResultOrThrowError(it) }
        }

    /**
     * Reports the failure with status FAILED and the throwable, and with no network response.
     */
    override fun emitError(operation: KCOperation, throwable: Throwable): Completable =
        notifyListenersCompletable(operation, KcOperationStatus.FAILED, throwable = throwable)

    /**
     * Nothing is posted until the Completable is subscribed, and each subscription posts one more
     * notification.
     */
    override fun emitEvent(operation: KCOperation, status: KcOperationStatus) =
        notifyListenersCompletable(operation, status)

    /**
     * Shared by every request builder, with both values taken from the configuration's kiosk
     * fields.
     */
    fun buildAuthParams(buildConfiguration: IApiV4Configuration) =
        AuthV4Params(basicAuth = buildConfiguration.kioskBasicAuth, business = buildConfiguration.kioskBusinessMid)

    /**
     * Returns an empty list for a null member, otherwise a list with one entry.
     */
    fun buildMemberParams(member: KCMember?, context: Context): ArrayList<MemberV4Params> = ArrayList<MemberV4Params>().also {
        // The stored password is decrypted with the Android context before it is placed next to
        // the login.
        member?.let { member ->
            it.add(
                MemberV4Params(
                    mid = member.mid,
                    memberSync = MemberSyncV4Params(
                        params = MemberSyncV4Params.Params(
                            login = member.login,
                            password = member.decryptPassword(context)
                        )
                    )
                )
            )
        }
    }

    /**
     * A random UUID, so each built request gets its own id.
     */
    fun newRequestId() = UUID.randomUUID().toString()

    /**
     * An error on the response wins over any result, so a response carrying both throws the error.
     * Inside map, the throw becomes the Single's error.
     */
    fun <T> getResultOrThrowError(response: NetworkResponseV4<T>): T = response.error?.let {
        throw it
    } ?: let {
        // A missing result and a result whose value is null both fail with "no result found".
        response.result?.value ?: throw Throwable("no result found")
    }

    /**
     * Returns right after posting, so listeners run later on the main looper and never inside the
     * caller.
     */
    fun notifyListeners(operation: KCOperation,
                        status: KcOperationStatus,
                        networkResponse: NetworkResponseV4<*>? = null,
                        throwable: Throwable? = null) {
        // listeners are notified on the main thread
        Handler(Looper.getMainLooper()).post {
            listeners.forEach {
                it.onRequestChangeListener(operation, status, networkResponse, throwable)
            }
        }
    }

    fun notifyListenersCompletable(operation: KCOperation,
                                   status: KcOperationStatus,
                                   networkResponse: NetworkResponseV4<*>? = null,
                                   throwable: Throwable? = null): Completable = Completable.create {
        notifyListeners(operation, status, networkResponse, throwable)
        // Completes as soon as the notification is posted, so downstream work does not wait for
        // the listeners to run.
        it.onComplete()
    }

}
