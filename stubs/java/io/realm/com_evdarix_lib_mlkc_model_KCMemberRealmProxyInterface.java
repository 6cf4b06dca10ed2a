// Stand-in for the interface Realm's annotation processor (io.realm) generates for a model, written for this project.
// The model implements these accessors itself over its own fields.
package io.realm;

public interface com_evdarix_lib_mlkc_model_KCMemberRealmProxyInterface {
    public Boolean realmGet$isAuthenticated();
    public Boolean realmGet$isMainMember();
    public String realmGet$login();
    public String realmGet$mid();
    public String realmGet$objectId();
    public String realmGet$rawAdditionalSyncParams();
    public String realmGet$rawInfo();
    public String realmGet$rawPassword();
    public String realmGet$rawUserInfo();
    public void realmSet$isAuthenticated(Boolean value);
    public void realmSet$isMainMember(Boolean value);
    public void realmSet$login(String value);
    public void realmSet$mid(String value);
    public void realmSet$objectId(String value);
    public void realmSet$rawAdditionalSyncParams(String value);
    public void realmSet$rawInfo(String value);
    public void realmSet$rawPassword(String value);
    public void realmSet$rawUserInfo(String value);
}
