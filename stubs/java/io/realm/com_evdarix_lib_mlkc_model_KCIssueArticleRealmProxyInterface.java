// Stand-in for Realm (io.realm), written for this project: in-memory replacement.
// The accessor interface of KCIssueArticle; the model implements these accessors itself over its own fields.
package io.realm;

import com.evdarix.lib.mlkc.model.KCIssue;

public interface com_evdarix_lib_mlkc_model_KCIssueArticleRealmProxyInterface {
    public String realmGet$objectId();
    public String realmGet$mid();
    public KCIssue realmGet$issue();
    public String realmGet$title();
    public Integer realmGet$page();
    public void realmSet$objectId(String value);
    public void realmSet$mid(String value);
    public void realmSet$issue(KCIssue value);
    public void realmSet$title(String value);
    public void realmSet$page(Integer value);
}
