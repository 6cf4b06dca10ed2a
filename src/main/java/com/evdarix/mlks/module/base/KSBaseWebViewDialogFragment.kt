/*
 * Hosts a WebView inside a dialog fragment, inflated from a view binding that lives only between
 * view creation and onDestroyView. A URL passed to setURL before the view exists is stored and
 * loaded at the end of onViewCreated; the cache mode is likewise stored and applied both at setup
 * and to a live WebView. While a page loads a tinted progress bar is shown, an SSL error cancels
 * the load and reveals the error layout, and without a connection the user gets a toast on large
 * screens or a snackbar otherwise.
 */
package com.evdarix.mlks.module.base

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.http.SslError
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import com.google.android.material.snackbar.Snackbar
import com.evdarix.mlks.R
import com.evdarix.mlks.databinding.FragmentBaseWebViewBinding
import com.evdarix.mlks.utils.Utils

abstract class KSBaseWebViewDialogFragment : KSDialogFragment() {

    /**
     * Returning true means the listener handled the event, so the client's default onPageStarted
     * is skipped; false falls through to it.
     */
    interface OnPageStartedListener {
        fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?): Boolean
    }

    // listener
    private var pageStartedListener: OnPageStartedListener? = null

    // views
    protected var _binding: FragmentBaseWebViewBinding? = null
    /**
     * Throws when read before inflation or after onDestroyView; callbacks that may outlive the
     * view use _binding instead.
     */
    private val binding get() = _binding!!

    /**
     * Kept on the fragment so a value set before the view exists is applied when the WebView
     * settings are configured.
     */
    private var cacheMode = WebSettings.LOAD_DEFAULT

    // URL requested before the view existed; loaded once the view is created.
    private var pendingUrl: String? = null


    fun addOnPageStartedListener(listener: OnPageStartedListener?) {
        pageStartedListener = listener
    }

    override fun onCreateContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Without a root activity or context nothing is inflated, _binding stays null and setURL
        // keeps deferring.
        return if (mRootActivity == null || context == null) {
            null
        } else {
            _binding = FragmentBaseWebViewBinding.inflate(
                inflater,
                container,
                false
            )
            binding.root
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the destroyed view hierarchy and makes later setURL calls
        // defer again.
        _binding = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both read views from the binding, so they must run after the content view was inflated.
        tintProgressBar()
        applyErrorTint()

        binding.customWebView.apply {
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false

            webViewClient = object : KSWebViewClient(mRootActivity) {
                override fun onPageStarted(
                    view: WebView?,
                    url: String?,
                    favicon: Bitmap?
                ) {
                    // WebView callbacks can arrive after the fragment was removed, when its views
                    // must not be touched.
                    if (isAdded) {
                        binding.progressBar.apply {
                            visibility = View.VISIBLE
                        }
                    }

                    if (pageStartedListener != null) {
                        if (!pageStartedListener!!.onPageStarted(
                                view,
                                url,
                                favicon
                            )
                        ) {
                            super.onPageStarted(view, url, favicon)
                        }
                    } else {
                        super.onPageStarted(view, url, favicon)
                    }
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)

                    if (isAdded) {
                        binding.progressBar.apply { visibility = View.GONE }

                        // On large screens the dialog is stretched to full height once the page is
                        // finished, keeping its current width.
                        if (Utils.isLargeScreen(requireContext())) {
                            dialog?.window?.let {
                                it.setLayout(it.attributes.width, ViewGroup.LayoutParams.MATCH_PARENT)
                            }
                        }
                    }
                }

                override fun onReceivedSslError(
                    view: WebView?,
                    handler: SslErrorHandler?,
                    error: SslError?
                ) {
                    super.onReceivedSslError(view, handler, error)
                    // Cancelling refuses the insecure connection instead of proceeding; _binding
                    // is null-checked because this can fire after the view is gone.
                    handler?.cancel()

                    _binding?.apply {
                        errorLayout.visibility = View.VISIBLE
                    }
                }
            }

            settings.apply {
                this.useWideViewPort = true
                this.loadWithOverviewMode = true
                this.javaScriptEnabled = true
                // Qualified to copy the fragment's stored field, not the settings' own cacheMode.
                this.cacheMode = this@KSBaseWebViewDialogFragment.cacheMode
                this.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
            }
        }

        // Cleared before loading so the same URL is not replayed when the view is created again.
        pendingUrl?.let {
            pendingUrl = null
            setURL(it)
        }
    }


    fun setCacheMode(cacheMode: Int) {
        this.cacheMode = cacheMode
        // Applies to the live WebView when present; otherwise the stored value is used at the next
        // onViewCreated.
        _binding?.customWebView?.settings?.cacheMode = cacheMode
    }

    fun setURL(url: String) {
        // No view yet: remember the URL and let onViewCreated load it.
        if (_binding == null) {
            pendingUrl = url
            return
        }
        // A detached fragment has no context, so the URL is dropped silently.
        val c = context ?: return
        // Loads only when connected; otherwise an offline message is shown and no page starts.
        if (_binding?.progressBar != null && Utils.isConnected(c)) {
            binding.customWebView.loadUrl(url)
        } else {
            if (Utils.isLargeScreen(c)) {
                Toast.makeText(
                    c,
                    R.string.ks_core_popup_no_network_connection_text,
                    Toast.LENGTH_LONG
                ).show()
            } else {
                val snackbar = Snackbar.make(
                    requireView(),
                    R.string.ks_core_popup_no_network_connection_text,
                    Snackbar.LENGTH_LONG
                )

                // -1 is the int value of Color.WHITE (0xFFFFFFFF), so a white result, including
                // the fallback, keeps the snackbar's default background.
                val color = mRootActivity?.let {
                    it.appConfiguration.snackbarCustomBackgroundColor(it.applicationContext)
                } ?: Color.WHITE
                if (color != -1) snackbar.view.setBackgroundColor(color)

                snackbar.show()
            }
            // The binding is non-null here, since a missing binding defers the URL above.
            binding.apply {
                // Nothing is loading, so the spinner is hidden.
                progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * Tints the error text and smiley icon with the main tint color; does nothing without a root
     * activity.
     */
    protected fun applyErrorTint() {
        mRootActivity?.let {
            binding.oupsTextView.setTextColor(
                it.appConfiguration.themeMainTintColor(
                    requireContext()
                )
            )

            binding.smileyIcon.setColorFilter(
                it.appConfiguration.themeMainTintColor(
                    requireContext()
                )
            )
        }
    }

    protected fun tintProgressBar() {
        // A mutated copy of the drawable's constant state lets the color filter change only this
        // progress bar, not others sharing the same drawable state.
        val wrappedDrawable =
            binding.progressBar.indeterminateDrawable.constantState?.newDrawable()?.mutate()
        val color = mRootActivity!!.appConfiguration.themeMainTintColor(requireContext())
        // SRC_IN keeps the drawable's shape and alpha while replacing its color with the tint.
        val mode = PorterDuff.Mode.SRC_IN
        wrappedDrawable?.colorFilter = PorterDuffColorFilter(color, mode)
        binding.progressBar.indeterminateDrawable = wrappedDrawable
    }
}
