/*
 * Builds the home screen's bottom and drawer menus from the configured menu items. getMenu passes
 * each item through isEnabled, orders the survivors by index, and maps each one into a
 * HomeMenuItemModel, taking the title and icon from the configuration when the item has none.
 * getHomeItem and getNewsItem then pick entries from the two built lists, and both check the
 * bottom menu before the drawer. Most enable rules read flags from the shared KSConfiguration, so
 * the same configured items can appear or disappear as those flags change.
 */
package com.evdarix.mlks.module.home.interactors

import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.config.menu.KSMenuItem
import com.evdarix.mlks.config.menu.KSMenuTypeItem
import com.evdarix.mlks.module.abstracts.BaseContract
import com.evdarix.mlks.module.home.models.HomeMenuItemModel

class HomeMenuInteractor(val configuration: KSConfiguration) : BaseContract.Interactor {

    private companion object {
        /**
         * getNewsItem treats either of these types as the news entry.
         */
        val TYPE_NEWS = listOf(KSMenuTypeItem.FEEDS, KSMenuTypeItem.NEWS)
        /**
         * Items of these types are never selectable, even when the menu item's own flag says they
         * are.
         */
        val TYPE_NOT_SELECTABLE = listOf(
            KSMenuTypeItem.APP,
            KSMenuTypeItem.URL
        )
    }

    fun getBottomMenu(): List<HomeMenuItemModel> = getMenu(configuration.menu.mBottomMenu)

    fun getDrawerMenu(): List<HomeMenuItemModel> = getMenu(configuration.menu.mDrawerMenu)

    /**
     * first() throws NoSuchElementException when both lists are empty, so at least one enabled
     * menu item must exist.
     */
    fun getHomeItem(bottomMenu: List<HomeMenuItemModel>, drawerMenu: List<HomeMenuItemModel>): HomeMenuItemModel {
        return if (bottomMenu.isNotEmpty()) {
            bottomMenu.first()
        } else {
            drawerMenu.first()
        }
    }

    fun getMenu(menuItems: List<KSMenuItem>) : List<HomeMenuItemModel> {
        // Disabled items are filtered out before sorting. sortedBy is stable, so items with the
        // same index keep their configured order.
        return menuItems
            .filter { isEnabled(it) }
            .sortedBy { it.index }
            .map { menuItem ->
                return@map HomeMenuItemModel(
                    menuItem.type,
                    menuItem.titleResId ?: configuration.menu.getDefaultTitle(menuItem),
                    menuItem.iconResId ?: configuration.menu.getDefaultIcon(menuItem),
                    menuItem.extra,
                    isSelectable(menuItem)
                )
            }
    }

    /**
     * Returns null when neither menu holds an enabled FEEDS or NEWS item. Any match in the bottom
     * menu wins over a match in the drawer.
     */
    fun getNewsItem(bottomMenu: List<HomeMenuItemModel>, drawerMenu: List<HomeMenuItemModel>): HomeMenuItemModel? {
        return bottomMenu.firstOrNull { TYPE_NEWS.contains(it.type) } ?: drawerMenu.firstOrNull { TYPE_NEWS.contains(it.type) }
    }

    fun isEnabled(menuItem: KSMenuItem): Boolean {
        // This when is used as an expression with no else branch, so every KSMenuTypeItem value
        // needs a case here.
        return when (menuItem.type) {
            // Debug entries are always filtered out of both menus.
            KSMenuTypeItem.DEBUG,
            KSMenuTypeItem.DEBUG_DELETE_LAST_ISSUE -> false

            KSMenuTypeItem.APP -> menuItem.extra != null
            KSMenuTypeItem.ABOUT,
            KSMenuTypeItem.KIOSK,
            KSMenuTypeItem.LIBRARY,
            KSMenuTypeItem.SEPARATOR -> true
            KSMenuTypeItem.FEEDS -> configuration.rssEnabled()
            KSMenuTypeItem.LOGIN -> configuration.memberEnableAuthentication()
            // Google login needs account selection and purchases turned on and member login turned
            // off. LOGIN needs member login turned on, so the two entries never appear together.
            KSMenuTypeItem.LOGIN_GOOGLE -> configuration.kioskEnableAccountSelection()
                && configuration.kioskContainsPurchases()
                && !configuration.memberEnableAuthentication()
            KSMenuTypeItem.NEWS -> menuItem.extra != null
            KSMenuTypeItem.OFFERS -> configuration.offersEnabled()
            // Restoring purchases is offered only when member login is off and the kiosk allows
            // restore.
            KSMenuTypeItem.PURCHASES -> !configuration.memberEnableAuthentication()
                && configuration.kioskAllowPurchasesRestore()
            KSMenuTypeItem.CONSENT -> configuration.isConsentEnabled
            KSMenuTypeItem.SETTINGS -> configuration.settingsPanelEnabled()
            KSMenuTypeItem.SHARING -> menuItem.extra != null
            KSMenuTypeItem.TUTORIAL -> configuration.tutorialEnabled()
            // Link-style entries are kept only when extra is non-null.
            KSMenuTypeItem.URL -> menuItem.extra != null
            KSMenuTypeItem.URL_IN_APP -> menuItem.extra != null
            KSMenuTypeItem.LEGAL_NOTICE -> menuItem.extra != null
            KSMenuTypeItem.PRIVACY_POLICY -> menuItem.extra != null
            KSMenuTypeItem.TERMS_OF_SALE -> menuItem.extra != null
            KSMenuTypeItem.TERMS_OF_USE -> menuItem.extra != null
        }
    }

    /**
     * Example: an APP item whose isSelectable is true still returns false here. Any other type
     * returns the item's own flag.
     */
    fun isSelectable(menuItem: KSMenuItem): Boolean {
        return menuItem.isSelectable && !TYPE_NOT_SELECTABLE.contains(menuItem.type)
    }
}
