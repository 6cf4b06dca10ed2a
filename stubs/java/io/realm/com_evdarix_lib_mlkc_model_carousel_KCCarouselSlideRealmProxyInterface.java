// Stand-in for the interface Realm's annotation processor (io.realm) generates for a model, written for this project.
// The model implements these accessors itself over its own fields.
package io.realm;

public interface com_evdarix_lib_mlkc_model_carousel_KCCarouselSlideRealmProxyInterface {
    public String realmGet$mAction();
    public String realmGet$mLargeScreenBackgroundUrl();
    public String realmGet$mLargeScreenForegroundUrl();
    public String realmGet$mObjectId();
    public String realmGet$mSmallScreenBackgroundUrl();
    public String realmGet$mSmallScreenForegroundUrl();
    public void realmSet$mAction(String action);
    public void realmSet$mLargeScreenBackgroundUrl(String backgroundUrl);
    public void realmSet$mLargeScreenForegroundUrl(String foregroundUrl);
    public void realmSet$mObjectId(String objectId);
    public void realmSet$mSmallScreenBackgroundUrl(String backgroundUrl);
    public void realmSet$mSmallScreenForegroundUrl(String foregroundUrl);
}
