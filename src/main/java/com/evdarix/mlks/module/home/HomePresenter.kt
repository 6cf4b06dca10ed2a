/*
 * Drives the home screen. Once the view is created, it loads the bottom and drawer menus from the
 * menu interactor, hands them to the view and opens the home item. Each later request, whether by
 * item, by type, or for feeds or news, resolves to a menu item, and onNavigationMenuClicked
 * dispatches it to navigation, to the legal router or to a background interactor call. Every
 * handler reads the two menu lists, so initMenus must run first, or the lateinit access throws.
 * Background calls are subscribed on the io scheduler and only log their outcome.
 */
package com.evdarix.mlks.module.home

import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.config.menu.KSMenuTypeItem
import com.evdarix.mlks.module.abstracts.BasePresenter
import com.evdarix.mlks.module.home.interactors.HomeDebugInteractor
import com.evdarix.mlks.module.home.interactors.HomeMenuInteractor
import com.evdarix.mlks.module.home.interactors.HomeUserInteractor
import com.evdarix.mlks.module.home.models.HomeMenuItemModel
import io.reactivex.schedulers.Schedulers

class HomePresenter(
        view: HomeContract.View,
        val menuInteractor: HomeMenuInteractor,
        val userInteractor: HomeUserInteractor,
        val debugInteractor: HomeDebugInteractor,
        val homeNavigation: HomeContract.Navigation,
        val legalRouter: HomeContract.LegalRouter
) : BasePresenter<HomeContract.View>(view), HomeContract.Presenter {


    /**
     * Membership in this list decides the isActive flag passed to every navigation call.
     */
    lateinit var mBottomMenu: List<HomeMenuItemModel>
    lateinit var mDrawerMenu: List<HomeMenuItemModel>


    /**
     * Both lists are replaced on every call, bottom menu first, and each is pushed to the view
     * right after it is fetched.
     */
    fun initMenus() {
        mBottomMenu = menuInteractor.getBottomMenu()
        mView.initBottomMenu(mBottomMenu)
        mDrawerMenu = menuInteractor.getDrawerMenu()
        mView.initDrawerMenu(mDrawerMenu)
    }


    fun deleteLastIssueOfDebug() {
        // The subscription is kept in disposables; success and error are only logged and never
        // reach the view.
        disposables.add(debugInteractor.deleteLastIssueDebug()
                .subscribeOn(Schedulers.io())
                .subscribe({ Log.d(TAG, "deleteLastIssueOfDebug: completed") }, { Log.d(TAG, "deleteLastIssueOfDebug: error: ${it.message}") })
        )
    }


    fun login() {
        // isActive is true only when the bottom menu holds a LOGIN item, no matter which menu the
        // request came from.
        val isActive = mBottomMenu.any { it.type == KSMenuTypeItem.LOGIN }
        homeNavigation.goToLogin(isActive)
    }


    fun loginWithGoogle() {
        disposables.add(userInteractor.loginWithGoogle()
                .subscribeOn(Schedulers.io())
                .subscribe({ Log.d(TAG, "loginWithGoogle: completed") }, { Log.d(TAG, "loginWithGoogle: error: ${it.message}") })
        )
    }


    fun restorePurchases() {
        disposables.add(userInteractor.restorePurchases()
                .subscribeOn(Schedulers.io())
                .subscribe({ Log.d(TAG, "restorePurchases: completed") }, { Log.d(TAG, "restorePurchases: error: ${it.message}") })
        )
    }


    override fun onDisplayFeedAsked(selectedId: String) {
        // Same rule as login: active only if the bottom menu has a FEEDS item; selectedId is
        // passed through untouched.
        val isActive = mBottomMenu.any { it.type == KSMenuTypeItem.FEEDS }
        homeNavigation.goToFeeds(isActive, selectedId)
    }


    /**
     * The item chosen by getHomeItem goes through the same dispatch as a user tap.
     */
    override fun onDisplayHomeAsked() = onNavigationMenuClicked(menuInteractor.getHomeItem(mBottomMenu, mDrawerMenu))


    override fun onDisplayNewsAsked() {
        // When no news item exists, the home screen opens instead.
        menuInteractor.getNewsItem(mBottomMenu, mDrawerMenu)
                ?.let { onNavigationMenuClicked(it) }
                ?: onDisplayHomeAsked()
    }


    override fun onNavigationMenuAsked(menuItemType: KSMenuTypeItem) {
        // The bottom menu wins. A type at bottom index 2 dispatches that item and selects tab 2 if
        // it is selectable. A type found only in the drawer gives index -1, so it is dispatched
        // without tab selection. A type in neither menu is only logged.
        val index = mBottomMenu.indexOfFirst { it.type == menuItemType }
        val menuItemModel: HomeMenuItemModel? = if (index < 0) mDrawerMenu.find { it.type == menuItemType } else mBottomMenu[index]
        if (menuItemModel != null) {
            onNavigationMenuClicked(menuItemModel)
            if (index >= 0 && menuItemModel.isSelectable) {
                mView.selectBottomMenuItem(index)
            }
        } else {
            Log.d(TAG, "onNavigationMenuAsked: menu not found for type $menuItemType")
        }
    }


    override fun onNavigationMenuClicked(menuItemModel: HomeMenuItemModel) {
        // This uses equality, so a drawer item counts as active only if it equals a bottom item.
        val isActive = mBottomMenu.contains(menuItemModel)
        // Types not listed here fall to the else branch and do nothing.
        when (menuItemModel.type) {
            KSMenuTypeItem.ABOUT -> homeNavigation.goToAbout(isActive)
            KSMenuTypeItem.DEBUG -> homeNavigation.goToDebug(isActive)
            KSMenuTypeItem.DEBUG_DELETE_LAST_ISSUE -> deleteLastIssueOfDebug()
            KSMenuTypeItem.FEEDS -> homeNavigation.goToFeeds(isActive)
            KSMenuTypeItem.KIOSK -> homeNavigation.goToKiosk(isActive)
            KSMenuTypeItem.LOGIN -> login()
            KSMenuTypeItem.LOGIN_GOOGLE -> loginWithGoogle()
            KSMenuTypeItem.LIBRARY -> homeNavigation.goToLibrary(isActive)
            KSMenuTypeItem.NEWS -> homeNavigation.goToNews(isActive)
            KSMenuTypeItem.OFFERS -> homeNavigation.goToOffers(isActive)
            KSMenuTypeItem.PURCHASES -> restorePurchases()
            KSMenuTypeItem.SETTINGS -> homeNavigation.goToSettings(isActive)
            KSMenuTypeItem.CONSENT -> homeNavigation.goToConsent(isActive)
            // SHARING, APP, URL and URL_IN_APP items need a non-null extra, or the !! throws.
            KSMenuTypeItem.SHARING -> homeNavigation.share(menuItemModel.extra!!)
            KSMenuTypeItem.TUTORIAL -> homeNavigation.goToTutorial(isActive)
            KSMenuTypeItem.APP -> homeNavigation.openApp(isActive, menuItemModel.extra!!)
            KSMenuTypeItem.URL -> homeNavigation.openUrl(isActive, menuItemModel.extra!!)
            KSMenuTypeItem.URL_IN_APP -> homeNavigation.openUrlInApp(isActive, menuItemModel.titleResId, menuItemModel.extra!!)
            KSMenuTypeItem.LEGAL_NOTICE -> legalRouter.goToLegalNotice(isActive)
            KSMenuTypeItem.PRIVACY_POLICY -> legalRouter.goToPrivacyPolicy(isActive)
            KSMenuTypeItem.TERMS_OF_SALE -> legalRouter.goToTermsOfSale(isActive)
            KSMenuTypeItem.TERMS_OF_USE -> legalRouter.goToTermsOfUse(isActive)
            else -> Unit
        }
    }


    override fun onViewCreated() {
        // Menus must be loaded before onDisplayHomeAsked, which reads both lists.
        super.onViewCreated()
        initMenus()
        onDisplayHomeAsked()
    }
}
