package io.realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The in-memory Realm stand-in, through plain Realm calls on test-only models (the project's
 * models do not compile yet).
 */
@RunWith(RobolectricTestRunner.class)
public class RealmStandInTest {

    public static class Shelf extends RealmObject {
        @PrimaryKey String objectId = "";
        String name;
    }

    public static class Book extends RealmObject {
        @PrimaryKey String objectId = "";
        Shelf shelf;
        Integer number;
        @Ignore String note;
    }

    private final RealmConfiguration config = new RealmConfiguration.Builder().name("test.realm").build();
    private Realm realm;

    @Before
    public void open() {
        realm = Realm.getInstance(config);
    }

    @After
    public void close() {
        realm.close();
        Realm.deleteRealm(config);
    }

    private Book book(String id, Shelf shelf, int number) {
        Book b = new Book();
        b.objectId = id;
        b.shelf = shelf;
        b.number = number;
        b.note = "not stored";
        return b;
    }

    @Test
    public void queriesThroughLinksSortAndUpsertByPrimaryKey() {
        Shelf a = new Shelf();
        a.objectId = "a";
        Shelf b = new Shelf();
        b.objectId = "b";
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(book("1", a, 3));
        realm.copyToRealmOrUpdate(book("2", a, 7));
        realm.copyToRealmOrUpdate(book("3", b, 5));
        realm.commitTransaction();

        RealmResults<Book> onA = realm.where(Book.class).equalTo("shelf.objectId", "a").findAll().sort("number", Sort.DESCENDING);
        assertEquals(2, onA.size());
        assertEquals("2", onA.first().objectId);
        assertNull(onA.first().note);
        // (shelf a AND number >= 5) OR shelf b
        assertEquals(2, realm.where(Book.class).equalTo("shelf.objectId", "a").greaterThanOrEqualTo("number", 5)
                .or().equalTo("shelf.objectId", "b").findAll().size());

        // same key: the stored row is updated in place, not duplicated
        Book stored = realm.where(Book.class).equalTo("objectId", "1").findFirst();
        realm.beginTransaction();
        assertSame(stored, realm.copyToRealmOrUpdate(book("1", b, 9)));
        try {
            realm.insert(book("1", a, 1));
            fail("insert must refuse an existing primary key");
        } catch (IllegalArgumentException expected) {
        }
        realm.commitTransaction();
        assertEquals(3, realm.where(Book.class).findAll().size());
        assertEquals(Integer.valueOf(9), stored.number);
        assertEquals(1, onA.size());
    }

    @Test
    public void liveResultsAndListenerFireAfterCommit() {
        RealmResults<Book> books = realm.where(Book.class).findAll();
        List<Integer> seen = new ArrayList<>();
        books.addChangeListener(results -> seen.add(results.size()));

        realm.beginTransaction();
        realm.insert(book("1", null, 1));
        realm.commitTransaction();
        assertEquals(1, books.size());
        assertTrue(seen.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1), seen);

        // a commit that leaves the results unchanged does not call the listener
        realm.beginTransaction();
        realm.insert(new Shelf());
        realm.commitTransaction();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1), seen);

        realm.beginTransaction();
        books.first().number = 2;
        realm.commitTransaction();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1, 1), seen);
    }
}
