/*
 * Supplies the app's settings as overridable methods. A subclass overrides only what differs, and
 * every other feature flag, text, color, font, size, URL or key falls back to the defaults here.
 * Many defaults chain to shared theme values, so overriding themeMainTintColor or
 * themeMainFontFace also restyles the menu, login, summary, tutorial and button values that call
 * them. Six sub-configurations are each built on first request through an init method that a
 * subclass can override, then cached in public fields. A few methods do real work: they turn
 * screen density into pixel sizes, pick an issue status label, assemble tutorial pages, look up
 * stored carousels and format RSS date lines.
 */
package com.evdarix.mlks.config;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.annotation.StringRes;

import com.evdarix.lib.mlkc.config.IReaderConfiguration;
import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.model.FeedSource;
import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.authentication.IAuthConfiguration;
import com.evdarix.lib.mlkc.model.authentication.MLAuthConfiguration;
import com.evdarix.lib.mlkc.model.carousel.KCCarousel;
import com.evdarix.lib.mlkc.model.consents.IConsentsConfiguration;
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle;
import com.evdarix.lib.mlkc.model.legal.ILegalConfiguration;
import com.evdarix.lib.mlkc.model.legal.KSLegalConfiguration;
import com.evdarix.lib.mlkc.model.tracking.IXitiConfiguration;
import com.evdarix.lib.mlkc.model.tracking.XitiConfiguration;
import com.evdarix.lib.mlkc.operations.standard.KCRSSFeedArticlesOperation;
import com.evdarix.lib.mlkc.operations.standard.KCRSSLocalFeedsOperation;
import com.evdarix.lib.mlkc.utilities.general.KCKeyPath;
import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.ui.articles.ArticleWebView;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.firebasedl.IFirebaseDLConfiguration;
import com.evdarix.mlks.config.firebasedl.KSFirebaseDLConfiguration;
import com.evdarix.mlks.config.menu.KSMenuConfiguration;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.core.ui.marketing.KSMarketingCarouselView;
import com.evdarix.mlks.core.utilities.KSDateFormatter;
import com.evdarix.mlks.models.KSOffersMarketingItem;
import com.evdarix.mlks.models.MLKSOffersPublicationType;
import com.evdarix.mlks.module.base.KSWebViewDialogFragment;
import com.evdarix.mlks.module.kiosk.KSKioskFragment;
import com.evdarix.mlks.module.kiosk.title.views.TutorialModeArticleView;
import com.evdarix.mlks.module.tutorial.pages.KSTutorialActionView;
import com.evdarix.mlks.module.tutorial.pages.KSTutorialKioskView;
import com.evdarix.mlks.module.tutorial.pages.KSTutorialLibraryView;
import com.evdarix.mlks.module.tutorial.pages.KSTutorialReaderArticleView;
import com.evdarix.mlks.module.tutorial.pages.KSTutorialReaderPDFView;
import com.evdarix.mlks.module.tutorial.pages.KSTutorialWelcomeView;
import com.evdarix.mlks.utils.KSActionsUtils;
import com.evdarix.mlks.utils.Utils;
import com.evdarix.networking.ApiConfiguration;
import com.evdarix.networking.IApiConfiguration;

import io.reactivex.functions.Consumer;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * This class is an abstract implementation (providing default behaviors) of the available configurable elements.
 */

public abstract class KSConfiguration implements IConsentsConfiguration, IReaderConfiguration {

    public Context mContext;

    /**
     * These six fields start null and are filled on the first call to the matching getter (getMenu
     * for menuConfiguration). Because they are public, a value assigned before that call is
     * returned as is, and the init method is never reached.
     */
    public IApiConfiguration apiConfiguration;
    public IAuthConfiguration authConfiguration;
    public KSMenuConfiguration menuConfiguration;
    public ILegalConfiguration legalConfiguration;
    public IXitiConfiguration xitiConfiguration;
    public IFirebaseDLConfiguration firebaseDLConfiguration;

    public KSConfiguration() {
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public boolean enableAnalytics() {
        return true;
    }

    @Nullable
    public String kioskBasicAuth() {
        return null;
    }
    /**
     * 60 × 5 × 1000 = 300,000 milliseconds, so by default the kiosk refresh interval is five
     * minutes.
     */
    public long kioskAutoRefreshTimeInterval() {
        return (60 * 5 * 1000);
    }
    public boolean enabledDialogForTablet() { return true; }
    public boolean kioskAllowPurchasesRestore() {
        return true;
    }
    public boolean kioskEnablePaging() {
        return false;
    }
    public boolean kioskEnablePreview() {
        return true;
    }
    /**
     * Per-issue hook: the issue is ignored and the global kioskEnablePreview flag is returned, so
     * overriding either method changes the answer. kioskEnableSummaryForIssue below follows the
     * same pattern.
     */
    public boolean kioskEnablePreviewForIssue(KCIssue issue) {
        return kioskEnablePreview();
    }
    public boolean kioskEnableSummary() {
        return true;
    }
    public boolean kioskEnableSummaryForIssue(KCIssue issue) {
        return kioskEnableSummary();
    }
    public boolean kioskEnableRawRights() {
        return true;
    }
    /**
     * Read from a string resource, so the title follows the device locale.
     */
    public @NonNull String kioskTitle(@NonNull Context context) {
        return context.getString(R.string.ks_kiosk_title);
    }
    public @Nullable String kioskSlug() {
        return null;
    }

    /**
     * Default value is the same than {@link #kioskPointOfSaleMID()}.
     */
    @Nullable
    public String kioskBusinessMID() {
        return kioskPointOfSaleMID();
    }
    @Nullable
    public String kioskPointOfSaleMID() {
        return null;
    }
    public boolean kioskContainsPurchases() {
        return true;
    }
    public boolean kioskForceEnableLazyLoading() {
        return false;
    }
    public boolean kioskEnableLazyLoading() {
        // Lazy loading is on when forced, or whenever the display mode is MULTI_CATEGORIES or
        // AUTO. SINGLE_CATEGORY, the default, keeps it off unless kioskForceEnableLazyLoading is
        // overridden.
        return kioskForceEnableLazyLoading() || kioskDisplayMode() == KSKioskFragment.MULTI_CATEGORIES || kioskDisplayMode() == KSKioskFragment.AUTO;
    }
    public boolean kioskEnableAccountSelection() {
        return true;
    }
    public boolean kioskEnableBlurredBackground() {
        return true;
    }
    /**
     * Packed ARGB: black at alpha 0x44, 68 of 255 or about 27% opacity.
     */
    @ColorInt public int kioskBlurredBackgroundPlaceHolderColor() {
        return 0x44000000;
    }
    public boolean frontIssueViewDisplayActionButton() {
        return true;
    }

    /**
     * Same translucent black as the blurred-background placeholder, returned as a plain int.
     */
    public int frontIssueViewBackgroundColorFilter() {
        return 0x44000000;
    }

    @Size public int frontIssueViewHeight(@NonNull Context context) {
        // Converts dp to pixels with the display density and rounds. On a large screen at density
        // 2.0, 500 × 2.0 gives 1000 px; on other screens, 350 × 2.0 gives 700 px.
        return Math.round(Utils.isLargeScreen(context) ? (500 *  context.getResources().getDisplayMetrics().density) : (350 *  context.getResources().getDisplayMetrics().density));
    }

    @Size public int issueViewCellWidth(@NonNull Context context) {
        // Uses 220 dp on large screens and 160 dp otherwise, so at density 1.5 the result is 330
        // px or 240 px. The cell height and frontIssueLargeLayoutThreshold are both derived from
        // this value, so overriding it rescales them too.
        return Utils.isLargeScreen(context) ? Math.round(220f * context.getResources().getDisplayMetrics().density) : Math.round(160f * context.getResources().getDisplayMetrics().density);
    }
    @Size public int issueViewCellHeight(@NonNull Context context) {
        // Keeps a 2:3 cell shape: a 240 px width gives Math.round(360.0) = 360 px of height.
        return Math.round(issueViewCellWidth(context) * 1.5f);
    }
    /**
     * Gives a download-state label only for an owned issue whose default release is installing,
     * downloading, queued or paused. Every other case falls back to the issue's short date text,
     * including a missing release, a non-owned issue or another release status. For example, an
     * owned issue whose release is paused yields the paused string, while a non-owned issue with a
     * date yields its formatted date.
     */
    @Nullable
    public String issueViewTextForIssue(@NonNull KSRootActivity activity, @NonNull KCIssue issue) {
        String text = null;
        // The default release is resolved through the activity's KCContext. When there is none,
        // neither status is read, and text stays null.
        KCIssueRelease release = KCIssue.getDefaultRelease(activity.getKCContext(), issue);
        if (release != null) {
            KCIssue.Status status = KCIssue.getStatus(issue);
            KCIssueRelease.Status issueReleaseStatus = KCIssueRelease.getStatus(release);
            // Only the OWNED branch can set text. The nested switch has no default, so release
            // states outside the four listed leave text null.
            switch (status) {
                case OWNED:
                    switch (issueReleaseStatus) {
                        case INSTALLING:
                            text = activity.getString(R.string.ks_core_issue_status_installing);
                            break;

                        case DOWNLOADING:
                            text = activity.getString(R.string.ks_core_issue_status_downloading);
                            break;

                        case QUEUED:
                            text = activity.getString(R.string.ks_core_issue_status_waiting);
                            break;

                        case PAUSED:
                            text = activity.getString(R.string.ks_core_issue_status_paused);
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
        // The date fallback applies only when no label was set and a date exists. By default, the
        // result is therefore null only when both are missing.
        return text == null && issue.getDate() != null ? frontIssueTextForAllIssues(issue) : text;
    }

    /**
     * The issue argument is not used; every issue gets the same add-ins label.
     */
    public @NonNull String getTitleV2AddinsTitle(@NonNull Context context, @NonNull KCIssue issue) {
        return context.getString(R.string.ks_kiosk_front_issue_view_detail_action_addins);
    }
    public boolean kioskEnableTitleV2Screen() {
        return false;
    }
    public int kioskIssuesByVersion() {
        return 30;
    }

    /**
     * Creates the API configuration through initApiConfiguration on first use and caches it in
     * apiConfiguration. Later calls return the cached instance until the field is set back to
     * null.
     */
    public @NonNull IApiConfiguration getApiConfiguration() {
        if (apiConfiguration == null) {
            apiConfiguration = initApiConfiguration();
        }
        return apiConfiguration;
    }

    /**
     * Override point: a subclass returns its own IApiConfiguration here rather than overriding the
     * getter, which keeps the caching in getApiConfiguration.
     */
    public IApiConfiguration initApiConfiguration() {
        return new ApiConfiguration();
    }

    /**
     * Same lazy caching as getApiConfiguration, backed by initAuthConfiguration, which defaults to
     * MLAuthConfiguration.
     */
    @NonNull
    public IAuthConfiguration getAuthConfiguration() {
        if (authConfiguration == null) {
            authConfiguration = initAuthConfiguration();
        }
        return authConfiguration;
    }

    public IAuthConfiguration initAuthConfiguration() {
        return new MLAuthConfiguration();
    }

    /**
     * Same lazy caching, backed by initXitiConfiguration.
     */
    public @NonNull IXitiConfiguration getXitiConfiguration() {
        if (xitiConfiguration == null) {
            xitiConfiguration = initXitiConfiguration();
        }
        return xitiConfiguration;
    }

    public IXitiConfiguration initXitiConfiguration() {
        return new XitiConfiguration();
    }

    /**
     * Same lazy caching, backed by initFirebaseDLConfiguration.
     */
    @NonNull
    public IFirebaseDLConfiguration getFirebaseDLConfiguration() {
        if (firebaseDLConfiguration == null) {
            firebaseDLConfiguration = initFirebaseDLConfiguration();
        }
        return firebaseDLConfiguration;
    }

    public IFirebaseDLConfiguration initFirebaseDLConfiguration() {
        return new KSFirebaseDLConfiguration();
    }

    /**
     * Built by getLegalConfiguration only when legalConfiguration is still null; declaring it
     * before its getter changes nothing.
     */
    public ILegalConfiguration initLegalConfiguration() {
        return new KSLegalConfiguration();
    }

    @NonNull
    public ILegalConfiguration getLegalConfiguration() {
        if (legalConfiguration == null) {
            legalConfiguration = initLegalConfiguration();
        }
        return legalConfiguration;
    }

    /**
     * IReaderConfiguration defaults: both orientations are allowed, and double-page mode is on.
     */
    @Override
    public boolean isReaderLandscapeOnly() { return false; }

    @Override
    public boolean isReaderDoublePageMode() { return true; }

    /**
     * The menu configuration is built with a reference to this configuration object.
     */
    public KSMenuConfiguration initMenuConfiguration() {
        return new KSMenuConfiguration(this);
    }

    @NonNull
    public KSMenuConfiguration getMenu() {
        if (menuConfiguration == null) {
            menuConfiguration = initMenuConfiguration();
        }
        return menuConfiguration;
    }

    /**
     * Both menu font states default to the main theme font, so a pressed item uses the same face
     * as a normal one unless menuItemPressedFontFace is overridden.
     */
    public @NonNull Typeface menuItemFontFace(@NonNull Context context) {
        return themeMainFontFace(context);
    }
    public @NonNull Typeface menuItemPressedFontFace(@NonNull Context context) {
        return themeMainFontFace(context);
    }
    @ColorInt public int menuItemTextColor() {
        return Color.BLACK;
    }


    /**
     * Returns null while rssEnabled is false, which is the default, so callers must check the
     * result before running it. When RSS is enabled, each run enqueues a fresh pair of operations
     * on the given KCContext.
     */
    @Nullable
    public Runnable rssToExecuteOnRSSDisplay(@NonNull KCContext context) {
        if (!rssEnabled()) {
            return null;
        }
        // The articles are loaded after the feeds are synchronized: both run in turn on the RSS worker.
        return () -> {
            // feedSourceList() is evaluated when the runnable runs, not when it is created. Its
            // default value is null.
            context.enqueueOperation(new KCRSSLocalFeedsOperation(context, feedSourceList()));
            context.enqueueOperation(new KCRSSFeedArticlesOperation(context));
        };
    }

    public boolean rssOpenWebView(){
        return true;
    }

    @ColorInt public int tutorialTextColor() {
        return Color.WHITE;
    }
    public @NonNull List<View> tutorialPages(@NonNull KSRootActivity activity) {
        // The capacity matches the final count: four fixed pages, plus one for article mode and
        // one for authentication, so the list holds four to six views.
        List<View> views = new ArrayList<>(4 + (tutorialEnableArticleMode() ? 1 : 0) + (memberEnableAuthentication() ? 1 : 0));
        // Pages are appended in a fixed order. The welcome, kiosk, library and PDF reader pages
        // come first, then the optional article page, then the optional action page.
        views.add(new KSTutorialWelcomeView(activity));
        views.add(new KSTutorialKioskView(activity));
        views.add(new KSTutorialLibraryView(activity));
        views.add(new KSTutorialReaderPDFView(activity));
        if (tutorialEnableArticleMode()) {
            views.add(new KSTutorialReaderArticleView(activity));
        }
        // memberEnableAuthentication is true by default only when memberUserDatabaseMID is
        // non-null.
        if (memberEnableAuthentication()) {
            views.add(new KSTutorialActionView(activity));
        }
        return views;
    }

    /**
     * Always a one-element list, matching its initial capacity of one.
     */
    public @NonNull List<View> tutorialModeArticle(@NonNull KSRootActivity activity) {
        List<View> views = new ArrayList<>(1);
        views.add(new TutorialModeArticleView(activity));
        return views;
    }
    public @ColorInt int tutorialTintColor(@NonNull Context context) {
        return themeMainTintColor(context);
    }
    public boolean tutorialEnabled() {
        return false;
    }
    public boolean tutorialEnableArticleMode() {
        return true;
    }
    public boolean disableAccountSelectionAtLaunch() {
        return true;
    }
    /**
     * 0 is not a valid resource id, so by default no notification icon resource is provided.
     */
    public @DrawableRes int pushNotificationIcon() {
        return 0;
    }
    public boolean pushEnableNotifications() {
        return false;
    }

    public @Nullable String memberUserDatabaseMID() {
        return null;
    }
    /**
     * Overriding memberUserDatabaseMID with a non-null value is enough to turn this on. The same
     * flag adds the action page to tutorialPages.
     */
    public boolean memberEnableAuthentication() {
        return memberUserDatabaseMID() != null;
    }
    public @Nullable String memberExternalAccountURL() {
        return null;
    }
    /**
     * The external-account values chain to the theme. The title uses the tint color with the H1
     * face and size, and the message uses the main text color with the H3 face and size, so
     * overriding the theme restyles them all.
     */
    public @Nullable String memberExternalAccountTitle(@NonNull Context context) { return null; }
    public @ColorInt int memberExternalAccountTitleColor(@NonNull Context context) { return themeMainTintColor(context); }
    public @NonNull Typeface memberExternalAccountTitleFontFace(@NonNull Context context) { return themeH1FontFace(context); }
    @Size public float memberExternalAccountTitleFontSize() { return themeH1FontSize(); }
    public @Nullable String memberExternalAccountMessage(@NonNull Context context) { return null; }
    @ColorInt public int memberExternalAccountMessageTextColor() { return themeMainTextColor(); }
    public @NonNull Typeface memberExternalAccountMessageFontFace(@NonNull Context context) { return themeH3FontFace(context); }
    @Size public float memberExternalAccountMessageFontSize(@NonNull Context context) { return themeH3FontSize(context); }
    public boolean memberExternalAccountButtonEnabled() { return true; }
    public @Nullable String memberExternalAccountButtonText(@NonNull Context context) { return null; }
    public @Nullable String memberExternalAccountManagementTitle() { return null; }
    public @Nullable String memberExternalAccountManagementMessage() { return null; }
    public @Nullable String memberExternalAccountManagementButtonText() { return null; }
    public @Nullable String memberExternalAccountManagementUrl() { return null; }

    /**
     * Login texts come from string resources. The colors and fonts chain to the theme as in the
     * external-account block, except that the message color comes from themeH3Color.
     */
    public @NonNull String memberLoginTitle(@NonNull Context context) { return context.getString(R.string.ks_account_login_form_title); }
    public @ColorInt int memberLoginTitleColor(@NonNull Context context) { return themeMainTintColor(context); }
    public @NonNull Typeface memberLoginTitleFontFace(@NonNull Context context) { return themeH1FontFace(context); }
    @Size public float memberLoginTitleFontSize() { return themeH1FontSize(); }
    public @NonNull String memberLoginMessage(@NonNull Context context) { return context.getString(R.string.ks_account_login_form_text); }
    @ColorInt public int memberLoginTextColor() { return themeH3Color(); }
    public @NonNull Typeface memberLoginTextFontFace(@NonNull Context context) { return themeH3FontFace(context); }
    @Size public float memberLoginTextFontSize(@NonNull Context context) { return themeH3FontSize(context); }
    public @NonNull String memberLoginEmailHint(@NonNull Context context) { return context.getString(R.string.ks_account_login_form_placeholder_login); }
    public @NonNull String memberLoginPasswordHint(@NonNull Context context) { return context.getString(R.string.ks_account_login_form_placeholder_password); }
    public boolean memberLoginContactButton() { return false; }
    public String memberLoginFaqUrl() { return null; }
    public @Nullable String memberForgotPasswordURL() { return null; }
    public boolean loginPasswordEnabled() { return true; }

    /**
     * Account-selection styles follow the same title and message chain as the external-account
     * screen.
     */
    public @ColorInt int memberSelectAccountTitleColor(@NonNull Context context) { return themeMainTintColor(context); }
    public @NonNull Typeface memberSelectAccountTitleFontFace(@NonNull Context context) { return themeH1FontFace(context); }
    @Size public float memberSelectAccountTitleFontSize() { return themeH1FontSize(); }
    @ColorInt public int memberSelectAccountMessageTextColor() { return themeMainTextColor(); }
    public @NonNull Typeface memberSelectAccountMessageFontFace(@NonNull Context context) { return themeH3FontFace(context); }
    @Size public float memberSelectAccountMessageFontSize(@NonNull Context context) { return themeH3FontSize(context); }

    public @Nullable String memberWebAuthUrl() { return null; }
    /**
     * Fixed callback base URL. memberWebAuthCallback has an empty body, so a callback does nothing
     * unless a subclass overrides it.
     */
    public @NonNull String memberWebAuthCallbackBaseUrl() { return "evdarix://member/authenticate"; }
    public void memberWebAuthCallback(@NonNull KSRootActivity activity, @NonNull KSWebViewDialogFragment fragment, String url) {}

    /**
     * Sync is on by default and turns off as soon as memberWebAuthUrl returns a non-null URL.
     */
    public boolean memberEnableSync() { return (memberWebAuthUrl() == null); }
    public boolean memberForceLogin() {
        return false;
    }
    public @Nullable String memberCouponURL() {
        return null;
    }

    /**
     * @return the value found at the given key path in the info of the main authenticated member, or null
     */
    public @Nullable String memberInfoForKeyPath(@NonNull String keyPath) {
        // The key-path lookup is delegated to KCKeyPath.getString on the member's info. With no
        // main authenticated member, the path is never evaluated.
        KCMember member = KCMember.getMainAuthenticatedMember();
        if (member != null) {
            return KCKeyPath.getString(KCMember.getInfo(member), keyPath);
        }
        return null;
    }

    public @Nullable String licensePublicKey() {
        return null;
    } // NO NOT PLACE BASE64 ENCODED KEY HERE

    public @Nullable String memberConsumableInfoAdditionalText() {
        return null;
    }

    /**
     * Returns null by default rather than an empty map.
     */
    public @Nullable Map<String, String> memberDisplayedInfos() {
        return null;
    }
    public boolean reviewEnabled() {
        return false;
    }
    /**
     * Empty string by default, alongside reviewEnabled returning false.
     */
    public @NonNull String reviewUrl() {
        return "";
    }
    public boolean rssEnabled() {
        return false;
    }
    public boolean rssIsUserSubscribed() { return false; }
    /**
     * Returns null by default. This array is passed unchecked to KCRSSLocalFeedsOperation by
     * rssToExecuteOnRSSDisplay.
     */
    public FeedSource[] feedSourceList() {
        return null;
    }

    public @NonNull String rssGetSubscribeUrl() {
        return "";
    }

    @Nullable
    public Typeface rssRegularTypeface(@NonNull Context context) {
        return null;
    }

    @Nullable
    public Typeface rssItalicTypeface(@NonNull Context context) {
        return null;
    }

    @Nullable
    public Typeface rssBoldTypeface(@NonNull Context context) { return null; }
    @Nullable
    public Typeface rssLightTypeface(@NonNull Context context) { return null; }
    public boolean rssOrderByPublicationDate() { return true; }

    @NonNull
    public String rssCustomStyleTemplate() {
        // Returns one CSS string built by concatenation. Some rules end without a newline, so the
        // next selector follows the closing brace directly, which CSS accepts. The rules name the
        // font families RssLightFont, RssItalicFont and RssBoldFont, and force images, figures and
        // iframes to full width with automatic height.
        return ".head{background-color:white ; }" +
                ".head:active{background-color:#f2f2f2 ; }" +

        "figcaption {\n" +
                "color: #000;\n" +
                        "       padding: 4px 0 4px;\n" +
                "        line-height: 1.3;\n" +
                "        font-size: 0.8rem;\n" +
                "        font-weight: bold;\n" +
                "        text-align: left;" +
                "       margin: 0px;}\n" +

                ".asset.asset-wrapper.asset-read-more-link a, a:visited {\n" +
                "    font-weight: bold;\n" +
                "    border-bottom: 0;\n" +
                "}\n" +
                "\n" +
                ".asset.asset-read-more-link .subtitle {\n" +
                "    font-family: 'Platform', 'Arial', 'Helvetica', sans-serif;\n" +
                "    text-transform: uppercase;\n" +
                "    font-weight: normal;\n" +
                "    margin-right: 5px;\n" +
                "    font-size: 90%;\n" +
                "    color: #000;\n" +
                "    padding-left: 26px;\n" +
                "}\n" +
                ".asset.asset-read-more-link a {\n" +
                "    font-family: 'RssBoldFont';\n" +
                "}\n" +
                "\n" +
                ".asset.asset-read-more-link .subtitle span {\n" +
                "    display: none;\n" +
                "}\n" +
                "\n" +
                ".asset.asset-read-more-link .content a, a:visited {\n" +
                "    font-weight: bold;\n" +
                "    border-bottom: 0;\n" +
                "    display: block;\n" +
                "    padding-left: 30px;\n" +
                "}" +

                "img, figure, iframe {\n" +
                "    width: 100% !important;\n" +
                "    height: auto;\n" +
                "    margin-bottom: 10px !important;\n" +
                "    margin-right: 0 !important;\n" +
                "    margin-left: 0 !important;\n" +
                "}\n" +
                "\n" +
                ".media-youtube-video {\n" +
                "    position: relative;\n" +
                "    padding-top: calc(591.44 / 1127.34 * 100%);\n" +
                "}\n" +
                "\n" +
                ".media-youtube-video iframe {\n" +
                "    position: absolute;\n" +
                "    top: 0;\n" +
                "    left: 0;\n" +
                "    height: 100%;\n" +
                "}" +

                ".mlcontent { font-family: 'RssLightFont'}" +
                "i { font-family: 'RssItalicFont'}" +
                "a {text-decoration: none; border-bottom:1px dotted #000;}"+
                "h3, strong, b { font-family: 'RssBoldFont'}";
    }

    /**
     * Both extract hooks return empty strings by default, so rssItemDateText shows only the date
     * unless rssExtractArticleSource is overridden.
     */
    @NonNull public String rssExtractArticleSurtitre(KCFeedArticle article) { return ""; }

    @NonNull public String rssExtractArticleSource(KCFeedArticle article) { return ""; }

    @NonNull
    public String rssItemDateText(KSRootActivity activity, KCFeedArticle article) {
        // Reads the source through activity.getAppConfiguration() rather than this, so the
        // activity's own configuration decides it. Newlines are removed before upper-casing, so a
        // source of "Sport\n" becomes "SPORT".
        String dateText = activity.getAppConfiguration().rssExtractArticleSource(article).replace("\n", "");
        dateText = dateText.toUpperCase();

        // The separator is added only after a non-empty source, so with the default empty source
        // the text starts directly with the date.
        if (dateText != null && !dateText.isEmpty())dateText +=" - ";

        // For a source of "Sport" with a publication date of yesterday, the result is "SPORT - "
        // followed by the formatter's yesterday text. Without a publication date it is "SPORT - ",
        // or "" when the source is also empty.
        if (article.getPublicationDate() != null) {
            return dateText += KSDateFormatter.getInstance().formatToYesterdayOrTodayRSS(activity, article.getPublicationDate());
        } else {
            return dateText;
        }
    }


    @NonNull
    public String rssRawUserInfoTemplate(@Nullable String userInfo) {
        return "";
    }

    /**
     * The HTML header and the two snippets below default to empty strings.
     */
    public @NonNull String rssHtmlHeader(KSRootActivity activity, KCFeedArticle article) {
        return "";
    }

    public @NonNull String rssLigatusHead(@NonNull KSRootActivity activity, KCFeedArticle article) {
        return "";
    }

    public @NonNull String rssLigatusBody(@NonNull KSRootActivity activity, KCFeedArticle article) {
        return "";
    }

    public @Nullable Typeface rssTitleTypeface(@NonNull Context context) {return null;}

    public @Nullable Typeface rssSourceTypeface(@NonNull Context context) {return null;}

    /**
     * The share hook has an empty body by default.
     */
    public void rssShareArticle(KSRootActivity activity, KCFeedArticle kcFeedArticle){};

    public boolean libraryDisableMyEditions() {
        return false;
    }
    public boolean libraryAllowTitleFilter() {
        return false;
    }
    public boolean libraryUseRawRightsRetrieve() {
        return false;
    }
    /**
     * By default the my-purchases section is enabled exactly when kioskContainsPurchases is true.
     */
    public boolean libraryEnableMyPurchase() {
        return kioskContainsPurchases();
    }

    public boolean searchTitleEnabled() {
        return false;
    }
    public boolean searchArticleEnabled() {
        return false;
    }
    public int searchArticleSuggestionsLimit() {
        return 3;
    }
    public boolean localyticsEnabled() {
        return false;
    }
    public boolean googleAdsEnabled() { return false; }
    public boolean outbrainEnabled() {
        return false;
    }
    /**
     * Service keys and ids default to empty strings or null.
     */
    public @NonNull String urbanAirshipAppKey() { return ""; }
    public @NonNull String urbanAirshipAppSecret() { return ""; }
    public @Nullable String wonderPushClientId() { return null; }
    public @Nullable String wonderPushClientSecret() { return null; }
    /**
     * @return the identifier of the application on the Android market
     */

    public @NonNull String appIdentifier() {
        return "";
    }
    /**
     * @return the Google project identifier
     */

    public @NonNull String googleProjectNumber() {
        return "";
    }
    /**
     * @return the GCM sender identifier
     */

    public @NonNull String gcmSenderId(@NonNull Context context) { return context.getString(R.string.gcm_sender_id); }

    /**
     * @return the application version
     */
    public @Nullable String appVersion() { return null; }
    public int appBuildNumber() { return -1; }

    /**
     * @return true if the subscription mode is enabled
     */
    public boolean salesEnabled() {
        // Follows consumablesEnabled, as memberDisplayConsumableInfo does, so turning consumables
        // on by default turns on both of these as well.
        return consumablesEnabled();
    }

    public boolean consumablesEnabled() {
        return false;
    }

    public boolean memberDisplayConsumableInfo() {
        return consumablesEnabled();
    }

    /*                                                                      */
    /* Tracking                                                             */
    /*                                                                      */

    /**
     * Returns the xiti subdomain to use
     */
    public @Nullable String xitiSubdomain(@NonNull Context context) {
        return null;
    }

    /**
     * @return the xiti site identifier [<i>required</i>]
     */
    public int xitiSiteID(@NonNull Context context) {
        return -1;
    }

    /**
     * @return the xiti site level
     */
    public int xitiSiteLevel(@NonNull Context context) {
        return -1;
    }

    /**
     * @return the xiti persistent identifier (Default YES)
     */
    public boolean xitiPersistentIdentifier() {
        return true;
    }

    /**
     * @return the callback used to track custom xiti analytics events
     */
    public @Nullable Consumer<KSEvent> xitiEventConsumer(@NonNull KSRootActivity activity) {
        // Returns null by default, so no custom event callback is supplied.
        return null;
    }

    public boolean accengageEnabled() {
        return false;
    }

    /*                                                                      */
    /* Appearance                                                           */
    /*                                                                      */

    /**
     * @return the logo image
     */

    public @Nullable Drawable appLogoImage(@NonNull Context context) {
        return null;
    }
    /**
     * @return the about image
     */
    public @Nullable Drawable aboutImage(@NonNull Context context) {
        // Falls back to appLogoImage, which also returns null by default. The about image is
        // therefore null unless one of the two is overridden.
        return appLogoImage(context);
    }
    /**
     * @return the about text (should be a phone version)
     */
    public @Nullable String aboutText(@NonNull Context context) {
        return null;
    }
    /**
     * @return the about text of the platform
     */
    public @NonNull String aboutEvdarixText(@NonNull Context context) {
        return context.getString(R.string.ks_about_evdarix_text);
    }

    public @NonNull String aboutEvdarixWebsiteURL(@NonNull Context context) {
        return context.getString(R.string.ks_about_evdarix_website);
    }
    /**
     * @return the background color behind the about logo
     */
    public @ColorInt int aboutLogoBackgroundColor(@NonNull Context context) {
        // Chains through navigationTintColor to themeMainTintColor, so the about logo background
        // follows the theme tint by default.
        return navigationTintColor(context);
    }
    /**
     * @return the contact support receiver used for About screen
     */
    public @Nullable String aboutContactSupportReceiver() {
        return null;
    }
    /**
     * @return the contact support CC used for About screen
     */
    public @Nullable String aboutContactSupportCC() {
        return null;
    }
    public int themeDefaultSpacing(@NonNull Context context) {
        // getDimension returns a pixel value already scaled for the density; Math.round takes it
        // to the nearest whole pixel.
        return Math.round(context.getResources().getDimension(R.dimen.theme_default_spacing));
    }

    public int themeDefaultPadding(@NonNull Context context) {
        return Math.round(context.getResources().getDimension(R.dimen.theme_default_padding));
    }

    /**
     * Heading sizes default to 24, 18 and 14 for H1, H2 and H3. The H3 variant takes a Context but
     * ignores it here.
     */
    @Size public float themeH1FontSize() {
        return 24f;
    }

    @Size public float themeH2FontSize() {
        return 18f;
    }

    @Size public float themeH3FontSize(@NonNull Context context) {
        return 14f;
    }

    @ColorInt public int themeMainBackgroundColor() {
        return 0xFFFFFFFF;
    }

    @ColorInt public int themeMainTextColor() {
        return 0xFF666666;
    }

    public @NonNull Typeface themeMainFontFace(@NonNull Context context) {
        return Typeface.defaultFromStyle(Typeface.NORMAL);
    }
    public @ColorInt int themeMainTintColor(@NonNull Context context) {
        // Context.getColor exists only from API level 23 (M), so older devices resolve the same
        // color resource through Resources.getColor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return context.getResources().getColor(R.color.theme_main_tint_color);
        } else {
        	return context.getColor(R.color.theme_main_tint_color);
        }
    }

    /**
     * White is used for text shown over the tint, for example through themePrimaryButtonTextColor
     * and navigationTintColorComplement.
     */
    @ColorInt public int themeMainTintColorComplement() {
        return Color.WHITE;
    }

    /**
     * Darkens the navigation tint by scaling only the HSV value component by 0.8, keeping hue and
     * saturation. A value of 1.0 becomes 0.8, and 0.5 becomes 0.4. HSVToColor(float[]) returns an
     * opaque color, so any alpha in the tint is dropped.
     */
    public @ColorInt int themeStatusBarColor(@NonNull Context context) {
        float[] hsvColor = new float[3];
        Color.colorToHSV(navigationTintColor(context), hsvColor);
        hsvColor[2] *= 0.8f; // 20% more darker
        return Color.HSVToColor(hsvColor);
    }

    /**
     * H1, H2 and H3 colors all default to themeMainTextColor, and their faces to
     * themeMainFontFace, so one override restyles every heading level.
     */
    @ColorInt public int themeH1Color() {
        return themeMainTextColor();
    }
    public @NonNull Typeface themeH1FontFace(@NonNull Context context) {
        return themeMainFontFace(context);
    }
    @ColorInt public int themeH2Color() {
        return themeMainTextColor();
    }
    public @NonNull Typeface themeH2FontFace(@NonNull Context context) {
        return themeMainFontFace(context);
    }
    @ColorInt public int themeH3Color() {
        return themeMainTextColor();
    }
    public @NonNull Typeface themeH3FontFace(@NonNull Context context) {
        return themeMainFontFace(context);
    }

    /**
     * Primary buttons take the H2 face and size, with the tint complement on the tint background,
     * which gives white text on the theme tint by default.
     */
    public @NonNull Typeface themePrimaryButtonFontFace(@NonNull Context context) {
        return themeH2FontFace(context);
    }

    @Size public float themePrimaryButtonFontSize() {
        return themeH2FontSize();
    }

    @ColorInt public int themePrimaryButtonTextColor() {
        return themeMainTintColorComplement();
    }

    @ColorInt public int themePrimaryButtonBackgroundColor(@NonNull Context context) {
        return themeMainTintColor(context);
    }
    @ColorInt public int navigationTintColor(@NonNull Context context) {
        return themeMainTintColor(context);
    }

    @ColorInt public int navigationTintColorComplement() {
        return themeMainTintColorComplement();
    }

    /**
     * Keeps the RGB of navigationTintColorComplement and replaces its alpha with 0.7 of 255,
     * rounded. 255 × 0.7 = 178.5 rounds to 179, so white becomes 0xB3FFFFFF.
     */
    public @ColorInt int navigationTintColorComplementInactive() {
        float alpha = 0.7f;
        return Color.argb((Math.round(0xFF * alpha)), Color.red(navigationTintColorComplement()), Color.green(navigationTintColorComplement()), Color.blue(navigationTintColorComplement()));
    }

    @ColorInt public int snackbarCustomBackgroundColor(@NonNull Context context) {
        return Color.WHITE;
    }

    @Size public int marketingViewHeightForCatalog(@NonNull Context context) {
        // Without a carousel source URL this returns WRAP_CONTENT, a negative layout constant
        // rather than a pixel size, so callers must use the value as a layout parameter.
        if (marketingCarouselViewSourceUrlForCatalog() != null) {
            // Display mode MULTI_CATEGORIES uses a taller banner on large screens: 350 dp instead
            // of 250 dp.
            // Small screens always use 190 dp.
            if (kioskDisplayMode() == KSKioskFragment.MULTI_CATEGORIES) {
                // At density 3.0, a large screen gets 350 × 3.0 = 1050 px and a small one 190 ×
                // 3.0 = 570 px.
                return Math.round(Utils.isLargeScreen(context) ? (350 *  context.getResources().getDisplayMetrics().density) : (190 *  context.getResources().getDisplayMetrics().density));
            } else {
                // At density 3.0, a large screen in any other mode gets 250 × 3.0 = 750 px.
                return Math.round(Utils.isLargeScreen(context) ? (250 *  context.getResources().getDisplayMetrics().density) : (190 *  context.getResources().getDisplayMetrics().density));
            }
        } else {
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    public boolean marketingViewShowedOnlyIfNotLogged() {
        return false;
    }

    /**
     * Returns null by default, so both marketingViewHeightForCatalog and marketingViewForCatalog
     * take their empty branches.
     */
    public @Nullable String marketingCarouselViewSourceUrlForCatalog() { return null; }
    public @Nullable View marketingViewForCatalog(@NonNull KSRootActivity activity) {
        String sourceUrl = marketingCarouselViewSourceUrlForCatalog();
        if (sourceUrl != null) {
            // Fetches the first stored KCCarousel whose mSourceUrl equals the URL; when several
            // match, only the first is used.
            KCCarousel carousel = com.evdarix.lib.mlkc.utilities.Utils.getRealmInstance().where(KCCarousel.class)
                    .equalTo("mSourceUrl", sourceUrl)
                    .findFirst();
            // A view is built only for a carousel that exists and has at least one slide; in every
            // other case null is returned.
            if (carousel != null && carousel.getSlides() != null && carousel.getSlides().size() > 0) {
                return new KSMarketingCarouselView(activity, carousel);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public boolean catalogLargeThumbnails() {
        return false;
    }
    @Size public int catalogCategoryCellWidth(@NonNull Context context) {
        return Math.round(context.getResources().getDimension(R.dimen.fragment_catalog_category_cell_width));
    }
    @Size public int catalogCategoryHeight(@NonNull Context context) {
        return Math.round(context.getResources().getDimension(R.dimen.fragment_catalog_category_height));
    }
    public @ColorInt int catalogCategoryPrimaryBackgroundColor() {
        return Color.WHITE;
    }
    public @ColorInt int catalogCategorySecondaryBackgroundColor() {
        return 0xFFEEEEEE;
    }
    public @ColorInt int catalogCategoryBackgroundColor(int index, @Nullable KCCategory category) {
        // Alternates by index parity: indexes 0 and 2 get the primary white, and index 1 gets
        // 0xFFEEEEEE. The category argument is not used here.
        return index % 2 == 0 ? catalogCategoryPrimaryBackgroundColor() : catalogCategorySecondaryBackgroundColor();
    }
    public @Nullable View catalogCategoryActionView(KCCategory category) {
        return null;
    }
    @ColorInt
    public int categoryHeaderTitleColor(@NonNull Context context, @Nullable KCCategory category) { return themeMainTintColor(context); }
    @Size
    public float categoryHeaderTitleFontSize() { return themeH2FontSize(); }
    @ColorInt
    public int downloadProgressColor(Context context) { return themeMainTintColor(context); }
    /**
     * Defaults to the category's own stored name.
     */
    public String categoryName(@NonNull KCCategory kcCategory){
        return kcCategory.getName();
    }

    public @Nullable String marketingCarouselViewSourceUrlForCategory(@Nullable KCCategory category) { return null; }

    /**
     * Same sizes as marketingViewHeightForCatalog, but keyed on the category's source URL. A null
     * category is passed straight to marketingCarouselViewSourceUrlForCategory.
     */
    @Size public int marketingViewHeightForCategory(@NonNull Context context, @Nullable KCCategory category) {
        if (marketingCarouselViewSourceUrlForCategory(category) != null) {
            if (kioskDisplayMode() == KSKioskFragment.MULTI_CATEGORIES) {
                return Math.round(Utils.isLargeScreen(context) ? (350 *  context.getResources().getDisplayMetrics().density) : (190 *  context.getResources().getDisplayMetrics().density));
            } else {
                return Math.round(Utils.isLargeScreen(context) ? (250 *  context.getResources().getDisplayMetrics().density) : (190 *  context.getResources().getDisplayMetrics().density));
            }
        } else {
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Same lookup and slide check as marketingViewForCatalog, using the category's source URL.
     */
    public @Nullable View marketingViewForCategory(@NonNull KSRootActivity activity, @Nullable KCCategory category) {
        String sourceUrl = marketingCarouselViewSourceUrlForCategory(category);
        if (sourceUrl != null) {
            KCCarousel carousel = com.evdarix.lib.mlkc.utilities.Utils.getRealmInstance().where(KCCarousel.class)
                    .equalTo("mSourceUrl", sourceUrl)
                    .findFirst();
            if (carousel != null && carousel.getSlides() != null && carousel.getSlides().size() > 0) {
                return new KSMarketingCarouselView(activity, carousel);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * This value feeds kioskEnableLazyLoading, both marketing height methods and
     * settingsShowAutoDownloadLastIssueSetting, so changing it changes all of them.
     */
    public int kioskDisplayMode() {
        return KSKioskFragment.SINGLE_CATEGORY;
    }

    /**
     * Returns false for every URI by default.
     */
    public boolean deepLink(@NonNull KSRootActivity activity, @NonNull URI uri) {
        return false;
    }

    @Size public float frontIssueFontSize() {
        return themeH2FontSize();
    }
    public @NonNull Typeface frontIssueFontFace(@NonNull Context context) {
        return themeH2FontFace(context);
    }
    public @ColorInt int frontIssueTitleColor() {
        return Color.WHITE;
    }
    public @NonNull Typeface frontIssueTitleFontFace() {
        return Typeface.defaultFromStyle(Typeface.BOLD);
    }

    public float frontIssueTitleFontSize(@NonNull Context context) {
        // The title size is 28 on large screens and 26 otherwise.
        return Utils.isLargeScreen(context) ? 28f : 26f;
    }
    public  String frontIssueTitleTextForTitle(@NonNull KCTitle title) {
        return title.getName();
    }
    public @ColorInt int frontIssueColor() {
        // White at alpha 0xDD, 221 of 255 or about 87% opacity.
        return 0xDDFFFFFF;
    }

    /**
     * Uses the formatter's full format, while frontIssueTextForAllIssues uses the short one. Both
     * return an empty string, not null, when the issue has no date.
     */
    public String frontIssueTextForIssue(@NonNull KCIssue issue) {
        return issue.getDate() != null ? KSDateFormatter.getInstance().fullFormat(issue.getDate()) : "";
    }

    public String frontIssueTextForAllIssues(@NonNull KCIssue issue) {
        return issue.getDate() != null ? KSDateFormatter.getInstance().format(issue.getDate()) : "";
    }

    public boolean summaryForTitleV2Enabled(){
        return false;
    }

    public int frontIssueLargeLayoutThreshold(@NonNull Context context) {
        // Three cell widths: on a small screen at density 2.0, that is 3 × 320 = 960 px.
        return issueViewCellWidth(context) * 3;
    }

    /**
     * Summary article titles mix levels: the H2 color and size with the H3 face.
     */
    @ColorInt public int summaryArticleTitleTextColor() { return themeH2Color(); }
    public @NonNull Typeface summaryArticleTitleFontFace(@NonNull Context context) { return themeH3FontFace(context); }
    @Size public float summaryArticleTitleFontSize() { return themeH2FontSize(); }

    @ColorInt public int summaryRubricNameTextColor(@NonNull Context context) { return themeMainTintColor(context); }
    public @NonNull Typeface summaryRubricNameFontFace(@NonNull Context context) { return themeH1FontFace(context); }
    @Size public float summaryRubricNameFontSize() { return themeH1FontSize(); }


    @ColorInt public int settingsOptionTitleColor() { return themeMainTextColor(); }
    public @NonNull Typeface settingsOptionTitleFontFace(@NonNull Context context) { return themeH3FontFace(context); }
    @Size public float settingsOptionTitleFontSize() { return 24.0f; } // custom value, no theme for this

    @ColorInt public int settingsOptionTextColor() { return themeH2Color(); }
    public @NonNull Typeface settingsOptionTextFontFace(@NonNull Context context) { return themeH2FontFace(context); }
    @Size public float settingsOptionTextFontSize() { return themeH2FontSize(); }

    @ColorInt public int settingsOptionSubTitleColor() { return themeH3Color(); }
    public @NonNull Typeface settingsOptionSubTitleFontFace(@NonNull Context context) { return themeMainFontFace(context); }
    @Size public float settingsOptionSubTitleFontSize(@NonNull Context context) { return themeH3FontSize(context); }
    public boolean settingsShowAutoDownloadLabel() { return true; }
    /**
     * The panel shows when any of its settings does. Since the Wi-Fi option depends on the other
     * two, this reduces to last-issue or add-ins. In the default SINGLE_CATEGORY mode the
     * last-issue setting is shown, so the panel is on.
     */
    public boolean settingsPanelEnabled() { return settingsShowWifiDownloadOnlySetting() || settingsShowAutoDownloadLastIssueSetting() || settingsShowAutoDownloadAddInsSetting(); }
    public boolean settingsShowWifiDownloadOnlySetting() { return settingsShowAutoDownloadLastIssueSetting() || settingsShowAutoDownloadAddInsSetting(); }
    /**
     * In display mode MULTI_CATEGORIES the auto-download-last-issue setting is hidden. Unless
     * add-ins are enabled, that also hides the wifi option and the whole panel.
     */
    public boolean settingsShowAutoDownloadLastIssueSetting() { return kioskDisplayMode() != KSKioskFragment.MULTI_CATEGORIES; }
    public boolean settingsShowAutoDownloadLastIssueTitlePicker() { return false; }
    public @NonNull String settingsLastIssueTitlePickerLabel(@NonNull Context context) { return context.getString(R.string.settings_cell_download_automatically_title); }
    public @Nullable String settingsLastIssueTitlePickerInfoLabel(@NonNull Context context) { return null; }
    public boolean settingsShowAutoDownloadAddInsSetting() { return false; }

    public int smartAdServerFormatId(@NonNull Context context) {
        return -1;
    }
    public int smartAdServerSiteId(@NonNull Context context) {
        return -1;
    }
    public @Nullable String smartAdServerPageId(@NonNull Context context) {
        return null;
    }


    public boolean smartSwipeReaderPdfEnabled() {
        return false;
    }
    public int smartSwipeReaderPdfInterval() {
        return 10;
    }

    public boolean smartSwipeReaderArticlesEnabled() {
        return false;
    }
    public int smartSwipeReaderArticlesInterval() {
        return 10;
    }


    public @Nullable String textToAddToMailSignature(){
        // Reads the static token from KSActionsUtils each time it is called. Returns "" when the
        // token is null, otherwise one line of the form "Firebase Token : <token>" ending in a
        // newline.
        String tokenToPrint = KSActionsUtils.FIREBASE_TOKEN;

        String tokenText = "";
        if(tokenToPrint != null){
            tokenText += String.format("Firebase Token : %s\n", tokenToPrint);
        }
        return tokenText;
    }

    // Adjust
    public boolean adjustIsProductionBuild(){
        return true;
    }
    public @Nullable String adjustAppToken(){
        return null;
    }
    public @Nullable String adjustAppDefaultTracker() { return null; }

    // Krux
    public boolean kruxIsDebug() { return false; }
    public @Nullable String kruxSiteId() { return null; }

    // User Identifier
    public void updateIdfa(Context context){};

    /**
     * @param context the context
     * @return Observer of KSEvent receiving the emitted events.
     */
    public io.reactivex.Observer<KSEvent> analyticsTaggingPlan(@NonNull Context context) { return null; }

    public boolean hasSingleProductIdForIssues() {
        return true;
    }

    public @Nullable String newsUrl(){
        return null;
    }

    public @NonNull String tuneAdvertiserId(){
        return "";
    }
    public @NonNull String tuneConversionKey(){
        return "";
    }

    public boolean titlePagerFragmentLowerCaseTab(){
        return true;
    }

    public @Nullable String newsApp(){
        return null;
    }

    public @NonNull String tagCmsUrl() {return "";}

    public @Nullable String newsUrlBrowser(){
        return null;
    }

    public @Nullable String[] supportedLanguages() {
        return null;
    }

    public boolean offersEnabled() {return false;}
    /**
     * The NEWSPAPER default is what marketingOffersItems checks to pick its strings.
     */
    @NotNull
    public MLKSOffersPublicationType offersPublicationType() {
        return MLKSOffersPublicationType.NEWSPAPER;
    }
    @NotNull
    public boolean sortOffersAsc() {
        return true;
    }
    public boolean shouldAlwaysJoinLogsToSupportMail(){
        return false;
    }

    /**
     * Immutable trio of resource ids: a string for the label text and two colors for its text and
     * background. getText returns the string resource id, not resolved text.
     */
    public static final class LabelResources {
        public final @StringRes int textResId;
        public final @ColorRes int textColorResId;
        public final @ColorRes int backgroundColorResId;

        public LabelResources(@StringRes int textResId, @ColorRes int textColorResId, @ColorRes int backgroundColorResId) {
            this.textResId = textResId;
            this.textColorResId = textColorResId;
            this.backgroundColorResId = backgroundColorResId;
        }

        public @ColorRes int getBackgroundColor() { return backgroundColorResId; }
        public int getText() { return textResId; }
        public @ColorRes int getTextColor() { return textColorResId; }
    }

    /**
     * Returns Collections.emptyMap(), which is immutable, so callers cannot add entries to the
     * default result.
     */
    public Map<String, LabelResources> labelizedTermsMidOnPurchasableIssuesWithConsumables() {
        return Collections.emptyMap();
    }

    public @NotNull ArrayList<KSOffersMarketingItem> marketingOffersItems(Context context) {
        // One publication-type check picks the strings. NEWSPAPER selects the newspaper devices
        // title and eye subtitle, and any other type their magazine variants; the devices subtitle
        // and the eye title are shared by both.
        boolean isNewspaper = offersPublicationType() == MLKSOffersPublicationType.NEWSPAPER;

        // Each call builds a new mutable list that holds exactly two items, devices first, then
        // eye.
        ArrayList<KSOffersMarketingItem> items = new ArrayList<>();

        items.add(new KSOffersMarketingItem(
                R.drawable.ic_laptop_svg,
                context.getString((isNewspaper ? R.string.offers_marketingItems_devices_title : R.string.offers_marketingItems_devices_magazine_title)),
                context.getString(R.string.offers_marketingItems_devices_subtitle)
        ));

        items.add(new KSOffersMarketingItem(
                R.drawable.ic_eye_svg,
                context.getString(R.string.offers_marketingItems_eye_title),
                context.getString(isNewspaper ? R.string.offers_marketingItems_eye_subtitle : R.string.offers_marketingItems_eye_magazine_subtitle)
        ));

        return items;
    }

    /**
     * Also returns the immutable empty map by default.
     */
    public Map<String, LabelResources> labelizedTermsMidOnIssuesRights() {
        return Collections.emptyMap();
    }

    /**
     * Reader sections and consent default to on, while reader sharing below defaults to off.
     */
    @Override
    public boolean readerSectionsEnabled() { return true; }

    @Override
    public boolean isConsentEnabled() { return true; }

    /*                                                                      */
    /* IReaderConfiguration                                                 */
    /*                                                                      */

    @Override
    public boolean readerEnableSharing() { return false; }

    @Override
    public @Nullable String sharingKioskBaseURL() { return null; }

    /**
     * The subject is the article's title; the issue argument is not used.
     */
    public String sharingSubject(@NonNull KCIssue issue, @NonNull PdfReader.Article article) { return article.title; }

    public @NonNull String sharingHeaderText(@NonNull KCIssue issue, @NonNull PdfReader.Article article) { return ""; }
    @Override
    public String sharingIntroText(@NonNull Context context) {
        // A null Locale makes String.format apply no localization. The result is the sharing
        // sentence, a blank line, the store URL for this app's package, and a trailing blank line.
        return String.format(null, "%s\n\n%s\n\n", new Object[]{context.getString(R.string.ks_sharing_mail_interesting), Utils.getGooglePlayStoreAppUrl(context.getPackageName())});
    }
    @Override
    public boolean sharingOnlyEmail() { return false; }

    @Override
    public int sharingMaxTextCharacter() { return -1; }

    @Override
    public boolean usePageNumbersAsArticleSections() { return true; }

    public @NonNull ArticleWebView createArticleWebView(@NonNull Context context, @NonNull String html) {
        // Wraps the context in the reader library's web_view_style theme, so the web view is
        // created with that style applied.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, com.evdarix.lib.pdfreader.R.style.web_view_style);
        return new ArticleWebView(themedContext);
    }

    /**
     * Returns a boxed Boolean, true by default.
     */
    public  Boolean batchUseDefaultListener(){
        return true;
    }

    public boolean isSentryEnabled() {
        return false;
    }

    @Override
    public boolean isExemptModeEnabled() {
        return false;
    }

    public @Nullable String ojdURL() {
        return null;
    }
    public @Nullable String ojdTag(KCIssueRelease issueRelease) {
        return null;
    }


    /**
     * Has no effect by default; both arguments may be null.
     */
    public void showHomeBannerIfNeeded(@Nullable ViewGroup promoBannerView, @Nullable KSRootActivity mActivity) {
        return;
    }

    public @Nullable String batchApiKey() {
        return null;
    }

}
