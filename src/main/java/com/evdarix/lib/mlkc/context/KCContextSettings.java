/*
 * Holds the settings one KCContext reads while it runs: most values are plain in-memory fields
 * with defaults that last only as long as this object, while the device id and the flag telling
 * whether it came from a Google account are written to a private SharedPreferences file and so
 * survive restarts. Setters only replace fields, with nothing checked, so whoever fills them must
 * do so before the values are read. The two device-id methods are synchronized on this instance,
 * which keeps the read-then-create step in getDeviceId from running twice at once.
 */
package com.evdarix.lib.mlkc.context;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestAuthInfo;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Settings of a {@link KCContext}. Most values are loaded from a KCConfig by KCUtils.loadConfig;
 * the device id and whether it comes from a Google account are kept in shared preferences.
 */
public class KCContextSettings {

    /**
     * Name of the preferences file; renaming it makes the stored device id unreachable, so the
     * next getDeviceId call would create a new random one.
     */
    private static final String PREFERENCES_NAME = "kc_context_settings";
    /**
     * Keys inside that file; changing one has the same effect as renaming the file, but only for
     * that value.
     */
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_GOOGLE_ACCOUNT_DEVICE_ID = "is_google_account_device_id";

    /**
     * Opened once in the constructor and shared by every device-id read and write below.
     */
    @NonNull
    private final SharedPreferences preferences;

    /**
     * Created once with both arguments null and never replaced, so every getAuth call returns this
     * same instance.
     */
    @NonNull
    private final KCAPIRequestAuthInfo auth = new KCAPIRequestAuthInfo(null, null);
    @Nullable
    private String pointOfSaleMid;
    @Nullable
    private String userDatabaseMid;
    /**
     * Defaults to "google-play"; only code in this package can change it, through the
     * package-private setter.
     */
    @NonNull
    private String paymentServiceProvider = "google-play";
    /**
     * An immutable one-element list, so callers of getReleaseFormats cannot add or reorder
     * formats.
     */
    @NonNull
    private final List<String> releaseFormats = Collections.singletonList("x-ml-pdf");
    /**
     * Fixed at 2 with no setter, as is the auto-refresh flag below, which is always true.
     */
    private final int nestedCategoriesDepth = 2;

    private boolean lazyLoading = false;
    private boolean pagingEnabled = false;
    private boolean rawRightsEnabled = true;
    /**
     * Defaults to 30 until the setter replaces it.
     */
    private int issuesByVersionFromRemoteCatalog = 30;
    private boolean refreshSales = false;
    private boolean refreshConsumables = false;
    private boolean memberSyncEnabled = false;
    private boolean wifiOnly = false;
    private boolean consumeInAppPurchase = false;
    private final boolean shouldAutoRefreshRightsAndConsumablesAfterPurchasingTerm = true;
    /**
     * Defaults to an immutable empty set; a set passed to the setter is stored as given, not
     * copied.
     */
    @NonNull
    private Set<String> carouselSourceUrls = Collections.emptySet();
    @NonNull
    private String tagUrl = "";

    public KCContextSettings(@NonNull Context androidContext) {
        this.preferences = androidContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The device id sent to the API. A random id is made and kept on first use, until one derived
     * from a Google account replaces it.
     */
    @NonNull
    public synchronized String getDeviceId(@NonNull KCContext context) {
        String deviceId = preferences.getString(KEY_DEVICE_ID, null);
        // Only the first call on a fresh install finds no id; it stores a random UUID so later
        // calls, and later runs of the app, return the same string. apply() updates the in-memory
        // preferences at once and writes to disk in the background.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    public synchronized void setDeviceId(@NonNull KCContext context, @NonNull String deviceId) {
        // Overwrites the stored id but leaves the Google-account flag alone, so callers set that
        // separately with setIsGoogleAccountDeviceId.
        preferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
    }

    public boolean isGoogleAccountDeviceId() {
        // False when never written, so a fresh install reports its id as not coming from a Google
        // account.
        return preferences.getBoolean(KEY_GOOGLE_ACCOUNT_DEVICE_ID, false);
    }

    public void setIsGoogleAccountDeviceId(boolean googleAccountDeviceId) {
        preferences.edit().putBoolean(KEY_GOOGLE_ACCOUNT_DEVICE_ID, googleAccountDeviceId).apply();
    }

    @NonNull
    public KCAPIRequestAuthInfo getAuth() {
        return auth;
    }

    @Nullable
    public String getPointOfSaleMid() {
        return pointOfSaleMid;
    }

    public void setPointOfSaleMid(@Nullable String pointOfSaleMid) {
        this.pointOfSaleMid = pointOfSaleMid;
    }

    public void setUserDatabaseMid(@Nullable String userDatabaseMid) {
        this.userDatabaseMid = userDatabaseMid;
    }

    /**
     * The payment service provider named to the API: the slug of the purchase backend in use.
     */
    @NonNull
    public String getPaymentServiceProvider() {
        return paymentServiceProvider;
    }

    void setPaymentServiceProvider(@NonNull String paymentServiceProvider) {
        this.paymentServiceProvider = paymentServiceProvider;
    }

    /**
     * Release formats in order of preference.
     */
    @NonNull
    public List<String> getReleaseFormats() {
        return releaseFormats;
    }

    public int getNestedCategoriesDepth() {
        return nestedCategoriesDepth;
    }

    public boolean isLazyLoading() {
        return lazyLoading;
    }

    public void setLazyLoading(boolean lazyLoading) {
        this.lazyLoading = lazyLoading;
    }

    public boolean isPagingEnabled() {
        return pagingEnabled;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    public boolean isRawRightsEnabled() {
        return rawRightsEnabled;
    }

    public void setRawRightsEnabled(boolean rawRightsEnabled) {
        this.rawRightsEnabled = rawRightsEnabled;
    }

    public int getIssuesByVersionFromRemoteCatalog() {
        return issuesByVersionFromRemoteCatalog;
    }

    public void setIssuesByVersionFromRemoteCatalog(int issuesByVersionFromRemoteCatalog) {
        this.issuesByVersionFromRemoteCatalog = issuesByVersionFromRemoteCatalog;
    }

    public boolean getRefreshSales() {
        return refreshSales;
    }

    public void setRefreshSales(boolean refreshSales) {
        this.refreshSales = refreshSales;
    }

    public boolean getRefreshConsumables() {
        return refreshConsumables;
    }

    public void setRefreshConsumables(boolean refreshConsumables) {
        this.refreshConsumables = refreshConsumables;
    }

    public void setMemberSyncEnabled(boolean memberSyncEnabled) {
        this.memberSyncEnabled = memberSyncEnabled;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    public void setIsWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    public boolean isConsumeInAppPurchase() {
        return consumeInAppPurchase;
    }

    public void setConsumeInAppPurchase(boolean consumeInAppPurchase) {
        this.consumeInAppPurchase = consumeInAppPurchase;
    }

    public boolean isShouldAutoRefreshRightsAndConsumablesAfterPurchasingTerm() {
        return shouldAutoRefreshRightsAndConsumablesAfterPurchasingTerm;
    }

    @NonNull
    public Set<String> getCarouselSourceUrls() {
        return carouselSourceUrls;
    }

    public void setCarouselSourceUrls(@NonNull Set<String> carouselSourceUrls) {
        this.carouselSourceUrls = carouselSourceUrls;
    }

    public void setTagUrl(@NonNull String tagUrl) {
        this.tagUrl = tagUrl;
    }
}
