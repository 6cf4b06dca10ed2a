/*
 * Builds the account screen in code as a scrolling vertical column. The column holds cards for the
 * signed-in member's login and configured profile fields, a card for consumable credits, and
 * buttons for logout, purchase restore, external account management and coupons. Each part appears
 * only when the app configuration or stored data calls for it. The logout button starts an RxJava
 * chain that first decides, on the main thread, whether to log out; when downloads or
 * installations are pending it asks through a dialog, and confirming removes their issue content.
 * The chain then moves to an IO thread and either calls the login repository, starts an SSO logout
 * activity back on the main thread, or finishes with no action.
 */
package com.evdarix.mlks.module.account

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import com.evdarix.dependencyinjection.DIProvider
import com.evdarix.lib.mlkc.dependencies.repository.ILoginRepository
import com.evdarix.lib.mlkc.model.KCConsumable
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.model.authentication.IAuthConfiguration
import com.evdarix.lib.mlkc.model.authentication.LoginMethod
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.lib.mlkc.utilities.model.KCConsumableUtils
import com.evdarix.mlks.R
import com.evdarix.mlks.core.ui.form.KSButtonPrimary
import com.evdarix.mlks.core.ui.form.KSLabeledText
import com.evdarix.mlks.core.utilities.KSDateFormatter
import com.evdarix.mlks.module.base.KSFragment
import com.evdarix.mlks.module.login.SsoLogoutActivity
import com.evdarix.mlks.utils.KSActionsUtils
import com.evdarix.mlks.utils.RestoreUtils
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Holds no view references as fields: every view is built and wired inside onCreateView, and
 * logout state lives only in the Rx chain started by performLogout.
 */
class KSMemberInfoFragment : KSFragment() {

    companion object {
        /**
         * Log tag for both the completion and the error messages of the logout chain.
         */
        val TAG: String = KSMemberInfoFragment::class.java.simpleName
    }

    /**
     * Called from the logout button's click listener; the chain it builds is added to mDisposables
     * so its subscription is held with the fragment's other disposables.
     */
    fun performLogout() {
        // The login repository and auth configuration come only from a DIProvider application, so
        // without one the method returns silently and nothing is logged out.
        if (rootActivity.applicationContext !is DIProvider) {
            return
        }

        val dependencies = (rootActivity.applicationContext as DIProvider).dependencies
        val loginRepository = dependencies.loginRepository
        val member = KCMember.getMainAuthenticatedMember()
        // store values from main thread before switching thread.
        val authConfiguration = dependencies.authConfiguration
        // Deferring and subscribing on the main thread lets checkPendingDownloads show its
        // AlertDialog safely; observeOn(io) then moves the logout decision and the repository call
        // off the UI thread.
        mDisposables.add(
            Single.defer { this.checkPendingDownloads(member) }
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.io())
                .flatMapCompletable { logout -> performMemberLogout(authConfiguration, loginRepository, logout) }
                .subscribe(
                    { onLogoutCompleted() },
                    { e -> onLogoutError(e) }
                )
        )
    }

    /**
     * Emits whether logout should go ahead. With no authenticated member it emits false, so the
     * chain completes without logging out. With pending work the answer comes from the user's
     * dialog choice; otherwise it emits true at once.
     */
    private fun checkPendingDownloads(member: KCMember?): Single<Boolean> {
        return when {
            member == null -> Single.just(false)
            Utils.isAnyPendingDownloadOrInstallation() -> confirmCancelDownloads()
            else -> Single.just(true)
        }
    }

    /**
     * Chooses the logout action from the decision flag and the configured login method; every
     * branch returns a Completable, so onLogoutCompleted runs after any of them unless one fails.
     */
    private fun performMemberLogout(
        authConfiguration: IAuthConfiguration,
        loginRepository: ILoginRepository,
        logout: Boolean
    ): CompletableSource {
        // For OAUTH2_V5 the activity start is moved back to the main thread with observeOn,
        // because the surrounding chain is on an IO thread at this point.
        return if (logout && authConfiguration.loginMethod == LoginMethod.OAUTH2_V5) {
            // SSO logout is handled by a dedicated activity, started on the main thread.
            Completable.complete()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete { launchSsoLogout() }
        } else if (logout) {
            // Any other login method with logout true uses the repository; a failure here reaches
            // onLogoutError.
            loginRepository.logout()
        } else {
            Completable.complete()
        }
    }

    private fun onLogoutCompleted() {
        Log.d(TAG, "onLogoutClicked: completed")
    }

    /**
     * Errors are only logged; no message is shown to the user and the screen stays as it is.
     */
    private fun onLogoutError(e: Throwable) {
        Log.e(TAG, "onLogoutClicked: error: " + e.message)
        e.printStackTrace()
    }

    override fun getTitle(ctx: Context): String {
        return ctx.getString(R.string.ks_account_title)
    }

    /**
     * The Single emits only from the two button callbacks, so the logout chain waits until the
     * user presses OK or Cancel.
     */
    fun confirmCancelDownloads(): Single<Boolean> {
        return Single.create { emitter ->
            AlertDialog.Builder(rootActivity)
                .setMessage(R.string.ks_core_popup_warning_logout_will_cancel_download)
                .setPositiveButton(android.R.string.ok) { _, _ -> onCancelDownloadsConfirmed(emitter) }
                .setNegativeButton(android.R.string.cancel) { _, _ -> onCancelDownloadsDeclined(emitter) }
                .show()
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no root activity attached, no view is created and the fragment shows nothing.
        val rootActivity = mRootActivity ?: return null
        // Converts 10 dp to whole pixels with round-half-to-even, e.g. density 2.625 gives 26.25
        // and rounds to 26. This value drives the margins, paddings and separator heights used
        // below.
        val defaultMargin = Math.rint((10 * resources.displayMetrics.density).toDouble()).toFloat()

        val configuration = rootActivity.getAppConfiguration()
        val scrollView = ScrollView(rootActivity)
        scrollView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        val root = LinearLayout(rootActivity)
        root.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        root.setPadding(
            configuration.themeDefaultPadding(rootActivity),
            configuration.themeDefaultPadding(rootActivity),
            configuration.themeDefaultPadding(rootActivity),
            configuration.themeDefaultPadding(rootActivity)
        )
        root.orientation = LinearLayout.VERTICAL
        scrollView.addView(root)

        // One LayoutParams instance is shared by the login row and every info row, so changing it
        // affects all of them.
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.setMargins(defaultMargin.toInt(), defaultMargin.toInt(), defaultMargin.toInt(), defaultMargin.toInt())

        // Without an authenticated member both member cards are skipped, but the separators,
        // consumable card and buttons below are still added.
        val member = KCMember.getMainAuthenticatedMember()
        if (member != null) {
            // A null or empty login counts as no login, so the login row is hidden.
            val hasLogin = !member.login.isNullOrEmpty()
            val infos = configuration.memberDisplayedInfos()

            // The top card is added whenever a member exists, even when neither the title nor the
            // login row goes into it.
            val topCard: CardView?
            topCard = CardView(rootActivity)
            topCard.setPadding(defaultMargin.toInt(), defaultMargin.toInt(), defaultMargin.toInt(), defaultMargin.toInt())
            root.addView(topCard)

            val topCardInnerLayout = LinearLayout(rootActivity)
            topCardInnerLayout.orientation = LinearLayout.VERTICAL
            topCard.addView(topCardInnerLayout)

            // The title is shown if either the login row or the info card will appear, e.g. a
            // member with an empty login but configured infos still gets the title.
            if (hasLogin || infos != null) {
                val titleTextView = TextView(rootActivity)
                titleTextView.setText(R.string.ks_account_member_form_title)
                titleTextView.setTextColor(configuration.themeH3Color())
                titleTextView.textSize = configuration.themeH3FontSize(requireContext())
                titleTextView.typeface = configuration.themeH3FontFace(rootActivity)
                titleTextView.setPadding(defaultMargin.toInt(), defaultMargin.toInt(), defaultMargin.toInt(), defaultMargin.toInt())
                topCardInnerLayout.addView(titleTextView)
            }

            if (hasLogin) {
                val loginForm = KSLabeledText(rootActivity)
                loginForm.layoutParams = params
                loginForm.setLabel(R.string.ks_account_member_form_label_login)
                loginForm.setText(member.login)
                topCardInnerLayout.addView(loginForm)
            }

            // A non-null infos map adds the info card and its title even if every entry is skipped
            // in the loop below.
            if (infos != null) {
                val infoCard = CardView(rootActivity)
                infoCard.setPadding(defaultMargin.toInt(), defaultMargin.toInt(), defaultMargin.toInt(), defaultMargin.toInt())
                root.addView(infoCard)

                val cardInnerLayout = LinearLayout(rootActivity)
                cardInnerLayout.orientation = LinearLayout.VERTICAL
                infoCard.addView(cardInnerLayout)

                val infosTitleTextView = TextView(rootActivity)
                infosTitleTextView.setText(R.string.ks_account_member_form_account_info)
                infosTitleTextView.setTextColor(configuration.themeH3Color())
                infosTitleTextView.textSize = configuration.themeH3FontSize(requireContext())
                infosTitleTextView.typeface = configuration.themeH3FontFace(rootActivity)
                infosTitleTextView.setPadding(defaultMargin.toInt(), defaultMargin.toInt(), defaultMargin.toInt(), defaultMargin.toInt())
                cardInnerLayout.addView(infosTitleTextView)

                // Each entry maps a display label (key) to a key path (value); entries whose path
                // resolves to null are skipped without leaving an empty row.
                for ((key, value) in infos) {
                    // Get member configured info value by key path.
                    val infoValue = configuration.memberInfoForKeyPath(value) ?: continue

                    val infoForm = KSLabeledText(rootActivity)
                    infoForm.layoutParams = params
                    infoForm.setLabel(key)
                    infoForm.setText(infoValue)
                    cardInnerLayout.addView(infoForm)
                }
            }
        }

        // Member Infos/Purchases separator.
        var separator = View(rootActivity)
        separator.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            defaultMargin.toInt()
        )
        // This separator is added in every case, including when no member exists.
        root.addView(separator)

        // The credits card is shown only when the configuration enables consumable info; it is
        // raised with a fixed 10 px elevation.
        if (configuration.memberDisplayConsumableInfo()) {
            val consumableCard: CardView?
            consumableCard = CardView(rootActivity)
            consumableCard.setPadding(defaultMargin.toInt(), defaultMargin.toInt(), defaultMargin.toInt(), defaultMargin.toInt())
            consumableCard.cardElevation = 10.0f
            root.addView(consumableCard)

            val consumableInnerLayout = LinearLayout(rootActivity)
            consumableInnerLayout.orientation = LinearLayout.VERTICAL
            consumableCard.addView(consumableInnerLayout)

            val elementParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            elementParams.setMargins(defaultMargin.toInt(), defaultMargin.toInt(), defaultMargin.toInt(), defaultMargin.toInt())

            // The count is always shown, including 0; the expiry row below is queried only when it
            // is positive.
            val credits = KCConsumableUtils.getNumberOfUsableConsumables()
            val creditsText = KSLabeledText(rootActivity)
            creditsText.setLabel(R.string.ks_account_member_credits)
            creditsText.setText(credits.toString())
            creditsText.layoutParams = elementParams
            consumableInnerLayout.addView(creditsText)

            if (credits > 0) {
                // Takes unused consumables in ascending order of expiresDate, Realm's default sort
                // direction, so the first one is the next to expire.
                val nextConsumableToExpire = Utils.getRealmInstance().where(KCConsumable::class.java)
                    .equalTo("isUsed", false)
                    .findAll()
                    .sort("expiresDate")
                    .first()

                if (nextConsumableToExpire !== null) {
                    // A consumable with no expiry date adds no expiry row.
                    if (nextConsumableToExpire.expiresDate != null) {
                        val expiringCreditsText = KSLabeledText(rootActivity)
                        expiringCreditsText.setLabel(R.string.ks_core_consumable_expires_date)
                        expiringCreditsText.setText(
                            KSDateFormatter.getInstance().format(nextConsumableToExpire.expiresDate)
                        )
                        expiringCreditsText.layoutParams = elementParams
                        consumableInnerLayout.addView(expiringCreditsText)
                    }
                }
            }

            // The additional text is read from the configuration twice, once for this check and
            // once to set the text.
            if (configuration.memberConsumableInfoAdditionalText() != null) {
                val additionalText = TextView(rootActivity)
                additionalText.setText(configuration.memberConsumableInfoAdditionalText())
                additionalText.layoutParams = elementParams
                additionalText.textSize = configuration.themeH3FontSize(requireContext())
                additionalText.setTextColor(configuration.themeH3Color())
                additionalText.typeface = configuration.themeH3FontFace(rootActivity)
                consumableInnerLayout.addView(additionalText)
            }
        }

        // Form/Button separator.
        separator = View(rootActivity)
        separator.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            defaultMargin.toInt()
        )
        root.addView(separator)

        val logoutButton = KSButtonPrimary(rootActivity)
        logoutButton.setText(R.string.ks_account_member_form_logout_button_text)
        // Each click starts a new logout chain; the button is not disabled while one is running.
        logoutButton.setOnClickListener {
            performLogout()
        }
        root.addView(logoutButton)

        // Account features separator
        separator = View(rootActivity)
        separator.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            defaultMargin.toInt()
        )
        root.addView(separator)

        // The restore button appears only when purchase restore is allowed; its click handler
        // reads mRootActivity at click time rather than the local value captured above.
        if (configuration.kioskAllowPurchasesRestore()) {
            val restoreButton = KSButtonPrimary(rootActivity)
            restoreButton.setText(R.string.ks_purchases_restore)
            restoreButton.setOnClickListener {
                RestoreUtils.restore(
                    mRootActivity!!.applicationContext,
                    mRootActivity!!.kcContext.purchaseManager
                )
            }
            root.addView(restoreButton)
        }

        // Button/Account Management States separator
        separator = View(rootActivity)
        separator.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            defaultMargin.toInt()
        )
        root.addView(separator)

        // Manage Account
        if (configuration.memberExternalAccountManagementUrl() != null) {
            // The title, message and button text all come from the configuration; the block
            // appears only when a management URL is set.
            val labelExternalAccountTextView = TextView(requireContext())
            labelExternalAccountTextView.setTextColor(configuration.themeH1Color())
            labelExternalAccountTextView.typeface = configuration.themeH1FontFace(requireContext())
            labelExternalAccountTextView.textSize = configuration.themeH1FontSize()
            labelExternalAccountTextView.text = configuration.memberExternalAccountManagementTitle()
            root.addView(labelExternalAccountTextView)

            val labelExternalAccountDescriptionTextView = TextView(requireContext())
            labelExternalAccountDescriptionTextView.setTextColor(configuration.themeH3Color())
            labelExternalAccountDescriptionTextView.typeface = configuration.themeH3FontFace(requireContext())
            labelExternalAccountDescriptionTextView.textSize = configuration.themeH3FontSize(requireContext())
            labelExternalAccountDescriptionTextView.text = configuration.memberExternalAccountManagementMessage()
            root.addView(labelExternalAccountDescriptionTextView)

            // Separator
            val separatorExternalAccount = View(requireContext())
            separatorExternalAccount.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                defaultMargin.toInt()
            )
            root.addView(separatorExternalAccount)

            // Button
            val externalAccountButton = KSButtonPrimary(rootActivity)
            externalAccountButton.setText(configuration.memberExternalAccountManagementButtonText())
            // The URL is read again at click time and opened with an ACTION_VIEW intent.
            externalAccountButton.setOnClickListener {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(configuration.memberExternalAccountManagementUrl())
                    )
                )
            }
            root.addView(externalAccountButton)
        }

        // Get a Coupon
        if (configuration.memberCouponURL() != null) {
            // Space
            val separatorGetCouponTop = View(requireContext())
            separatorGetCouponTop.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                defaultMargin.toInt()
            )
            root.addView(separatorGetCouponTop)

            // Unlike the account management block, the coupon message and button text come from
            // string resources; only the URL is configured.
            val labelCouponDescriptionTextView = TextView(requireContext())
            labelCouponDescriptionTextView.setTextColor(configuration.themeH3Color())
            labelCouponDescriptionTextView.typeface = configuration.themeH3FontFace(requireContext())
            labelCouponDescriptionTextView.textSize = configuration.themeH3FontSize(requireContext())
            labelCouponDescriptionTextView.text = getString(R.string.ks_account_member_form_coupon_message)
            root.addView(labelCouponDescriptionTextView)

            // Space
            val separatorCouponDescriptionTextView = View(requireContext())
            separatorCouponDescriptionTextView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                defaultMargin.toInt()
            )
            root.addView(separatorCouponDescriptionTextView)

            // Button
            val getCouponButton = KSButtonPrimary(rootActivity)
            getCouponButton.setText(getString(R.string.ks_account_member_form_coupon))
            // Like the account button, the coupon URL is parsed at click time and opened with
            // ACTION_VIEW.
            getCouponButton.setOnClickListener {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(configuration.memberCouponURL())
                    )
                )
            }
            root.addView(getCouponButton)
        }

        // The ScrollView wraps the whole column, so content taller than the screen scrolls.
        return scrollView
    }

    /**
     * Content is removed before true is emitted, so the logout step downstream runs only after
     * removal has finished on the main thread.
     */
    private fun onCancelDownloadsConfirmed(emitter: SingleEmitter<Boolean>) {
        removeActiveDownloads()
        emitter.onSuccess(true)
    }

    /**
     * Matches issue releases that are downloading, paused, queued, installing or downloaded, i.e.
     * any of the five statuses joined by or().
     */
    fun removeActiveDownloads() {
        val issueReleasesDownloading = Utils.getRealmInstance()
            .where(KCIssueRelease::class.java)
            .equalTo("rawStatus", KCIssueRelease.Status.DOWNLOADING.toInt()).or()
            .equalTo("rawStatus", KCIssueRelease.Status.PAUSED.toInt()).or()
            .equalTo("rawStatus", KCIssueRelease.Status.QUEUED.toInt()).or()
            .equalTo("rawStatus", KCIssueRelease.Status.INSTALLING.toInt()).or()
            .equalTo("rawStatus", KCIssueRelease.Status.DOWNLOADED.toInt())
            .findAll()

        // Removal runs once for each matching release, so an issue with several matching releases
        // is passed to removeIssueContent more than once.
        for (issueRelease in issueReleasesDownloading) {
            val parentIssue = issueRelease.parentIssue
            // Releases without a parent issue are skipped and their content is left in place.
            if (parentIssue != null) {
                KSActionsUtils.removeIssueContent(rootActivity.kcContext, parentIssue)
            }
        }
    }

    /**
     * Emitting false makes performMemberLogout return a completed Completable, so the member stays
     * logged in and downloads continue.
     */
    private fun onCancelDownloadsDeclined(emitter: SingleEmitter<Boolean>) {
        emitter.onSuccess(false)
    }

    /**
     * requireContext throws if the fragment is no longer attached when the main-thread callback
     * runs.
     */
    fun launchSsoLogout() {
        startActivity(SsoLogoutActivity.newIntent(requireContext()))
    }
}
