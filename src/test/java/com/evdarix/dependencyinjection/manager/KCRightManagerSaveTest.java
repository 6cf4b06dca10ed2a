/*
 * Seeds two stored rights and saves an API response of two rights over them. A right whose mid is
 * known is updated in place and keeps its object id, a new mid is added, and a mid absent from the
 * response is deleted. All rights are removed at the end so none remain in the Realm for other
 * tests.
 */
package com.evdarix.dependencyinjection.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evdarix.lib.mlkc.model.KCRight;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCDate;
import com.evdarix.networking.v4.model.dto.rights.RightsV4Response;
import com.google.gson.Gson;

import java.util.Arrays;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rights from the API saved over the stored ones, looked up through the prefetched rights by mid.
 */
@RunWith(RobolectricTestRunner.class)
public class KCRightManagerSaveTest {

    private static KCRight right(Realm realm, String mid) {
        return realm.where(KCRight.class).equalTo("mid", mid).findFirst();
    }

    @Test
    public void updatesKnownRightsAddsNewOnesAndDeletesTheRest() {
        Realm realm = Utils.getRealmInstance();
        realm.beginTransaction();
        // The second argument is the object id (primary key); mid is set separately because the
        // manager matches by mid.
        realm.createObject(KCRight.class, "id-keep").setMid("keep");
        realm.createObject(KCRight.class, "id-old").setMid("old");
        realm.commitTransaction();

        Gson gson = new Gson();
        // Each JSON entry fills only some fields: "keep" has no title mid, and "new" has no date
        // or number.
        KCRightManager.INSTANCE.saveResponseToDB(Arrays.asList(
                gson.fromJson("{\"mid\":\"keep\",\"issue_date\":\"2021-03-05\",\"issue_number\":12}", RightsV4Response.class),
                gson.fromJson("{\"mid\":\"new\",\"title_mid\":\"t1\"}", RightsV4Response.class)));

        KCRight kept = right(realm, "keep");
        // The unchanged object id shows that the right was updated, not deleted and recreated.
        assertEquals("id-keep", kept.getObjectId());
        assertArrayEquals(new int[]{2021, 3, 5}, KCDate.getYearMonthDay(kept.getIssueDate()));
        assertEquals(Integer.valueOf(12), kept.getIssueNumber());
        assertEquals("t1", right(realm, "new").getTitleMid());
        assertNull(right(realm, "old"));
        // Exactly two remain: the updated one and the new one.
        assertEquals(2, realm.where(KCRight.class).findAll().size());

        realm.beginTransaction();
        realm.where(KCRight.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }
}
