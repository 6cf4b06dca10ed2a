/*
 * Shows a login screen as a vertical list built from item models that the presenter supplies, and
 * passes each fragment lifecycle event on to that presenter. The presenter and its five
 * interactors are built in onViewCreated, so every lifecycle forward that runs later depends on
 * that step. The presenter calls back into this fragment to open mail, open a URL, start single
 * sign-on, hide the keyboard or start a restore. A restore registers a listener on the shared
 * kcContext before asking for a device-id update, and the listener is removed again in onStop.
 */
package com.evdarix.mlks.module.login

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.lib.mlkc.operations.standard.KCUpdateDeviceIdFromGoogleAccountOperation
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.module.base.KSFragment
import com.evdarix.mlks.module.login.contract.LoginContract
import com.evdarix.mlks.module.login.interactors.LoginCouponInteractor
import com.evdarix.mlks.module.login.interactors.LoginExternalInteractor
import com.evdarix.mlks.module.login.interactors.LoginGoogleInteractor
import com.evdarix.mlks.module.login.interactors.LoginMailInteractor
import com.evdarix.mlks.module.login.interactors.LoginSupportInteractor
import com.evdarix.mlks.module.login.items.LoginAdapter
import com.evdarix.mlks.module.login.items.LoginLinkItem
import com.evdarix.mlks.module.login.items.LoginMailItem
import com.evdarix.mlks.module.login.items.LoginSectionItem
import com.evdarix.mlks.module.login.models.LoginItemModel
import com.evdarix.mlks.module.login.models.LoginLinkItemModel
import com.evdarix.mlks.module.login.models.LoginMailItemModel
import com.evdarix.mlks.module.login.models.LoginSectionItemModel
import com.evdarix.mlks.module.login.presenter.LoginPresenter
import com.evdarix.mlks.utils.KSActionsUtils
import com.evdarix.mlks.utils.RestoreUtils

class LoginFragment : KSFragment(), LoginContract.View {

    companion object {
        fun newInstance(): LoginFragment {
            return LoginFragment()
        }
    }

    /**
     * Assigned only by createPresenter, so calling it before onViewCreated would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var mPresenter: LoginContract.Presenter
    private lateinit var mRecyclerView: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.login_fragment, container, false)
        mRecyclerView = view.findViewById(R.id.account_fragment_recycler_view)
        mRecyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mPresenter.onViewDestroyed()
    }

    override fun onPause() {
        super.onPause()
        mPresenter.onViewPaused()
    }

    override fun onResume() {
        super.onResume()
        mPresenter.onViewResumed()
    }

    override fun onStart() {
        super.onStart()
        mPresenter.onViewStarted()
    }

    override fun onStop() {
        super.onStop()
        // Unregistering here means a device-id update that finishes after the fragment stops no
        // longer starts a restore through this fragment.
        rootActivity.kcContext.removeListener(updateDeviceListener)
        mPresenter.onViewStopped()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This must come before onViewCreated is forwarded, because that forward is the first use
        // of mPresenter.
        createPresenter()
        mPresenter.onViewCreated()
    }

    // PUBLIC METHODS ==============================================================================

    override fun getTitle(ctx: Context) = ctx.getString(R.string.ks_account_title)

    // INTERFACE - Presenter to View ===============================================================

    override fun goToMailClient() = KSActionsUtils.sendSupportEmail(rootActivity, false, null)

    override fun goToUrl(url: String) = rootActivity.openUrl(false, url)

    override fun goToSsoLogin() = startActivity(SsoLoginActivity.newIntent(rootActivity))

    override fun hideKeyboard() {
        // Either the service or the window token can be null, for example when the view is
        // detached, and then nothing is hidden.
        val inputMethodManager = rootActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        val windowToken = view?.rootView?.windowToken
        if (windowToken != null && inputMethodManager != null) {
            // A flags value of 0 hides the keyboard with no extra conditions.
            inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
        }
    }

    override fun showAccountSelection() {
        // This only starts the update; its result reaches this fragment only if restorePurchase
        // has already added the listener.
        rootActivity.kcContext.updateDeviceIdFromGoogleAccount()
    }

    override fun restorePurchase() {
        // The listener is added before the update starts so that the finish callback cannot be
        // missed.
        rootActivity.kcContext.addListener(updateDeviceListener)
        showAccountSelection()
    }

    override fun showLogin(loginItemsModels: List<LoginItemModel>) {

        // Each model subclass maps to the Data of its matching item, and any other subclass throws
        // with its class name, so a new LoginItemModel type needs its own branch here. A mail
        // model with a null loginClickListener gets the shared no-op handler instead.
        val itemsData = loginItemsModels.map {
            when (it) {
                is LoginLinkItemModel -> LoginLinkItem.Data(it.description, it.buttonText, it.buttonClickListener)
                is LoginMailItemModel -> LoginMailItem.Data(it.isDescriptionEnabled, it.isIdentifierEnabled, it.isPasswordEnabled, it.isResetPasswordEnabled, it.loginClickListener
                        ?: NoOpClickHandler.INSTANCE, it.resetPasswordClickListener)
                is LoginSectionItemModel -> LoginSectionItem.Data(it.title)
                else -> throw RuntimeException("showLogin: error: item not recognized: ${it::class.java}")
            }
        }

        // Each call replaces the adapter with a new one instead of updating the old list.
        mRecyclerView.adapter = LoginAdapter(itemsData)
    }

    // PRIVATE METHODS =============================================================================

    private fun createPresenter() {
        // The cast throws ClassCastException unless the application object is a KSApplication.
        val application = requireContext().applicationContext as KSApplication
        val appConfiguration = application.appConfiguration
        val authConfiguration = appConfiguration.authConfiguration

        val couponInteractor = LoginCouponInteractor(requireContext(), appConfiguration)
        val externalInteractor = LoginExternalInteractor(requireContext(), appConfiguration)
        val loginGoogleInteractor = LoginGoogleInteractor(requireContext(), rootActivity, appConfiguration)
        val loginMailInteractor = LoginMailInteractor(rootActivity, authConfiguration)
        val supportInteractor = LoginSupportInteractor(requireContext(), appConfiguration)

        // The fragment passes itself as the View, so the presenter's calls are routed back to the
        // methods above.
        mPresenter = LoginPresenter(this, couponInteractor, externalInteractor, loginGoogleInteractor, loginMailInteractor, supportInteractor)
    }

    /**
     * Only a finished update does any work, restoring purchases through the context's
     * purchaseManager. A failed update is ignored, so the restore ends without feedback.
     */
    private val updateDeviceListener = object : KCUpdateDeviceIdFromGoogleAccountOperation.ContextListener {
        override fun contextDidFailToUpdateDeviceIdFromGoogleAccount(operation: KCUpdateDeviceIdFromGoogleAccountOperation) = Unit
        override fun contextDidFinishUpdatingDeviceIdFromGoogleAccount(operation: KCUpdateDeviceIdFromGoogleAccountOperation) = RestoreUtils.restore(rootActivity, rootActivity.kcContext.purchaseManager)
        override fun contextWillStartUpdatingDeviceIdFromGoogleAccount(operation: KCUpdateDeviceIdFromGoogleAccountOperation) = Unit
    }
}
