/*
 * A Realm-persisted carousel slide: an action string plus four image URLs, covering background and
 * foreground layers for small and large screens, keyed by an object id. Every public accessor goes
 * through a realmGet$/realmSet$ method, so the same code works on an unmanaged instance, where the
 * plain field is used, and on a managed proxy, where Realm overrides these methods to use the
 * database. KCCarousel.update creates slides through KCRealm.createWithObjectId and then fills all
 * five fields from the parsed data.
 */
package com.evdarix.lib.mlkc.model.carousel;

import androidx.annotation.Nullable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_evdarix_lib_mlkc_model_carousel_KCCarouselSlideRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class KCCarouselSlide extends RealmObject
        implements com_evdarix_lib_mlkc_model_carousel_KCCarouselSlideRealmProxyInterface {

    /**
     * Nullable; KCCarousel.update copies the "action" string here as read from the slide data.
     */
    @Nullable
    private String mAction;

    /**
     * The large-screen and small-screen URL pairs mirror the "large_screen" and "small_screen"
     * maps in the carousel data; each may be null.
     */
    @Nullable
    private String mLargeScreenBackgroundUrl;

    @Nullable
    private String mLargeScreenForegroundUrl;

    /**
     * Primary key with no public setter; only realmSet$mObjectId assigns it, and KCCarousel.update
     * gets its slides already created by KCRealm.createWithObjectId.
     */
    @PrimaryKey
    private String mObjectId;

    @Nullable
    private String mSmallScreenBackgroundUrl;

    @Nullable
    private String mSmallScreenForegroundUrl;

    public KCCarouselSlide() {
        // Managed Realm proxies need their object context before use
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Nullable
    public String getAction() {
        return realmGet$mAction();
    }

    /**
     * On a managed slide, this setter writes to the database through the proxy, so it must be
     * called inside a Realm write transaction; on an unmanaged instance it only sets the field.
     */
    public void setAction(@Nullable String action) {
        realmSet$mAction(action);
    }

    @Nullable
    public String getLargeScreenBackgroundUrl() {
        return realmGet$mLargeScreenBackgroundUrl();
    }

    public void setLargeScreenBackgroundUrl(@Nullable String backgroundUrl) {
        realmSet$mLargeScreenBackgroundUrl(backgroundUrl);
    }

    @Nullable
    public String getLargeScreenForegroundUrl() {
        return realmGet$mLargeScreenForegroundUrl();
    }

    public void setLargeScreenForegroundUrl(@Nullable String foregroundUrl) {
        realmSet$mLargeScreenForegroundUrl(foregroundUrl);
    }

    public String getObjectId() {
        return realmGet$mObjectId();
    }

    @Nullable
    public String getSmallScreenBackgroundUrl() {
        return realmGet$mSmallScreenBackgroundUrl();
    }

    public void setSmallScreenBackgroundUrl(@Nullable String backgroundUrl) {
        realmSet$mSmallScreenBackgroundUrl(backgroundUrl);
    }

    @Nullable
    public String getSmallScreenForegroundUrl() {
        return realmGet$mSmallScreenForegroundUrl();
    }

    public void setSmallScreenForegroundUrl(@Nullable String foregroundUrl) {
        realmSet$mSmallScreenForegroundUrl(foregroundUrl);
    }

    /**
     * The getters below return the plain fields; they return stored data only on an unmanaged
     * instance, because a managed proxy overrides each of them.
     */
    @Override
    public String realmGet$mAction() {
        return mAction;
    }

    @Override
    public String realmGet$mLargeScreenBackgroundUrl() {
        return mLargeScreenBackgroundUrl;
    }

    @Override
    public String realmGet$mLargeScreenForegroundUrl() {
        return mLargeScreenForegroundUrl;
    }

    @Override
    public String realmGet$mObjectId() {
        return mObjectId;
    }

    @Override
    public String realmGet$mSmallScreenBackgroundUrl() {
        return mSmallScreenBackgroundUrl;
    }

    @Override
    public String realmGet$mSmallScreenForegroundUrl() {
        return mSmallScreenForegroundUrl;
    }

    /**
     * The setters below store their argument directly in the field with no check; null is accepted
     * for every field.
     */
    @Override
    public void realmSet$mAction(String action) {
        this.mAction = action;
    }

    @Override
    public void realmSet$mLargeScreenBackgroundUrl(String backgroundUrl) {
        this.mLargeScreenBackgroundUrl = backgroundUrl;
    }

    @Override
    public void realmSet$mLargeScreenForegroundUrl(String foregroundUrl) {
        this.mLargeScreenForegroundUrl = foregroundUrl;
    }

    @Override
    public void realmSet$mObjectId(String objectId) {
        this.mObjectId = objectId;
    }

    @Override
    public void realmSet$mSmallScreenBackgroundUrl(String backgroundUrl) {
        this.mSmallScreenBackgroundUrl = backgroundUrl;
    }

    @Override
    public void realmSet$mSmallScreenForegroundUrl(String foregroundUrl) {
        this.mSmallScreenForegroundUrl = foregroundUrl;
    }
}
