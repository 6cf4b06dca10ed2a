/*
 * Realm model of a catalog category row. Public getters and setters go through the
 * realmGet$/realmSet$ accessors, which here read plain fields; for an object managed by Realm the
 * generated proxy overrides those accessors, so the same calls read and write the database.
 * Nesting is stored one way only: each category points at its parent, and Realm derives the
 * reverse list of sub-categories from those links.
 */
package com.evdarix.lib.mlkc.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.Index;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import io.realm.com_evdarix_lib_mlkc_model_KCCategoryRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * A catalog category: an ordered group of titles, possibly nested under a parent category.
 */
public class KCCategory extends RealmObject implements com_evdarix_lib_mlkc_model_KCCategoryRealmProxyInterface {

    /**
     * Primary key; there is no public setter, so it is assigned only through realmSet$objectId and
     * must be in place before the object is stored.
     */
    @PrimaryKey
    @NonNull
    private String objectId;

    @Index
    @Required
    @NonNull
    private String mid;

    /**
     * Order of the category in the remote response, the catalog sorts on it
     */
    @Index
    @Nullable
    private Integer position;

    @Nullable
    private String name;

    /**
     * Ordered list of the titles in this category.
     */
    @Nullable
    private RealmList<KCTitle> titles;

    /**
     * Setting this on a child is the only way to make it appear in the parent's subCategories.
     */
    @Nullable
    private KCCategory parentCategory;

    /**
     * Categories whose parentCategory is this one (null while unmanaged)
     */
    @LinkingObjects("parentCategory")
    private final RealmResults<KCCategory> subCategories = null;

    public KCCategory() {
        // For a Realm proxy the object context must be injected before the setters below touch any
        // field.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Both required strings start empty so they are never null; two categories stored without
        // an assigned id would share the "" key.
        realmSet$objectId("");
        setMid("");
    }

    @NonNull
    public String getObjectId() {
        return realmGet$objectId();
    }

    @NonNull
    public String getMid() {
        return realmGet$mid();
    }

    public void setMid(@NonNull String mid) {
        realmSet$mid(mid);
    }

    public void setPosition(@Nullable Integer position) {
        realmSet$position(position);
    }

    @Nullable
    public String getName() {
        return realmGet$name();
    }

    public void setName(@Nullable String name) {
        realmSet$name(name);
    }

    /**
     * Null on an unmanaged category until setTitles assigns a list.
     */
    public RealmList<KCTitle> getTitles() {
        return realmGet$titles();
    }

    public void setTitles(@Nullable RealmList<KCTitle> titles) {
        realmSet$titles(titles);
    }

    public void setParentCategory(@Nullable KCCategory parentCategory) {
        realmSet$parentCategory(parentCategory);
    }

    @Nullable
    public RealmResults<KCCategory> getSubCategories() {
        return realmGet$subCategories();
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
    public Integer realmGet$position() {
        return position;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public RealmList<KCTitle> realmGet$titles() {
        return titles;
    }

    @Override
    public KCCategory realmGet$parentCategory() {
        return parentCategory;
    }

    @Override
    public RealmResults<KCCategory> realmGet$subCategories() {
        return subCategories;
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
    public void realmSet$position(Integer value) {
        position = value;
    }

    @Override
    public void realmSet$name(String value) {
        name = value;
    }

    @Override
    public void realmSet$titles(RealmList<KCTitle> value) {
        titles = value;
    }

    @Override
    public void realmSet$parentCategory(KCCategory value) {
        parentCategory = value;
    }
}
