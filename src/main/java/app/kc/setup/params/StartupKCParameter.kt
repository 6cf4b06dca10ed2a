/*
 * Each call to setUp reruns the application's start-up, and the Realm and listener it keeps belong
 * to the object, so they outlive any single KC. Each call replaces the main Realm's change
 * listener with a new one bound to the given context. The member migration is queued only while a
 * flag in private preferences is unset.
 */
package app.kc.setup.params

import android.content.Context

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.lib.mlkc.model.KCProduct
import com.evdarix.lib.mlkc.operations.migration.KCMigrateMemberEncryptionOperation
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.logger.FileLogger

import io.realm.Realm
import io.realm.RealmChangeListener

/**
 * The start-up of the application's KC, on the main thread: Realm and the log file, the main
 * Realm listener that hands queued status changes to the context's listeners, and the one-off
 * migration of stored member passwords.
 */
object StartupKCParameter : KCParameter() {

    private const val PREFERENCES_NAME = "kc_startup"
    private const val KEY_MEMBER_ENCRYPTION_MIGRATED = "member_encryption_migrated"

    /**
     * Kept across setUp calls, so the same Realm instance is reused and the previous listener can
     * be taken off it.
     */
    private var mainRealm: Realm? = null
    private var mainRealmListener: RealmChangeListener<Realm>? = null

    override fun setUp(context: KCContext) {
        val androidContext = context.androidContext
        // Realm.init must run before the Realm instance below is opened.
        Realm.init(androidContext)
        FileLogger.init(androidContext)

        // Only the latest context hears of the changes: the status queues are drained once.
        mainRealmListener?.let { mainRealm?.removeChangeListener(it) }
        val realm = mainRealm ?: Utils.getRealmInstance()
        // Captures this call's context, so the status changes go to that context's listeners.
        val listener = RealmChangeListener<Realm> {
            KCIssue.onMainRealmChange(context)
            KCIssueRelease.onMainRealmChange(context)
            KCProduct.onMainRealmChange(context)
        }
        realm.addChangeListener(listener)
        mainRealm = realm
        mainRealmListener = listener

        // Passwords stored with the initial key are encrypted again once; later ones already use
        // the new key.
        val preferences = androidContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        // On the first run the flag is absent and reads as false. It is written right after the
        // migration is queued, so later start-ups skip this block.
        if (!preferences.getBoolean(KEY_MEMBER_ENCRYPTION_MIGRATED, false)) {
            val migration = KCMigrateMemberEncryptionOperation(context)
            context.enqueueOperation(migration)
            preferences.edit().putBoolean(KEY_MEMBER_ENCRYPTION_MIGRATED, true).apply()
        }
    }
}
