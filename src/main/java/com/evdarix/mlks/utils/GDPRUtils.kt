/*
 * Shows a full-screen consent banner over a given ViewGroup and records the user's choice through
 * a shared GdprSettingPresenter. addGDPRUtils is the entry point: it creates a fresh presenter,
 * migrates the stored SDK list, then uses three stored preferences to decide whether the banner is
 * needed. The inflated banner is kept in companion state so that removeView, called by each button
 * handler, can take it off screen again. Each button either saves consent through the presenter or
 * opens the settings fragment, and each of these paths removes the banner.
 */
package com.evdarix.mlks.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.module.gdpr.GDPRSettingFragment
import com.evdarix.mlks.module.gdpr.GdprSettingPresenter
import java.util.Date

class GDPRUtils {

  companion object {

    /**
     * Holds at most one banner; it is reset to null only once it is detached, so later calls can
     * tell whether a banner is still showing.
     */
    private var gdprView: View? = null

    private fun openSettings(viewGroup: ViewGroup, activity: KSRootActivity, view: View) {
      removeView(viewGroup)
      activity.pushFragment(GDPRSettingFragment(), GDPRSettingFragment::class.java.simpleName)
    }

    private fun acceptAll(
      activity: KSRootActivity, preferencesManager: PreferencesManager, viewGroup: ViewGroup, view: View
    ) {
      // Saves using the presenter's default arguments, while continueWithoutAccepting passes false
      // for the three extra flags.
      presenter.saveGDPRSetting(activity, preferencesManager)
      removeView(viewGroup)
    }

    private fun continueWithoutAccepting(
      activity: KSRootActivity, preferencesManager: PreferencesManager, viewGroup: ViewGroup, view: View
    ) {
      presenter.saveGDPRSetting(activity, preferencesManager, false, false, false)
      removeView(viewGroup)
    }

    /**
     * Rewrites the stored list only when it contains "<br>" and equals
     * presenter.oldValueForAllSDKS; a missing value leaves storage untouched. After a rewrite, the
     * stored list equals allSDKS in the check in addGDPRUtils.
     */
    private fun migrateSdkList(preferencesManager: PreferencesManager) {
      val oldSdkList = preferencesManager.getSync(PreferencesManager.KEY.LIST_OF_GDPR_SDKS, null)
      if (oldSdkList?.contains("<br>") == true && (oldSdkList == presenter.oldValueForAllSDKS))
        preferencesManager.save(PreferencesManager.KEY.LIST_OF_GDPR_SDKS, presenter.allSDKS)
    }

    fun removeView(viewGroup: ViewGroup) {
      gdprView?.let {
        viewGroup.removeView(it)
        // If the view belongs to another parent, the removal above does nothing and the reference
        // is kept.
        if (it.parent == null) gdprView = null
      }
    }

    fun addGDPRUtils(activity: KSRootActivity, viewGroup: ViewGroup) {
      val context = activity.applicationContext
      // Does nothing unless the application is a KSApplication, which supplies the preferences
      // manager, and consent is enabled in the configuration.
      if (context !is KSApplication ||
        !activity.appConfiguration.isConsentEnabled
      ) return

      // Each call replaces the previous presenter, so the handlers below and the public presenter
      // property share this instance.
      presenter = GdprSettingPresenter()
      presenter.fillOtherApisText(activity)
      val preferencesManager = context.dependencies.preferencesManager
      migrateSdkList(preferencesManager)

      val didShowPreviously: String? =
        preferencesManager.getSync(PreferencesManager.KEY.LIST_OF_GDPR_SDKS, null)
      val didShowCookiesPolicy =
        preferencesManager.getSync(PreferencesManager.KEY.DID_SHOW_COOKIES_POLICY, false)
      val lastTimeChanged =
        preferencesManager.getSync(PreferencesManager.KEY.LAST_TIME_CHANGED_COOKIES, 0L)

      // Shows the banner if it was never shown, if more than 400 days have passed since the last
      // change, or if the stored SDK list differs from allSDKS. The 400L keeps the product in
      // Long: 34,560,000,000 ms. With no stored time, the default 0 makes the age huge, so the
      // banner shows.
      if (!didShowCookiesPolicy || Date().time - lastTimeChanged > 400L * 24 * 3600 * 1000 || presenter.allSDKS != didShowPreviously) {
        // remove the previous view if exists
        if (gdprView != null) {
          removeView(viewGroup)
        }

        // Inflated without attaching, so the MATCH_PARENT params given to addView below apply.
        gdprView = LayoutInflater.from(viewGroup.context)
          .inflate(R.layout.fragment_gdpr, viewGroup, false)

        // Uses the text variant that mentions ads only when the presenter's adsAPI is not empty.
        gdprView?.findViewById<TextView>(R.id.gdpr_title)?.text =
          activity.getString(
            if (presenter.adsAPI.isEmpty()) R.string.gdpr_dialog_description else R.string.gdpr_dialog_description_with_ads,
            activity.appConfiguration.kioskTitle(activity)
          )

        viewGroup.addView(
          gdprView,
          ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )

        gdprView?.findViewById<TextView>(R.id.configure_button)?.setOnClickListener {
          openSettings(viewGroup, activity, view = it)
        }

        gdprView?.findViewById<TextView>(R.id.accept_all_button)?.setOnClickListener {
          acceptAll(activity, preferencesManager, viewGroup, view = it)
        }

        gdprView?.findViewById<View>(R.id.continue_without_accepting)?.setOnClickListener {
          continueWithoutAccepting(activity, preferencesManager, viewGroup, view = it)
        }
      }
    }

    /**
     * Readable from outside but replaced only inside addGDPRUtils; an initial instance exists
     * before any call.
     */
    var presenter = GdprSettingPresenter()
      private set
  }

  /**
   * Pairs each consent entry with its string resource.
   */
  enum class ConsentAPIS(@StringRes val stringRes: Int) {
    AUTHENTICATION_COOKIE(R.string.gdpr_authentication_cookie),
    ACPM(R.string.gdpr_acpm_cookie),
    FIREBASE_MESSAGING(R.string.gdpr_firebase_messaging_cookie),

    PUSH_EVDARIX(R.string.gdpr_push_evdarix_cookie),
    MEDIAMETRIE(R.string.gdpr_mediametrie),
    GOOGLE_ADS(R.string.gdpr_google_ads_cookie),
    OUTBRAIN(R.string.gdpr_outbrain_cookie),
    SMART(R.string.gdpr_smart_cookie),
    ACCENGAGE(R.string.gdpr_accengage_cookie),
    ADJUST(R.string.gdpr_adjust_cookie),
    AT_INTERNET(R.string.gdpr_at_internet_cookie),
    BATCH(R.string.gdpr_batch_cookie),
    FIREBASE_ANALYTICS(R.string.gdpr_firebase_analytics_cookie),
    EVDARIX_ANALYTICS(R.string.gdpr_evdarix_analytics_cookie),
    EVDARIX_CRASH(R.string.gdpr_evdarix_crash_report_cookie),
    LOCALYTICS(R.string.gdpr_localytics_cookie),
    WONDERPUSH(R.string.gdpr_wonderpush_cookie),
  }
}
