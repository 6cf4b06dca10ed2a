/*
 * Builds lists of consent SDKs in five groups (functioning, analytics, ads, crash, exempted) from
 * the app configuration, turns each group into an HTML fragment, and stores the user's consent
 * choices in preferences. fillOtherApisText is the entry point: it fills the lists and then
 * derives the per-group HTML strings, one HTML string covering every entry, and a space-separated
 * name list. The apisHasBeenFilled flag stops a second call from appending duplicates.
 * saveGDPRSetting stores allSDKS as it stands, so it records an empty string unless
 * fillOtherApisText has already run on the same instance.
 */
package com.evdarix.mlks.module.gdpr

import android.content.Context

import androidx.annotation.StringRes

import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager.KEY
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.utils.GDPRUtils.ConsentAPIS

import java.util.Date

class GdprSettingPresenter {

    lateinit var adsApis: ArrayList<ConsentAPIS>
    lateinit var analyticsApis: ArrayList<ConsentAPIS>
    lateinit var functioningApis: ArrayList<ConsentAPIS>
    lateinit var crashApis: ArrayList<ConsentAPIS>
    lateinit var exemptedApis: ArrayList<ConsentAPIS>
    lateinit var adsAPI: String
    lateinit var analyticsAPI: String
    lateinit var functioningAPI: String
    lateinit var crashReportsAPI: String
    lateinit var exemptedAPI: String
    lateinit var allSDKS: String
    /**
     * Concatenated HTML for every entry, in the order functioning, ads, analytics, crash,
     * exempted. This order differs from allSDKS, which puts analytics before ads.
     */
    lateinit var oldValueForAllSDKS: String
    /**
     * Set only at the end of fillOtherApisText; checking it there makes later calls no-ops instead
     * of adding each SDK again.
     */
    var apisHasBeenFilled: Boolean = false

    init {
        // Initialize lists and APIs
        adsApis = ArrayList()
        analyticsApis = ArrayList()
        functioningApis = ArrayList()
        crashApis = ArrayList()
        exemptedApis = ArrayList()
        adsAPI = ""
        analyticsAPI = ""
        functioningAPI = ""
        crashReportsAPI = ""
        exemptedAPI = ""
        allSDKS = ""
        oldValueForAllSDKS = ""
        apisHasBeenFilled = false
    }

    /**
     * Appends to allSDKS and never resets it, so a second call repeats every name. Each name is
     * followed by a space, so names A then B give "A B " with a trailing space.
     */
    fun collectAllSdkNames() {
        // Collect all SDK names
        for (sdk in functioningApis) {
            allSDKS += "${sdk.name} "
        }
        for (sdk in analyticsApis) {
            allSDKS += "${sdk.name} "
        }
        for (sdk in adsApis) {
            allSDKS += "${sdk.name} "
        }
        for (sdk in crashApis) {
            allSDKS += "${sdk.name} "
        }
        for (sdk in exemptedApis) {
            allSDKS += "${sdk.name} "
        }
    }

    /**
     * Also appends without resetting. An SDK held in two lists, such as AT_INTERNET in exempt
     * mode, contributes two items.
     */
    fun collectOldValueForAllSdks(context: Context) {
        // Collect old value for all SDKs
        for (sdk in functioningApis) {
            oldValueForAllSDKS += toHtmlListItem(context, sdk.stringRes)
        }
        for (sdk in adsApis) {
            oldValueForAllSDKS += toHtmlListItem(context, sdk.stringRes)
        }
        for (sdk in analyticsApis) {
            oldValueForAllSDKS += toHtmlListItem(context, sdk.stringRes)
        }
        for (sdk in crashApis) {
            oldValueForAllSDKS += toHtmlListItem(context, sdk.stringRes)
        }
        for (sdk in exemptedApis) {
            oldValueForAllSDKS += toHtmlListItem(context, sdk.stringRes)
        }
    }

    /**
     * The break comes before the dash, so a resource resolving to "Foo" gives "<br>- Foo", and any
     * non-empty list starts with a line break.
     */
    fun toHtmlListItem(context: Context, @StringRes stringRes: Int): String {
        // Convert string resource to HTML list item
        return "<br>- ${context.getString(stringRes)}"
    }

    /**
     * Items keep the list's order; an empty list yields "".
     */
    fun buildHtmlList(context: Context, consentAPIS: ArrayList<ConsentAPIS>): String {
        // Build HTML list from ArrayList of ConsentAPIS
        var htmlList = ""

        for (sdk in consentAPIS) {
            htmlList += toHtmlListItem(context, sdk.stringRes)
        }

        return htmlList
    }

    /**
     * The activity also serves as the Context for resolving string resources in the helpers called
     * at the end.
     */
    fun fillOtherApisText(rootActivity: KSRootActivity) {
        // Fill other APIs text
        if (apisHasBeenFilled) {
            return
        }
        val configuration = rootActivity.appConfiguration

        // Add authentication cookie API
        functioningApis.add(ConsentAPIS.AUTHENTICATION_COOKIE)

        // Add ACPM API if specified
        if (!configuration.ojdURL().isNullOrEmpty()) {
            functioningApis.add(ConsentAPIS.ACPM)
        }

        // Add push notification APIs if enabled
        if (configuration.pushEnableNotifications()) {
            functioningApis.add(ConsentAPIS.FIREBASE_MESSAGING)
            functioningApis.add(ConsentAPIS.PUSH_EVDARIX)
        }

        // Add Mediametrie API
        functioningApis.add(ConsentAPIS.MEDIAMETRIE)

        // Add ads APIs if enabled
        if (configuration.googleAdsEnabled()) {
            adsApis.add(ConsentAPIS.GOOGLE_ADS)
        }
        if (configuration.outbrainEnabled()) {
            adsApis.add(ConsentAPIS.OUTBRAIN)
        }
        if (!configuration.smartAdServerPageId(rootActivity).isNullOrBlank()) {
            adsApis.add(ConsentAPIS.SMART)
        }

        // Add analytics APIs if enabled
        if (configuration.accengageEnabled()) {
            analyticsApis.add(ConsentAPIS.ACCENGAGE)
        }
        if (!configuration.adjustAppToken().isNullOrBlank()) {
            analyticsApis.add(ConsentAPIS.ADJUST)
        }
        // Requires a positive site id, so 0 or a negative id leaves AT_INTERNET out of both
        // groups. In exempt mode it lands in the analytics and exempted lists, and so appears in
        // both fragments and twice in allSDKS.
        if (configuration.xitiSiteID(rootActivity) > 0) {
            analyticsApis.add(ConsentAPIS.AT_INTERNET)
            if (configuration.isExemptModeEnabled) {
                exemptedApis.add(ConsentAPIS.AT_INTERNET)
            }
        }
        if (!configuration.batchApiKey().isNullOrBlank()) {
            analyticsApis.add(ConsentAPIS.BATCH)
        }
        if (configuration.enableAnalytics()) {
            analyticsApis.add(ConsentAPIS.FIREBASE_ANALYTICS)
        }

        // Added unconditionally, so the analytics group is never empty after filling.
        analyticsApis.add(ConsentAPIS.EVDARIX_ANALYTICS)

        if (configuration.localyticsEnabled()) {
            analyticsApis.add(ConsentAPIS.LOCALYTICS)
        }
        if (!configuration.wonderPushClientId().isNullOrBlank()) {
            analyticsApis.add(ConsentAPIS.WONDERPUSH)
        }

        // Add crash API if Sentry is enabled
        if (configuration.isSentryEnabled) {
            crashApis.add(ConsentAPIS.EVDARIX_CRASH)
        }

        // Build HTML lists for each category of Apis
        functioningAPI = buildHtmlList(rootActivity, functioningApis)
        analyticsAPI = buildHtmlList(rootActivity, analyticsApis)
        adsAPI = buildHtmlList(rootActivity, adsApis)
        crashReportsAPI = buildHtmlList(rootActivity, crashApis)
        exemptedAPI = buildHtmlList(rootActivity, exemptedApis)

        // Collect old values for all SDKs
        collectOldValueForAllSdks(rootActivity)

        // Collect all SDKs Names
        collectAllSdkNames()

        // Set flag to indicate that Apis have been filled
        apisHasBeenFilled = true
    }

    /**
     * Writes only the exempted-cookies key and a log line; the policy-shown flag, the timestamp
     * and the SDK list are left untouched.
     */
    fun saveExemptedSettings(context: Context, preferencesManager: PreferencesManager, exemptedCookiesEnabled: Boolean) {
        preferencesManager.save(KEY.EXEMPTED_COOKIES_ENABLED, exemptedCookiesEnabled)
        Log.i("GDPR :: ${context.getString(R.string.exempt_cookie_title)}",
                context.getString(
                        if (exemptedCookiesEnabled) R.string.gdpr_authorized_text
                        else R.string.gdpr_rejected_text))
    }

    /**
     * Every choice defaults to true, so a call passing only the context and manager records full
     * consent. The title resource used in each log tag identifies which category the message
     * refers to.
     */
    fun saveGDPRSetting(context: Context, preferencesManager: PreferencesManager, analyticsEnabled: Boolean = true, adsEnabled: Boolean = true, crashReportEnabled: Boolean = true) {
        // Store ads enabled setting and log it
        preferencesManager.save(KEY.ADS_ENABLED, adsEnabled)
        Log.i("GDPR :: ${context.getString(R.string.gdpr_ads_title)}",
                context.getString(
                        if (adsEnabled) R.string.gdpr_authorized_text
                        else R.string.gdpr_rejected_text))

        // Store analytics enabled setting and log it
        preferencesManager.save(KEY.ANALYTICS_ENABLED, analyticsEnabled)
        Log.i("GDPR :: ${context.getString(R.string.gdpr_analytics_title)}",
                context.getString(
                        if (analyticsEnabled) R.string.gdpr_authorized_text
                        else R.string.gdpr_rejected_text))

        // Store crash report enabled setting and log it
        preferencesManager.save(KEY.CRASH_REPORT_ENABLED, crashReportEnabled)
        Log.i("GDPR :: ${context.getString(R.string.gdpr_crash_title)}",
                context.getString(
                        if (crashReportEnabled) R.string.gdpr_authorized_text
                        else R.string.gdpr_rejected_text))

        // Store other GDPR settings
        preferencesManager.save(KEY.DID_SHOW_COOKIES_POLICY, true)
        // Stored as milliseconds since the Unix epoch at the moment of saving.
        preferencesManager.save(KEY.LAST_TIME_CHANGED_COOKIES, Date().time)

        // Stores whatever allSDKS holds at the moment of saving, including trailing spaces or
        // duplicates from repeated collection.
        preferencesManager.save(KEY.LIST_OF_GDPR_SDKS, allSDKS)
    }
}
