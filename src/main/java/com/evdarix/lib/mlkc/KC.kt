/*
 * Every construction runs the parameter's setUp on the shared context, so two KCs run their
 * set-ups one after the other on the same context. The companion keeps that context until a
 * different application context asks for one.
 */
package com.evdarix.lib.mlkc

import android.content.Context

import app.kc.setup.params.KCParameter
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.context.KCContextSettings

/**
 * Entry point of the kiosk core. Every KC of the application shares the one KCContext; the
 * parameter sets it up.
 */
class KC(androidContext: Context, parameter: KCParameter) {

    private val kcContext: KCContext = sharedContext(androidContext)

    init {
        parameter.setUp(kcContext)
    }

    fun context(): KCContext = kcContext

    fun settings(): KCContextSettings = kcContext.settings

    companion object {
        private var current: KCContext? = null

        @Synchronized
        private fun sharedContext(androidContext: Context): KCContext {
            val applicationContext = androidContext.applicationContext
            // Compared by identity. An activity and its application resolve to the same
            // application context, so both get the same KCContext.
            current?.let { if (it.androidContext === applicationContext) return it }
            return KCContext(applicationContext).also { current = it }
        }
    }
}
