/*
 * Realm model of a term of sale, with static helpers that each work on a term passed in. The
 * purchase state is kept as an Integer, rawStatus, read and written through the Status enum;
 * computeStatus derives it from the stored KCProduct whose productIdentifier matches the term's.
 * Scopes are stored as raw JSON strings and parsed anew on every call to a getScope method.
 * purchase either queues a KCPurchaseProductOperation or, when the device id is not from a Google
 * account, asks the context to update it instead.
 */
package com.evdarix.lib.mlkc.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.operations.standard.KCPurchaseProductOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import io.realm.com_evdarix_lib_mlkc_model_KCTermRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * A term of sale (a subscription or a pack) and the titles, versions and issues it gives access to.
 */
public class KCTerm extends RealmObject implements com_evdarix_lib_mlkc_model_KCTermRealmProxyInterface {

    /**
     * Log tag for scope parse warnings.
     */
    private final static String TAG = "KCTerm";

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
    private String name;

    /**
     * Kind of term, e.g. "subscription"
     */
    @Index
    @Nullable
    private String kind;

    @Index
    private boolean isAvailable;

    /**
     * @see Status
     */
    @Index
    @Required
    @NonNull
    private Integer rawStatus;

    @Required
    @NonNull
    private Integer purchaseAttempts;

    /**
     * Store product identifier, see {@link #getProduct(KCTerm)}
     */
    @Index
    @Nullable
    private String productIdentifier;

    /**
     * Scopes as JSON arrays of mids, see {@link #getScopeTitle(KCTerm)}
     */
    @Nullable
    private String rawScopeTitle;

    /**
     * Like rawScopeTitle, a JSON array read by parseScope; null means an empty scope.
     */
    @Nullable
    private String rawScopeVersion;

    @Nullable
    private String rawScopeIssue;

    public KCTerm() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Required fields get non-null starting values: empty strings, status NONE (0) and zero
        // purchase attempts.
        realmSet$objectId("");
        setMid("");
        realmSet$rawStatus(Status.NONE.toInt());
        setPurchaseAttempts(0);
    }

    /**
     * Product of the term, null if it has no product identifier or the product is not stored
     */
    @Nullable
    public static KCProduct getProduct(@NonNull KCTerm term) {
        // A term without a product identifier is never looked up, so it has no product.
        if (term.getProductIdentifier() == null) {
            return null;
        }
        // findFirst returns null when no stored product has this identifier; if several match, the
        // first found is used.
        return Utils.getRealmInstance().where(KCProduct.class).equalTo("productIdentifier", term.getProductIdentifier()).findFirst();
    }

    /**
     * Same as {@link KCIssue#computeStatus}: purchasable when the store sells its product (VALID).
     */
    public static void computeStatus(@NonNull KCTerm term) {
        KCProduct product = getProduct(term);
        // Only a stored product whose status is VALID makes the term PURCHASABLE; a missing
        // product or any other product status gives NONE. The result is always one of these two,
        // so a PURCHASING or OWNED status is replaced too.
        Status status = product != null && KCProduct.getStatus(product) == KCProduct.Status.VALID ? Status.PURCHASABLE : Status.NONE;
        // Written straight through the field accessor; on a managed term this has to run inside a
        // Realm write transaction.
        term.realmSet$rawStatus(status.toInt());
    }

    /**
     * Title mids the term gives access to
     */
    @NonNull
    public static List<Object> getScopeTitle(@NonNull KCTerm term) {
        return parseScope(term.getRawScopeTitle());
    }

    /**
     * Version mids the term gives access to
     */
    @NonNull
    public static List<Object> getScopeVersion(@NonNull KCTerm term) {
        return parseScope(term.getRawScopeVersion());
    }

    /**
     * Issue mids the term gives access to
     */
    @NonNull
    public static List<Object> getScopeIssue(@NonNull KCTerm term) {
        return parseScope(term.getRawScopeIssue());
    }

    /**
     * A missing or malformed scope is empty
     */
    @NonNull
    @SuppressWarnings("unchecked")
    private static List<Object> parseScope(@Nullable String rawScope) {
        List<Object> scope = null;
        if (rawScope != null) {
            try {
                // Gson turns a JSON array into a list of plain values: strings stay strings and
                // numbers become Double, which is why the element type is Object. For example
                // ["a","b"] gives a two-element list, while a JSON object such as {"a":1} throws
                // and is logged.
                scope = new Gson().fromJson(rawScope, List.class);
            } catch (JsonParseException e) {
                Log.w(TAG, "Invalid term scope: " + rawScope);
            }
        }
        // Covers null input, a parse failure and a JSON null alike; each call returns a new list,
        // so changing it leaves the stored string as it was.
        return scope != null ? scope : new ArrayList<>();
    }

    /**
     * Same as {@link KCIssue#purchase}: queued only when the device id comes from the Google
     * account, otherwise that device-id update is requested first.
     */
    public static void purchase(@NonNull KCContext KCCtx, @NonNull KCTerm term) {
        // Only a Google-account device id lets the purchase go ahead.
        if (KCCtx.getSettings().isGoogleAccountDeviceId()) {
            KCPurchaseProductOperation operation = new KCPurchaseProductOperation(KCCtx, RequestContext.none());
            // May be null when the term has no product identifier; it is passed on unchecked.
            operation.setProductIdentifier(term.getProductIdentifier());
            operation.setTermObjectId(term.getObjectId());
            KCCtx.enqueueOperation(operation);
        } else {
            // Nothing is queued on this path, so a purchase needs another call to this method once
            // the id has changed.
            KCCtx.updateDeviceIdFromGoogleAccount();
        }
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

    @Nullable
    public String getName() {
        return realmGet$name();
    }

    public void setName(@Nullable String name) {
        realmSet$name(name);
    }

    public void setKind(@Nullable String kind) {
        realmSet$kind(kind);
    }

    public void setIsAvailable(boolean isAvailable) {
        realmSet$isAvailable(isAvailable);
    }

    @NonNull
    public Integer getPurchaseAttempts() {
        return realmGet$purchaseAttempts();
    }

    public void setPurchaseAttempts(@NonNull Integer purchaseAttempts) {
        realmSet$purchaseAttempts(purchaseAttempts);
    }

    @Nullable
    public String getProductIdentifier() {
        return realmGet$productIdentifier();
    }

    public void setProductIdentifier(@Nullable String productIdentifier) {
        realmSet$productIdentifier(productIdentifier);
    }

    @Nullable
    public String getRawScopeTitle() {
        return realmGet$rawScopeTitle();
    }

    public void setRawScopeTitle(@Nullable String rawScopeTitle) {
        realmSet$rawScopeTitle(rawScopeTitle);
    }

    @Nullable
    public String getRawScopeVersion() {
        return realmGet$rawScopeVersion();
    }

    public void setRawScopeVersion(@Nullable String rawScopeVersion) {
        realmSet$rawScopeVersion(rawScopeVersion);
    }

    @Nullable
    public String getRawScopeIssue() {
        return realmGet$rawScopeIssue();
    }

    public void setRawScopeIssue(@Nullable String rawScopeIssue) {
        realmSet$rawScopeIssue(rawScopeIssue);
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
    public String realmGet$name() {
        return name;
    }

    @Override
    public String realmGet$kind() {
        return kind;
    }

    @Override
    public boolean realmGet$isAvailable() {
        return isAvailable;
    }

    @Override
    public Integer realmGet$rawStatus() {
        return rawStatus;
    }

    @Override
    public Integer realmGet$purchaseAttempts() {
        return purchaseAttempts;
    }

    @Override
    public String realmGet$productIdentifier() {
        return productIdentifier;
    }

    @Override
    public String realmGet$rawScopeTitle() {
        return rawScopeTitle;
    }

    @Override
    public String realmGet$rawScopeVersion() {
        return rawScopeVersion;
    }

    @Override
    public String realmGet$rawScopeIssue() {
        return rawScopeIssue;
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
    public void realmSet$name(String value) {
        name = value;
    }

    @Override
    public void realmSet$kind(String value) {
        kind = value;
    }

    @Override
    public void realmSet$isAvailable(boolean value) {
        isAvailable = value;
    }

    @Override
    public void realmSet$rawStatus(Integer value) {
        rawStatus = value;
    }

    @Override
    public void realmSet$purchaseAttempts(Integer value) {
        purchaseAttempts = value;
    }

    @Override
    public void realmSet$productIdentifier(String value) {
        productIdentifier = value;
    }

    @Override
    public void realmSet$rawScopeTitle(String value) {
        rawScopeTitle = value;
    }

    @Override
    public void realmSet$rawScopeVersion(String value) {
        rawScopeVersion = value;
    }

    @Override
    public void realmSet$rawScopeIssue(String value) {
        rawScopeIssue = value;
    }

    /**
     * Purchase status of a term, stored in rawStatus.
     * Convert from/to Integer (See {@link #toInt()} / {@link #fromInt(int)})
     */
    public enum Status {
        /**
         * These numbers are what rawStatus stores, so changing one reinterprets terms already
         * saved.
         */
        NONE(0, "none"),
        PURCHASABLE(1, "purchasable"),
        PURCHASING(2, "purchasing"),
        OWNED(3, "owned");

        private final int value;
        @NonNull
        private final String description;

        Status(int value, @NonNull String description) {
            this.value = value;
            this.description = description;
        }

        /**
         * Unknown raw values map to NONE
         */
        @NonNull
        public static Status fromInt(int value) {
            // Maps a stored number back; e.g. 3 gives OWNED, while 0 or any unknown value such as
            // 7 gives NONE.
            switch (value) {
                case 1:
                    return PURCHASABLE;
                case 2:
                    return PURCHASING;
                case 3:
                    return OWNED;
                default:
                    return NONE;
            }
        }

        public int toInt() {
            return value;
        }

        @NonNull
        @Override
        public String toString() {
            // Returns the lowercase description, e.g. "purchasable" for PURCHASABLE, rather than
            // the constant name.
            return this.description;
        }
    }
}
