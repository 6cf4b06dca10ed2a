/*
 * Compile-time keys and values shared by the app. Most keys are strings equal to their own names;
 * the three prefix strings end in an underscore. It also holds cover image type codes 0 to 2, a
 * fragment-transaction flag and tutorial sizes.
 */
package com.evdarix.mlks;

public final class Constants {
    public static final String SP_LAST_KIOSK_REFRESH_TIME = "SP_LAST_KIOSK_REFRESH_TIME";
    public static final String SP_LAST_RAW_RIGHT_REFRESH_TIME = "SP_LAST_RAW_RIGHT_REFRESH_TIME";
    public static final String SP_APP_N_LAUNCH = "SP_APP_N_LAUNCH";
    public final static String SP_VERSION_PREFIX = "version_";
    public static final String SP_AUTH_COOKIE = "SP_AUTH_COOKIE";
    public static final String SP_NOTIFICATION_ENABLED = "SP_NOTIFICATION_ENABLED";
    public static final String SP_IS_HOME_BANNER_CLOSED = "SP_IS_HOME_BANNER_CLOSED";
    public static final String SP_IS_FAVORITE_BANNER_SHOWED = "SP_IS_FAVORITE_BANNER_SHOWED";
    /**
     * A boolean switch rather than a key; as a compile-time constant it is inlined, so changing it
     * requires recompiling every class that reads it.
     */
    public static final boolean FRAGMENT_TRANSACTION_REORDERING_ALLOWED = false;
    public static final String RSS_IS_LOGGED = "RSS_IS_LOGGED";

    public static final String AUTO_DOWNLOAD_TITLE = "AUTO_DOWNLOAD_TITLE";
    public static final String AUTO_DOWNLOAD_TITLE_PREFIX = "auto_download_title_";
    public static final String AUTO_DOWNLOAD_ADDINS_TITLE = "AUTO_DOWNLOAD_ADDINS_TITLE";
    public static final String WIFI_ONLY = "WIFI_ONLY";
    public static final String GLIDE_CACHE_SIGNATURE_PREFIX = "glide_signature_";
    public static final int COVER_IMAGE_TYPE_STANDARD = 0;
    public static final int COVER_IMAGE_TYPE_THUMBNAIL = 1;
    public static final int COVER_IMAGE_TYPE_LARGE = 2;
    public static final float TUTORIAL_TITLE_FONT_SIZE_SP = 30;
    public static final int TUTORIAL_BADGE_SIZE_DP = 25;
    public static final String EXTRA_DEEP_LINK = "EXTRA_DEEP_LINK";
    public static final String EXTRA_SHORTCUT_SCREEN = "EXTRA_SHORTCUT_SCREEN";
    /**
     * KSApplication stores this value under EXTRA_SHORTCUT_SCREEN in the launcher shortcut intent,
     * which marks the My Editions screen as the target.
     */
    public static final String EXTRA_SHORTCUT_MY_EDITIONS = "EXTRA_SHORTCUT_MY_EDITIONS";
    public static final String IS_FIRST_LAUNCH = "IS_FIRST_LAUNCH";
}
