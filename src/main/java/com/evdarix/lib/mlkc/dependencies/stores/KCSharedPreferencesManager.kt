/*
 * Stores typed values in the app's default SharedPreferences, keyed by each
 * PreferencesManager.KEY's toString(). Three access styles share that one file: get wraps an
 * immediate read in a Single, getSync returns it directly, and observe uses RxSharedPreferences to
 * emit the current value and then each later change. save writes through an editor with apply(),
 * which updates memory at once and writes to disk in the background. A read right after a save
 * therefore sees the new value, but a crash immediately afterwards can lose it.
 */
package com.evdarix.lib.mlkc.dependencies.stores

import android.content.Context
import androidx.preference.PreferenceManager
import com.f2prateek.rx.preferences2.RxSharedPreferences
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager
import io.reactivex.Observable
import io.reactivex.Single

/**
 * The Context is used only to reach the default preferences. sharedPreferences and rxPreferences
 * wrap the same file, so saves made here reach observers.
 */
internal class KCSharedPreferencesManager(val ctx: Context) : PreferencesManager {
    private val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
    private val rxPreferences = RxSharedPreferences.create(sharedPreferences)

    /**
     * The read happens when get is called, not on subscribe: Single.just holds that value, so
     * subscribing again later replays the old value instead of reading again.
     */
    override fun get(key: PreferencesManager.KEY, defaultValue: String): Single<String> {
        val value = sharedPreferences.getString(key.toString(), defaultValue)
        return Single.just(value)
    }

    override fun observe(key: PreferencesManager.KEY, defaultValue: String): Observable<String> {
        val preference = rxPreferences.getString(key.toString(), defaultValue)
        return preference.asObservable()
    }

    /**
     * The default is nullable here, so this returns null when the key is absent and the default
     * passed is null.
     */
    override fun getSync(key: PreferencesManager.KEY, defaultValue: String?): String? {
        return sharedPreferences.getString(key.toString(), defaultValue)
    }

    /**
     * A null value removes the key, as SharedPreferences does for a null string, so later reads
     * return the caller's default.
     */
    override fun save(key: PreferencesManager.KEY, value: String?) {
        val editor = sharedPreferences.edit()
        editor.putString(key.toString(), value)
        editor.apply()
    }

    /**
     * Reading a key that was saved under a different type throws ClassCastException, so each key
     * must keep one type across save, get and observe.
     */
    override fun get(key: PreferencesManager.KEY, defaultValue: Int): Single<Int> {
        val value = sharedPreferences.getInt(key.toString(), defaultValue)
        return Single.just(value)
    }

    override fun observe(key: PreferencesManager.KEY, defaultValue: Long): Observable<Long> {
        val preference = rxPreferences.getLong(key.toString(), defaultValue)
        return preference.asObservable()
    }

    override fun getSync(key: PreferencesManager.KEY, defaultValue: Int): Int {
        return sharedPreferences.getInt(key.toString(), defaultValue)
    }

    override fun save(key: PreferencesManager.KEY, value: Int) {
        val editor = sharedPreferences.edit()
        editor.putInt(key.toString(), value)
        editor.apply()
    }

    override fun get(key: PreferencesManager.KEY, defaultValue: Boolean): Single<Boolean> {
        val value = sharedPreferences.getBoolean(key.toString(), defaultValue)
        return Single.just(value)
    }

    override fun observe(key: PreferencesManager.KEY, defaultValue: Boolean): Observable<Boolean> {
        val preference = rxPreferences.getBoolean(key.toString(), defaultValue)
        return preference.asObservable()
    }

    override fun getSync(key: PreferencesManager.KEY, defaultValue: Boolean): Boolean {
        return sharedPreferences.getBoolean(key.toString(), defaultValue)
    }

    override fun save(key: PreferencesManager.KEY, value: Boolean) {
        val editor = sharedPreferences.edit()
        editor.putBoolean(key.toString(), value)
        editor.apply()
    }

    /**
     * This is not an override, so it can be reached only through this class type and not through
     * PreferencesManager.
     */
    fun get(key: PreferencesManager.KEY, defaultValue: Float): Single<Float> {
        val value = sharedPreferences.getFloat(key.toString(), defaultValue)
        return Single.just(value)
    }

    override fun observe(key: PreferencesManager.KEY, defaultValue: Float): Observable<Float> {
        val preference = rxPreferences.getFloat(key.toString(), defaultValue)
        return preference.asObservable()
    }

    override fun getSync(key: PreferencesManager.KEY, defaultValue: Float): Float {
        return sharedPreferences.getFloat(key.toString(), defaultValue)
    }

    override fun save(key: PreferencesManager.KEY, value: Float) {
        val editor = sharedPreferences.edit()
        editor.putFloat(key.toString(), value)
        editor.apply()
    }

    override fun get(key: PreferencesManager.KEY, defaultValue: Long): Single<Long> {
        val value = sharedPreferences.getLong(key.toString(), defaultValue)
        return Single.just(value)
    }

    /**
     * Observes a string set, emitting the default set while the key is absent.
     */
    override fun observe(key: PreferencesManager.KEY, defaultValue: Set<String>): Observable<Set<String>> {
        val preference = rxPreferences.getStringSet(key.toString(), defaultValue)
        return preference.asObservable()
    }

    override fun getSync(key: PreferencesManager.KEY, defaultValue: Long): Long {
        return sharedPreferences.getLong(key.toString(), defaultValue)
    }

    override fun save(key: PreferencesManager.KEY, value: Long) {
        val editor = sharedPreferences.edit()
        editor.putLong(key.toString(), value)
        editor.apply()
    }

    override fun get(key: PreferencesManager.KEY, defaultValue: Set<String>): Single<Set<String>> {
        // Callers must not modify the returned set, because it is the instance SharedPreferences
        // keeps internally.
        val value = sharedPreferences.getStringSet(key.toString(), defaultValue)
        return Single.just(value)
    }

    override fun save(key: PreferencesManager.KEY, value: Set<String>) {
        val editor = sharedPreferences.edit()
        editor.putStringSet(key.toString(), value)
        editor.apply()
    }
}
