/*
 * Runs a single sign-on logout in a browser Custom Tab, with a local fallback when the remote
 * logout cannot be started. With no intent data, onCreate fetches a logout form URL and opens it.
 * If that chain fails, the error goes to the view model's session-expired logout, and that
 * logout's completion counts as success. When a redirect arrives, in the launching intent or
 * through onNewIntent, only the presence of a URI is passed to the view model. Success finishes
 * with RESULT_SUCCEED, and the error screen's cancel finishes with RESULT_FAILED.
 */
package com.evdarix.mlks.module.login

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import com.evdarix.mlks.R
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.databinding.LoginSsoActivityBinding
import com.evdarix.mlks.module.login.contract.SsoLogoutContract
import com.evdarix.mlks.module.login.viewmodel.SsoLogoutViewModel
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class SsoLogoutActivity : AppCompatActivity(), SsoLogoutContract.View {

    // region Constants

    companion object {

        // Result
        const val RESULT_SUCCEED: Int = 1328
        /**
         * These codes carry the same values as those of SsoLoginActivity.
         */
        const val RESULT_FAILED: Int = 1029

        val TAG: String = SsoLogoutActivity::class.java.simpleName

        /**
         * No extras are carried. FLAG_ACTIVITY_NO_HISTORY keeps the activity out of the history
         * stack once the user moves away from it.
         */
        fun newIntent(from: Context): Intent =
            Intent(from, SsoLogoutActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            }
    }

    // endregion Constants

    private lateinit var binding: LoginSsoActivityBinding
    private val disposables = CompositeDisposable()
    private lateinit var mLogoutViewModel: SsoLogoutContract.ViewModel
    private lateinit var mConfiguration: KSConfiguration

    // region ApplicationActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Views
        binding = LoginSsoActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Dependencies
        val application = applicationContext as KSApplication
        val dependencies = application.dependencies
        mConfiguration = application.appConfiguration
        // View Model
        mLogoutViewModel = SsoLogoutViewModel(
            dependencies.credentialsRepository,
            dependencies.loginRepository
        )
        // Logout start and result
        val uri = intent.data
        // Intent data here means the activity was opened by the logout redirect, so the result is
        // handled. Otherwise a new logout is started.
        if (uri != null) {
            onLogoutResult(uri)
        } else {
            onLogoutStart()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dispose subscriptions
        disposables.clear()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A null intent, or one without data, ends up as false in the view model call made by
        // onLogoutResult.
        onLogoutResult(intent?.data)
    }

    // region SsoLogoutContract.View

    override fun onLogoutStart() {
        Log.d(TAG, "onLogoutStart:")
        showLoading()
        // Any error from fetching or opening the logout URL switches to logoutOnSessionExpired
        // with that same error, so a failed remote logout can still end in success. The error
        // screen appears only if that fallback also fails. A plain completion only logs, and the
        // activity stays on the loading view until the redirect comes back.
        disposables.add(
            doLogoutSso()
                .onErrorResumeNext {
                    logoutOnSessionExpired(
                        throwable = it
                    )
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.d(TAG, "onLogoutStart: completed")
                }, {
                    Log.e(TAG, "onLogoutStart: error: $it")
                    showErrorMessage(it)
                })
        )
    }

    /**
     * observeOn is placed before doOnSuccess so openUrl launches the tab on the main thread.
     * ignoreElement then drops the URL, leaving a Completable that onErrorResumeNext can chain
     * with the fallback.
     */
    private fun doLogoutSso(): Completable =
        mLogoutViewModel
            .getLogoutFormUrl()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                Log.d(TAG, "logoutSso: doOnSuccess: logout form url: $it")
                openUrl(it)
            }
            .ignoreElement()

    override fun onLogoutResult(resultUri: Uri?) {
        Log.d(TAG, "onLogoutResult: resultUri: $resultUri")
        showLoading()
        // The URI itself is never read. The view model gets true for any redirect URI and false
        // for null, so onNewIntent with a null intent yields false.
        disposables.add(
            mLogoutViewModel
                .onLogoutResult(resultUri != null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onLogoutSucceed()
                }, {
                    Log.e(TAG, "onLogoutFailed: error: $it")
                    showErrorMessage(it)
                })
        )
    }

    override fun onLogoutSucceed() {
        Log.d(TAG, "onLogoutSucceed")
        goToBackWithResult(true)
    }

    /**
     * Unlike the login screen, the throwable is not printed here. The message uses the logout
     * strings, and its cancel button reports RESULT_FAILED.
     */
    override fun showErrorMessage(throwable: Throwable) {
        binding.ssoLoginFallbackView.apply {
            showMessage(
                imageRes = R.drawable.wow_smiley_svg,
                titleRes = R.string.logout_sso_error_title,
                messageRes = R.string.logout_sso_error_message
            )
            showCancelButton {
                onCancelClicked()
            }
        }
    }

    override fun showLoading() {
        binding.ssoLoginFallbackView.showLoading()
    }

    override fun openUrl(url: String) {
        // Same colors for the light and dark schemes
        val colorSchemeParams = CustomTabColorSchemeParams.Builder()
            .setNavigationBarColor(mConfiguration.navigationTintColor(applicationContext))
            .setToolbarColor(mConfiguration.navigationTintColor(applicationContext))
            .setSecondaryToolbarColor(mConfiguration.navigationTintColor(applicationContext))
            .build()
        // This uses the same Custom Tab styling as the login screen: no title, and one tint-based
        // color set applied to both light and dark schemes.
        val customTabsIntent = CustomTabsIntent.Builder()
            .setShowTitle(false)
            .setColorSchemeParams(
                CustomTabsIntent.COLOR_SCHEME_LIGHT,
                colorSchemeParams
            )
            .setColorSchemeParams(
                CustomTabsIntent.COLOR_SCHEME_DARK,
                colorSchemeParams
            )
            .build()
        customTabsIntent.launchUrl(
            this,
            Uri.parse(url)
        )
    }

    override fun goToBackWithResult(hasSucceed: Boolean) {
        // Result
        val resultValue = if (hasSucceed) {
            RESULT_SUCCEED
        } else {
            RESULT_FAILED
        }
        // The result is set before finish so the caller receives it.
        setResult(resultValue)
        finish()
    }

    override fun goToBack() {
        // This finishes without setResult, so the caller gets Android's default RESULT_CANCELED.
        finish()
    }

    override fun onCancelClicked() {
        goToBackWithResult(false)
    }

    // endregion SsoLogoutContract.View

    // region Functions

    private fun logoutOnSessionExpired(throwable: Throwable): Completable =
        mLogoutViewModel
            .logoutOnSessionExpired(
                throwable = throwable
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete {
                Log.d(TAG, "logoutOnSessionExpired: completed")
                // Completion of the session-expired logout is reported as a successful logout,
                // finishing with RESULT_SUCCEED. It runs on the main thread because of the
                // observeOn above, and its errors reach the error handler in onLogoutStart.
                onLogoutSucceed()
            }

    // endregion Functions
}
