/*
 * Replaces the stored device id with an MD5 hash computed from the name of a Google account the
 * user picks. The flow needs a runtime permission prompt and an account picker activity, so it
 * runs on the main worker and parks itself in the static pendingOperation. The host activity must
 * forward onRequestPermissionsResult and onActivityResult to the static methods here, which resume
 * the parked instance. execute refuses to start while another instance is parked, requestAccounts
 * checks the permission and warns when more than one account exists, and launchAccountPicker
 * preselects the last chosen account. handleAccountResult saves the new id, invalidates rights and
 * refreshes contents, and finish clears the parked slot and notifies listeners.
 */
package com.evdarix.lib.mlkc.operations.standard;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.AccountPicker;
import com.evdarix.lib.mlkc.R;
import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.KCContextListener;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.general.KCMD5;
import com.evdarix.lib.mlkc.utilities.logger.Log;

public final class KCUpdateDeviceIdFromGoogleAccountOperation extends KCBaseOperation<KCUpdateDeviceIdFromGoogleAccountOperation, KCUpdateDeviceIdFromGoogleAccountOperation.Response> {

    @NonNull
    public final static String tag = KCUpdateDeviceIdFromGoogleAccountOperation.class.getSimpleName();

    /**
     * Callbacks run synchronously, since the operation uses the main worker; each receives this
     * operation.
     */
    public interface ContextListener extends KCContextListener {
        void contextWillStartUpdatingDeviceIdFromGoogleAccount(@NonNull KCUpdateDeviceIdFromGoogleAccountOperation operation);
        void contextDidFinishUpdatingDeviceIdFromGoogleAccount(@NonNull KCUpdateDeviceIdFromGoogleAccountOperation operation);
        void contextDidFailToUpdateDeviceIdFromGoogleAccount(@NonNull KCUpdateDeviceIdFromGoogleAccountOperation operation);
    }

    public static class Response {

        /**
         * True when the new hash differs from the device id stored before the update.
         */
        public final boolean didChangeDeviceId;
        /**
         * Account name the user picked, also saved to shared preferences for preselection next
         * time.
         */
        public final String accountName;

        public Response(boolean didChangeDeviceId, String accountName) {
            this.didChangeDeviceId = didChangeDeviceId;
            this.accountName = accountName;
        }
    }

    /**
     * Request code passed to startActivityForResult for the account picker.
     */
    private static final int CHOOSE_GMAIL_ACCOUNT = 101;
    /**
     * Request code for the GET_ACCOUNTS permission prompt.
     */
    private static final int GET_ACCOUNT_REQUEST_CODE = 4012;
    /**
     * At most one instance is parked here at a time: requestAccounts sets it, finish clears it,
     * and execute fails while it is set.
     */
    @Nullable
    public static KCUpdateDeviceIdFromGoogleAccountOperation pendingOperation = null;

    public KCUpdateDeviceIdFromGoogleAccountOperation(@NonNull KCContext context) {
        // Main worker, because dialogs, permission prompts and activity launches must happen on
        // the UI thread.
        super(context, Worker.MAIN);
    }

    /**
     * Must be called from the host activity's onActivityResult; only logs a warning when no
     * operation is parked.
     */
    public static void onActivityResult(@NonNull KCContext context, int requestCode, int resultCode, @NonNull Intent data) {
        if (pendingOperation != null) {
            pendingOperation.handleAccountResult(requestCode, resultCode, data);
        }
        else {
            Log.w(tag, "There is no resumable operation to retrieve device id from google account.");
        }
    }

    /**
     * Must be called from the host activity's permission callback; a grant re-enters
     * requestAccounts, which now takes the accounts branch.
     */
    public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (pendingOperation != null) {
            // An interrupted permission request delivers empty results
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pendingOperation.requestAccounts();
            }
            else {
                pendingOperation.triggerFailure("GET_ACCOUNT permission not granted by user.");
            }
        }
    }

    /**
     * Parks this instance first, so the permission and activity results can find it again.
     */
    public final void requestAccounts() {
        pendingOperation = this;

        final Activity activity = mKCCtx.getCurrentActivity();

        if (activity != null) {

            // Without GET_ACCOUNTS the flow pauses here and resumes through
            // onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[] { Manifest.permission.GET_ACCOUNTS },
                        GET_ACCOUNT_REQUEST_CODE);
            }
            else {
                // Only accounts of the com.google type are listed.
                final Account[] accounts = AccountManager.get(mKCCtx.getAndroidContext()).getAccountsByType("com.google");

                // With two or more accounts a warning dialog is shown before the picker; with zero
                // or one the picker opens directly.
                if (accounts.length > 1) {
                    new AlertDialog.Builder(activity)
                            .setMessage(R.string.multiple_account_warning)
                            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    launchAccountPicker(activity, accounts);
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Dismissing the warning dialog without OK ends the operation
                                    // as a failure.
                                    triggerFailure(tag, "Google account selection cancelled by user.");
                                }
                            })
                            .show();
                }
                else {
                    launchAccountPicker(activity, accounts);
                }
            }
        }
        else {
            triggerFailure(tag, "Activity is null. Cannot launch Intent.");
        }
    }

    public final void launchAccountPicker(@NonNull Activity activity, @NonNull Account[] accounts) {
        // Preselect the previously chosen google account, if any
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mKCCtx.getAndroidContext());
        // Stored by handleAccountResult after a previous successful run; null on first use.
        String gmailAccountName = prefs.getString("SP_SELECTED_GOOGLE_ACCOUNT", null);
        Account defaultAccount = null;

        // If the saved name no longer matches any listed account, defaultAccount stays null and
        // nothing is preselected.
        if (gmailAccountName != null) {
            for (final Account account : accounts) {
                if (account.name.equals(gmailAccountName)) {
                    defaultAccount = account;
                }
            }
        }

        // Start the account picker
        final Intent intent = AccountPicker.newChooseAccountIntent(defaultAccount, null, new String[] { "com.google" }, false,
                activity.getString(R.string.kc_choose_google_account_description), null, null, null);

        try {
            // The picked account arrives in the host activity's onActivityResult with this request
            // code.
            activity.startActivityForResult(intent, CHOOSE_GMAIL_ACCOUNT);
        } catch (ActivityNotFoundException e) {
            // Fails when no activity can handle the picker intent.
            triggerFailure(tag, "Activity not found exception.");
        }
    }

    @Override
    public void execute() {

        // Listeners are called directly, as this already runs on the main thread.
        for (final KCContextListener listener : mKCCtx.getListeners()) {
            if (listener instanceof ContextListener) {
                ((ContextListener)listener).contextWillStartUpdatingDeviceIdFromGoogleAccount(this);
            }
        }

        // A parked operation means another run is still waiting for a permission or picker result.
        if (pendingOperation != null) {
            // Fails with code -2 without touching pendingOperation, so the parked run stays in
            // place.
            triggerFailure(-2, "There is already an operation running to compute device id from google account.");
            return;
        }

        requestAccounts();
    }

    public final void handleAccountResult(int requestCode, int resultCode, @NonNull Intent data) {

        // A cancelled picker or an empty account name falls through to the failure at the end.
        if (resultCode == Activity.RESULT_OK) {
            String gmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (gmail != null && gmail.length() > 0) {
                // Update the device id from gmail
                final String prevDeviceId = mKCCtx.getSettings().getDeviceId(mKCCtx);
                // Hashes a fixed prefix joined with the account name, so the same account always
                // yields the same device id.
                final String deviceId = KCMD5.encode("DEVICE_ID_SALT_PLACEHOLDER" + gmail);
                mKCCtx.getSettings().setDeviceId(mKCCtx, deviceId);
                // Records that the device id now comes from a Google account.
                mKCCtx.getSettings().setIsGoogleAccountDeviceId(true);
                // Saves the account name for preselection by launchAccountPicker next time.
                PreferenceManager.getDefaultSharedPreferences(mKCCtx.getAndroidContext()).edit().putString("SP_SELECTED_GOOGLE_ACCOUNT", gmail).apply();

                // Invalidate rights and refresh invalidated contents
                mKCCtx.invalidateRights();
                // Refreshes after the rights invalidation above, so refreshed contents reflect the
                // new device id.
                mKCCtx.refreshInvalidatedContents();

                // Picking the same account as on the previous run gives the same hash, so
                // didChangeDeviceId is false.
                triggerSuccess(new Response(!deviceId.equals(prevDeviceId), gmail));
                return;
            }
        }

        // No valid user google account could be fetched
        triggerFailure(-16, "Unable to update device id. It appears the user didn't provide any valid google account.");
    }

    @Override
    public void finish() {

        // Clears the slot only if it holds this instance, so finishing the rejected duplicate from
        // execute leaves the running one parked.
        if (pendingOperation == this) {
            pendingOperation = null;
        }

        // Any failure path sets a result error, which selects the fail callback over the finish
        // callback.
        if (getResultError() != null) {
            for (final KCContextListener listener : mKCCtx.getListeners()) {
                if (listener instanceof ContextListener) {
                    ((ContextListener)listener).contextDidFailToUpdateDeviceIdFromGoogleAccount(this);
                }
            }
        }
        else {
            for (final KCContextListener listener : mKCCtx.getListeners()) {
                if (listener instanceof ContextListener) {
                    ((ContextListener)listener).contextDidFinishUpdatingDeviceIdFromGoogleAccount(this);
                }
            }
        }
    }
}
