// Stand-in for the interface Realm's annotation processor (io.realm) generates for a model, written for this project.
// The model implements these accessors itself over its own fields.
package io.realm;

public interface com_evdarix_lib_mlkc_model_KCIssueRealmProxyInterface {
    public com.evdarix.lib.mlkc.model.KCIssue realmGet$addInParentIssue();
    public java.util.Date realmGet$date();
    public Integer realmGet$day();
    public Boolean realmGet$hasRight();
    public Boolean realmGet$hasRightFromCatalog();
    public Boolean realmGet$inCatalog();
    public Boolean realmGet$inLibrary();
    public Boolean realmGet$isAddIn();
    public Boolean realmGet$isFree();
    public Boolean realmGet$isPreview();
    public String realmGet$mid();
    public Integer realmGet$month();
    public String realmGet$name();
    public Integer realmGet$number();
    public Integer realmGet$numberOfArticles();
    public String realmGet$objectId();
    public com.evdarix.lib.mlkc.model.KCVersion realmGet$parentVersion();
    public Integer realmGet$position();
    public com.evdarix.lib.mlkc.model.KCIssue realmGet$previewParentIssue();
    public String realmGet$productIdentifier();
    public Integer realmGet$purchaseAttempts();
    public Integer realmGet$purchaseSuccesses();
    public Integer realmGet$rawStatus();
    public String realmGet$rawUserInfo();
    public Integer realmGet$year();
    public void realmSet$addInParentIssue(com.evdarix.lib.mlkc.model.KCIssue addInParentIssue);
    public void realmSet$date(java.util.Date date);
    public void realmSet$day(Integer day);
    public void realmSet$hasRight(Boolean hasRight);
    public void realmSet$hasRightFromCatalog(Boolean hasRightFromCatalog);
    public void realmSet$inCatalog(Boolean inCatalog);
    public void realmSet$inLibrary(Boolean inLibrary);
    public void realmSet$isAddIn(Boolean isAddIn);
    public void realmSet$isFree(Boolean isFree);
    public void realmSet$isPreview(Boolean isPreview);
    public void realmSet$mid(String mid);
    public void realmSet$month(Integer month);
    public void realmSet$name(String name);
    public void realmSet$number(Integer number);
    public void realmSet$numberOfArticles(Integer numberOfArticles);
    public void realmSet$objectId(String objectId);
    public void realmSet$parentVersion(com.evdarix.lib.mlkc.model.KCVersion parentVersion);
    public void realmSet$position(Integer position);
    public void realmSet$previewParentIssue(com.evdarix.lib.mlkc.model.KCIssue previewParentIssue);
    public void realmSet$productIdentifier(String productIdentifier);
    public void realmSet$purchaseAttempts(Integer purchaseAttempts);
    public void realmSet$purchaseSuccesses(Integer purchaseSuccesses);
    public void realmSet$rawStatus(Integer rawStatus);
    public void realmSet$rawUserInfo(String rawUserInfo);
    public void realmSet$year(Integer year);
}
