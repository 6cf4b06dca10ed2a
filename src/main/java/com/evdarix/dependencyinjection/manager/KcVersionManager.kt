/*
 * Maps version responses onto Realm KCVersion rows keyed by mid and picks which version of a title
 * the user sees. The saved choice is read from shared preferences under SP_VERSION_PREFIX plus the
 * title mid, with Realm queries as fallbacks.
 */
package com.evdarix.dependencyinjection.manager

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCRealm
import com.evdarix.networking.v4.model.dto.version.VersionV4Response

import io.realm.Realm

object KcVersionManager {
	const val SP_VERSION_PREFIX = "version_"

	fun getOrCreateRealmVersion(realm: Realm, versionMid:String) : KCVersion {
		val realmVersion = realm.where(KCVersion::class.java)
				.equalTo(KCVersion::mid.name, versionMid)
				.findFirst() ?: KCRealm.createWithObjectId(realm, KCVersion::class.java)
				.apply {
					mid = versionMid
				}
		return realmVersion
	}

	fun createOrUpdateRealmVersion(realm: Realm, versionResponse: VersionV4Response, versionPosition: Int?, parentTitle: KCTitle?) : KCVersion {
		// Null name, main flag, position or parent title keep the stored values; inCatalog is
		// always set true.
		return getOrCreateRealmVersion(realm, versionResponse.mid).apply {
			inCatalog = true

			versionPosition?.let {
				this.position = versionPosition
			}

			versionResponse.name?.let {
				name = it
			}

			versionResponse.isMain?.let {
				setIsMainVersion(it)
			}

			parentTitle?.let {
				this.parentTitle = it
			}
		}
	}

	fun getUserVersion(context: Context, title: KCTitle) : KCVersion? {
		return getUserVersion(PreferenceManager.getDefaultSharedPreferences(context), title)
	}

	/**
	 * The fallback order is: the saved version if it is still in catalog, else the title's
	 * in-catalog main version, else its in-catalog version with the lowest position, else null.
	 * For a title with mid t1 the key read is version_t1. A saved mid whose version left the
	 * catalog falls through to the main version.
	 */
	fun getUserVersion(sharedPreferences: SharedPreferences, title: KCTitle) : KCVersion? {
		val realm = Utils.getRealmInstance()

		// Search the current selected version for this title
		var selectedVersion: KCVersion? = null

		sharedPreferences.getString("$SP_VERSION_PREFIX${title.mid}", null)?.let {
			selectedVersion = realm.where(KCVersion::class.java)
				.equalTo(KCVersion::mid.name, it)
				.equalTo(KCVersion::inCatalog.name, true)
				.findFirst()
		}

		// Search the main version for this title if no version is selected
		if (selectedVersion == null) {
			selectedVersion = realm.where(KCVersion::class.java)
				.equalTo(KCVersion::parentTitle.name + "." + KCTitle::objectId.name, title.objectId)
				.equalTo(KCVersion::inCatalog.name, true)
				.equalTo(KCVersion::isMainVersion.name, true)
				.findFirst()
		}

		// Return the first version if no main version
		if (selectedVersion == null) {
			selectedVersion = realm.where(KCVersion::class.java)
				.equalTo(KCVersion::parentTitle.name + "." + KCTitle::objectId.name, title.objectId)
				.equalTo(KCVersion::inCatalog.name, true)
				.findAll()
				.sort(KCVersion::position.name)
				.firstOrNull()
		}

		return selectedVersion
	}

	/**
	 * These are managed objects, so the caller must hold a write transaction.
	 */
	fun removeAllVersionsFromCatalog(realm: Realm) {
		realm.where(KCVersion::class.java).findAll().forEach { version ->
			version.inCatalog = false
		}
	}
}
