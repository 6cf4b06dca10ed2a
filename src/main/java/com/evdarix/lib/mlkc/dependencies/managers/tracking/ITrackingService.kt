package com.evdarix.lib.mlkc.dependencies.managers.tracking

import android.app.Activity
import android.app.Application
import android.content.Intent
import com.evdarix.lib.mlkc.model.consents.ConsentsType

/**
 * Must be implemented by every service used to track events.
 * The corresponding service must be added to the [ITrackingManager] in order to be handled.
 */
interface ITrackingService {

    // ----------------------------------------------------------------------
    // region Lifecycle
    // ----------------------------------------------------------------------

    /**
     * Initializes the service with the given [application].
     *
     * @param application Current [Application] instance.
     */
    fun init(application: Application)

    // endregion


    // ----------------------------------------------------------------------
    // region Track
    // ----------------------------------------------------------------------

    /**
     * Called when an event has been triggered.
     *
     * @param event The triggered event.
     */
    fun onTrackEvent(event: Any)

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
     */
    fun onCreate(activity: Activity)
    /**
     * Lifecycle callbacks mirror the Activity ones and are forwarded by the manager in the order
     * the services were added.
     */
    fun onDestroy(activity: Activity)
    fun onStart(activity: Activity)
    /**
     * After this call the default manager stops delivering onTrackEvent until the next onStart.
     */
    fun onStop(activity: Activity)
    fun onResume(activity: Activity)
    fun onPause(activity: Activity)

    /**
     * Called when the [Activity] receives a new [Intent].
     *
     * Derived class can implement this method and from it, get any additional data from the given
     * [intent].
     *
     * @param activity Current [Activity] instance.
     * @param intent The [Intent] to use.
     */
    fun onNewIntent(activity: Activity, intent: Intent)

    // endregion
}
