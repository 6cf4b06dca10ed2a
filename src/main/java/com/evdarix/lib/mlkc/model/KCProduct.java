/*
 * Stores a purchasable product's store identifier, price fields and purchase status as a Realm
 * object, with the status kept as an integer through the nested Status enum. setStatus records a
 * StatusChange in a static synchronized map keyed by product objectId, but only when the value
 * really changes. onMainRealmChange drains that map. For each entry it posts a task to the
 * context's main handler, which reloads the product by objectId and passes it, with the status, to
 * every registered listener implementing ContextListener. Listeners therefore hear about status
 * writes only after onMainRealmChange runs, and only the latest status per product.
 */
package com.evdarix.lib.mlkc.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.KCContextListener;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCPurchaseProductOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import io.realm.com_evdarix_lib_mlkc_model_KCProductRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An {@link KCProduct} represents a purchasable product.
 * It also keeps tracks of purchase state
 */
public class KCProduct extends RealmObject implements com_evdarix_lib_mlkc_model_KCProductRealmProxyInterface {
    /**
     * Log tag used for the warning in notifyStatusChanged.
     */
    private final static String TAG = "KCProduct";
    /**
     * Pending status changes keyed by product objectId, so at most one per product; a later change
     * replaces an earlier one, e.g. NONE to PENDING then PENDING to VALID before a drain leaves
     * only VALID. Always reached through getStatusChanges, which creates it on first use.
     */
    private static Map<String, StatusChange>
            sStatusChanges;

    /**
     * Product internal unique identifier
     */
    @PrimaryKey
    @NonNull
    private String objectId;

    /**
     * @see #getStatus(KCProduct)
     */
    @Index
    @Required
    @NonNull
    private Integer rawStatus;

    /**
     * @see #getLocalizedPrice()
     */
    @Nullable
    private String localizedPrice;

    /**
     * @see #getPriceCurrency()
     */
    @Nullable
    private String priceCurrency;

    /**
     * @see #getPriceValue()
     */
    @Nullable
    private Float priceValue;

    /**
     * @see #getProductIdentifier()
     */
    @Index
    @Required
    @NonNull
    private String productIdentifier;

    /**
     * {@link KCProduct} constructor
     */
    public KCProduct() {
        // A managed proxy instance gets its Realm object context injected before any of the
        // default values below are written.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Defaults give the required fields non-null values: empty objectId and product
        // identifier, and status NONE (0).
        realmSet$objectId("");
        setProductIdentifier("");
        setRawStatus(Status.NONE.toInt());
    }

    /**
     * Locks on the same map as onMainRealmChange, so a put cannot land between its copy and its
     * clear and be lost.
     */
    private static void addStatusChange(@NonNull StatusChange statusChange) {
        synchronized (getStatusChanges()) {
            getStatusChanges().put(statusChange.productObjectId, statusChange);
        }
    }

    /**
     * Get the background operation that is currently purchasing
     * a product
     */
    public static KCPurchaseProductOperation getCurrentPurchaseOperation(@NonNull KCProduct $this) {
        // Linear scan of pending purchase operations, returning the first whose product identifier
        // matches, or null when none does; the match is on the store identifier, not on objectId.
        for (
                @NonNull KCPurchaseProductOperation
                        op : KCBaseOperation.getPendingOperations(KCPurchaseProductOperation.class)
                ) {
            if (
                    $this.getProductIdentifier().equals(
                            op.getProductIdentifier()
                    )
                    ) {
                return op;
            }
        }
        return null;
    }

    /**
     * Price with two decimals followed by its currency,
     * or empty if there is no price value
     */
    @NonNull
    public static String getNormalizedPrice(@NonNull KCProduct $this) {
        // Returns an empty string when there is no price value.
        String r = "";
        if($this.getPriceValue() != null) {
            // Rounds the price to whole cents and works on the digit string: 4.5 gives "450" and
            // 0.05 gives "5".
            r = "" + Math.round(100 * $this.getPriceValue());
            if(r != null) {
                // Need at least two decimal digits and one integer digit
                while(r.length() < 3) r = "0" + r;
                // Inserts the point before the last two digits, e.g. "450" becomes "4.50" and
                // "1230" becomes "12.30".
                r = r.substring(0, r.length() - 2) + "." + r.substring(r.length() - 2);
                if(r.startsWith(".")) r = "0" + r;
                // The currency string is appended directly after the digits, with no separator.
                r += $this.getPriceCurrency();
            }
        }
        return r;
    }

    /**
     * Get purchase {@link Status} for given {@link KCProduct}
     */
    @NonNull
    public static Status getStatus(@NonNull KCProduct product) {
        // Any stored integer outside 1 to 3 reads back as NONE (see Status.fromInt).
        return Status.fromInt(
                product.getRawStatus()
        );
    }

    /**
     * Created on first use and wrapped with Collections.synchronizedMap so single calls are
     * synchronized; the compound steps in addStatusChange and onMainRealmChange still lock the map
     * themselves.
     */
    private static Map<String, StatusChange> getStatusChanges() {
        if (sStatusChanges == null) {
            sStatusChanges = Collections.synchronizedMap(
                    new HashMap<String, StatusChange>()
            );
        }
        return sStatusChanges;
    }

    /**
     * Notify purchase status
     */
    public static void
    notifyStatusChanged(
            @NonNull
                    KCContext
                    KCCtx,
            @NonNull
                    String
                    productObjectId,
            @NonNull
                    Status
                    status
                       ) {
        // Only the objectId crosses threads: the product is looked up inside the runnable, with
        // the Realm instance obtained on the handler's thread, because Realm objects are bound to
        // the thread that loaded them.
        KCCtx.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                KCProduct product = KCRealm.findFirst(
                        Utils.getRealmInstance(),
                        KCProduct.class,
                        productObjectId
                                                     );
                // A product that cannot be found by objectId is only logged, and no listener is
                // called.
                if (product == null) {
                    Log.w(
                            TAG,
                            "Failed to notify product status change because "
                                    + "product "
                                    + "(objectId=" + productObjectId
                                    + " status=" + status
                                    + ") is null"
                         );
                } else {
                    for (
                            @NonNull KCContextListener contextListener
                            : KCCtx.getListeners()
                    ) {
                        // Listeners that do not implement ContextListener are skipped.
                        if (contextListener instanceof ContextListener) {
                            ((ContextListener)contextListener).contextDidChangeStatusOfProduct(
                                    product, status
                                                                                              );
                        }
                    }
                }
            }
        });
    }

    /**
     * Copies and clears the pending changes under the map lock, then posts one notification per
     * copied entry. The posted tasks run later on the main handler, so clearing first lets
     * setStatus calls made meanwhile queue new changes for the next drain.
     */
    public static void onMainRealmChange(@NonNull KCContext KCCtx) {
        synchronized (getStatusChanges()) {
            Map<String, StatusChange> statusChanges = new HashMap<>(getStatusChanges());
            getStatusChanges().clear();

            for (@NonNull StatusChange sc : statusChanges.values()) {
                notifyStatusChanged(KCCtx, sc.productObjectId, sc.status);
            }
        }
    }

    /**
     * Set purchase {@link Status} and record a status change if it differs
     */
    public static void setStatus(@NonNull KCProduct product, @NonNull Status purchaseStatus) {
        // The new value is written in every case, and for a managed product that needs an open
        // Realm write transaction. A change is recorded only when the integer differs, so setting
        // VALID on an already VALID product queues nothing.
        int before = product.getRawStatus();
        product.setRawStatus(purchaseStatus.toInt());
        if(before != purchaseStatus.toInt()) {
            addStatusChange(new StatusChange(product.getObjectId(), purchaseStatus));
        }
    }

    /**
     * Get price, localized and represented as String
     */
    @Nullable
    public String getLocalizedPrice() {
        return realmGet$localizedPrice();
    }

    /**
     * Get {@link KCProduct} unique identifier
     */
    @NonNull
    public String getObjectId() {
        return realmGet$objectId();
    }

    @Nullable
    public String getPriceCurrency() {
        return realmGet$priceCurrency();
    }

    @Nullable
    public Float getPriceValue() {
        return realmGet$priceValue();
    }

    /**
     * Get store product identifier
     */
    @NonNull
    public String getProductIdentifier() {
        return realmGet$productIdentifier();
    }

    /**
     * See {@link #rawStatus}
     */
    @NonNull
    public Integer getRawStatus() {
        return realmGet$rawStatus();
    }

    /**
     * See {@link #localizedPrice}
     */
    public void setLocalizedPrice(@Nullable String localizedPrice) {
        realmSet$localizedPrice(localizedPrice);
    }

    public void setPriceCurrency(@Nullable String priceCurrency) {
        realmSet$priceCurrency(priceCurrency);
    }

    public void setPriceValue(@Nullable Float priceValue) {
        realmSet$priceValue(priceValue);
    }

    /**
     * See {@link #productIdentifier}
     */
    public void setProductIdentifier(@NonNull String productIdentifier) {
        realmSet$productIdentifier(productIdentifier);
    }

    /**
     * See {@link #rawStatus}
     */
    public void setRawStatus(@NonNull Integer status) {
        realmSet$rawStatus(status);
    }

    @Override
    public String realmGet$localizedPrice() {
        return localizedPrice;
    }

    @Override
    public String realmGet$objectId() {
        return objectId;
    }

    @Override
    public String realmGet$priceCurrency() {
        return priceCurrency;
    }

    @Override
    public Float realmGet$priceValue() {
        return priceValue;
    }

    @Override
    public String realmGet$productIdentifier() {
        return productIdentifier;
    }

    @Override
    public Integer realmGet$rawStatus() {
        return rawStatus;
    }

    @Override
    public void realmSet$localizedPrice(String value) {
        localizedPrice = value;
    }

    @Override
    public void realmSet$objectId(String value) {
        objectId = value;
    }

    @Override
    public void realmSet$priceCurrency(String value) {
        priceCurrency = value;
    }

    @Override
    public void realmSet$priceValue(Float value) {
        priceValue = value;
    }

    @Override
    public void realmSet$productIdentifier(String value) {
        productIdentifier = value;
    }

    @Override
    public void realmSet$rawStatus(Integer value) {
        rawStatus = value;
    }

    /**
     * This describes all possible purchase status.
     * Convert from/to Integer (See {@link #toInt()} / {@link #fromInt(int)})
     */
    public enum Status {
        /**
         * Product is not yet purchased
         */
        NONE(0, "none"),
        /**
         * Product is being purchased by a background operation
         */
        PENDING(1, "pending"),
        /**
         * Product is bought and valid
         */
        VALID(2, "valid"),
        /**
         * Product is bought and NOT valid
         */
        INVALID(3, "invalid"),
        ;

        /**
         * Integer persisted in rawStatus; the NONE to INVALID codes run from 0 to 3.
         */
        private final int value;
        private final String description;

        @NonNull
        public static Status fromInt(int val) {
            // Unknown codes fall back to NONE, e.g. 7 maps to NONE.
            switch (val) {
                case 1: { return PENDING; }
                case 2: { return VALID; }
                case 3: { return INVALID; }
                default: { return NONE; }
            }
        }

        Status(int v, String d) {
            value = v;
            description = d;
        }

        public int toInt() {
            return value;
        }

        /**
         * Returns the lowercase description, which is what appears in the log warning in
         * notifyStatusChanged.
         */
        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * Listener for purchase status changes of a {@link KCProduct}
     */
    public interface ContextListener extends KCContextListener {
        /**
         * Called on the main handler when the purchase status of a product changed
         */
        void contextDidChangeStatusOfProduct(KCProduct product, Status status);
    }

    /**
     * Holds the product's objectId rather than the product itself, so the notification can reload
     * it on the main handler's thread.
     */
    public static class StatusChange {
        public final String productObjectId;
        public final Status status;

        public StatusChange(String productObjectId, Status status) {
            this.productObjectId = productObjectId;
            this.status = status;
        }
    }
}
