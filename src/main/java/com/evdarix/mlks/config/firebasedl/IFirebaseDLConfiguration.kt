package com.evdarix.mlks.config.firebasedl

import android.content.Intent

import com.evdarix.mlks.core.KSRootActivity

/**
 * Decides whether the kiosk should open the magazine described by a dynamic link.
 */
interface IFirebaseDLConfiguration {

	/**
	 * Returns the URL path of a kiosk magazine.
	 */
	fun firebaseDynamicLinksKioskURL() : String

	/**
	 * Called to check whether the magazine should be opened.
	 *
	 * @return true if the magazine should be opened
	 */
	fun FirebaseDLShouldHandleIntent(activity: KSRootActivity, intent: Intent) : Boolean
}
