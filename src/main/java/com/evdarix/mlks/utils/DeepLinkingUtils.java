/*
 * Turns a deep-link string into navigation on a KSRootActivity. parseDeeplink is the single entry
 * point. It parses the text as a java.net.URI and accepts a host only for the app's own evdarix-
 * or evdarix+ scheme. It lets the configuration's deepLink hook claim the link first, then
 * dispatches on the host to the catalog, news, library or SSO helpers or to a menu screen. Links
 * with an http or https scheme are handed to the system through an ACTION_VIEW intent. Each helper
 * reads only the URI path, and its boolean result tells the caller whether the link was consumed.
 */
package com.evdarix.mlks.utils;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.dependencyinjection.DIModule;
import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.config.menu.KSMenuTypeItem;
import com.evdarix.mlks.core.KSApplication;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.module.base.KSWebViewDialogFragment;
import com.evdarix.mlks.module.kiosk.KSKioskFragment;
import com.evdarix.mlks.module.kiosk.KSTitlePagerFragment;
import com.evdarix.mlks.module.kiosk.catalog.KSKioskCategoryDetailFragment;
import com.evdarix.mlks.module.kiosk.issue.KSKioskIssueFragment;
import com.evdarix.mlks.module.library.KSLibraryFragment;
import com.evdarix.mlks.module.login.SsoLoginActivity;
import com.evdarix.mlks.module.login.SsoLogoutActivity;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class DeepLinkingUtils {
    public static final String TAG = DeepLinkingUtils.class.getSimpleName();

    /**
     * Check if deeplink defined into kiosk scope
     * Kiosk scope available deeplink:
     * /title/[MID] => go to title pager within the title's first category
     * /category/[MID] => go to category detail
     * /issue/[MID] => go to detail issue
     * /news/article/[ID] => go to detail aricle kiosk
     * default => go to kiosk
     *
     * @param pContext current activity
     * @param pUri     the uri to manage
     * @return always true -> reason kiosk available by default
     */
    public static boolean handleCatalogDeeplink(@NonNull KSRootActivity pContext, @NonNull URI pUri) {
        // java.net.URI returns a null path only for opaque URIs; a link with host catalog and no
        // path yields an empty path, which matches no prefix and falls through to the kiosk root.
        String lPath = pUri.getPath();
        // Deep checking
        if (lPath != null) {
            // 1) by title mid through First Category
            if (lPath.startsWith("/title")) {
                // 7 is the length of "/title/", so "/title/T42" gives the mid "T42"; Math.min
                // keeps a bare "/title" from throwing and turns it into an empty mid instead.
                String lMid = lPath.substring(Math.min(7, lPath.length()));
                // Lookup by the mid column; findFirst returns null when nothing matches, which
                // sends the link to the kiosk default at the end.
                KCTitle lTitle = com.evdarix.lib.mlkc.utilities.Utils.getRealmInstance().where(KCTitle.class).equalTo("mid", lMid).findFirst();
                if (lTitle != null) {
                    // A title without categories is not handled here because the pager is opened
                    // on its first category; it falls through to the kiosk root instead of
                    // returning.
                    if (lTitle.getCategories() != null && !lTitle.getCategories().isEmpty()) {
                        // Report title event
                        Map<String, Object> lMap = new HashMap<>(1);
                        lMap.put("title", lTitle.getMid());
                        // The DEEPLINK_TITLE event with the title mid is emitted on the activity's
                        // event stream before navigation, and only on this successful path.
                        pContext.getKSEvents().onNext(new KSEvent(KSEvent.Event.DEEPLINK_TITLE, lMap));
                        // Go to title pager fragment
                        pContext.pushFragment(KSTitlePagerFragment.newInstance(lTitle.getCategories().first(), lTitle));
                        // Return has been handled
                        return true;
                    }

                }
            }
            // 2) by category mid
            else if (lPath.startsWith("/category")) {
                // 10 is the length of "/category/", so "/category/C7" gives "C7"; an unknown
                // category falls through to the kiosk root.
                String lMid = lPath.substring(Math.min(10, lPath.length()));
                KCCategory lCategory = com.evdarix.lib.mlkc.utilities.Utils.getRealmInstance().where(KCCategory.class).equalTo("mid", lMid).findFirst();
                if (lCategory != null) {
                    pContext.pushFragment(KSKioskCategoryDetailFragment.newInstance(lCategory));
                    // Return has been handled
                    return true;
                }
            }
            // 3) by issue mid
            else if (lPath.startsWith("/issue")) {
                // 7 is the length of "/issue/", so "/issue/I3" gives "I3"; an unknown issue also
                // ends on the kiosk root.
                String lMid = lPath.substring(Math.min(7, lPath.length()));
                KCIssue lIssue = com.evdarix.lib.mlkc.utilities.Utils.getRealmInstance().where(KCIssue.class).equalTo("mid", lMid).findFirst();
                if (lIssue != null) {
                    pContext.pushFragment(KSKioskIssueFragment.newInstance(lIssue));
                    // Return has been handled
                    return true;
                }
            }
            // 4) by kiosk article id
            else if (lPath.startsWith("/news/article/")) {
                // Get id
                String lArticleId = lPath.substring(14);
                // Go to article detail
                if (lArticleId != null) {
                    // 14 is the length of "/news/article/", so "/news/article/42" opens article
                    // "42" through the same loading call that handleNewsDeeplink uses for
                    // "/article/".
                    pContext.goToArticleWithLoading(false, lArticleId);
                    // Return has been handled
                    return true;
                }
            }
        }
        // 5) default : go to kiosk
        pContext.setRootFragment(new KSKioskFragment());
        // Return has been handled
        return true;
    }

    /**
     * Both sides are lowercased with Locale.ENGLISH, so matching ignores case and the device
     * locale. With an appIdentifier of "Demo", both "evdarix-demo" and "EVDARIX+Demo" pass. The
     * scheme must be non-null; parseDeeplink checks this before calling.
     */
    public static boolean isAppScheme(@NonNull URI pUri, @NonNull KSConfiguration pConfiguration) {
        // Get scheme
        String lScheme = pUri.getScheme().toLowerCase(Locale.ENGLISH);
        // Check deeplink scheme
        String lSchemeEvdaRix = "evdarix-" + pConfiguration.appIdentifier().toLowerCase(Locale.ENGLISH);
        String lSchemeEvdaRix2 = "evdarix+" + pConfiguration.appIdentifier().toLowerCase(Locale.ENGLISH);
        return lScheme.equals(lSchemeEvdaRix2) || lScheme.equals(lSchemeEvdaRix);
    }

    /**
     * The library deeplink shortcut is localized to:
     * /editions = My Digital editions
     * /my-purchases = My Other editions (requires libraryEnableMyPurchase)
     *
     * @param pConfiguration library configuration
     * @param pContext       current activity
     * @param pUri           the uri to manage
     * @return whether the deeplink has been handled
     */
    public static boolean handleLibraryDeeplink(@NonNull KSConfiguration pConfiguration, @NonNull KSRootActivity pContext, @NonNull URI pUri) {
        // Get path
        String lPath = pUri.getPath();
        // Evaluate path
        if (lPath == null) {
            // Opaque URIs have no path and are reported unhandled, unlike the default case below,
            // which treats any other path as handled.
            return false;
        }
        // Paths are matched exactly, so "/editions/" with a trailing slash lands in the default
        // branch.
        switch (lPath) {
            // Library - My digital editions
            case "/editions":
                pContext.setRootFragment(KSLibraryFragment.newInstance(0));

                return true;
            // Library - My other digital editions
            case "/my-purchases":
                // Check available
                if (pConfiguration.libraryEnableMyPurchase()) {
                    pContext.setRootFragment(KSLibraryFragment.newInstance(1));

                    return true;
                }
                // When purchases are disabled, the link is reported unhandled rather than
                // redirected, so parseDeeplink returns false for it.
                return false;
            // Any other path, including the empty path of a link with no path, opens the library
            // with the fragment's no-argument default.
            default:
                // Default - Library - My digital editions
                pContext.setRootFragment(new KSLibraryFragment());

                return true;
        }
    }

    /**
     * "/login_external" starts login only when no member is authenticated. "/login" and "/logout"
     * start the matching SSO activity with the whole link as intent data. Any other path, or a
     * null one, returns false.
     */
    public static boolean manageSsoDeeplink(@NonNull KSRootActivity activity, @NonNull URI uri) {
        String path = uri.getPath();
        Log.d(TAG, "manageSsoDeeplink: " + uri.toString());
        if (path != null) {
            // Checked before "/login" because "/login_external" also starts with "/login";
            // swapping the two tests would send external logins to the plain login activity.
            if (path.startsWith("/login_external")) {
                if (KCMember.getMainAuthenticatedMember() == null) {
                    Log.d(TAG, "manageSsoDeeplink: login_external without member and query: " + uri.getRawQuery());
                    // Only the raw, still percent-encoded query is forwarded, not the full link; a
                    // link without a query passes null.
                    activity.startActivity(SsoLoginActivity.Companion.newIntent(activity, uri.getRawQuery()));
                } else {
                    Log.d(TAG, "manageSsoDeeplink: no need to login_external because member is already connected");
                }

                // Reported as handled even when a member is already connected and nothing is
                // started.
                return true;
            }
            if (path.startsWith("/login")) {
                // The java.net.URI is converted to an android.net.Uri through its string form, so
                // the started activity can read the original link from getData.
                activity.startActivity(SsoLoginActivity.Companion.newIntent(activity, null).setData(Uri.parse(uri.toString())));
                return true;
            }
            if (path.startsWith("/logout")) {
                activity.startActivity(SsoLogoutActivity.Companion.newIntent(activity).setData(Uri.parse(uri.toString())));
                return true;
            }
        }

        return false;
    }

    /**
     * for paths /article/[ID] and /feed/[ID]
     * - If an article path is present then show article detail with the given id
     * - If a feed path is present then show the feed with the given id
     * - Else show news home
     * return if deeplink is handled
     *
     * @param pContext current activity
     * @param pUri     the uri to manage
     */
    public static boolean handleNewsDeeplink(@NonNull KSRootActivity pContext, @NonNull URI pUri) {
        // Retrieve application dependencies
        DIModule lDependencies = ((KSApplication) pContext.getApplication()).getDependencies();
        // Get path
        String lPath = pUri.getPath();
        // Check if path exists
        if (lPath != null) {
            // Check if contains feed/
            if (lPath.startsWith("/feed/")) {
                // Read feed id into path
                String lId = lPath.substring(6);
                // Check valid id
                if (!lId.isEmpty()) {
                    // Display feed
                    pContext.onDisplayFeedAsked(lId);
                    // Return handled
                    return true;
                }
                // Otherwise log it
                else {
                    // 6 is the length of "/feed/", so "/feed/F9" displays feed "F9". A bare
                    // "/feed/" leaves an empty id, which is logged here and then falls back to the
                    // news home.
                    Log.e(TAG, "error: deeplink: " + pUri.toString() + ", missing feed id");
                }
            }
            // Check if contains article path
            else if (lPath.startsWith("/article/")) {
                // Read article id into path
                String lId = lPath.substring(9);
                // Check if article manager is accessible
                if (lDependencies.getArticlesManager() == null) {
                    // 9 is the length of "/article/". Without an article manager in the
                    // application's dependencies the link is not opened; like an empty id, it is
                    // logged and ends on the news home.
                    Log.w(TAG, "warning: deeplink: " + pUri.toString() + ", can't open because no article manager dependency");
                } else if (!lId.isEmpty()) {
                    // Open article
                    pContext.goToArticleWithLoading(false, lId);
                    // Return article has been read
                    return true;
                }
                // Otherwise log it
                else {
                    // All unmatched or invalid paths end on the news home and still count as
                    // handled, so this method always returns true. The dependency lookup at the
                    // top casts the application to KSApplication and throws ClassCastException for
                    // any other application class.
                    Log.e(TAG, "error: deeplink: " + pUri.toString() + ", missing article id");
                }
            }
        }
        // By default :
        // Fallback display news home
        pContext.onDisplayNewsAsked();
        // Return handled
        return true;
    }

    /**
     * Returns false for null or empty text, for unparsable text and for links without a scheme,
     * logging each case. Checks run in this order: app scheme and host, then the configuration
     * override, then the host switch. Hosts the switch does not list fall out of it to the scheme
     * switch.
     */
    public static boolean parseDeeplink(@NonNull KSRootActivity pContext, @Nullable String pUrl) {
        // Log call
        Log.d(TAG, "parseDeeplink: for url: " + pUrl);
        // Retrieve configuration
        KSConfiguration lConfiguration = pContext.getAppConfiguration();
        // Check valid url
        if (pUrl != null && !pUrl.isEmpty()) {
            // Parse url
            URI lUri = null;
            // A URISyntaxException, for example from an unescaped space, ends parsing with false.
            try {
                lUri = new URI(pUrl);
            } catch (URISyntaxException e) {
                Log.e(TAG, e.getLocalizedMessage());
                // No valid url to work with then early break
                return false;
            }
            // Valid url
            if (lUri.getScheme() != null) {
                // getHost is null for opaque links and for authorities that java.net.URI parses
                // only as registry-based, such as a host containing an underscore; those skip the
                // host switch.
                Log.d(TAG, "parseDeeplink: with scheme: " + lUri.getScheme() + ", host: " + lUri.getHost() + ", path: " + lUri.getPath());
                // Skip for:
                // - No host defined
                // - Scheme not matching the app's "evdarix-" or "evdarix+" scheme
                if (lUri.getHost() != null && isAppScheme(lUri, lConfiguration)) {
                    // If deeplink has been overriden by customer application then early return.
                    if (lConfiguration.deepLink(pContext, lUri)) {
                        // The configuration's deepLink hook runs before any built-in route, so a
                        // true from it suppresses all handling below for every host.
                        return true;
                    }
                    // Switch on host, with default return true = has been treated
                    switch (lUri.getHost()) {
                        // Home
                        case "catalog": {
                            return handleCatalogDeeplink(pContext, lUri);
                        }
                        // News
                        case "news":
                            return handleNewsDeeplink(pContext, lUri);

                        // Library
                        case "library": {
                            return handleLibraryDeeplink(lConfiguration, pContext, lUri);
                        }
                        // Offers
                        case "offers": {
                            pContext.onDisplayMenuAsked(KSMenuTypeItem.OFFERS);

                            return true;
                        }
                        // Settings
                        case "settings": {
                            pContext.onDisplayMenuAsked(KSMenuTypeItem.SETTINGS);

                            return true;
                        }
                        // Terms of sale
                        case "terms-of-sale": {
                            pContext.onDisplayMenuAsked(KSMenuTypeItem.TERMS_OF_SALE);

                            return true;
                        }
                        // Terms of use
                        case "terms-of-use": {
                            pContext.onDisplayMenuAsked(KSMenuTypeItem.TERMS_OF_USE);

                            return true;
                        }
                        // Legal notice
                        case "legal-notice": {
                            pContext.onDisplayMenuAsked(KSMenuTypeItem.LEGAL_NOTICE);

                            return true;
                        }
                        // Privacy policy
                        case "privacy-policy": {
                            pContext.onDisplayMenuAsked(KSMenuTypeItem.PRIVACY_POLICY);

                            return true;
                        }
                        // About
                        case "about": {
                            pContext.onDisplayMenuAsked(KSMenuTypeItem.ABOUT);

                            return true;
                        }
                        // My account
                        case "my-account": {
                            // The menu hosts map one-to-one to KSMenuTypeItem entries and always
                            // count as handled; "my-account" opens the LOGIN item.
                            pContext.onDisplayMenuAsked(KSMenuTypeItem.LOGIN);

                            return true;
                        }
                        // Webview
                        case "web-view": {
                            // Check param
                            if (lUri.getPath() != null && !lUri.getPath().isEmpty()) {
                                // Read url
                                String lUrl = Uri.decode(Uri.decode(lUri.getPath().substring(1)));
                                // Open webview
                                pContext.pushFragment(KSWebViewDialogFragment.newInstance(lUrl, ""));
                                // Has been handled
                                return true;
                            }

                            // Reached when the web-view link has no path. With a path, the branch
                            // above drops the leading slash and applies Uri.decode twice on top of
                            // the decoding getPath already does. A URL percent-encoded up to three
                            // times therefore comes out plain before it is shown.
                            return false;
                        }
                        // Tutorial
                        case "tutorial": {
                            pContext.onDisplayMenuAsked(KSMenuTypeItem.TUTORIAL);

                            return true;
                        }
                        // Consent
                        case "consent": {
                            pContext.onDisplayMenuAsked(KSMenuTypeItem.CONSENT);

                            return true;
                        }
                        // Only this host can return either value, taken straight from
                        // manageSsoDeeplink.
                        case "oauth2":
                            return manageSsoDeeplink(pContext, lUri);

                        // A "restore" link returns false at once and never reaches the scheme
                        // switch below.
                        case "restore":
                            return false;
                    }
                }
                // Switch on raw protocol default case return false = has not been treated
                switch (lUri.getScheme()) {
                    // Reached by non-app schemes and by app-scheme links whose host is missing or
                    // unlisted; the latter always end in the default false, since their scheme is
                    // neither http nor https.
                    case "http":
                    case "https": {
                        // Web links go to whatever activity the system resolves for ACTION_VIEW,
                        // converted to android.net.Uri through the string form.
                        pContext.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(lUri.toString())));

                        return true;
                    }
                    default:
                        return false;
                }
            }
            // Otherwise log it
            else {
                // A relative reference such as a bare path parses without error but has no scheme,
                // so it ends here.
                Log.e(TAG, "Scheme is not defined.");

                return false;
            }
        }

        Log.w(TAG, "parseDeeplink: WARNING ! Url is null or empty. Skipping.");

        return false;
    }
}
