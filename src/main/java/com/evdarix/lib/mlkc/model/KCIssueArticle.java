/*
 * Realm model of one summary article: it points back to its issue and records the title and the
 * page it starts on. Apart from getObjectId, every field is read and written only through the
 * realmGet$/realmSet$ accessors, which a Realm proxy overrides on managed objects.
 */
package com.evdarix.lib.mlkc.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import io.realm.com_evdarix_lib_mlkc_model_KCIssueArticleRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * An article of an issue's summary, with the page it starts on.
 */
public class KCIssueArticle extends RealmObject implements com_evdarix_lib_mlkc_model_KCIssueArticleRealmProxyInterface {

    /**
     * Primary key, assigned only through realmSet$objectId.
     */
    @PrimaryKey
    @NonNull
    private String objectId;

    @Index
    @Required
    @NonNull
    private String mid;

    @Nullable
    private KCIssue issue;

    @Nullable
    private String title;

    /**
     * Nullable, so an article may have no known page.
     */
    @Nullable
    private Integer page;

    public KCIssueArticle() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Required strings start empty; mid goes through the raw accessor because the class has no
        // setMid.
        realmSet$objectId("");
        realmSet$mid("");
    }

    @NonNull
    public String getObjectId() {
        return realmGet$objectId();
    }

    @Override
    public String realmGet$objectId() {
        return objectId;
    }

    @Override
    public String realmGet$mid() {
        return mid;
    }

    @Override
    public KCIssue realmGet$issue() {
        return issue;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public Integer realmGet$page() {
        return page;
    }

    @Override
    public void realmSet$objectId(String value) {
        objectId = value;
    }

    @Override
    public void realmSet$mid(String value) {
        mid = value;
    }

    @Override
    public void realmSet$issue(KCIssue value) {
        issue = value;
    }

    @Override
    public void realmSet$title(String value) {
        title = value;
    }

    @Override
    public void realmSet$page(Integer value) {
        page = value;
    }
}
