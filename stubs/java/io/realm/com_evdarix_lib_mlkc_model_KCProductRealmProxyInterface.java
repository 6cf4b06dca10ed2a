// Stand-in for the interface Realm's annotation processor (io.realm) generates for a model, written for this project.
// The model implements these accessors itself over its own fields.
package io.realm;

public interface com_evdarix_lib_mlkc_model_KCProductRealmProxyInterface {
    public String realmGet$localizedPrice();
    public String realmGet$objectId();
    public String realmGet$priceCurrency();
    public Float realmGet$priceValue();
    public String realmGet$productIdentifier();
    public Integer realmGet$rawStatus();
    public void realmSet$localizedPrice(String value);
    public void realmSet$objectId(String value);
    public void realmSet$priceCurrency(String value);
    public void realmSet$priceValue(Float value);
    public void realmSet$productIdentifier(String value);
    public void realmSet$rawStatus(Integer value);
}
