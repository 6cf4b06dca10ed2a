/*
 * Realm model of a sale: it links a member to the term sold and records when it expires and
 * whether it renews automatically. Public getters and setters wrap the realmGet$/realmSet$
 * accessors, which a Realm proxy overrides on managed objects so the same calls reach the
 * database.
 */
package com.evdarix.lib.mlkc.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import io.realm.com_evdarix_lib_mlkc_model_KCSaleRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

/**
 * A sale made to a member, under the conditions of a term.
 */
public class KCSale extends RealmObject implements com_evdarix_lib_mlkc_model_KCSaleRealmProxyInterface {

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

    /**
     * Null when no member is linked.
     */
    @Nullable
    private KCMember member;

    /**
     * Whether the sale renews itself when it expires
     */
    @Index
    private boolean automaticRenew;

    /**
     * Null when the sale has no expiration date set.
     */
    @Nullable
    private Date expirationDate;

    /**
     * The term whose conditions the sale follows; null when none is linked.
     */
    @Nullable
    private KCTerm term;

    public KCSale() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Both required strings start empty; a real id must still be assigned before the object is
        // stored.
        realmSet$objectId("");
        setMid("");
    }

    @NonNull
    public String getObjectId() {
        return realmGet$objectId();
    }

    public void setMid(@NonNull String mid) {
        realmSet$mid(mid);
    }

    public void setMember(@Nullable KCMember member) {
        realmSet$member(member);
    }

    public void setAutomaticRenew(boolean automaticRenew) {
        realmSet$automaticRenew(automaticRenew);
    }

    @Nullable
    public Date getExpirationDate() {
        return realmGet$expirationDate();
    }

    public void setExpirationDate(@Nullable Date expirationDate) {
        realmSet$expirationDate(expirationDate);
    }

    @Nullable
    public KCTerm getTerm() {
        return realmGet$term();
    }

    public void setTerm(@Nullable KCTerm term) {
        realmSet$term(term);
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
    public KCMember realmGet$member() {
        return member;
    }

    @Override
    public boolean realmGet$automaticRenew() {
        return automaticRenew;
    }

    @Override
    public Date realmGet$expirationDate() {
        return expirationDate;
    }

    @Override
    public KCTerm realmGet$term() {
        return term;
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
    public void realmSet$member(KCMember value) {
        member = value;
    }

    @Override
    public void realmSet$automaticRenew(boolean value) {
        automaticRenew = value;
    }

    @Override
    public void realmSet$expirationDate(Date value) {
        expirationDate = value;
    }

    @Override
    public void realmSet$term(KCTerm value) {
        term = value;
    }
}
