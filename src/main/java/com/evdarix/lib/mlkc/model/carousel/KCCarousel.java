/*
 * A Realm-persisted carousel keyed by an object id and indexed by a required source URL, owning an
 * ordered list of slide objects. The public accessors go through the realmGet$/realmSet$ methods;
 * on an unmanaged instance these read and write the plain fields, and Realm's managed proxy
 * overrides them to use the database. update rebuilds the slide list from a nested map of parsed
 * data, replacing the stored slides with new ones.
 */
package com.evdarix.lib.mlkc.model.carousel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.utilities.general.KCKeyPath;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import io.realm.com_evdarix_lib_mlkc_model_carousel_KCCarouselRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.List;
import java.util.Map;

public class KCCarousel extends RealmObject
        implements com_evdarix_lib_mlkc_model_carousel_KCCarouselRealmProxyInterface {

    /**
     * The primary key has no public setter; it can only be set through realmSet$mObjectId.
     */
    @PrimaryKey
    @Nullable
    private String mObjectId;

    @Index
    @Required
    @Nullable
    private String mSourceUrl;

    @Nullable
    private RealmList<KCCarouselSlide> mSlides;

    public KCCarousel() {
        // Managed Realm proxies need their object context before use
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Nullable
    public String getObjectId() {
        return realmGet$mObjectId();
    }

    @Nullable
    public String getSourceUrl() {
        return realmGet$mSourceUrl();
    }

    public void setSourceUrl(@NonNull String sourceUrl) {
        realmSet$mSourceUrl(sourceUrl);
    }

    @Nullable
    public RealmList<KCCarouselSlide> getSlides() {
        return realmGet$mSlides();
    }

    public void setSlides(@NonNull RealmList<KCCarouselSlide> slides) {
        realmSet$mSlides(slides);
    }

    /**
     * Does nothing unless a slide list is already attached, so the data is ignored on a carousel
     * whose slides are null. Otherwise it deletes every current slide object from the Realm, not
     * just from the list, and then appends one new slide per entry under "slides". If that key is
     * missing or not a list, the carousel ends up with no slides. Realm allows deletes and creates
     * only inside a write transaction, so the caller must have one open on this realm.
     */
    public void update(Realm realm, Map<String, Object> data) {
        if (realmGet$mSlides() != null) {
            realmGet$mSlides().deleteAllFromRealm();

            List<Map<String, Object>> slides;

            if ((slides = KCKeyPath.getMapList(data, "slides")) != null) {
                for (Map<String, Object> slideData : slides) {
                    // Each slide is created as a managed object in the given realm through
                    // KCRealm.createWithObjectId before its fields are set.
                    KCCarouselSlide slide = KCRealm.createWithObjectId(realm, KCCarouselSlide.class);

                    slide.setAction(KCKeyPath.getString(slideData, "action"));

                    // The images map holds two nested maps, "small_screen" and "large_screen".
                    // Each gives a background and a foreground URL, read with the same two keys.
                    Map<String, Object> imagesData = KCKeyPath.getMap(slideData, "images");

                    Map<String, Object> smallScreenImages = KCKeyPath.getMap(imagesData, "small_screen");

                    Map<String, Object> largeScreenImages = KCKeyPath.getMap(imagesData, "large_screen");

                    slide.setSmallScreenBackgroundUrl(KCKeyPath.getNonEmptyString(smallScreenImages, "background_url"));

                    slide.setSmallScreenForegroundUrl(KCKeyPath.getNonEmptyString(smallScreenImages, "foreground_url"));

                    slide.setLargeScreenBackgroundUrl(KCKeyPath.getNonEmptyString(largeScreenImages, "background_url"));

                    slide.setLargeScreenForegroundUrl(KCKeyPath.getNonEmptyString(largeScreenImages, "foreground_url"));

                    // Slides are appended in the order of the "slides" array, so display order
                    // follows the source data.
                    realmGet$mSlides().add(slide);
                }
            }
        }
    }

    /**
     * The realmGet$/realmSet$ methods touch only the Java fields; on a managed object, Realm's
     * proxy overrides them so the public getters and setters above read and write the database.
     */
    @Override
    public String realmGet$mObjectId() {
        return mObjectId;
    }

    @Override
    public RealmList realmGet$mSlides() {
        return mSlides;
    }

    @Override
    public String realmGet$mSourceUrl() {
        return mSourceUrl;
    }

    @Override
    public void realmSet$mObjectId(String objectId) {
        this.mObjectId = objectId;
    }

    @Override
    public void realmSet$mSlides(RealmList slides) {
        this.mSlides = slides;
    }

    @Override
    public void realmSet$mSourceUrl(String sourceUrl) {
        this.mSourceUrl = sourceUrl;
    }
}
