/*
 * Routes links clicked in a WebView. mailto links open an email chooser prefilled from the link,
 * tel links open the dialer, and any other link loads in the same WebView. The activity is held
 * weakly and is needed only for the two external cases.
 */
package com.evdarix.mlks.module.base;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ShareCompat;

import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.KSRootActivity;

import java.lang.ref.WeakReference;

/**
 * <p>WebViewClient that opens mailto and tel links in external apps.</p>
 *
 */
public class KSWebViewClient extends WebViewClient {

    public static final String TAG = KSBaseWebViewDialogFragment.class.getSimpleName();

    /**
     * Weak so the client does not keep the activity alive; once it is collected, mailto and tel
     * links are consumed without any action.
     */
    public WeakReference<KSRootActivity> activityRef;

    public KSWebViewClient(KSRootActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        Activity activity = activityRef.get();
        // getScheme() returns null for a URL without a scheme, and switching on a null String
        // throws NullPointerException, so an empty String is switched on instead.
        switch (uri.getScheme() != null ? uri.getScheme() : "") {
            case "mailto":
                if (activity != null) {
                    try {
                        // Builds an email chooser from the parsed link. A link with no To address
                        // opens nothing, and a missing Cc becomes a single empty entry.
                        MailTo mailTo = MailTo.parse(url);

                        if (!TextUtils.isEmpty(mailTo.getTo())) {
                            ShareCompat.IntentBuilder.from(activity)
                                    .addEmailTo(new String[]{mailTo.getTo()})
                                    .setEmailCc(new String[]{mailTo.getCc() != null ? mailTo.getCc() : ""})
                                    .setSubject(mailTo.getSubject())
                                    .setText(mailTo.getBody())
                                    .setType("message/rfc822")
                                    .startChooser();
                        }
                    } catch (Exception e) {
                        // Any failure while parsing the link or starting the chooser is logged and
                        // reported with a short toast.
                        Log.e(TAG, "impossible to open mail client", e);
                        Toast.makeText(activity, R.string.ks_core_module_base_webview_noclient, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case "tel":
                if (activity != null) {
                    try {
                        // ACTION_DIAL only fills the number into a dialer; with no dialer
                        // installed the error is logged and the user sees nothing.
                        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "impossible to open dialer", e);
                    }
                }
                break;
            default:
                // Other schemes, including links with no scheme, load in this same WebView.
                view.loadUrl(url);
                break;
        }
        // Every path returns true, telling the WebView the link was handled here, so it never
        // loads mailto or tel links itself.
        return true;
    }
}
