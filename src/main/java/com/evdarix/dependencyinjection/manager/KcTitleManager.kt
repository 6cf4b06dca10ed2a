/*
 * Maps title responses onto Realm KCTitle rows keyed by mid, chooses titles to auto-download from
 * settings, and clears the catalog flag on all titles. getOrCreateRealmTitle is the lookup behind
 * createOrUpdateRealmTitle. Both write to managed objects, so they need an open write transaction.
 */
package com.evdarix.dependencyinjection.manager

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.KCSetting
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCRealm
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.networking.v4.model.dto.title.TitleV4Response

import io.realm.Realm

object KcTitleManager {
	val TAG = KcTitleManager::class.java.simpleName
	const val AUTO_DOWNLOAD_TITLE = "AUTO_DOWNLOAD_TITLE"
	const val AUTO_DOWNLOAD_TITLE_PREFIX = "auto_download_title_"

	fun getOrCreateRealmTitle(realm:Realm, titleMid:String) : KCTitle {
		// A missing mid creates one row with a new object id, so repeated calls with the same mid
		// return that row.
		val realmTitle = realm.where(KCTitle::class.java)
				.equalTo(KCTitle::mid.name, titleMid)
				.findFirst() ?: KCRealm.createWithObjectId(realm, KCTitle::class.java)
				.apply {
					mid = titleMid
				}
		return realmTitle
	}

	fun createOrUpdateRealmTitle(realm: Realm, titleResponse: TitleV4Response, titlePosition: Int?): KCTitle {
		// Null response fields and a null position leave stored values unchanged; inCatalog is
		// always set true.
		return getOrCreateRealmTitle(realm, titleResponse.mid).apply {
			inCatalog = true

			titleResponse.title?.let {
				name = it
			}

			titleResponse.periodicity?.let {
				periodicity = it
			}

			titleResponse.description?.let {
				info = it
			}

			titlePosition?.let {
				this.position = titlePosition
			}
		}

	}

	/**
	 * Return the list of titles to auto-download
	 */
	fun getTitlesForAutoDownload(kcContext: KCContext, settingsShowAutoDownloadLastIssueTitlePicker: Boolean) : List<KCTitle> {
		// The picker flag takes precedence. When it is set, each in-catalog title is kept whose
		// per-title setting, the prefix plus its mid, parses as true ignoring case. Otherwise a
		// true global setting yields the single title with the lowest position, sorted ascending
		// over all titles. Anything else yields an empty list.
		when {
			// Return selected titles
			settingsShowAutoDownloadLastIssueTitlePicker -> {
				Log.d(TAG, "getTitlesForAutoDownload: auto-download the selected issues")
				val allTitles = Utils.getRealmInstance().where(KCTitle::class.java)
					.equalTo(KCTitle::inCatalog.name, true)
					.findAll()
				return allTitles.filter { title ->
					// Retrieve setting for the title
					val titleStartsWithIt = KCSetting.getSetting(kcContext, AUTO_DOWNLOAD_TITLE_PREFIX + title.mid)
					titleStartsWithIt != null && java.lang.Boolean.parseBoolean(titleStartsWithIt)
				}
			}

			// Return the last issue
			KCSetting.getSetting(kcContext, AUTO_DOWNLOAD_TITLE)?.toBoolean() == true -> {
				Log.d(TAG, "getTitlesForAutoDownload: auto-download the last issue")
				return Utils.getRealmInstance()
					.where(KCTitle::class.java)
					.sort(KCTitle::position.name)
					.findFirst()?.let {
						listOf(it)
					} ?: listOf()
			}

			// No auto-download
			else -> {
				Log.d(TAG, "getTitlesForAutoDownload: no issue to auto-download")
				return listOf()
			}
		}
	}

	/**
	 * Writes to managed objects, so the caller must hold a write transaction.
	 */
	fun removeAllTitlesFromCatalog(realm: Realm) {
		val allTitleInCatalog = realm.where(KCTitle::class.java).findAll().map {
			it.inCatalog = false
			it
		}
		realm.copyToRealmOrUpdate(allTitleInCatalog)
	}
}
