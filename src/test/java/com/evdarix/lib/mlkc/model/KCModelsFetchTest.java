/*
 * Runs the fetch operations against the BackendRule server and checks the Realm rows they write,
 * reading them back through the queries and finders the screens use. setUp gives a fresh KCContext
 * its auth and point-of-sale settings and empties nine model tables. Each test then drives
 * operations through run(), which enqueues one on the context and idles the main looper until its
 * listener answers. Two further tests use no server: one imports terms from maps, and the other
 * checks that a setting written with the Android context is read back through KCContext.
 */
package com.evdarix.lib.mlkc.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evdarix.backend.BackendRule;
import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteCategoriesOperation;
import com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteConsumablesOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.lib.mlkc.utilities.model.KCConsumableUtils;
import com.evdarix.mlks.core.utilities.model.KSSetting;

import io.realm.Realm;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The models as the fetch operations store them from the backend stand-in's answers
 * (stubs/server/data), read back through the finders the screens use.
 */
@RunWith(RobolectricTestRunner.class)
public class KCModelsFetchTest {

    /**
     * One server for the whole class, set up before the first test and shared by all of them.
     */
    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    private KCContext kcContext;
    private Realm realm;

    @Before
    public void setUp() {
        kcContext = new KCContext(RuntimeEnvironment.getApplication());
        // Auth and point of sale are set before any operation is enqueued, so every test's
        // requests carry them.
        kcContext.getSettings().getAuth().basicAuth = "kiosk-app:7c1e9b24d5";
        kcContext.getSettings().getAuth().businessMid = "POS-KIOSK-1";
        kcContext.getSettings().setPointOfSaleMid("POS-KIOSK-1");
        realm = Utils.getRealmInstance();
        // Emptying these tables keeps rows from earlier tests out of exact counts such as the
        // single valid consumable.
        realm.executeTransaction(r -> {
            for (Class<? extends RealmObject> c : Arrays.asList(KCCategory.class, KCTitle.class, KCConsumable.class,
                    KCSale.class, KCTerm.class, KCMember.class, KCProduct.class, KCIssue.class, KCIssueArticle.class)) {
                r.where(c).findAll().deleteAllFromRealm();
            }
        });
    }

    /** Runs the operation and waits for its listener, which the operations call on the main looper. */
    private <T extends KCBaseOperation<T, R>, R> void run(T operation) throws InterruptedException {
        // One-element arrays let the anonymous listener write values that the method reads after
        // the loop, since captured locals must be effectively final.
        final KCBaseOperation.Error[] error = {null};
        final boolean[] done = {false};
        operation.setListener(new KCBaseOperation.Listener<T, R>() {
            @Override
            public void onSuccess(T sender, R response) {
                done[0] = true;
            }

            @Override
            public void onFailure(T sender, KCBaseOperation.Error e) {
                error[0] = e;
                done[0] = true;
            }
        });
        kcContext.enqueueOperation(operation);
        // Up to 1000 rounds of advancing the main looper 10 ms and sleeping 10 ms of real time,
        // about ten seconds. The loop stops as soon as either callback sets done.
        for (int i = 0; i < 1000 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue("operation did not finish", done[0]);
        // When an error arrived, its code and message become the failure text; otherwise the
        // message is null and the assertion passes.
        assertNull(error[0] == null ? null : error[0].code + " " + error[0].message, error[0]);
    }

    private static List<String> mids(Iterable<? extends RealmObject> objects) {
        List<String> mids = new ArrayList<>();
        for (Object o : objects) {
            // Any object that is not a KCTitle is cast to KCCategory, so a list of another model
            // type throws ClassCastException.
            mids.add(o instanceof KCTitle ? ((KCTitle) o).getMid() : ((KCCategory) o).getMid());
        }
        return mids;
    }

    @Test
    public void categoriesAreStoredWithTheirTitlesAndSubCategories() throws Exception {
        run(new KCFetchRemoteCategoriesOperation(kcContext));

        // As the catalog screen lists them, by position
        List<KCCategory> categories = realm.where(KCCategory.class).findAll().sort("position");
        assertEquals(Arrays.asList("C-NEWS", "C-LIFESTYLE", "C-HOME"), mids(categories));
        KCCategory news = realm.where(KCCategory.class).equalTo("mid", "C-NEWS").findFirst();
        assertEquals("News", news.getName());
        // The link is stored both ways: news lists its titles, and T-COAST's categories include
        // C-NEWS.
        assertEquals(Arrays.asList("T-LEDGER", "T-COAST"), mids(news.getTitles()));
        assertEquals("C-NEWS", realm.where(KCTitle.class).equalTo("mid", "T-COAST").findFirst().getCategories().first().getMid());
        KCCategory lifestyle = realm.where(KCCategory.class).equalTo("mid", "C-LIFESTYLE").findFirst();
        // The same fetch fills sub-categories: lifestyle lists C-HOME and news lists none.
        assertEquals(Arrays.asList("C-HOME"), mids(lifestyle.getSubCategories()));
        assertTrue(news.getSubCategories().isEmpty());
    }

    @Test
    public void consumablesAreStoredWithTheirSaleAndTerm() throws Exception {
        // A main, authenticated member M-1001 is stored before the fetch runs.
        realm.executeTransaction(r -> {
            KCMember member = KCRealm.createWithObjectId(r, KCMember.class);
            member.setMid("M-1001");
            member.setIsMainMember(true);
            member.setIsAuthenticated(true);
        });

        run(new KCFetchRemoteConsumablesOperation(kcContext));

        List<KCConsumable> valid = KCConsumableUtils.getValidConsumableForIssue();
        assertEquals(1, valid.size());
        assertEquals("CONS-1001-1", valid.get(0).getMid());
        // As the title screen's label finds the term of a sale
        KCSale sale = realm.where(KCSale.class).equalTo("mid", "SALE-GARDEN-SINGLE").findFirst();
        assertEquals("TERM-GARDEN-YEAR", sale.getTerm().getMid());
        // The key path sale.term.mid queries through two links, from consumable to sale to term.
        assertEquals(1, realm.where(KCConsumable.class).equalTo("sale.term.mid", "TERM-GARDEN-YEAR").findAll().size());
    }

    @Test
    public void summaryReplacesTheIssueArticles() throws Exception {
        realm.beginTransaction();
        KCIssue issue = KCRealm.createWithObjectId(realm, KCIssue.class);
        issue.setMid("I-LEDGER-0301");
        // This article has no page, mid or title. The final list holds only the three fetched
        // articles, which shows the summary replaced it.
        KCRealm.createWithObjectId(realm, KCIssueArticle.class).realmSet$issue(issue);
        realm.commitTransaction();

        // As the summary screen asks for it
        KCIssue.fetchSummary(kcContext, issue);
        // fetchSummary returns before the answer is stored, so the loop polls the article count
        // until it leaves 0, for up to about ten seconds.
        for (int i = 0; i < 1000 && issue.getNumberOfArticles() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
        List<String> articles = new ArrayList<>();
        // Articles are found through their issue link's objectId and sorted by page; each becomes
        // "page mid title".
        for (KCIssueArticle a : realm.where(KCIssueArticle.class).equalTo("issue.objectId", issue.getObjectId()).findAll().sort("page")) {
            articles.add(a.realmGet$page() + " " + a.realmGet$mid() + " " + a.realmGet$title());
        }
        assertEquals(Arrays.asList("1 I-LEDGER-0301-A1 Harbour council votes on the new pier.",
                "2 I-LEDGER-0301-A2 Markets:", "3 I-LEDGER-0301-A3 Weather:"), articles);
        assertEquals(Integer.valueOf(3), issue.getNumberOfArticles());
    }

    @Test
    public void termsImportedByKeyPathAreFoundForTheirTitles() {
        // Map keys name KCTerm fields for importSerializableList; rawScopeTitle holds a JSON array
        // as text.
        Map<String, Object> subscription = new HashMap<>();
        subscription.put("objectId", "term-1");
        subscription.put("mid", "TERM-GARDEN-YEAR");
        subscription.put("kind", "subscription");
        subscription.put("isAvailable", true);
        subscription.put("rawStatus", KCTerm.Status.PURCHASABLE.toInt());
        subscription.put("productIdentifier", "kiosk.term.garden.year");
        subscription.put("rawScopeTitle", "[\"T-GARDEN\"]");
        // The pack copies every field of the subscription, then changes objectId, mid and kind and
        // stores a rawScopeTitle that is not JSON.
        Map<String, Object> pack = new HashMap<>(subscription);
        pack.put("objectId", "term-2");
        pack.put("mid", "TERM-PACK");
        pack.put("kind", "pack");
        pack.put("rawScopeTitle", "not json");
        KCRealm.importSerializableList(kcContext, realm, KCTerm.class, Arrays.asList(subscription, pack));
        // getProduct later finds this KCProduct because its productIdentifier equals the
        // subscription's.
        realm.executeTransaction(r -> KCRealm.createWithObjectId(r, KCProduct.class).setProductIdentifier("kiosk.term.garden.year"));

        // As the offers screen selects its terms
        List<KCTerm> terms = realm.where(KCTerm.class)
                .equalTo("isAvailable", true)
                .equalTo("rawStatus", KCTerm.Status.PURCHASABLE.toInt())
                .equalTo("kind", "subscription")
                .findAll();
        assertEquals(1, terms.size());
        KCTerm term = terms.get(0);
        // The JSON text parses to one title mid. With no raw scope issue, getScopeIssue is empty.
        // A term with no product identifier set finds no product.
        assertEquals(Arrays.<Object>asList("T-GARDEN"), KCTerm.getScopeTitle(term));
        assertTrue(KCTerm.getScopeIssue(term).isEmpty());
        assertNotNull(KCTerm.getProduct(term));
        KCTerm other = realm.where(KCTerm.class).equalTo("mid", "TERM-PACK").findFirst();
        // The malformed rawScopeTitle yields an empty list rather than an exception.
        assertTrue(KCTerm.getScopeTitle(other).isEmpty());
        assertNull(KCTerm.getProduct(new KCTerm()));
    }

    @Test
    public void settingWrittenWithAnAndroidContextIsReadWithTheKCContext() {
        // With nothing stored, the default is returned.
        assertEquals("fallback", KSSetting.getString(kcContext, "auto_download_title_T-GARDEN", "fallback"));
        // Both contexts must reach one store: the boolean written through the Application reads
        // back as true, and as the text "true" through KCSetting.getSetting.
        KSSetting.setBoolean(RuntimeEnvironment.getApplication(), "auto_download_title_T-GARDEN", true);
        assertTrue(KSSetting.getBoolean(kcContext, "auto_download_title_T-GARDEN", false));
        assertEquals("true", KCSetting.getSetting(kcContext, "auto_download_title_T-GARDEN"));
    }
}
