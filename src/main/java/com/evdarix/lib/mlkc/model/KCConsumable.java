/*
 * Realm model of a consumable credit, linked to the sale that granted it and ordered by position.
 * Its fields are reached only through realmGet$/realmSet$ accessors, which a Realm proxy overrides
 * on managed objects. use() is the one piece of behaviour: it turns a consumable and an issue into
 * a queued KCUseConsumableOperation, while this class changes the stored isUsed flag only through
 * setUsed.
 */
package com.evdarix.lib.mlkc.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.operations.standard.KCUseConsumableOperation;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import io.realm.com_evdarix_lib_mlkc_model_KCConsumableRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

/**
 * A credit that can be spent once to unlock an issue, until it expires.
 */
public class KCConsumable extends RealmObject implements com_evdarix_lib_mlkc_model_KCConsumableRealmProxyInterface {

    /**
     * Primary key, assigned only through realmSet$objectId since no public setter exists.
     */
    @PrimaryKey
    @NonNull
    private String objectId;

    @Index
    @Required
    @NonNull
    private String mid;

    /**
     * Set once the consumable was spent, or when the backend no longer lists it
     */
    @Index
    private boolean isUsed;

    /**
     * Nullable, so a consumable stored without a position simply has none.
     */
    @Index
    @Nullable
    private Integer position;

    /**
     * Null when the consumable has no expiry date.
     */
    @Index
    @Nullable
    private Date expiresDate;

    /**
     * The sale that granted this consumable
     */
    @Nullable
    private KCSale sale;

    public KCConsumable() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Required strings start empty; a real id still has to be assigned before the object is
        // stored.
        realmSet$objectId("");
        setMid("");
    }

    /**
     * Spend the consumable on the issue in a background operation
     */
    public static void use(@NonNull KCContext KCCtx, @NonNull KCConsumable consumable, @NonNull KCIssue issue) {
        // Only the two object ids are given to the operation, and this method does not change the
        // consumable itself.
        KCUseConsumableOperation operation = new KCUseConsumableOperation(KCCtx);
        operation.setConsumableObjectId(consumable.getObjectId());
        operation.setIssueObjectId(issue.getObjectId());
        KCCtx.enqueueOperation(operation);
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

    public void setUsed(boolean isUsed) {
        realmSet$isUsed(isUsed);
    }

    public void setPosition(@Nullable Integer position) {
        realmSet$position(position);
    }

    @Nullable
    public Date getExpiresDate() {
        return realmGet$expiresDate();
    }

    public void setExpiresDate(@Nullable Date expiresDate) {
        realmSet$expiresDate(expiresDate);
    }

    public void setSale(@Nullable KCSale sale) {
        realmSet$sale(sale);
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
    public boolean realmGet$isUsed() {
        return isUsed;
    }

    @Override
    public Integer realmGet$position() {
        return position;
    }

    @Override
    public Date realmGet$expiresDate() {
        return expiresDate;
    }

    @Override
    public KCSale realmGet$sale() {
        return sale;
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
    public void realmSet$isUsed(boolean value) {
        isUsed = value;
    }

    @Override
    public void realmSet$position(Integer value) {
        position = value;
    }

    @Override
    public void realmSet$expiresDate(Date value) {
        expiresDate = value;
    }

    @Override
    public void realmSet$sale(KCSale value) {
        sale = value;
    }
}
