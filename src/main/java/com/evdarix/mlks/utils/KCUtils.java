/*
 * Builds a KCConfig from the kiosk KSConfiguration and one user setting, then applies such a
 * config to a KCContext. fromKSConfigAndSp copies each kiosk flag through the config's
 * with-methods and reads the WIFI_ONLY user setting with a default of false. It allows Google
 * account selection only when kiosk account selection is enabled and selection at launch is not
 * disabled. loadConfig writes the config's values into the context's KCContextSettings and auth
 * fields, so the config must be built before it is called.
 */
package com.evdarix.mlks.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.evdarix.lib.mlkc.KCConfig;
import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.KCContextSettings;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.utilities.model.KSSetting;

/**
 * Class providing method to configure KC from KS
 */
public final class KCUtils {

    /**
     * From the KS configuration and the user settings, create a KC config
     *
     * @param pContext           KC context used to read user settings
     * @param pAndroidContext    device application context
     * @param pKioskConfig       kiosk configuration
     * @return the lib KC config with global user preferences
     */
    public static KCConfig fromKSConfigAndSp(@NonNull KCContext pContext, @NonNull Context pAndroidContext, @NonNull KSConfiguration pKioskConfig) {
        // Shared preferences
        PreferenceManager.getDefaultSharedPreferences(pAndroidContext);
        // Create config
        return new KCConfig().withLazyLoading(pKioskConfig.kioskEnableLazyLoading())
                .withPointOfSaleMid(pKioskConfig.kioskPointOfSaleMID())
                .withBusinessMid(pKioskConfig.kioskBusinessMID())
                .withBasicAuth(pKioskConfig.kioskBasicAuth())
                .withMemberUserDatabaseMid(pKioskConfig.memberUserDatabaseMID())
                .withRawRightsEnabled(pKioskConfig.kioskEnableRawRights())
                .withIssuesByVersion(pKioskConfig.kioskIssuesByVersion())
                .withSalesEnabled(pKioskConfig.salesEnabled())
                .withConsumableEnabled(pKioskConfig.consumablesEnabled())
                .withMemberSyncEnabled(pKioskConfig.memberEnableSync())
                .withTagUrl(pKioskConfig.tagCmsUrl())
                .withConsumeInAppPurchase(pKioskConfig.hasSingleProductIdForIssues())
                .withAllowGoogleAccountSelection(pKioskConfig.kioskEnableAccountSelection() && !pKioskConfig.disableAccountSelectionAtLaunch())
                .withWifiOnlyEnabled(KSSetting.getBoolean(pContext, "WIFI_ONLY", false))
                .withPagingEnabled(pKioskConfig.kioskEnablePaging());
    }

    /**
     * From KS Config, load parameters into KC context
     *
     * @param pContext KC context to update
     * @param pConfig  KC Config to load
     */
    public static void loadConfig(@NonNull KCContext pContext, @NonNull KCConfig pConfig) {
        // Retrieved and update {@link KCContextSettings} values
        KCContextSettings lSettings = pContext.getSettings();
        // Lazy loading
        lSettings.setLazyLoading(pConfig.getLazyLoading());
        // Point of sale mid
        if (pConfig.getPointOfSaleMid() != null) {
            // The point-of-sale mid is replaced only when the config has one, so a null keeps the
            // current setting; the business mid and basic auth below are assigned even when null.
            lSettings.setPointOfSaleMid(pConfig.getPointOfSaleMid());
        }
        // Business mid
        lSettings.getAuth().businessMid = pConfig.getBusinessMid();
        // Basic auth
        lSettings.getAuth().basicAuth = pConfig.getBasicAuth();
        // UserDB
        if (pConfig.getMemberUserDatabaseMid() != null) {
            // Same rule for the user database mid: a null leaves the existing value in place.
            lSettings.setUserDatabaseMid(pConfig.getMemberUserDatabaseMid());
        }
        // Raw rights
        lSettings.setRawRightsEnabled(pConfig.getRawRightsEnabled());
        // Add from remote catalog
        lSettings.setIssuesByVersionFromRemoteCatalog(pConfig.getIssuesByVersion());
        // Refresh sales boolean from config
        lSettings.setRefreshSales(pConfig.getSalesEnabled());
        // Refresh consumables boolean from config
        lSettings.setRefreshConsumables(pConfig.getConsumableEnabled());
        // Carousel source urls enabled or carousel urls
        lSettings.setCarouselSourceUrls(pConfig.getCarouselSourceUrls());
        // Sync member boolean
        lSettings.setMemberSyncEnabled(pConfig.getMemberSyncEnabled());
        // Wifi only
        lSettings.setIsWifiOnly(pConfig.getWifiOnlyEnabled());
        // Set consume product
        lSettings.setConsumeInAppPurchase(pConfig.getConsumeInAppPurchase());
        // Set tag url
        lSettings.setTagUrl(pConfig.getTagUrl());
        // Set paging
        lSettings.setPagingEnabled(pConfig.getPagingEnabled());
        // Device ID must be loaded from Google account if requested
        if (pConfig.getAllowGoogleAccountSelection()) {
            // Runs last, after every setting is written, and only when the config allows account
            // selection. If kioskEnableAccountSelection is true but
            // disableAccountSelectionAtLaunch is also true, fromKSConfigAndSp sets the flag false
            // and the device ID is not updated here.
            pContext.updateDeviceIdFromGoogleAccountIfNeeded();
        }
    }
}
