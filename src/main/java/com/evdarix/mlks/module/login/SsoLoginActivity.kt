/*
 * Runs a single sign-on login in a browser Custom Tab and reports the outcome to the activity that
 * started it. onCreate builds the view model from the application's dependencies and then
 * branches. With no intent data, it asks for a login form URL and opens it. With a redirect URI,
 * it hands the URI to the view model to complete the login. View-model work runs on the io
 * scheduler and returns to the main thread, and one CompositeDisposable holds every subscription
 * until onDestroy.
 */
package com.evdarix.mlks.module.login

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.R
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.databinding.LoginSsoActivityBinding
import com.evdarix.mlks.module.login.contract.SsoLoginContract
import com.evdarix.mlks.module.login.viewmodel.SsoLoginViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class SsoLoginActivity : AppCompatActivity(), SsoLoginContract.View {

    // region Constants

    companion object {

        // Bundle
        const val EXTERNAL_RAW_PARAMETERS_KEY = "EXTERNAL_KEY"

        // Result
        const val REQUEST_CODE = 4394
        const val RESULT_SUCCEED: Int = 1328
        const val RESULT_FAILED: Int = 1029

        val TAG: String = SsoLoginActivity::class.java.simpleName

        /**
         * Builds the launch intent. When externalParameters is not null, it is stored under
         * EXTERNAL_RAW_PARAMETERS_KEY and later forwarded to getLoginFormUrl.
         * FLAG_ACTIVITY_NO_HISTORY keeps the activity out of the history stack once the user
         * leaves it.
         */
        fun newIntent(from: Context, externalParameters: String? = null): Intent =
            Intent(from, SsoLoginActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                externalParameters?.let {
                    putExtra(EXTERNAL_RAW_PARAMETERS_KEY, it)
                }
            }
    }

    // endregion Constants

    // region Fields

    private lateinit var binding: LoginSsoActivityBinding
    private val disposables = CompositeDisposable()
    private lateinit var mLoginViewModel: SsoLoginContract.ViewModel
    private lateinit var mConfiguration: KSConfiguration

    // endregion Fields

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
        // Parameters
        val externalParameters = intent.getStringExtra(EXTERNAL_RAW_PARAMETERS_KEY)
        // View Model
        mLoginViewModel = SsoLoginViewModel(
            dependencies.credentialsRepository,
            dependencies.memberRepository,
            dependencies.rightsRepository
        )
        // Login start and result
        val uri = intent.data
        // A URI in the intent data means the activity was opened by the login redirect, so the
        // result is processed instead of starting a new login. With no data, the login form is
        // requested, for example newIntent(context, "x") leads to onLoginStart("x").
        if (uri != null) {
            onLoginResult(uri)
        } else {
            onLoginStart(externalParameters)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dispose subscriptions
        disposables.clear()
    }

    /**
     * Reached when the redirect is delivered to an existing instance.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The intent may be null here, in which case a null URI is passed on and the view model
        // decides how to treat it.
        onLoginResult(intent?.data)
    }

    // endregion ApplicationActivity

    // region SsoLoginContract.View

    override fun onLoginStart(externalParameters: String?) {
        Log.d(TAG, "onLoginStart: external:$externalParameters")
        showLoading()
        // The form URL is fetched on the io scheduler and delivered on the main thread, because
        // launching the Custom Tab and updating the fallback view both touch the UI. Keeping the
        // subscription in disposables lets onDestroy drop it.
        disposables.add(
            mLoginViewModel
                .getLoginFormUrl(externalParameters)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.d(TAG, "onLoginStart: login form url: $it")
                    openUrl(it)
                }, {
                    Log.e(TAG, "onLoginStart: error: $it")
                    showErrorMessage(it)
                })
        )
    }

    override fun onLoginResult(resultUri: Uri?) {
        Log.d(TAG, "onLoginResult: resultUri: $resultUri")
        showLoading()
        // Any emitted value is ignored: a success finishes the activity with RESULT_SUCCEED, while
        // an error leaves it open on the error screen.
        disposables.add(
            mLoginViewModel
                .onLoginResult(resultUri)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onLoginSucceed()
                }, {
                    Log.e(TAG, "onLoginResult: error: $it")
                    showErrorMessage(it)
                })
        )
    }

    override fun onLoginSucceed() {
        Log.d(TAG, "onLoginSucceed")
        goToBackWithResult(true)
    }

    override fun showErrorMessage(throwable: Throwable) {
        throwable.printStackTrace()
        // The loading state is replaced by the error message. Its cancel button reports
        // RESULT_FAILED through onCancelClicked.
        binding.ssoLoginFallbackView.apply {
            showMessage(
                imageRes = R.drawable.wow_smiley_svg,
                titleRes = R.string.login_sso_error_title,
                messageRes = R.string.login_sso_error_message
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
        Log.d(TAG, "openUrl: $url")
        // Same colors for the light and dark schemes
        val colorSchemeParams = CustomTabColorSchemeParams.Builder()
            .setNavigationBarColor(mConfiguration.navigationTintColor(applicationContext))
            .setToolbarColor(mConfiguration.navigationTintColor(applicationContext))
            .setSecondaryToolbarColor(mConfiguration.navigationTintColor(applicationContext))
            .build()
        // The title is hidden and both light and dark schemes get the same tint-based parameters,
        // so the tab looks the same in either system theme.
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
        Log.d(TAG, "goToBackWithResult: $hasSucceed")
        // Result
        val resultValue = if (hasSucceed) {
            RESULT_SUCCEED
        } else {
            RESULT_FAILED
        }
        // setResult must come before finish for the caller to receive the code. For example,
        // onCancelClicked passes false, so the caller gets RESULT_FAILED.
        setResult(resultValue)
        finish()
    }

    override fun goToBack() {
        Log.d(TAG, "goToBack:")
        // No result is set here, so the caller receives Android's default RESULT_CANCELED rather
        // than either custom code.
        finish()
    }

    override fun onCancelClicked() {
        goToBackWithResult(false)
    }

    // endregion SsoLoginContract.View
}
