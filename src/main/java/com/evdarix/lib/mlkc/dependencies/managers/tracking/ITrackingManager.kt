package com.evdarix.lib.mlkc.dependencies.managers.tracking

import android.app.Activity
import android.app.Application
import android.content.Intent
import com.evdarix.lib.mlkc.model.consents.ConsentsType
import io.reactivex.Observable

/**
 * Manages and dispatches every tracking event to corresponding [ITrackingService]
 * implementations.
 *
 * The corresponding lifecycle events SHOULD be sent to this object, which forwards them
 * to every service.
 */
interface ITrackingManager {

    // ----------------------------------------------------------------------
    // region Service
    // ----------------------------------------------------------------------

    /**
     * Adds the given [trackingService] to the list of services to receive any tracking events.
     *
     * @param trackingService The service to add.
     */
    fun addService(trackingService: ITrackingService)

    /**
     * Removes the given [trackingService] from the list of services to receive any tracking events.
     *
     * @param trackingService The service to remove.
     */
    fun removeService(trackingService: ITrackingService)

    /**
     * Gets the list of services.
     *
     * @return The currently added services.
     */
    fun getServices(): List<ITrackingService>

    // endregion


    // ----------------------------------------------------------------------
    // region Lifecycle
    // ----------------------------------------------------------------------

    /**
     * Initializes every service with the given [application].
     *
     * @param application Current [Application] instance.
     */
    fun init(application: Application)

    // endregion


    // ----------------------------------------------------------------------
    // region Consents
    // ----------------------------------------------------------------------

    /**
     * Called when a consent changed.
     *
     * @param consentType The consent changed.
     * @param newState State of the consent.
     */
    fun onConsentsChanged(consentType: ConsentsType, newState: Boolean)

    // endregion


    // ----------------------------------------------------------------------
    // region Activity - Lifecycle
    // ----------------------------------------------------------------------

    /**
     * Called from the corresponding [Activity]. Corresponding lifecycle methods should be notified
     * for every implementation of [ITrackingService] which may need to perform operations early on.
     *
     * @param activity Current [Activity] instance.
     * @param eventObservable The tracking events to dispatch to the services.
     */
    fun onCreate(activity: Activity, eventObservable: Observable<Any>)
    /**
     * Each lifecycle method below is expected to be called from the matching Activity callback,
     * with the same activity instance that was passed to onCreate.
     */
    fun onDestroy(activity: Activity)
    fun onStart(activity: Activity)
    /**
     * Pairs with onStart: the default manager subscribes to the event stream on start and drops
     * that subscription on stop, so only started activities receive tracking events.
     */
    fun onStop(activity: Activity)
    fun onResume(activity: Activity)
    fun onPause(activity: Activity)

    /**
     * Called when the [Activity] receives a new [Intent].
     *
     * @param activity Current [Activity] instance.
     * @param intent The [Intent] to use.
     */
    fun onNewIntent(activity: Activity, intent: Intent)

    // endregion
}
