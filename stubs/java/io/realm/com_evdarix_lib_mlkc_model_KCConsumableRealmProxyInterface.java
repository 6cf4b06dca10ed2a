// Stand-in for Realm (io.realm), written for this project: in-memory replacement.
// The accessor interface of KCConsumable; the model implements these accessors itself over its own fields.
package io.realm;

import com.evdarix.lib.mlkc.model.KCSale;

import java.util.Date;

public interface com_evdarix_lib_mlkc_model_KCConsumableRealmProxyInterface {
    public String realmGet$objectId();
    public String realmGet$mid();
    public boolean realmGet$isUsed();
    public Integer realmGet$position();
    public Date realmGet$expiresDate();
    public KCSale realmGet$sale();
    public void realmSet$objectId(String value);
    public void realmSet$mid(String value);
    public void realmSet$isUsed(boolean value);
    public void realmSet$position(Integer value);
    public void realmSet$expiresDate(Date value);
    public void realmSet$sale(KCSale value);
}
