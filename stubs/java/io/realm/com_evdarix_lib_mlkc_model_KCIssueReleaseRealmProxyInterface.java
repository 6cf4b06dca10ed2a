// Stand-in for the interface Realm's annotation processor (io.realm) generates for a model, written for this project.
// The model implements these accessors itself over its own fields.
package io.realm;

public interface com_evdarix_lib_mlkc_model_KCIssueReleaseRealmProxyInterface {
    public String realmGet$contentPath();
    public String realmGet$coverLargePath();
    public String realmGet$coverPath();
    public String realmGet$coverThumbnailPath();
    public Integer realmGet$downloadAttempts();
    public String realmGet$format();
    public String realmGet$objectId();
    public com.evdarix.lib.mlkc.model.KCIssue realmGet$parentIssue();
    public Integer realmGet$position();
    public String realmGet$rawKey();
    public Integer realmGet$rawStatus();
    public Long realmGet$size();
    public String realmGet$temporaryDownloadPath();
    public void realmSet$contentPath(String contentPath);
    public void realmSet$coverLargePath(String coverLargePath);
    public void realmSet$coverPath(String coverPath);
    public void realmSet$coverThumbnailPath(String coverThumbnailPath);
    public void realmSet$downloadAttempts(Integer downloadAttempts);
    public void realmSet$format(String format);
    public void realmSet$objectId(String objectId);
    public void realmSet$parentIssue(com.evdarix.lib.mlkc.model.KCIssue parentIssue);
    public void realmSet$position(Integer position);
    public void realmSet$rawKey(String rawKey);
    public void realmSet$rawStatus(Integer rawStatus);
    public void realmSet$size(Long size);
    public void realmSet$temporaryDownloadPath(String temporaryDownloadPath);
}
