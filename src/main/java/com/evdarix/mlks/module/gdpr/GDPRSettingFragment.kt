/*
 * Shows the consent screen, where each data category gets an HTML description and a switch, then
 * saves the user's choices and goes back. On view creation it reads the app name, theme color and
 * placeholder text, has the presenter fill its per-category API texts, and then builds each
 * section from them. Sections whose presenter text is empty are hidden or skipped. Save passes the
 * switch states to the presenter, Accept all passes none, and the same presenter is handed to the
 * exempted-cookies screen.
 */
package com.evdarix.mlks.module.gdpr

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import com.evdarix.components.utils.setHTMLText
import com.evdarix.components.utils.visible
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.databinding.FragmentSettingGdprBinding
import com.evdarix.mlks.module.base.KSFragment

class GDPRSettingFragment : KSFragment() {

    /**
     * Holds the view binding only between onCreateView and onDestroyView; reading binding outside
     * that window throws on the non-null assertion.
     */
    private var _binding: FragmentSettingGdprBinding? = null
    private val binding get() = _binding!!
    private val presenter = GdprSettingPresenter()
    /**
     * Placeholder text that each section description contains; it is replaced with the presenter's
     * matching API text for that section.
     */
    private lateinit var otherApis: String
    private lateinit var preferencesManager: PreferencesManager
    private lateinit var mainColor: String
    private lateinit var appName: String

    override fun getTitle(ctx: Context) = ctx.getString(R.string.home_menu_consent)

    /**
     * Switch listeners
     */
    private fun setSwitchListeners() {

        // One listener serves all four switches and relabels whichever one changed. Setting
        // isChecked in code calls it only when the state actually changes, so a switch that stays
        // unchecked keeps its layout label.
        val listener =
            CompoundButton.OnCheckedChangeListener { switch: CompoundButton?, on: Boolean ->
                updateSwitchText(switch!!, on)
            }

        binding.gdprCrashSwitch.setOnCheckedChangeListener(listener)
        binding.gdprAnalyticsSwitch.setOnCheckedChangeListener(listener)
        binding.gdprAdsSwitch.setOnCheckedChangeListener(listener)
        binding.gdprFunctioningSwitch.setOnCheckedChangeListener(listener)
    }

    /**
     * Method that sets the switch text
     */
    private fun updateSwitchText(switch: CompoundButton, on: Boolean) {
        if (on) {
            switch.text = getString(R.string.gdpr_authorized_text)
        } else {
            switch.text = getString(R.string.gdpr_rejected_text)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentSettingGdprBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Clears the binding so the destroyed view hierarchy is not kept alive while the fragment
        // lives on in the back stack.
        _binding = null
    }

    @SuppressLint("ResourceType")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        appName = getRootActivity().appConfiguration.kioskTitle(requireContext())
        otherApis = getString(R.string.gdpr_other_apis)
        // Reads the color resource as its text form to put it into the HTML strings.
        mainColor = getString(R.color.theme_main_tint_color)
        // Drops the alpha byte from an "#AARRGGBB" string, keeping '#' and the six RGB digits; for
        // example, "#ff1a2b3c" becomes "#1a2b3c". Shorter strings are used unchanged.
        if (mainColor.length > 8) {
            mainColor = "#" + mainColor.substring(3, 9)
        }

        preferencesManager = (requireContext().applicationContext as KSApplication).dependencies.preferencesManager
        // Must run before the update methods below, because each of them reads an API text field
        // from the presenter.
        presenter.fillOtherApisText(getRootActivity())

        binding.gdprHeaderDescription.setHTMLText(
            getString(
                R.string.gdpr_header,
                mainColor,
                appName,
                mainColor,
                appName
            )
        )

        // Listeners are attached before the switches are set from preferences, so that checking a
        // switch also updates its label.
        setSwitchListeners()

        updateAnalyticsDescription()

        updateAdsDescription()

        updateFunctioningDescription()

        updateCrashDescription()

        updateExemptedCookies()

        setButtonListeners()
    }

    /**
     * Method that updates the description for ads section
     */
    private fun updateAdsDescription() {
        // With no ads API text, the whole ads group is hidden and the ads switch is left
        // unchecked.
        if (presenter.adsAPI.isEmpty()) {
            binding.gdprAdsGroup.visibility = View.GONE
        } else {
            // The format string takes the color and app name four times over, and the placeholder
            // in the formatted text is then replaced with the ads API list.
            binding.gdprAdsDescription.setHTMLText(
                getString(
                    R.string.gdpr_ads_description,
                    mainColor,
                    appName,
                    mainColor,
                    appName,
                    mainColor,
                    appName,
                    mainColor,
                    appName
                ).replace(otherApis, presenter.adsAPI)
            )

            //set ads switch internal and UI state
            binding.gdprAdsSwitch.isChecked =
                preferencesManager.getSync(PreferencesManager.KEY.ADS_ENABLED, false)
        }
    }

    /**
     * Method that updates the description for analytics section
     */
    private fun updateAnalyticsDescription() {
        // The analytics section is always shown, even when its API text is empty; its switch is
        // restored from the stored preference, defaulting to off.
        binding.gdprAnalyticsDescription.setHTMLText(
            getString(
                R.string.gdpr_analytics_description,
                mainColor,
                appName,
                mainColor,
                appName,
                mainColor,
                appName
            ).replace(otherApis, presenter.analyticsAPI)
        )

        //set analytics switch internal and UI state
        binding.gdprAnalyticsSwitch.isChecked =
            preferencesManager.getSync(PreferencesManager.KEY.ANALYTICS_ENABLED, false)
    }

    /**
     * Set buttons listeners
     */
    private fun setButtonListeners() {
        binding.acceptAllButton.setOnClickListener { onAcceptAllClicked(it) }
        binding.saveButton.setOnClickListener { onSaveClicked(it) }
    }

    /**
     * When user clicks on accept all button
     */
    private fun onAcceptAllClicked(view: View) {
        // Passes no switch states, unlike Save, so what gets stored is left to the presenter.
        presenter.saveGDPRSetting(
            getRootActivity(),
            preferencesManager
        )
        // Leaves the screen straight after saving.
        getRootActivity().onBackPressed()
    }

    /**
     * When user clicks on save
     */
    private fun onSaveClicked(view: View) {
        // Stores the current analytics, ads and crash switch states; the functioning switch is not
        // passed.
        presenter.saveGDPRSetting(
            getRootActivity(),
            preferencesManager,
            binding.gdprAnalyticsSwitch.isChecked,
            binding.gdprAdsSwitch.isChecked,
            binding.gdprCrashSwitch.isChecked
        )
        getRootActivity().onBackPressed()
    }

    /**
     * Method that updates the description for crash reports section
     */
    private fun updateCrashDescription() {
        // With no crash-report API text, the crash group is hidden and its switch keeps its
        // current state.
        if (presenter.crashReportsAPI.isEmpty()) {
            binding.gdprCrashGroup.visibility = View.GONE
        } else {
            binding.gdprCrashGroup.visibility = View.VISIBLE
            binding.gdprCrashDescription.setHTMLText(
                getString(R.string.gdpr_crash_description,
                    mainColor,
                    appName
                ).replace(otherApis, presenter.crashReportsAPI))

            //set crash report switch internal and UI state
            binding.gdprCrashSwitch.isChecked =
                preferencesManager.getSync(PreferencesManager.KEY.CRASH_REPORT_ENABLED, false)
        }
    }

    /**
     * Method that updates the description for exempted cookies
     */
    private fun updateExemptedCookies() {
        // Exempted-cookie views stay in their layout state unless the presenter has exempted API
        // text.
        if (presenter.exemptedAPI.isEmpty()) {
            return
        }
        binding.gdprExemptCookie.visible()
        binding.gdprExemptLearnMore.visible()
        binding.gdprExemptLearnMore.setOnClickListener { onExemptLearnMoreClicked(it) }
        binding.gdprExemptCookie.text = getString(R.string.exempt_cookie_header)
        // Makes links in the header text tappable.
        binding.gdprExemptCookie.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Open the Exempted Cookies fragment
     */
    private fun onExemptLearnMoreClicked(view: View) {
        // Gives the new fragment this fragment's presenter, so both screens read the same API
        // lists.
        getRootActivity().pushFragmentToBackStack(ExemptedCookiesFragment(presenter))
    }

    /**
     * Method that updates the description for functioning section
     */
    private fun updateFunctioningDescription() {
        // The functioning section has no stored preference; only its description is filled, using
        // the functioning API text.
        binding.gdprFunctioningDescription.setHTMLText(
            getString(
                R.string.gdpr_functioning_description,
                mainColor,
                appName)
                .replace(otherApis, presenter.functioningAPI)
        )
    }
}
