/*
 * Opens the member login page in a web view fragment and hands control to the app configuration
 * once navigation reaches the callback address. Only a weak reference to the latest fragment is
 * stored in shared static state, so it does not keep the fragment alive.
 */
package com.evdarix.mlks.utils;

import android.graphics.Bitmap;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.module.base.KSBaseWebViewDialogFragment;
import com.evdarix.mlks.module.base.KSWebViewDialogFragment;

import java.lang.ref.WeakReference;

public final class WebAuthUtils {

    // ---- Constants ------------------------------------------------------------------------------------------------

    @NonNull
    public static final String TAG = "WebAuthUtils";

    // ---- Attributes -----------------------------------------------------------------------------------------------

    @NonNull
    public static WeakReference<KSWebViewDialogFragment> sAuthWebView = new WeakReference<>(null);

    // ---- Public Methods -------------------------------------------------------------------------------------------

    public static void displayAuthWebView(@NonNull final KSRootActivity activity, boolean asRootFragment) {
        final KSConfiguration configuration = activity.getAppConfiguration();
        String url = configuration.memberWebAuthUrl();
        // The authentication title string is used both when creating the fragment and for its
        // displayed title.
        final KSWebViewDialogFragment fragment = KSWebViewDialogFragment.newInstance(url, activity.getString(R.string.ks_core_authentication_title));
        fragment.setTitle(activity.getString(R.string.ks_core_authentication_title));
        fragment.addOnPageStartedListener(new KSBaseWebViewDialogFragment.OnPageStartedListener() {

            @Override
            public boolean onPageStarted(WebView view, @NonNull String url, Bitmap favicon) {
                // Each page start is checked by prefix against the callback base URL. On a match
                // the full URL goes to the configuration's callback and true is returned; any
                // other page returns false.
                if (url.startsWith(configuration.memberWebAuthCallbackBaseUrl())) {
                    configuration.memberWebAuthCallback(activity, fragment, url);
                    return true;
                }

                return false;
            }

        });
        // The login page is loaded with caching disabled.
        fragment.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The reference is replaced before the fragment is attached, so it points at this fragment
        // even if attaching fails below.
        sAuthWebView = new WeakReference<>(fragment);
        // Fragment transactions can throw IllegalStateException, for example after the activity
        // has saved its state. The exception is only logged, and the login view is then not shown.
        try {
            if (asRootFragment) {
                activity.setRootFragment(fragment);
            } else {
                activity.pushFragmentToBackStack(fragment);
            }
        } catch (IllegalStateException exception) {
            Log.e(TAG, exception.toString() + " Probly call displayAuthWebView() in a callback");
        }

    }
}
