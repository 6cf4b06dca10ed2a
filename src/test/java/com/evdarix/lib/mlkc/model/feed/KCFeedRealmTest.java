package com.evdarix.lib.mlkc.model.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The feed models stored in the in-memory Realm stand-in through plain Realm calls (the models with
 * static finders, KCIssue and KCTitle, do not compile yet).
 */
@RunWith(RobolectricTestRunner.class)
public class KCFeedRealmTest {

    private final RealmConfiguration config = new RealmConfiguration.Builder().name("feed-test.realm").build();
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

    private static KCFeed feed(String mid, int position) {
        KCFeed feed = new KCFeed();
        feed.setMid(mid);
        feed.setPosition(position);
        return feed;
    }

    private static KCFeedArticle article(String mid, KCFeed feed, int page) {
        KCFeedArticle article = new KCFeedArticle();
        article.setMid(mid);
        article.setTitle(mid.toUpperCase());
        article.setFeed(feed);
        article.setPage(page);
        return article;
    }

    @Test
    public void queriesThroughLinksAndListsSortAndUpsertByPrimaryKey() {
        KCFeed a = feed("a", 2);
        KCFeed b = feed("b", 1);
        a.setArticles(new RealmList<>());
        a.getArticles().add(article("a1", a, 3));
        a.getArticles().add(article("a2", a, 7));
        realm.executeTransaction(r -> {
            r.copyToRealmOrUpdate(a);
            r.insert(article("b1", b, 5));
        });

        RealmResults<KCFeedArticle> onA = realm.where(KCFeedArticle.class).equalTo("feed.mid", "a").findAll().sort("page", Sort.DESCENDING);
        assertEquals(2, onA.size());
        assertEquals("a2", onA.first().getMid());
        assertEquals("a", realm.where(KCFeed.class).equalTo("articles.title", "A2").findFirst().getMid());
        assertEquals("b", realm.where(KCFeed.class).findAll().sort("position").first().getMid());
        // (feed a AND page >= 5) OR feed b
        assertEquals(2, realm.where(KCFeedArticle.class).equalTo("feed.mid", "a").greaterThanOrEqualTo("page", 5)
                .or().equalTo("feed.mid", "b").findAll().size());

        // same primary key: the stored row is updated in place, not duplicated
        KCFeedArticle stored = realm.where(KCFeedArticle.class).equalTo("mid", "a1").findFirst();
        KCFeed storedB = realm.where(KCFeed.class).equalTo("mid", "b").findFirst();
        realm.beginTransaction();
        assertSame(stored, realm.copyToRealmOrUpdate(article("a1", storedB, 9)));
        try {
            realm.insert(article("a1", a, 1));
            fail("insert must refuse an existing primary key");
        } catch (IllegalArgumentException expected) {
        }
        realm.commitTransaction();
        assertEquals(3, realm.where(KCFeedArticle.class).findAll().size());
        assertEquals(9, stored.getPage());
        assertEquals(1, onA.size());
    }

    @Test
    public void liveResultsAndListenerRunAfterCommit() {
        RealmResults<KCFeed> feeds = realm.where(KCFeed.class).equalTo("disabled", false).findAll();
        List<Integer> seen = new ArrayList<>();
        feeds.addChangeListener(results -> seen.add(results.size()));

        realm.beginTransaction();
        realm.insert(feed("a", 1));
        realm.commitTransaction();
        assertEquals(1, feeds.size());
        assertTrue(seen.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1), seen);

        // a commit that leaves the results as they were does not call the listener
        realm.beginTransaction();
        realm.insert(article("x", null, 1));
        realm.commitTransaction();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1), seen);

        realm.beginTransaction();
        feeds.first().setDisabled(true);
        realm.commitTransaction();
        assertEquals(0, feeds.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1, 0), seen);
    }
}
