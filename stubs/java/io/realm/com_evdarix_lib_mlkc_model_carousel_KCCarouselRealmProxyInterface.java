// Stand-in for Realm (io.realm), written for this project: in-memory replacement.
// The accessor interface of KCCarousel; the model implements these accessors itself over its own fields.
package io.realm;

public interface com_evdarix_lib_mlkc_model_carousel_KCCarouselRealmProxyInterface {
    public String realmGet$mObjectId();
    public RealmList realmGet$mSlides();
    public String realmGet$mSourceUrl();
    public void realmSet$mObjectId(String objectId);
    public void realmSet$mSlides(RealmList slides);
    public void realmSet$mSourceUrl(String sourceUrl);
}
