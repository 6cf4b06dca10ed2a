/*
 * Shows a settings screen for exempted cookies: a switch seeded from the stored preference, an
 * HTML description and a save button. onCreateView sets the view binding. onViewCreated then loads
 * the app name, theme color and preferences manager before calling the setup helpers that read
 * them. Saving passes the switch state to the presenter and then navigates back.
 */
package com.evdarix.mlks.module.gdpr

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import com.evdarix.components.utils.setHTMLText
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.databinding.FragmentSettingCookiesExemptBinding
import com.evdarix.mlks.module.base.KSFragment

// The default presenter lets the system recreate the fragment.
class ExemptedCookiesFragment(presenter: GdprSettingPresenter = GdprSettingPresenter()) : KSFragment() {

    var presenter : GdprSettingPresenter
    private var _binding: FragmentSettingCookiesExemptBinding? = null
    /**
     * Throws if used before onCreateView or after onDestroyView, because _binding is only non-null
     * in that window.
     */
    private val binding get() = _binding!!
    private lateinit var preferencesManager: PreferencesManager
    private lateinit var appName : String
    private lateinit var otherApis : String
    private lateinit var mainColor: String

    override fun getTitle(ctx: Context) = ctx.getString(R.string.exempt_cookie_toolbar)

    init {
        this.presenter = presenter
    }

    private fun setupSwitch() {
        val functionningCookieCheckBoxListener = CompoundButton.OnCheckedChangeListener { compoundButton, isChecked ->
            updateSwitchLabel(compoundButton, isChecked)
        }
        // Defaults to true when nothing is stored. The listener is attached afterwards, so this
        // initial value does not trigger updateSwitchLabel, and the label keeps its layout text
        // until the user toggles.
        binding.cookiesExemptFunctioningSwitch.isChecked =
            preferencesManager.getSync(PreferencesManager.KEY.EXEMPTED_COOKIES_ENABLED, true)
        binding.cookiesExemptFunctioningSwitch.setOnCheckedChangeListener(functionningCookieCheckBoxListener)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        _binding = FragmentSettingCookiesExemptBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }


    @SuppressLint("ResourceType")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        appName = rootActivity.appConfiguration.kioskTitle(requireContext())
        otherApis = getString(R.string.gdpr_other_apis)
        mainColor = getString(R.color.theme_main_tint_color)
        // Strip the alpha channel from a #AARRGGBB color
        if(mainColor.length > 8) {
            // For example, "#FF112233" (9 characters) becomes "#112233". The length check
            // guarantees the 9 characters that substring(3,9) needs; strings of 8 characters or
            // fewer are left unchanged.
            mainColor = "#" + mainColor.substring(3,9)
        }

        // This must be assigned before setupSwitch and the save button use it, or the lateinit
        // access throws.
        preferencesManager = (requireContext().applicationContext as KSApplication).dependencies.preferencesManager

        setupSwitch()
        setDescriptionText()
        setupSaveButton()
    }

    private fun setupSaveButton() {
        binding.saveButton.setOnClickListener {
            // The switch state is read when the button is clicked, not when the listener is set
            // up.
            presenter.saveExemptedSettings(rootActivity, preferencesManager, binding.cookiesExemptFunctioningSwitch.isChecked)
            rootActivity.onBackPressed()
        }
    }

    private fun setDescriptionText() {
        // The color and app name are each passed twice to fill the format arguments. Every
        // occurrence of the otherApis text is then replaced with presenter.exemptedAPI.
        binding.cookiesExemptFunctioningDescription.setHTMLText(
            getString(
                R.string.exempt_cookie_description,
                mainColor,
                appName,
                mainColor,
                appName
            ).replace(otherApis,presenter.exemptedAPI)
        )
    }

    private fun updateSwitchLabel(compoundButton: CompoundButton, isChecked: Boolean) {
        compoundButton.text = if (isChecked) {
            getString(R.string.gdpr_authorized_text)
        } else {
            getString(R.string.gdpr_rejected_text)
        }
    }
}
