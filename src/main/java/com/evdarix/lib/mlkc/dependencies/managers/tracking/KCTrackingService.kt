package com.evdarix.lib.mlkc.dependencies.managers.tracking

import android.app.Activity
import android.app.Application
import android.content.Intent
import com.evdarix.lib.mlkc.model.consents.ConsentsType

/**
 * Base class for implementing a [ITrackingService].
 *
 * All methods do nothing and should be overridden by the derived class if it needs it.
 */
abstract class KCTrackingService : ITrackingService {

    // ----------------------------------------------------------------------
    // region Lifecycle
    // ----------------------------------------------------------------------

    override fun init(application: Application) {}

    /**
     * Default ignores every event; a subclass overrides only the callbacks it needs.
     */
    override fun onTrackEvent(event: Any) {}

    // endregion


    // ----------------------------------------------------------------------
    // region Consents
    // ----------------------------------------------------------------------

    override fun onConsentsChanged(consentType: ConsentsType, newState: Boolean) {}

    // endregion


    // ----------------------------------------------------------------------
    // region Activity - Lifecycle
    // ----------------------------------------------------------------------

    override fun onCreate(activity: Activity) {}

    /**
     * Empty defaults let a subclass react to one lifecycle step without implementing the whole
     * interface.
     */
    override fun onDestroy(activity: Activity) {}

    override fun onStart(activity: Activity) {}

    /**
     * Called before the manager stops event dispatch, so onTrackEvent may still run during this
     * call.
     */
    override fun onStop(activity: Activity) {}

    override fun onResume(activity: Activity) {}

    override fun onPause(activity: Activity) {}

    /**
     * No-op by default; overriding is how a service reads extras from a relaunch intent.
     */
    override fun onNewIntent(activity: Activity, intent: Intent) {}

    // endregion
}
