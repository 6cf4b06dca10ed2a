/*
 * Simulates a purchase backend without any payment service: each request schedules a task on a
 * main-thread handler that reports a fixed success to the listener. initialize, retrievePrices,
 * purchase and confirmPurchase all answer after about one second, and restoreTransactions answers
 * nothing. The tasks read the listener field when they run, so setListener must be called before a
 * delay ends. destroy clears both the listener and the activity.
 */
package com.evdarix.lib.mlkc.utilities.purchase.backend;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class KCFakePurchaseBackend implements KCIPurchaseBackend {
  private static final String TAG = "KCFakePurchaseBackend";

  @NonNull
  private final KCContext context;
  @Nullable
  private Activity activity;
  private KCIPurchaseBackendListener listener;

  /**
   * Bound to the main looper, so every delayed result and listener callback runs on the main
   * thread, whichever thread made the request.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  public KCFakePurchaseBackend(
      @NonNull final KCContext context,
      @Nullable final Activity activity
  ) {
    this.context = context;
    this.activity = activity;
  }

  @Override
  public String getPaymentServiceProviderSlug() {
    // Identifies this backend as the provider named fake.
    return "fake";
  }

  @Override
  public void initialize() {
    // Reports success after 1000 ms; this backend has no failure path.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        notifyInitializeSuccess("Finish initialization (fake backend)");
      }
    }, 1000);
  }

  @Override
  public void restoreTransactions() {
    // nothing to do here
  }

  @Override
  public void retrievePrices(@NonNull final Collection<String> productIds) {
    // Uses a new main-looper handler instead of the field, with the same effect: the map is built
    // on the main thread after 1000 ms.
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      @Override
      public void run() {
        final Map<String, PriceInfo> result = new HashMap<>();
        for (final String productId : productIds) {
          // Duplicate ids collapse, so for [a, a, b] the map gets two entries, each a valid price
          // of 1 EUR.
          if (!result.containsKey(productId)) {
            final PriceInfo p = new PriceInfo();
            p.priceCurrency = "EUR";
            p.priceString = "1,00 €";
            p.priceValue = 1;
            p.valid = true;
            result.put(productId, p);
          }
        }
        notifyPricesRetrieved(result);
      }
    }, 1000);
  }

  @Override
  public void confirmPurchase(
      @NonNull final String purchaseToken,
      @NonNull final String subscriptionId
  ) {
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // Echoes the token and subscription id back with a fixed message.
        listener.onPurchaseConfirmSuccess(purchaseToken, subscriptionId, Collections.<String, Object>singletonMap("message", "Purchase confirm success (fake backend)"));
      }
    }, 1000);
  }

  @Override
  public void purchase(@NonNull final String productId, @NonNull final String plan) {
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        final Map<String, Object> infos = new HashMap<>();
        infos.put("message", "Purchase success (fake backend)");
        infos.put("receipt", "DEBUG");
        // The infos map carries a fixed message and the placeholder receipt DEBUG.
        listener.onPurchaseSuccess(productId, plan, 0, infos);
      }
    }, 1000);
  }

  @Override
  public void setActivity(@NonNull Activity activity) {
    this.activity = activity;
  }

  @Override
  public void setListener(@Nullable KCIPurchaseBackendListener listener) {
    this.listener = listener;
  }

  private void notifyInitializeSuccess(final String message) {
    Log.i(TAG, "Initialize success: " + message);
    // Posting again puts the listener call one main-loop turn after the log line, even though this
    // code already runs on the main thread.
    handler.post(new Runnable() {
      @Override
      public void run() {
        listener.onInitializeSuccess(Collections.<String, Object>singletonMap("message", message));
      }
    });
  }

  private void notifyPricesRetrieved(final Map<String, PriceInfo> prices) {
    Log.i(TAG, "Prices retrieved: " + prices);
    handler.post(new Runnable() {
      @Override
      public void run() {
        listener.onPricesRetrieved(prices);
      }
    });
  }

  @Override
  public void destroy() {
    // Any callback still pending after this runs with a null listener field.
    this.activity = null;
    this.listener = null;
  }

}
