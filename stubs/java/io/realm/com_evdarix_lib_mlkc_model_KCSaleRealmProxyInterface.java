// Stand-in for Realm (io.realm), written for this project: in-memory replacement.
// The accessor interface of KCSale; the model implements these accessors itself over its own fields.
package io.realm;

import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCTerm;

import java.util.Date;

public interface com_evdarix_lib_mlkc_model_KCSaleRealmProxyInterface {
    public String realmGet$objectId();
    public String realmGet$mid();
    public KCMember realmGet$member();
    public boolean realmGet$automaticRenew();
    public Date realmGet$expirationDate();
    public KCTerm realmGet$term();
    public void realmSet$objectId(String value);
    public void realmSet$mid(String value);
    public void realmSet$member(KCMember value);
    public void realmSet$automaticRenew(boolean value);
    public void realmSet$expirationDate(Date value);
    public void realmSet$term(KCTerm value);
}
