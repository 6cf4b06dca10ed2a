/*
 * Restores earlier purchases through the given purchase manager and reports the outcome as a long
 * toast, choosing its text from the integer result code that the restore callback passes back.
 */
package com.evdarix.mlks.utils;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.utilities.purchase.KCPurchaseManager;
import com.evdarix.mlks.R;

public final class RestoreUtils {

    /**
     * Restore purchases
     */
    public static void restore(@NonNull Context context, @Nullable final KCPurchaseManager purchaseManager) {
        // A null manager makes the call do nothing, so no restore runs and no toast is shown.
        if (purchaseManager != null) {
            purchaseManager.restoreTransactions(new KCPurchaseManager.RestorePurchasesCallback() {
                @Override
                public void onResult(int result) {
                    showToastForPurchasesRestoredResult(context, result);
                }
            });
        }
    }

    public static void showToastForPurchasesRestoredResult(Context context, int result) {
        int stringResource = 0;
        // Maps result codes to messages: 0 is success, 1 is failure, 2 means there were no
        // purchases to restore, and 3 means a restore is already in progress.
        switch (result) {
            case 0:
                stringResource = R.string.ks_popup_restore_purchases_success;
                break;
            case 1:
                stringResource = R.string.ks_popup_restore_purchases_failure;
                break;
            case 2:
                stringResource = R.string.ks_popup_restore_purchases_no_purchases;
                break;
            case 3:
                stringResource = R.string.ks_popup_restore_purchases_restore_already_running;
                break;
        }
        Toast.makeText(context, stringResource, Toast.LENGTH_LONG).show();
    }
}
