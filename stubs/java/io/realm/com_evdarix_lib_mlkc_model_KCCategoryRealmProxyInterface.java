// Stand-in for Realm (io.realm), written for this project: in-memory replacement.
// The accessor interface of KCCategory; the model implements these accessors itself over its own fields.
package io.realm;

import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCTitle;

public interface com_evdarix_lib_mlkc_model_KCCategoryRealmProxyInterface {
    public String realmGet$objectId();
    public String realmGet$mid();
    public Integer realmGet$position();
    public String realmGet$name();
    public RealmList<KCTitle> realmGet$titles();
    public KCCategory realmGet$parentCategory();
    public RealmResults<KCCategory> realmGet$subCategories();
    public void realmSet$objectId(String value);
    public void realmSet$mid(String value);
    public void realmSet$position(Integer value);
    public void realmSet$name(String value);
    public void realmSet$titles(RealmList<KCTitle> value);
    public void realmSet$parentCategory(KCCategory value);
}
