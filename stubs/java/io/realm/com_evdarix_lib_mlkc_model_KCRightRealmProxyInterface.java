// Stand-in for the interface Realm's annotation processor (io.realm) generates for a model, written for this project.
// The model implements these accessors itself over its own fields.
package io.realm;

public interface com_evdarix_lib_mlkc_model_KCRightRealmProxyInterface {
    public String realmGet$accountMid();
    public java.util.Date realmGet$issueDate();
    public java.util.Date realmGet$issueDateEnd();
    public java.util.Date realmGet$issueDateStart();
    public String realmGet$issueMid();
    public Integer realmGet$issueNumber();
    public Integer realmGet$issueNumberEnd();
    public Integer realmGet$issueNumberStart();
    public String realmGet$mid();
    public String realmGet$objectId();
    public String realmGet$termMid();
    public String realmGet$titleMid();
    public String realmGet$versionMid();
    public void realmSet$accountMid(String value);
    public void realmSet$issueDate(java.util.Date value);
    public void realmSet$issueDateEnd(java.util.Date value);
    public void realmSet$issueDateStart(java.util.Date value);
    public void realmSet$issueMid(String value);
    public void realmSet$issueNumber(Integer value);
    public void realmSet$issueNumberEnd(Integer value);
    public void realmSet$issueNumberStart(Integer value);
    public void realmSet$mid(String value);
    public void realmSet$objectId(String value);
    public void realmSet$termMid(String value);
    public void realmSet$titleMid(String value);
    public void realmSet$versionMid(String value);
}
