/*
 * Callbacks through which a purchase store answers each backend call. Initialization, purchase and
 * confirmation report success and failure separately, prices arrive as one map, and a restore
 * reports a single error code.
 */
package com.evdarix.lib.mlkc.utilities.purchase.backend;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Results of a {@link KCIPurchaseBackend}.
 */
public interface KCIPurchaseBackendListener {

    void onInitializeFailure(@NonNull Map<String, ?> info);

    void onInitializeSuccess(@NonNull Map<String, ?> info);

    void onPricesRetrieved(@NonNull Map<String, KCIPurchaseBackend.PriceInfo> priceInfoMap);

    void onRestoreTransactionsResult(int errorCode);

    /**
     * A success still carries an errorCode, and transactionId may be null, so callers should not
     * assume either is set.
     */
    void onPurchaseSuccess(@NonNull String productId, @Nullable String transactionId, int errorCode, @NonNull Map<String, ?> info);

    void onPurchaseFailure(@NonNull String productId, @Nullable String transactionId, int errorCode, @NonNull Map<String, ?> info);

    void onPurchaseConfirmSuccess(@NonNull String productId, @Nullable String transactionId, @NonNull Map<String, ?> info);

    void onPurchaseConfirmFailure(@NonNull String productId, @Nullable String transactionId, @NonNull Map<String, ?> info);
}
