/*
 * Fans each lifecycle, consent and tracking call out to every registered service, in the order the
 * services were added. onCreate stores the activity's event stream, onStart subscribes to it and
 * hands each emitted event to every service's onTrackEvent, and onStop drops that subscription, so
 * events reach services only between start and stop. Errors and completion of the stream are only
 * logged. The service list and the stored stream are the state shared across these calls.
 */
package com.evdarix.lib.mlkc.dependencies.managers.tracking

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import com.evdarix.lib.mlkc.model.consents.ConsentsType
import com.evdarix.lib.mlkc.utilities.logger.Log
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

/**
 * Default [ITrackingManager] which forwards lifecycle, consent and tracking events to every
 * added [ITrackingService].
 */
open class KCTrackingManager constructor(
        val applicationContext: Context) : ITrackingManager {

    // ----------------------------------------------------------------------
    // region Data
    // ----------------------------------------------------------------------

    private val tag: String                             = KCTrackingManager::class.java.simpleName
    /**
     * Holds the subscription made in onStart so onStop can drop it; clear leaves the container
     * reusable for the next start.
     */
    private val disposables: CompositeDisposable        = CompositeDisposable()
    private val services:    MutableList<ITrackingService> = arrayListOf()
    /**
     * Set only in onCreate and read in onStart, so onCreate must run first or the lateinit read
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mEventObservable: Observable<Any>

    // endregion


    // ----------------------------------------------------------------------
    // region Private
    // ----------------------------------------------------------------------

    private fun dispatchEvent(event: Any) {
        // The list is read at each event, so a service added after subscribing still gets later
        // events.
        services.forEach {
            it.onTrackEvent(event)
        }
    }

    private fun logEventError(e: Throwable) {
        Log.d(tag, "tracking events: error: ${e.message}")
    }

    private fun logEventCompleted() {
        Log.d(tag, "tracking events: completed")
    }

    // endregion


    // ----------------------------------------------------------------------
    // region Service
    // ----------------------------------------------------------------------

    override fun addService(trackingService: ITrackingService) {
        services.add(trackingService)
    }

    override fun removeService(trackingService: ITrackingService) {
        // indexOf returns -1 for an absent service, which fails the range check and leaves the
        // list unchanged; a service added twice loses only its first entry.
        val index: Int = services.indexOf(trackingService)
        if (index in 0 until services.size) {
            services.removeAt(index)
        }
    }

    override fun getServices(): List<ITrackingService> {
        return services
    }

    // endregion


    // ----------------------------------------------------------------------
    // region Lifecycle
    // ----------------------------------------------------------------------

    override fun init(application: Application) {
        services.forEach { it.init(application) }
    }

    // endregion


    // ----------------------------------------------------------------------
    // region Consents
    // ----------------------------------------------------------------------

    override fun onConsentsChanged(consentType: ConsentsType, newState: Boolean) {
        // The consent change is forwarded unchanged to every service.
        Log.d(tag, "onConsentsChanged: type: $consentType, state: $newState")
        services.forEach {
            it.onConsentsChanged(
                consentType = consentType,
                newState = newState
            )
        }
    }

    // endregion


    // ----------------------------------------------------------------------
    // region Activity - Lifecycle
    // ----------------------------------------------------------------------

    override fun onCreate(activity: Activity, eventObservable: Observable<Any>) {
        this.mEventObservable = eventObservable
        services.forEach { it.onCreate(activity) }
    }

    override fun onDestroy(activity: Activity) {
        services.forEach { it.onDestroy(activity) }
    }

    override fun onStart(activity: Activity) {
        services.forEach { it.onStart(activity) }

        // An error or completion ends this subscription and is only logged, so no further events
        // are dispatched until a later onStart subscribes again.
        disposables.add(
                mEventObservable
                        .subscribe(
                                { dispatchEvent(it) },
                                { logEventError(it) },
                                { logEventCompleted() }
                        )
        )
    }

    override fun onStop(activity: Activity) {
        services.forEach { it.onStop(activity) }
        // Services see onStop first; after clear no events reach them until the next onStart.
        disposables.clear()
    }

    override fun onResume(activity: Activity) {
        services.forEach { it.onResume(activity) }
    }

    override fun onPause(activity: Activity) {
        services.forEach { it.onPause(activity) }
    }

    override fun onNewIntent(activity: Activity, intent: Intent) {
        services.forEach { it.onNewIntent(activity, intent) }
    }

    // endregion
}
