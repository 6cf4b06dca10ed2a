package com.evdarix.lib.mlkc.utilities.model;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.model.KCConsumable;
import com.evdarix.lib.mlkc.utilities.Utils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Helper functions to utilize consumable data model.
 */
public class KCConsumableUtils {

    /**
     * Retrieve consumable count which can be actually use
     */
    public static int getNumberOfUsableConsumables() {

        return getValidConsumableForIssue().size();
    }

    /**
     * Retrieve consumables which can be actually use, sorted by expire date.
     */
    @NonNull
    public static List<KCConsumable> getValidConsumableForIssue() {

        Realm realm = Utils.getRealmInstance();

        RealmResults<KCConsumable> consumables = realm.where(KCConsumable.class)
                .equalTo("isUsed", false)
                .findAll().sort("expiresDate");

        List<KCConsumable> validConsumables = new ArrayList<>();
        Date nowDate = new Date();

        for (KCConsumable consumable : consumables) {
            // Consumables with no expiry date are treated as unusable and dropped.
            if (consumable.getExpiresDate() != null) {
                // Expiry is compared against the time of this call; an item expiring exactly now
                // is excluded.
                if (consumable.getExpiresDate().after(nowDate)) {
                    validConsumables.add(consumable);
                }
            }
        }

        return validConsumables;
    }
}
