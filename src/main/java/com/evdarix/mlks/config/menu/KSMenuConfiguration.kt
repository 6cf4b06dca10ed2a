/*
 * Builds the bottom and drawer menu item lists from the app configuration and maps each item type
 * to a default title string and icon drawable. Subclasses can replace the lists by overriding the
 * init functions, adjust single items through modifyItem, or change the default lookups. Both
 * lists are built in the property initializers, so these overrides run during base-class
 * construction, before any subclass fields are initialized.
 */
package com.evdarix.mlks.config.menu

import com.evdarix.mlks.R
import com.evdarix.mlks.config.KSConfiguration

open class KSMenuConfiguration(val configuration: KSConfiguration) {

	/**
	 * The bottom menu is built before the drawer menu. The init function has already passed its
	 * list through modifyEachMenuItem, and it passes through again here, so modifyItem is called
	 * twice for each item.
	 */
	val mBottomMenu = modifyEachMenuItem(initBottomMenu())
	val mDrawerMenu = modifyEachMenuItem(initDrawerMenu())


	//------------------------------------------------------------------------------
	// Internal functions
	//------------------------------------------------------------------------------

	open fun initDrawerMenu(): List<KSMenuItem> {
		// Separators set titleResId and iconResId to -1 instead of leaving them null, so hasTitle
		// and hasIcon return true for them. The legal and login URLs are read once, when the list
		// is built. The debug entries are always included in this list.
		val list = listOf(
			KSMenuItem(type = KSMenuTypeItem.LOGIN, index = 10),
			KSMenuItem(type = KSMenuTypeItem.LOGIN_GOOGLE, index = 20, extra = configuration.memberWebAuthUrl()),
			KSMenuItem(type = KSMenuTypeItem.PURCHASES, index = 30),

			KSMenuItem(type = KSMenuTypeItem.SETTINGS, index = 50),
			KSMenuItem(type = KSMenuTypeItem.TUTORIAL, index = 52),
			KSMenuItem(type = KSMenuTypeItem.SEPARATOR, index = 54, titleResId = -1, iconResId = -1),

			KSMenuItem(type = KSMenuTypeItem.ABOUT, index = 60),
			KSMenuItem(type = KSMenuTypeItem.LEGAL_NOTICE, index = 69, extra = configuration.legalConfiguration.legalNoticeUrl()),
			KSMenuItem(type = KSMenuTypeItem.TERMS_OF_USE, index = 70, extra = configuration.legalConfiguration.termsOfUseUrl()),
			KSMenuItem(type = KSMenuTypeItem.TERMS_OF_SALE, index = 71, extra = configuration.legalConfiguration.termsOfSaleUrl()),
			KSMenuItem(type = KSMenuTypeItem.PRIVACY_POLICY, index = 80, extra = configuration.legalConfiguration.privacyPolicyUrl()),
			KSMenuItem(type = KSMenuTypeItem.CONSENT, index = 90),

			KSMenuItem(type = KSMenuTypeItem.SEPARATOR, index = 999, titleResId = -1, iconResId = -1),
			KSMenuItem(type = KSMenuTypeItem.DEBUG, index = 1000),
			KSMenuItem(type = KSMenuTypeItem.DEBUG_DELETE_LAST_ISSUE, index = 1010)
		)
		return modifyEachMenuItem(list)
	}

	open fun initBottomMenu(): List<KSMenuItem> {
		// URL and APP carry an outside target in extra and are not selectable, while NEWS carries
		// its URL in extra and stays selectable.
		val list = listOf(
			KSMenuItem(type = KSMenuTypeItem.KIOSK, index = 10),
			KSMenuItem(type = KSMenuTypeItem.LIBRARY, index = 20),
			KSMenuItem(type = KSMenuTypeItem.NEWS, index = 30, extra = configuration.newsUrl()),
			KSMenuItem(type = KSMenuTypeItem.FEEDS, index = 40),
			KSMenuItem(type = KSMenuTypeItem.URL, index = 50, extra = configuration.newsUrlBrowser(), isSelectable = false),
			KSMenuItem(type = KSMenuTypeItem.APP, index = 60, extra = configuration.newsApp(), isSelectable = false),
			KSMenuItem(type = KSMenuTypeItem.OFFERS, index = 70)
		)
		return modifyEachMenuItem(list)

	}

	/**
	 * Covers 20 of the 23 types. SEPARATOR, SHARING and URL_IN_APP throw an Error, which a catch
	 * of Exception does not stop.
	 */
	open fun getDefaultTitle(menuItem: KSMenuItem): Int {
		return when (menuItem.type) {
			KSMenuTypeItem.ABOUT -> R.string.home_menu_about
			KSMenuTypeItem.APP -> R.string.home_menu_news_app
			KSMenuTypeItem.DEBUG -> R.string.home_menu_debug
			KSMenuTypeItem.DEBUG_DELETE_LAST_ISSUE -> R.string.home_menu_debug_delete_last_issue
			KSMenuTypeItem.FEEDS -> R.string.home_menu_feeds
			KSMenuTypeItem.KIOSK -> R.string.home_menu_kiosk
			KSMenuTypeItem.LIBRARY -> R.string.home_menu_library
			KSMenuTypeItem.LOGIN -> R.string.home_menu_login
			KSMenuTypeItem.LOGIN_GOOGLE -> R.string.home_menu_login_google
			KSMenuTypeItem.NEWS -> R.string.home_menu_news
			KSMenuTypeItem.OFFERS -> R.string.home_menu_offers
			KSMenuTypeItem.PURCHASES -> R.string.home_menu_purchases
			KSMenuTypeItem.SETTINGS -> R.string.home_menu_settings
			KSMenuTypeItem.CONSENT -> R.string.home_menu_consent
			KSMenuTypeItem.TUTORIAL -> R.string.home_menu_tutorial
			KSMenuTypeItem.URL -> R.string.home_menu_url
			KSMenuTypeItem.LEGAL_NOTICE -> R.string.home_menu_legal_notice
			KSMenuTypeItem.PRIVACY_POLICY -> R.string.home_menu_privacy_policy
			KSMenuTypeItem.TERMS_OF_SALE -> R.string.home_menu_terms_of_sale
			KSMenuTypeItem.TERMS_OF_USE -> R.string.home_menu_terms_of_use
			else -> throw Error("No default title for ${menuItem.type}")
		}
	}

	/**
	 * Covers the same types as getDefaultTitle and throws on the same three. Some types share a
	 * drawable: FEEDS, NEWS, URL and APP all use the same icon.
	 */
	open fun getDefaultIcon(menuItem: KSMenuItem): Int {
		return when (menuItem.type) {
			KSMenuTypeItem.ABOUT -> R.drawable.ic_info
			KSMenuTypeItem.APP -> R.drawable.ic_tap_and_play_black_24dp
			KSMenuTypeItem.DEBUG -> R.drawable.ic_debug
			KSMenuTypeItem.DEBUG_DELETE_LAST_ISSUE -> R.drawable.ic_debug
			KSMenuTypeItem.FEEDS -> R.drawable.ic_tap_and_play_black_24dp
			KSMenuTypeItem.KIOSK -> R.drawable.ic_now_widgets
			KSMenuTypeItem.LIBRARY -> R.drawable.ic_file_download
			KSMenuTypeItem.LOGIN -> R.drawable.ic_person
			KSMenuTypeItem.LOGIN_GOOGLE -> R.drawable.ic_account_circle_black_24dp
			KSMenuTypeItem.NEWS -> R.drawable.ic_tap_and_play_black_24dp
			KSMenuTypeItem.OFFERS -> R.drawable.ic_offers_item
			KSMenuTypeItem.PURCHASES -> R.drawable.ic_person
			KSMenuTypeItem.SETTINGS -> R.drawable.ic_settings_black_24dp
			KSMenuTypeItem.CONSENT -> R.drawable.ic_consent
			KSMenuTypeItem.TUTORIAL -> R.drawable.ic_help_black_24dp
			KSMenuTypeItem.URL -> R.drawable.ic_tap_and_play_black_24dp
			KSMenuTypeItem.LEGAL_NOTICE -> R.drawable.ic_subject_24dp
			KSMenuTypeItem.PRIVACY_POLICY -> R.drawable.ic_verified_user_black_24dp
			KSMenuTypeItem.TERMS_OF_SALE -> R.drawable.ic_subject_24dp
			KSMenuTypeItem.TERMS_OF_USE -> R.drawable.ic_subject_24dp
			else -> throw Error("No default icon for ${menuItem.type}")
		}
	}

	/**
	 * Override this method if you need to change parameters for each menu item
	 */
	open fun modifyItem(item: KSMenuItem) {

	}


	/**
	 * Mutates the items in place and returns the same list object, not a copy.
	 */
	fun modifyEachMenuItem(menu: List<KSMenuItem>): List<KSMenuItem> {
		menu.forEach { modifyItem(it) }
		return menu
	}
}
