/*
 * Holds one restorable purchase as a record of kind, token and product id. Its SerializedName keys
 * fix the JSON names Gson uses for each field.
 */
package com.evdarix.lib.mlkc.utilities.purchase.backend.googleplay.models;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public final class Restore {
  @SerializedName("purchaseKind")
  @NonNull
  private final String purchaseKind;
  @SerializedName("purchaseToken")
  @NonNull
  private final String purchaseToken;
  @SerializedName("productId")
  @NonNull
  private final String productId;

  /**
   * The fields are final and set only here, so a Restore never changes after it is built.
   */
  public Restore(
      @NonNull final String purchaseKind,
      @NonNull final String purchaseToken,
      @NonNull final String productId) {
    this.purchaseKind = purchaseKind;
    this.purchaseToken = purchaseToken;
    this.productId = productId;
  }

  @NonNull
  public String getProductId() {
    return productId;
  }

  public String getPurchaseKind() {
    return purchaseKind;
  }

  @NonNull
  public String getPurchaseToken() {
    return purchaseToken;
  }
}
