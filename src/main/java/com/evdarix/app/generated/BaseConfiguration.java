/*
 * Answers the kiosk core's configuration queries for one deployment by overriding
 * KSConfiguration's methods with constants. initApiConfiguration, initLegalConfiguration and
 * initAuthConfiguration each build a new anonymous object whose getters read the same constants,
 * so one constant can feed several consumers. appVersion and appBuildNumber read the package info
 * through mContext, so setContext must have run before them; with mContext still null, the
 * getPackageManager call throws. The strings for the external account are read from the Context
 * passed to each method, not from mContext.
 */
package com.evdarix.app.generated;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import com.evdarix.lib.mlkc.model.FeedSource;
import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.authentication.IAuthConfiguration;
import com.evdarix.lib.mlkc.model.authentication.MLAuthConfiguration;
import com.evdarix.lib.mlkc.model.legal.ILegalConfiguration;
import com.evdarix.lib.mlkc.model.legal.KSLegalConfiguration;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.module.kiosk.KSKioskFragment;
import com.evdarix.networking.ApiConfiguration;
import com.evdarix.networking.IApiConfiguration;

/**
 * Settings of this app's deployment: the publisher backend account of the kiosk (v4 basic auth,
 * point of sale, member database), the v5 client, the home carousel and push notifications, and
 * the features this deployment turns on: settings, tutorial, offers, news, search, consumables, the
 * legal pages, support contact, the login screen's links and the OJD ping.
 * The v4 values are given both to the kiosk core and to the API configuration, which must agree.
 * The app's version is the one the build gives the package (the manifest's versionName/versionCode).
 */
public class BaseConfiguration extends KSConfiguration {

    /**
     * Returned by appIdentifier; changing it also changes the deep-link scheme built from it.
     */
    public static final String APP_IDENTIFIER = "com.evdarix.app";
    /**
     * Read both by kioskBasicAuth and by the API configuration's getKioskBasicAuth, so the kiosk
     * core and the networking layer see the same value.
     */
    public static final String KIOSK_BASIC_AUTH = "kiosk-app:7c1e9b24d5";
    /**
     * Read by kioskPointOfSaleMID and by the API configuration's getKioskPointOfSaleMid.
     */
    public static final String KIOSK_POINT_OF_SALE_MID = "POS-KIOSK-1";
    /**
     * One MID serves three getters: memberUserDatabaseMID, and getDeviceDatabaseMid and
     * getMemberDatabaseMid of the API configuration.
     */
    public static final String MEMBER_DATABASE_MID = "MDB-KIOSK-1";
    /**
     * Only the API configuration reads the v5 client id and secret; no KSConfiguration getter here
     * returns them.
     */
    public static final String V5_CLIENT_ID = "kiosk-android";
    public static final String V5_CLIENT_SECRET = "b9f3c2d8e1a4";
    /**
     * One URL for both carousel getters: the catalog one returns it always, the category one only
     * for the null category.
     */
    public static final String CAROUSEL_URL = "https://static.publisher.example/carousel/home.json";
    public static final String NEWS_URL = "https://static.publisher.example/news/";
    /**
     * The four legal pages, read only by the anonymous KSLegalConfiguration that
     * initLegalConfiguration builds.
     */
    public static final String LEGAL_NOTICE_URL = "https://static.publisher.example/legal/notice.html";
    public static final String PRIVACY_POLICY_URL = "https://static.publisher.example/legal/privacy.html";
    public static final String TERMS_OF_USE_URL = "https://static.publisher.example/legal/terms-of-use.html";
    public static final String TERMS_OF_SALE_URL = "https://static.publisher.example/legal/terms-of-sale.html";
    /**
     * Returned by aboutContactSupportReceiver and aboutContactSupportCC respectively.
     */
    public static final String SUPPORT_RECEIVER = "support@publisher.example";
    public static final String SUPPORT_CC = "kiosk-app@publisher.example";
    /**
     * The links of the login and account screens. The forgot-password one reaches the core through
     * the auth configuration instead of a KSConfiguration getter.
     */
    public static final String LOGIN_FAQ_URL = "https://static.publisher.example/help/faq.html";
    public static final String COUPON_URL = "https://static.publisher.example/account/coupon.html";
    public static final String EXTERNAL_ACCOUNT_URL = "https://static.publisher.example/account/subscribe.html";
    public static final String FORGOT_PASSWORD_URL = "https://static.publisher.example/account/password.html";
    // "{ojd}" and "{date}" are filled in by KSOJDObserver.
    public static final String OJD_URL = "https://online.example/ojd/{ojd}/{date}";
    public static final String OJD_TAG = "KIOSK-APP";
    /**
     * Base of the feed URLs: feedSourceList appends each feed's file name, for example FEEDS_URL +
     * "culture.xml".
     */
    public static final String FEEDS_URL = "https://static.publisher.example/rss/";

    @Nullable
    @Override
    public String kioskBasicAuth() {
        return KIOSK_BASIC_AUTH;
    }

    // The business MID defaults to the point of sale.
    @Nullable
    @Override
    public String kioskPointOfSaleMID() {
        return KIOSK_POINT_OF_SALE_MID;
    }

    @Nullable
    @Override
    public String memberUserDatabaseMID() {
        return MEMBER_DATABASE_MID;
    }

    /**
     * Builds a new anonymous ApiConfiguration on every call. Its getters only return constants, so
     * every instance answers alike.
     */
    @Override
    public IApiConfiguration initApiConfiguration() {
        return new ApiConfiguration() {
            @Nullable
            @Override
            public String getClientId() {
                return V5_CLIENT_ID;
            }

            @Nullable
            @Override
            public String getClientSecret() {
                return V5_CLIENT_SECRET;
            }

            // The device database is given the member database's MID as well.
            @Nullable
            @Override
            public String getDeviceDatabaseMid() {
                return MEMBER_DATABASE_MID;
            }

            @Nullable
            @Override
            public String getMemberDatabaseMid() {
                return MEMBER_DATABASE_MID;
            }

            @Nullable
            @Override
            public String getKioskBasicAuth() {
                return KIOSK_BASIC_AUTH;
            }

            @Nullable
            @Override
            public String getKioskPointOfSaleMid() {
                return KIOSK_POINT_OF_SALE_MID;
            }
        };
    }

    // AUTO: the catalog of categories (where the home carousel is shown) when there are several,
    // the title pager when there is one.
    @Override
    public int kioskDisplayMode() {
        return KSKioskFragment.AUTO;
    }

    @Nullable
    @Override
    public String marketingCarouselViewSourceUrlForCatalog() {
        return CAROUSEL_URL;
    }

    // In display modes other than 1 the start-up refresh fetches the home carousel as the one of
    // no category (KSApplication.getMarketingCarouselUrl): the same carousel.
    @Nullable
    @Override
    public String marketingCarouselViewSourceUrlForCategory(@Nullable KCCategory category) {
        // For example, passing null gives CAROUSEL_URL, while any real category gives null, so no
        // category has a source URL of its own.
        return category == null ? CAROUSEL_URL : null;
    }

    /**
     * BaseGcmListenerService.onNewToken registers a new token only while this returns true.
     */
    @Override
    public boolean pushEnableNotifications() {
        return true;
    }

    // Deep links use the scheme "evdarix-" + this identifier.
    @Override
    public String appIdentifier() {
        return APP_IDENTIFIER;
    }

    /**
     * Settings, tutorial, offers and both searches are turned on by constant answers; a false here
     * is the only change needed to turn one off.
     */
    @Override
    public boolean settingsShowAutoDownloadAddInsSetting() {
        return true;
    }

    @Override
    public boolean tutorialEnabled() {
        return true;
    }

    @Override
    public boolean offersEnabled() {
        return true;
    }

    @Override
    public boolean searchTitleEnabled() {
        return true;
    }

    @Override
    public boolean searchArticleEnabled() {
        return true;
    }

    // Also turns on sales and the member's consumable info.
    @Override
    public boolean consumablesEnabled() {
        return true;
    }

    // The NEWS tab's web page.
    @Nullable
    @Override
    public String newsUrl() {
        return NEWS_URL;
    }

    /**
     * Builds a new KSLegalConfiguration on each call that overrides only the four URL getters;
     * every other answer keeps KSLegalConfiguration's own.
     */
    @Override
    public ILegalConfiguration initLegalConfiguration() {
        return new KSLegalConfiguration() {
            @Nullable
            @Override
            public String legalNoticeUrl() {
                return LEGAL_NOTICE_URL;
            }

            @Nullable
            @Override
            public String privacyPolicyUrl() {
                return PRIVACY_POLICY_URL;
            }

            @Nullable
            @Override
            public String termsOfUseUrl() {
                return TERMS_OF_USE_URL;
            }

            @Nullable
            @Override
            public String termsOfSaleUrl() {
                return TERMS_OF_SALE_URL;
            }
        };
    }

    @Nullable
    @Override
    public String aboutContactSupportReceiver() {
        return SUPPORT_RECEIVER;
    }

    @Nullable
    @Override
    public String aboutContactSupportCC() {
        return SUPPORT_CC;
    }

    @Override
    public String memberLoginFaqUrl() {
        return LOGIN_FAQ_URL;
    }

    // The login screen's mail button writes to aboutContactSupportReceiver().
    @Override
    public boolean memberLoginContactButton() {
        return true;
    }

    @Nullable
    @Override
    public String memberCouponURL() {
        return COUPON_URL;
    }

    @Nullable
    @Override
    public String memberExternalAccountURL() {
        return EXTERNAL_ACCOUNT_URL;
    }

    /**
     * The three texts of the external account come from string resources of the given context, so
     * they follow that context's locale.
     */
    @Nullable
    @Override
    public String memberExternalAccountTitle(@NonNull Context context) {
        return context.getString(R.string.app_external_account_title);
    }

    @Nullable
    @Override
    public String memberExternalAccountMessage(@NonNull Context context) {
        return context.getString(R.string.app_external_account_message);
    }

    @Nullable
    @Override
    public String memberExternalAccountButtonText(@NonNull Context context) {
        return context.getString(R.string.app_external_account_button);
    }

    /**
     * Only the forgot-password URL is overridden; the rest of MLAuthConfiguration is left as it
     * is.
     */
    @Override
    public IAuthConfiguration initAuthConfiguration() {
        return new MLAuthConfiguration() {
            @Nullable
            @Override
            public String getForgotPasswordUrl() {
                return FORGOT_PASSWORD_URL;
            }
        };
    }

    @Nullable
    @Override
    public String ojdURL() {
        return OJD_URL;
    }

    /**
     * The same tag for every issue release: the argument is never read.
     */
    @Nullable
    @Override
    public String ojdTag(KCIssueRelease issueRelease) {
        return OJD_TAG;
    }

    /**
     * PackageInfo.versionName can be null when the manifest declares none.
     */
    @Nullable
    @Override
    public String appVersion() {
        return packageInfo().versionName;
    }

    @Override
    public int appBuildNumber() {
        // getLongVersionCode combines versionCodeMajor in the high 32 bits with versionCode in the
        // low 32 bits. The cast to int keeps only the low bits; for example, major 0 and code 42
        // give 42.
        return (int) PackageInfoCompat.getLongVersionCode(packageInfo());
    }

    // The app's own package, as the build gives it (the context is set by the application and the
    // root activity).
    private PackageInfo packageInfo() {
        try {
            // Flags 0 ask for the basic package info only. The app's own package is installed
            // while it runs, so NameNotFoundException is rethrown unchecked and callers need not
            // catch it.
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // The publisher's RSS feeds, one tab each in Feeds.
    @Override
    public boolean rssEnabled() {
        return true;
    }

    @Override
    public FeedSource[] feedSourceList() {
        // A new array is built on every call, each URL joined from FEEDS_URL and a file name.
        return new FeedSource[]{
                new FeedSource("Headlines", FEEDS_URL + "headlines.xml"),
                new FeedSource("Culture", FEEDS_URL + "culture.xml")};
    }

    /**
     * Sharing uses sharingKioskBaseURL below as the base of the shared links.
     */
    @Override
    public boolean readerEnableSharing() {
        return true;
    }

    // Shared articles link to this URL + "/share/article/<issue mid>/<article mid>".
    @Nullable
    @Override
    public String sharingKioskBaseURL() {
        return "https://static.publisher.example/kiosk";
    }

    // This deployment's logo on the root screens' toolbar and in About: a bitmap, which the toolbar
    // scales to its height.
    @Nullable
    @Override
    public Drawable appLogoImage(@NonNull Context context) {
        return ContextCompat.getDrawable(context, R.drawable.app_logo);
    }
}
