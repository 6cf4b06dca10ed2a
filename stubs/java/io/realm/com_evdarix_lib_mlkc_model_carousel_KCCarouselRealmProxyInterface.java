// Stand-in for the interface Realm's annotation processor (io.realm) generates for a model, written for this project.
// The model implements these accessors itself over its own fields.
package io.realm;

public interface com_evdarix_lib_mlkc_model_carousel_KCCarouselRealmProxyInterface {
    public String realmGet$mObjectId();
    public RealmList realmGet$mSlides();
    public String realmGet$mSourceUrl();
    public void realmSet$mObjectId(String objectId);
    public void realmSet$mSlides(RealmList slides);
    public void realmSet$mSourceUrl(String sourceUrl);
}
