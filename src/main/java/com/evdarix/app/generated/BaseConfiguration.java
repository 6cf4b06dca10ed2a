package com.evdarix.app.generated;

import androidx.annotation.Nullable;

import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.networking.ApiConfiguration;
import com.evdarix.networking.IApiConfiguration;

/**
 * Settings of this app's deployment: the publisher backend account of the kiosk (v4 basic auth,
 * point of sale, member database), the v5 client, the home carousel and push notifications.
 * The v4 values are given both to the kiosk core and to the API configuration, which must agree.
 */
public class BaseConfiguration extends KSConfiguration {

    public static final String APP_IDENTIFIER = "com.evdarix.app";
    public static final String KIOSK_BASIC_AUTH = "kiosk-app:7c1e9b24d5";
    public static final String KIOSK_POINT_OF_SALE_MID = "POS-KIOSK-1";
    public static final String MEMBER_DATABASE_MID = "MDB-KIOSK-1";
    public static final String V5_CLIENT_ID = "kiosk-android";
    public static final String V5_CLIENT_SECRET = "b9f3c2d8e1a4";
    public static final String CAROUSEL_URL = "https://static.publisher.example/carousel/home.json";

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

    // The catalog of categories, where the home carousel is shown.
    @Override
    public int kioskDisplayMode() {
        return 1;
    }

    @Nullable
    @Override
    public String marketingCarouselViewSourceUrlForCatalog() {
        return CAROUSEL_URL;
    }

    @Override
    public boolean pushEnableNotifications() {
        return true;
    }

    // Deep links use the scheme "evdarix-" + this identifier.
    @Override
    public String appIdentifier() {
        return APP_IDENTIFIER;
    }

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
}
