/*
 * Declares typed preference storage addressed by a fixed key set. Values are read once as a
 * Single, continuously as an Observable, or synchronously, and are written through save overloads.
 * The overload, and so the stored type, is chosen at compile time by the type of the default or
 * value argument.
 */
package com.evdarix.lib.mlkc.dependencies.managers

import io.reactivex.Observable
import io.reactivex.Single

interface PreferencesManager {
    /**
     * Keys cover ad, analytics and crash-report consent, cookie-policy state, and the list of GDPR
     * SDKs.
     */
    enum class KEY {
        ADS_ENABLED,
        ANALYTICS_ENABLED,
        CRASH_REPORT_ENABLED,
        EXEMPTED_COOKIES_ENABLED,
        DID_SHOW_COOKIES_POLICY,
        LAST_TIME_CHANGED_COOKIES,
        LIST_OF_GDPR_SDKS
    }

    /**
     * Not every type has every access mode. Float has no get, Int has no observe, and Set has no
     * getSync, though all six types can be saved.
     */
    fun get(key: KEY, defaultValue: Boolean): Single<Boolean>
    fun get(key: KEY, defaultValue: Int): Single<Int>
    fun get(key: KEY, defaultValue: Long): Single<Long>
    fun get(key: KEY, defaultValue: String): Single<String>
    fun get(key: KEY, defaultValue: Set<String>): Single<Set<String>>

    /**
     * Unlike get, these return an Observable, which can emit more than once.
     */
    fun observe(key: KEY, defaultValue: Boolean): Observable<Boolean>
    fun observe(key: KEY, defaultValue: Float): Observable<Float>
    fun observe(key: KEY, defaultValue: Long): Observable<Long>
    fun observe(key: KEY, defaultValue: String): Observable<String>
    fun observe(key: KEY, defaultValue: Set<String>): Observable<Set<String>>

    fun getSync(key: KEY, defaultValue: Boolean): Boolean
    fun getSync(key: KEY, defaultValue: Float): Float
    fun getSync(key: KEY, defaultValue: Int): Int
    fun getSync(key: KEY, defaultValue: Long): Long
    /**
     * The default is nullable here, so the result can be null. This is the only getSync overload
     * with a nullable result.
     */
    fun getSync(key: KEY, defaultValue: String?): String?

    fun save(key: KEY, value: Boolean)
    fun save(key: KEY, value: Float)
    fun save(key: KEY, value: Int)
    fun save(key: KEY, value: Long)
    /**
     * Accepts null, matching the nullable String read by getSync.
     */
    fun save(key: KEY, value: String?)
    fun save(key: KEY, value: Set<String>)
}
