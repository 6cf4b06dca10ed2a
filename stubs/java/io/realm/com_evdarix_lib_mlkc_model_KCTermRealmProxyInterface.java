// Stand-in for Realm (io.realm), written for this project: in-memory replacement.
// The accessor interface of KCTerm; the model implements these accessors itself over its own fields.
package io.realm;

public interface com_evdarix_lib_mlkc_model_KCTermRealmProxyInterface {
    public String realmGet$objectId();
    public String realmGet$mid();
    public String realmGet$name();
    public String realmGet$kind();
    public boolean realmGet$isAvailable();
    public Integer realmGet$rawStatus();
    public Integer realmGet$purchaseAttempts();
    public String realmGet$productIdentifier();
    public String realmGet$rawScopeTitle();
    public String realmGet$rawScopeVersion();
    public String realmGet$rawScopeIssue();
    public void realmSet$objectId(String value);
    public void realmSet$mid(String value);
    public void realmSet$name(String value);
    public void realmSet$kind(String value);
    public void realmSet$isAvailable(boolean value);
    public void realmSet$rawStatus(Integer value);
    public void realmSet$purchaseAttempts(Integer value);
    public void realmSet$productIdentifier(String value);
    public void realmSet$rawScopeTitle(String value);
    public void realmSet$rawScopeVersion(String value);
    public void realmSet$rawScopeIssue(String value);
}
