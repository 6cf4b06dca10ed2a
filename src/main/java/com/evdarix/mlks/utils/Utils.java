/*
 * Static helpers shared by the app's screens: locale lookup and forcing, choosing between the
 * member screen and the web login, text and drawable styling, device and connectivity checks,
 * confirmation dialogs, and the issue action button. The action button is driven in two steps:
 * updateActionButtonText picks a label from the issue status and its default release status, then
 * updateActionButtonVisibility hides the button when that label is empty or the consumable offer
 * applies. Both steps use shouldConsumableButtonDisplay. Every dialog goes through the
 * five-argument showMessage. The only state touched across calls is the JVM default locale, which
 * setLanguage may change.
 */
package com.evdarix.mlks.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.model.KCConsumable;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCProduct;
import com.evdarix.lib.mlkc.model.KCTitlePeriodicity;
import com.evdarix.lib.mlkc.utilities.model.KCConsumableUtils;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.utilities.KSDateFormatter;
import com.evdarix.mlks.module.account.KSMemberFragment;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class Utils {

    /**
     * Tag for the warning logged by updateActionButtonVisibility.
     */
    @NonNull
    public static final String UTILS_TAG = "Utils";

    // ---- Public Methods -------------------------------------------------------------------------------------------

    public static Locale getLocale(Configuration configuration) {
        Locale locale;
        // From Android N the configuration holds a locale list, and its first entry is the primary
        // locale. Older versions expose only the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = configuration.getLocales().get(0);
        } else{
            locale = configuration.locale;
        }
        return locale;
    }

    public static void displayAccountModule(@NonNull KSRootActivity activity, boolean asRootFragment) {
        String webAuthUrl = activity.getAppConfiguration().memberWebAuthUrl();
        // This works out to "no web auth URL configured, or a main member already authenticated".
        // In that case the member screen is shown; otherwise the login web view is shown.
        if ((webAuthUrl != null && KCMember.getMainAuthenticatedMember() != null) || webAuthUrl == null) {
            // asRootFragment chooses between replacing the root fragment and pushing onto the back
            // stack, for both the member screen and the login view.
            if (asRootFragment) {
                activity.setRootFragment(new KSMemberFragment());
            } else {
                activity.pushFragmentToBackStack(new KSMemberFragment());
            }
        } else {
            if (asRootFragment) {
                WebAuthUtils.displayAuthWebView(activity, true);
            } else {
                WebAuthUtils.displayAuthWebView(activity, false);
            }
        }
    }

    /**
     * Returns the input unchanged when it fits or when maxSize is negative. Otherwise it keeps
     * maxSize - 1 characters and appends one ellipsis, so the result is exactly maxSize long. For
     * example, a 10-character text with maxSize 6 becomes its first 5 characters plus the
     * ellipsis.
     */
    public static Spanned ellipsizeTextIfNeeded(@NonNull Spanned text, int maxSize) {
        if (maxSize >= 0 && text.length() > maxSize) {
            return new SpannableStringBuilder(text.subSequence(0, maxSize - 1)).append("\u2026");
        } else {
            return text;
        }
    }

    public static DateFormat getDateFormatWithPeriodicity(KCIssue kcIssue, DateFormat defaultDateFormat) {
        // Walks issue → parent version → parent title, and keeps the default format when any link
        // or the periodicity is missing. The comparison relies on the enum's declaration order:
        // periodicities declared at or after MONTHLY get the month-and-year format. Reordering
        // that enum changes which issues are affected.
        if (kcIssue.getParentVersion() != null
                && kcIssue.getParentVersion().getParentTitle() != null
                && kcIssue.getParentVersion().getParentTitle().getPeriodicity() != null
                && KCTitlePeriodicity.Companion.getKCTitlePeriodicity(kcIssue.getParentVersion().getParentTitle().getPeriodicity()).ordinal() >= KCTitlePeriodicity.MONTHLY.ordinal()) {
            return KSDateFormatter.getMonthYearDateFormatter();
        } else {
            return defaultDateFormat;
        }
    }

    public static Drawable getDrawable(@NonNull Context context, @DrawableRes int resId, @ColorInt int color) {
        // The drawable is wrapped and mutated before tinting so the tint lands on this instance
        // and not on the state shared with other drawables from the same resource.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, resId)).mutate();
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    public static String getGooglePlayStoreAppUrl(@NonNull String packageName) {
        // Appends the package name as is, with no URL encoding.
        return "https://play.google.com/store/apps/details?id=" + packageName;
    }

    public static String getTechnicalInfosForEmailSignature(@NonNull KCContext kcContext, @NonNull String appLabel, @NonNull String appVersion,
                                                            @NonNull String appBuildNumber, @NonNull String country) {
        // Builds one labelled line each for app, device, OS, device ID, language and country. A
        // final line with the member's login and getMid value is added only when a main member is
        // authenticated; otherwise the text ends with the newline after the country.
        KCMember activeMember = KCMember.getMainAuthenticatedMember();
        return "App display name : " + appLabel +
                "\nApp Version : " + appVersion +
                " (" + appBuildNumber + ")" +
                "\nDevice Type : " + Build.MODEL +
                " (" + Build.MANUFACTURER + " " + Build.PRODUCT + ")" +
                "\nOS Version : " + Build.VERSION.RELEASE +
                " (" + Build.VERSION.SDK_INT + ")" +
                "\nDevice ID : " + kcContext.getSettings().getDeviceId(kcContext) +
                "\nPreferred Language : " + Locale.getDefault().getDisplayLanguage() +
                " (" + Locale.getDefault().getDisplayCountry() + ")" +
                "\nCountry : " + country +
                "\n" +
                (activeMember != null ? "Member : " + activeMember.getLogin() + " (" + activeMember.getMid() + ")\n" : "");
    }

    public static boolean isConnected(@NonNull Context context) {
        // Delegates to the library helper of the same name.
        return com.evdarix.lib.mlkc.utilities.Utils.isConnected(context);
    }

    public static boolean isLargeScreen(@NonNull Context context) {
        // Strictly greater than 600, so a device whose smallest width is exactly 600 dp counts as
        // not large.
        return context.getResources().getConfiguration().smallestScreenWidthDp > 600;
    }

    @SuppressWarnings("RedundantIfStatement")
    public static boolean isPortrait(@NonNull Context context) {
        // Any orientation value other than portrait, such as landscape or undefined, gives false.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isWifiConnected(@NonNull Context context) {
        // Delegates to the library helper of the same name.
        return com.evdarix.lib.mlkc.utilities.Utils.isWifiConnected(context);
    }
    public static void setLanguage(Context context, @Nullable String[] languageListCredential)
    {
        // A null list leaves the locale as it is.
        if (languageListCredential == null) return;
        List<String> languageList = Arrays.asList(languageListCredential);
        // Matching is on language codes only, so a region variant of a listed language counts as
        // already correct and nothing changes.
        if (languageList.contains(getLocale(context.getResources().getConfiguration()).getLanguage()))
        {
            Log.e("setLanguage", "language is already good");
            return;
        }
        // Otherwise the first listed language wins. For example, the list {"fr","de"} on an
        // English device switches to French.
        String language = languageList.get(0);
        Locale myLocale = new Locale(language);
        // The new locale is set both as the JVM default and on the context's resources, so
        // formatting code and resource lookups agree.
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());



    }

    // -- Menu Item ---------------------------------------------------------------------------------------------------

    public static void setMenuItemTypeface(Typeface font, @NonNull MenuItem menuItem) {
        // One span covers the whole title. INCLUSIVE_INCLUSIVE lets text added at either end take
        // the same typeface.
        SpannableString spannableString = new SpannableString(menuItem.getTitle());
        // The family name is left empty because drawing and measuring use the stored Typeface, not
        // the family.
        spannableString.setSpan(new CustomTypefaceSpan("", font), 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        menuItem.setTitle(spannableString);
    }

    /**
     * TypefaceSpan that applies a given Typeface object. Drawing and measuring both go through
     * applyTypeface, so measured widths match the drawn glyphs.
     */
    public static final class CustomTypefaceSpan extends TypefaceSpan {

        public final Typeface typeface;

        /**
         * This constructor restores only the superclass state and sets Typeface.DEFAULT, so a
         * custom font does not survive parceling.
         */
        public CustomTypefaceSpan(Parcel src) {
            super(src);
            typeface = Typeface.DEFAULT;
        }

        public CustomTypefaceSpan(String family, Typeface type) {
            super(family);
            typeface = type;
        }

        public static void applyTypeface(@NonNull Paint paint, @NonNull Typeface typeface) {
            // Bold and italic bits in the typeface style are also simulated on the paint: fake
            // bold for BOLD and a -0.25 horizontal skew for ITALIC. Each effect is reset when its
            // bit is absent, because the paint may still carry settings from earlier text.
            int style = typeface.getStyle();
            if ((style & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            } else {
                paint.setFakeBoldText(false);
            }
            if ((style & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            } else {
                paint.setTextSkewX(0);
            }
            paint.setTypeface(typeface);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            applyTypeface(ds, typeface);
        }

        @Override
        public void updateMeasureState(@NonNull TextPaint textPaint) {
            applyTypeface(textPaint, typeface);
        }

        /**
         * Lets the framework recreate the span from a parcel through the Parcel constructor.
         */
        public static final Parcelable.Creator<CustomTypefaceSpan> CREATOR =
                new Parcelable.Creator<CustomTypefaceSpan>() {
                    @NonNull
                    @Override
                    public CustomTypefaceSpan createFromParcel(Parcel source) {
                        return new CustomTypefaceSpan(source);
                    }

                    @NonNull
                    @Override
                    public CustomTypefaceSpan[] newArray(int size) {
                        return new CustomTypefaceSpan[size];
                    }                };

    }

    // ---- Consumable Methods ---------------------------------------------------------------------------------------

    public static boolean shouldConsumableButtonDisplay(@NonNull KSConfiguration appConfiguration, @NonNull KCIssue kcIssue) {
        // True only when the feature is enabled, a main member is authenticated, the issue's
        // getHasRight is false, and at least one valid consumable exists. The consumable lookup
        // takes no issue argument.
        return appConfiguration.consumablesEnabled()
                && KCMember.getMainAuthenticatedMember() != null
                && !kcIssue.getHasRight()
                && !KCConsumableUtils.getValidConsumableForIssue().isEmpty();
    }

    public static void showConsumableStartUseMessage(@NonNull KSRootActivity activity, @NonNull KCIssue kcIssue, final KCConsumable kcConsumable) {
        // An add-in issue is replaced by its parent, so the message and the consumed issue both
        // refer to the parent.
        if (kcIssue.getAddInParentIssue() != null) kcIssue = kcIssue.getAddInParentIssue();
        // A missing title or name becomes an empty string, so the formatted message never shows
        // "null".
        String issueTitle = kcIssue.getParentVersion() != null
                && kcIssue.getParentVersion().getParentTitle() != null
                ? kcIssue.getParentVersion().getParentTitle().getName()
                : "";
        String issueName = kcIssue.getName() != null ? kcIssue.getName() : "";
        // The anonymous listener needs an effectively final variable, and kcIssue was reassigned
        // above.
        final KCIssue finalKcIssue = kcIssue;
        // The message string is formatted with 1, then the issue name, then the title name; the
        // resource must take these three arguments in that order.
        showMessage(activity,
                activity.getString(R.string.ks_core_consumable_use_popup_title),
                String.format(activity.getString(R.string.ks_core_consumable_use_popup_message), 1, issueName, issueTitle),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        // Confirming consumes the consumable for the (possibly parent) issue.
                        // Cancel only dismisses.
                        KCConsumable.use(activity.getKCContext(), kcConsumable, finalKcIssue);
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    // ---- DialogBox Methods ----------------------------------------------------------------------------------------

    public static void showMessage(@NonNull KSRootActivity activity, @StringRes int title, @StringRes int message) {
        // Resolves both string resources and supplies an OK listener that only dismisses. With a
        // null cancel listener the Cancel button still closes the dialog through the default
        // AlertDialog behaviour.
        showMessage(activity, activity.getString(title), activity.getString(message), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }

        }, null);
    }

    public static void showMessage(@NonNull KSRootActivity activity, @NonNull String title, @NonNull String message) {
        // Same as the resource overload, but takes ready-made strings.
        showMessage(activity, title, message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(@NonNull DialogInterface dialog, int id) {
                dialog.dismiss();
            }

        }, null);
    }

    public static void showMessage(@NonNull KSRootActivity activity, @NonNull String title, String message, DialogInterface.OnClickListener okButtonListener, DialogInterface.OnClickListener cancelButtonListener) {
        // Both buttons are always added, with the platform's OK and Cancel labels.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okButtonListener)
                .setNegativeButton(android.R.string.cancel, cancelButtonListener)
                .show();

        // Set OK button text color
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The button only exists once show() has run, which is why the colour is set after the
        // dialog is displayed.
        okButton.setTextColor(activity.getAppConfiguration().themeMainTextColor());
    }

    // ---- Action Button Methods ------------------------------------------------------------------------------------

    public static void updateActionButtonText(@NonNull KSConfiguration appConfiguration, @NonNull KCContext kcContext, @Nullable KCIssue kcIssue, @NonNull TextView actionButton) {
        // With no issue, or no default release, the button keeps whatever text it had before.
        if (kcIssue == null) {
            return;
        }

        KCIssueRelease kcIssueRelease = KCIssue.getDefaultRelease(kcContext, kcIssue);
        if (kcIssueRelease == null) {
            return;
        }
        // The label comes from two levels: the issue's commercial status first, then, for NONE,
        // OWNED and PURCHASABLE issues, the release's download status.
        KCIssue.Status issueStatus = KCIssue.getStatus(kcIssue);
        KCIssueRelease.Status issueReleaseStatus = KCIssueRelease.getStatus(kcIssueRelease);
        String actionButtonText = null;
        Context context = kcContext.getAndroidContext();
        switch (issueStatus) {
            case NONE:
            case OWNED:
            case PURCHASABLE:
                switch (issueReleaseStatus) {
                    case NONE:
                        // With no release activity, a purchasable issue shows its localized price
                        // when a product is found, and null text otherwise. For other issues the
                        // consumable label is used when that offer applies.
                        if (issueStatus == KCIssue.Status.PURCHASABLE) {
                            KCProduct iap = KCIssue.getProduct(kcIssue);
                            if (iap != null) {
                                actionButtonText = String.format(context.getString(R.string.ks_core_issue_status_purchasable), iap.getLocalizedPrice());
                            }
                            // Leaves the inner switch. The break after the inner switch then stops
                            // fallthrough into PURCHASING.
                            break;
                        } else if (shouldConsumableButtonDisplay(appConfiguration, kcIssue)) {
                            actionButtonText = context.getString(R.string.ks_core_consumable_use);
                        }
                        break;
                    case QUEUED:
                        actionButtonText = context.getString(R.string.ks_core_issue_status_waiting);
                        break;
                    case DOWNLOADABLE:
                    // A paused download shows the same label as one that has not started.
                    case PAUSED:
                        actionButtonText = context.getString(R.string.ks_core_issue_status_downloadable);
                        break;
                    case DOWNLOADING:
                        actionButtonText = context.getString(R.string.ks_core_issue_status_downloading);
                        break;
                    case DOWNLOADED:
                        actionButtonText = context.getString(R.string.ks_core_issue_status_downloaded);
                        break;
                    case INSTALLING:
                        actionButtonText = context.getString(R.string.ks_core_issue_status_installing);
                        break;
                    case AVAILABLE:
                        actionButtonText = context.getString(R.string.ks_core_issue_status_read);
                } break;
            // PURCHASING ignores the release status. Any issue status not listed leaves the text
            // null.
            case PURCHASING:
                actionButtonText = context.getString(R.string.ks_core_issue_status_purchasing);
        }
        // Setting null clears the text, which updateActionButtonVisibility then treats as empty
        // and hides.
        actionButton.setText(actionButtonText);
    }

    public static void updateActionButtonVisibility(@NonNull KSConfiguration appConfiguration, @Nullable KCIssue kcIssue, @NonNull TextView actionButton) {
        if (kcIssue == null) {
            // The early return leaves the current visibility unchanged.
            com.evdarix.lib.mlkc.utilities.logger.Log.w(UTILS_TAG, "updateActionButtonVisibility() failed because issue is null");
            return;
        }
        // Hidden when the label is empty or the consumable offer applies. The label should
        // therefore be set by updateActionButtonText before this runs.
        if (actionButton.getText().equals("")
                || shouldConsumableButtonDisplay(appConfiguration, kcIssue)
        ) {
            actionButton.setVisibility(View.GONE);
            actionButton.requestLayout();
        } else {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.requestLayout();
        }
    }

}
