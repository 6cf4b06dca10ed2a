/*
 * Declares the home screen's view, presenter and routing contracts on top of the shared base
 * contracts. The presenter takes menu and display events, the view builds the drawer and bottom
 * menus and reacts to display requests, and the two routers open destinations. Almost every
 * routing method takes fromBottomMenu, so the implementer knows whether the request came from the
 * bottom menu. Both View and Presenter declare onDisplayFeedAsked and onDisplayNewsAsked, so one
 * class implementing both must handle each with a single body.
 */
package com.evdarix.mlks.module.home

import com.evdarix.mlks.config.menu.KSMenuTypeItem
import com.evdarix.mlks.module.abstracts.BaseContract
import com.evdarix.mlks.module.home.models.HomeMenuItemModel

interface HomeContract {

    interface View : BaseContract.View {
        fun initDrawerMenu(drawerMenu: List<HomeMenuItemModel>)
        fun initBottomMenu(menusToDisplay: List<HomeMenuItemModel>)
        fun selectBottomMenuItem(index: Int)
        fun onDisplayMenuAsked(menuItemType: KSMenuTypeItem)
        fun onDisplayFeedAsked(selectedId: String)
        fun onDisplayNewsAsked()
    }

    interface Presenter : BaseContract.Presenter {
        fun onNavigationMenuAsked(menuItemType: KSMenuTypeItem)
        fun onNavigationMenuClicked(menuItemModel: HomeMenuItemModel)
        fun onDisplayFeedAsked(selectedId: String)
        fun onDisplayHomeAsked()
        fun onDisplayNewsAsked()
    }

    interface Navigation : BaseContract.Navigation {
        fun goToKiosk(fromBottomMenu: Boolean)
        fun goToNews(fromBottomMenu: Boolean)
        fun goToOffers(fromBottomMenu: Boolean)
        fun goToLogin(fromBottomMenu: Boolean)
        fun goToLibrary(fromBottomMenu: Boolean)
        fun goToSettings(fromBottomMenu: Boolean)
        fun goToAbout(fromBottomMenu: Boolean)
        fun goToDebug(fromBottomMenu: Boolean)
        fun goToFeeds(fromBottomMenu: Boolean)
        /**
         * This overload adds a feed id to the plain goToFeeds call, so implementers must provide
         * both.
         */
        fun goToFeeds(fromBottomMenu: Boolean, selectedId: String)
        fun goToArticleWithLoading(fromBottomMenu: Boolean, articleId: String)
        fun goToArticle(fromBottomMenu: Boolean, articleId: String)
        fun goToConsent(fromBottomMenu: Boolean)
        fun share(message: String)
        fun openApp(fromBottomMenu: Boolean, packageName: String)
        fun openUrl(fromBottomMenu: Boolean, url: String)
        fun openUrlInApp(fromBottomMenu: Boolean, titleResId: Int, url: String)
        fun goToTutorial(fromBottomMenu: Boolean)
    }

    /**
     * A separate interface from Navigation, so the legal pages can be routed by a class that does
     * not implement the full home navigation.
     */
    interface LegalRouter: BaseContract.Navigation {
        fun goToLegalNotice(fromBottomMenu: Boolean)
        fun goToPrivacyPolicy(fromBottomMenu: Boolean)
        fun goToTermsOfSale(fromBottomMenu: Boolean)
        fun goToTermsOfUse(fromBottomMenu: Boolean)
    }
}
