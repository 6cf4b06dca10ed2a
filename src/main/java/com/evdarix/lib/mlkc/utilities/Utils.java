/*
 * Holds the shared Realm configuration for the "mlkc.realm" file at schema version 7 with the
 * Migrations upgrade, and opens Realm instances from it. It also reports whether download or
 * install operations are pending and whether the device has a usable network. The network checks
 * read the active network from the system connectivity service.
 */
package com.evdarix.lib.mlkc.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.model.module.KCRealmModule;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCDownloadIssueReleaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCInstallIssueReleaseOperation;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.exceptions.RealmMigrationNeededException;

public final class Utils {
    /**
     * The schema version 7 here matches the highest step in Migrations.migrate.
     */
    @NonNull
    public static final RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
            .name("mlkc.realm")
            .schemaVersion(7)
            .modules(new KCRealmModule())
            .migration(new Migrations())
            .build();

    @NonNull
    public static RealmConfiguration getRealmConfiguration() {
        return realmConfiguration;
    }

    public static Realm getRealmInstance() {
        try {
            return Realm.getInstance(realmConfiguration);
        }
        catch (RealmMigrationNeededException e) {
            // If opening reports a needed migration, the whole file is deleted and recreated
            // empty, so all stored data is lost before the second attempt.
            Realm.deleteRealm(realmConfiguration);
            return Realm.getInstance(realmConfiguration);
        }
    }

    /**
     * True if either kind of issue release operation still has a pending instance.
     */
    public static boolean isAnyPendingDownloadOrInstallation() {
        return (KCBaseOperation.getFirstPendingOperation(KCDownloadIssueReleaseOperation.class) != null)
                || (KCBaseOperation.getFirstPendingOperation(KCInstallIssueReleaseOperation.class) != null);
    }

    public static boolean isConnected(@NonNull Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    public static boolean isConnectedConsideringWifiOnly(@NonNull KCContext ctx) {
        // Worked example: on mobile data with the Wi-Fi-only setting on, this gives true && !(true
        // && true), which is false; with the setting off, the same connection gives true.
        return isConnected(ctx.getAndroidContext()) && !(ctx.getSettings().isWifiOnly() && !isWifiConnected(ctx.getAndroidContext()));
    }

    public static boolean isWifiConnected(@NonNull Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Only an active, connected network of the Wi-Fi type counts, and a missing service or no
        // active network gives false.
        return (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
    }
}
