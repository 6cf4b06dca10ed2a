/*
 * Asks the user in a confirmation dialog whether to drop an issue release from the Realm database.
 * On confirmation it deletes the release and takes its parent issue out of the library, both in
 * one write transaction.
 */
package com.evdarix.mlks.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.mlks.R;

import io.realm.Realm;

public final class StorageUtils {

    public static void askUserToDeleteReleaseFromDB(@NonNull Context context, @NonNull KCIssueRelease release) {
        new AlertDialog.Builder(context)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The release may have been deleted, or its Realm closed, while the dialog
                        // was open; an invalid object is skipped so that no write is attempted.
                        if (release.isValid()) {
                            Realm realm = com.evdarix.lib.mlkc.utilities.Utils.getRealmInstance();
                            realm.beginTransaction();

                            // The parent is read and updated before deleteFromRealm, because the
                            // release object cannot be accessed once it is deleted.
                            KCIssue kcIssue = release.getParentIssue();
                            if (kcIssue != null) kcIssue.setInLibrary(false);
                            release.deleteFromRealm();

                            realm.commitTransaction();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .setTitle(R.string.ks_core_popup_release_access_failure_title)
                .setMessage(R.string.ks_core_popup_release_access_failure_message)
                .show();
    }


}
