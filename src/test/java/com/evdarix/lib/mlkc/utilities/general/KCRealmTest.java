/*
 * Runs KCRealm on a named Realm file that is opened before each test and closed and deleted after
 * it, so every test starts empty. The test first deletes one object, then imports a serialized map
 * into the same class. It checks that Double numbers become the model's Integer and Date fields
 * and that the date serialises back as a long.
 */
package com.evdarix.lib.mlkc.utilities.general;

import static org.junit.Assert.assertEquals;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.model.KCRight;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Before KCRealm kept the objectId setter in its own cache, the import after a deletion failed
 * with "wrong number of arguments".
 */
@RunWith(RobolectricTestRunner.class)
public class KCRealmTest {

    private final RealmConfiguration config = new RealmConfiguration.Builder().name("kcrealm.realm").build();
    private Realm realm;

    @Before
    public void open() {
        // Realm.init needs the application context before any instance is opened.
        Realm.init(RuntimeEnvironment.getApplication());
        realm = Realm.getInstance(config);
    }

    @After
    public void close() {
        // The instance is closed first, because Realm refuses to delete a file that still has open
        // instances.
        realm.close();
        Realm.deleteRealm(config);
    }

    @Test
    public void importsSerializedRightsAfterADeletionAndReadsThemBack() {
        // Creating an object and deleting it both need an open write transaction.
        realm.beginTransaction();
        KCRight old = KCRealm.createWithObjectId(realm, KCRight.class);
        old.setMid("old");
        realm.commitTransaction();
        // deleteObject caches the objectId getter of the class
        realm.beginTransaction();
        KCRealm.deleteObject(realm, old);
        realm.commitTransaction();

        Map<String, Object> map = new HashMap<>();
        map.put("objectId", "r1");
        map.put("mid", "m1");
        map.put("issueNumber", 12.0);
        // 1.6149024E12 equals 1614902400000, the milliseconds the imported Date must hold below.
        map.put("issueDate", 1.6149024E12);
        KCRealm.importSerializableList(new KCContext(RuntimeEnvironment.getApplication()), realm, KCRight.class,
                Collections.singletonList(map));

        // findFirst looks the object up by the objectId given in the map.
        KCRight right = KCRealm.findFirst(realm, KCRight.class, "r1");
        assertEquals("m1", right.getMid());
        assertEquals(Integer.valueOf(12), right.getIssueNumber());
        assertEquals(new Date(1614902400000L), right.getIssueDate());
        Map<String, Object> back = KCRealm.toSerializableList(realm.where(KCRight.class).findAll()).get(0);
        assertEquals("m1", KCKeyPath.getString(back, "mid"));
        assertEquals(1614902400000L, KCKeyPath.getLong(back, "issueDate"));
    }
}
