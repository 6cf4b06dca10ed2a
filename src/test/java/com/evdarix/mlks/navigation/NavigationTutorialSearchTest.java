/*
 * Robolectric tests of kiosk navigation, library tabs, the tutorial and title and article search
 * on the root activity. Before each test, storeCatalog() notes the operations already pending and
 * empties four Realm types. It then writes, in one transaction, two categories, three titles each
 * with a main version, and three issues in different library states. start() launches with a
 * launcher intent, records every KSEvent into events and waits through settle(); settle() also
 * runs after each test. It waits until every pending operation is one that was already pending
 * before the test, so the next storeCatalog() does not delete data an operation is still using.
 * Helpers find views by class in depth-first order and tap catalog covers by title mid.
 */
package com.evdarix.mlks.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evdarix.app.AppActivity;
import com.evdarix.app.AppConfiguration;
import com.evdarix.app.AppStart;
import com.evdarix.app.generated.BaseActivity;
import com.evdarix.backend.BackendRule;
import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.model.api.search.response.SearchResult;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.core.ui.search.KSSearchFragment;
import com.evdarix.mlks.core.ui.search.articles.SearchArticlesAdapter;
import com.evdarix.mlks.core.ui.search.articles.SearchArticlesView;
import com.evdarix.mlks.core.ui.search.articles.filters.Item;
import com.evdarix.mlks.core.ui.search.manager.SearchManager;
import com.evdarix.mlks.core.ui.search.titles.SearchTitlesView;
import com.evdarix.mlks.core.ui.search.views.SearchEditText;
import com.evdarix.mlks.module.kiosk.KSTitlePagerFragment;
import com.evdarix.mlks.module.kiosk.catalog.views.KSKioskCatalogCategoryTitleView;
import com.evdarix.mlks.module.library.KSLibraryFragment;
import com.evdarix.mlks.module.library.KSLibraryPageFragment;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Kiosk navigation, library pages, tutorial and search on the root activity, with a catalog stored
 * in Realm (the backend stand-in's titles in its categories, so the start-up refresh keeps them)
 * and the backend stand-in answering the start-up refresh and the article search.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.QUALIFIERS)
public class NavigationTutorialSearchTest {

    /**
     * One backend for the class; it answers the start-up refresh and the article search.
     */
    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    /** The app's activity with tutorial and search turned on. */
    public static class TestActivity extends BaseActivity {
        @Override
        public KSConfiguration createAppConfiguration() {
            // Keeps the default configuration and turns on only the tutorial and both kinds of
            // search.
            return new AppConfiguration() {
                @Override public boolean tutorialEnabled() { return true; }
                @Override public boolean searchTitleEnabled() { return true; }
                @Override public boolean searchArticleEnabled() { return true; }
            };
        }
    }

    /**
     * JUnit makes a new instance per test, so each test starts with an empty event list.
     */
    private final List<KSEvent> events = new ArrayList<>();
    /** Operations earlier tests left pending: their main looper is gone, so they never end. */
    private List<KCBaseOperation> stale;

    @Before
    public void storeCatalog() {
        // A copy taken before anything starts, so later pending operations can be split into this
        // test's and earlier ones.
        stale = new ArrayList<>(KCBaseOperation.getPendingOperations());
        Realm realm = Utils.getRealmInstance();
        // All deletes and inserts happen in one transaction, committed at the end of this method.
        realm.beginTransaction();
        // The Realm stand-in keeps its store for the whole run: start from an empty catalog.
        for (Class<? extends RealmObject> type : List.of(KCCategory.class, KCTitle.class, KCVersion.class, KCIssue.class)) {
            // Only these four types are emptied; other stored data lives on between tests.
            realm.where(type).findAll().deleteAllFromRealm();
        }
        // Position orders the categories: News before Lifestyle.
        KCCategory news = category(realm, "C-NEWS", "News", 0);
        KCCategory lifestyle = category(realm, "C-LIFESTYLE", "Lifestyle", 1);
        // Ledger (0) and Coast (2) are both in News, so News's grid lists Ledger first and Coast
        // second.
        title(realm, news, "T-LEDGER", "Morning Ledger", 0);
        title(realm, lifestyle, "T-GARDEN", "Garden Monthly", 1);
        title(realm, news, "T-COAST", "Coastal Weekly", 2);
        // On the device: a Ledger issue; bought: a Garden issue; a free Coast issue is neither bought nor downloaded.
        issue(realm, "I-LEDGER-0301", "V-LEDGER-EN", true, false, false);
        issue(realm, "I-GARDEN-2024-03", "V-GARDEN-EN", false, true, false);
        issue(realm, "I-COAST-10", "V-COAST-EN", false, true, true);
        realm.commitTransaction();
    }

    /** Lets the operations a test started end before the next test empties the store under them. */
    @After
    public void settle() throws InterruptedException {
        // The looper's clock moves with real time, as in AppStart.settle, until this test's operations have been done for a second.
        for (int quiet = 0, i = 0; quiet < 20 && i < 300; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // containsAll is also true when nothing is pending; any operation not in stale resets
            // the count to zero.
            quiet = stale.containsAll(KCBaseOperation.getPendingOperations()) ? quiet + 1 : 0;
            Thread.sleep(50);
        }
        // One last idle runs what is already due on the main looper.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Gives the category an empty title list so title() can add to it.
     */
    private static KCCategory category(Realm realm, String mid, String name, int position) {
        KCCategory category = KCRealm.createWithObjectId(realm, KCCategory.class);
        category.setMid(mid);
        category.setName(name);
        category.setPosition(position);
        category.setTitles(new RealmList<>());
        return category;
    }

    /**
     * Links both ways: the title lists the category, and the category lists the title.
     */
    private static void title(Realm realm, KCCategory category, String mid, String name, int position) {
        KCTitle title = KCRealm.createWithObjectId(realm, KCTitle.class);
        title.setMid(mid);
        title.setName(name);
        title.setPosition(position);
        title.setInCatalog(true);
        title.setCategories(new RealmList<>());
        title.getCategories().add(category);
        category.getTitles().add(title);
        KCVersion version = KCRealm.createWithObjectId(realm, KCVersion.class);
        // The version mid is derived: "T-LEDGER" gives "V-LEDGER" plus "-EN", so "V-LEDGER-EN";
        // issue() looks versions up by exactly this mid.
        version.setMid(mid.replace("T-", "V-") + "-EN");
        version.setParentTitle(title);
        version.setIsMainVersion(true);
    }

    /** A right here is one the catalog gives, which compiling the rights at start-up keeps. */
    private static void issue(Realm realm, String mid, String versionMid, boolean inLibrary, boolean hasRight, boolean isFree) {
        KCIssue issue = KCRealm.createWithObjectId(realm, KCIssue.class);
        issue.setMid(mid);
        // Needs title() to have run first in the same transaction; otherwise findFirst() gives
        // null and the issue has no parent version.
        issue.setParentVersion(realm.where(KCVersion.class).equalTo("mid", versionMid).findFirst());
        // Every issue is dated now, so all three share almost the same date.
        issue.setDate(new Date());
        issue.setInCatalog(true);
        issue.setInLibrary(inLibrary);
        issue.setHasRight(hasRight);
        issue.setHasRightFromCatalog(hasRight);
        issue.setIsFree(isFree);
    }

    /** Launches the activity as the launcher does and lets the start-up refresh run to its end. */
    private <T extends KSRootActivity> T start(Class<T> type) throws InterruptedException {
        // ACTION_MAIN with CATEGORY_LAUNCHER, the intent a home screen sends.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        T activity = Robolectric.buildActivity(type, launcher).setup().get();
        // Subscribed before settling so events sent during the start-up refresh are recorded too.
        activity.getKSEvents().subscribe(events::add);
        settle();
        return activity;
    }

    private static Fragment current(KSRootActivity activity) {
        // The fragment now in the main container; navigation tests cast it to the screen they
        // expect.
        return activity.getSupportFragmentManager().findFragmentById(R.id.app_main_container);
    }

    private static <T extends View> List<T> find(View root, Class<T> type, List<T> found) {
        // Depth-first, with root before its children; the same list is filled and returned.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) find(((ViewGroup) root).getChildAt(i), type, found);
        }
        return found;
    }

    private static void tapTitle(KSRootActivity activity, String mid) {
        // Clicks the first cover whose title has this mid, skipping cells without a title, then
        // idles the looper so the navigation runs. Fails if no cover matches.
        for (KSKioskCatalogCategoryTitleView cell : find(current(activity).requireView(), KSKioskCatalogCategoryTitleView.class, new ArrayList<>())) {
            if (cell.getTitle() != null && mid.equals(cell.getTitle().getMid())) {
                cell.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no cover for " + mid);
    }

    /**
     * The "title" info of the latest KIOSK_PRESENT_TITLE event, or null if none was sent.
     */
    private String lastPresentedTitle() {
        String mid = null;
        for (KSEvent event : events) {
            if (event.getEvent() == KSEvent.Event.KIOSK_PRESENT_TITLE) mid = (String) event.getInfos().get("title");
        }
        return mid;
    }

    @Test
    public void catalogCoverOpensTitlePagerOnTappedTitleAndSwipes() throws Exception {
        AppActivity activity = start(AppActivity.class);
        // The catalog row leads to the category grid (News: Ledger, Coast), whose cover opens the pager.
        tapTitle(activity, "T-COAST");
        tapTitle(activity, "T-COAST");

        KSTitlePagerFragment pager = (KSTitlePagerFragment) current(activity);
        // In the News grid Ledger comes before Coast, so Coast is pager item 1.
        assertEquals(1, pager.pager.getCurrentItem());
        assertEquals("T-COAST", lastPresentedTitle());

        // Jumps without animation; the idle lets the pager report the page change as a new
        // present-title event.
        pager.pager.setCurrentItem(0, false);
        ShadowLooper.idleMainLooper();
        assertEquals("T-LEDGER", lastPresentedTitle());
    }

    @Test
    public void libraryTabsListDownloadedAndBoughtIssues() throws Exception {
        AppActivity activity = start(AppActivity.class);
        activity.goToLibrary(true);
        ShadowLooper.idleMainLooper();

        KSLibraryFragment library = (KSLibraryFragment) current(activity);
        List<String> editions = new ArrayList<>();
        List<String> purchases = new ArrayList<>();
        // Every child fragment is cast to a library page; a MY_EDITIONS page feeds editions, and
        // every other type feeds purchases.
        for (Fragment page : library.getChildFragmentManager().getFragments()) {
            KSLibraryPageFragment libraryPage = (KSLibraryPageFragment) page;
            List<String> mids = libraryPage.getType() == KSLibraryPageFragment.Type.MY_EDITIONS ? editions : purchases;
            for (KCIssue issue : libraryPage.getShownIssues()) mids.add(issue.getMid());
        }
        // Only the Ledger issue is in the library, and only the Garden issue is bought without
        // being free.
        assertEquals(List.of("I-LEDGER-0301"), editions);
        assertEquals(List.of("I-GARDEN-2024-03"), purchases);
    }

    @Test
    public void tutorialShowsItsPagesAndCloses() throws Exception {
        TestActivity activity = start(TestActivity.class);
        activity.displayTutorial();
        ShadowLooper.idleMainLooper();

        assertNotNull(activity.tutorialView.getParent());
        int pages = activity.tutorialView.pager.getAdapter().getCount();
        // welcome, kiosk, library, PDF reader, article reader (+ account when members log in)
        assertEquals(activity.getAppConfiguration().memberEnableAuthentication() ? 6 : 5, pages);
        // pages − 1 clicks move the pager from the first page to the last.
        for (int i = 1; i < pages; i++) {
            activity.tutorialView.nextButton.performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(pages - 1, activity.tutorialView.pager.getCurrentItem());
        // One more click on the last page closes the tutorial, which removes its view from the
        // parent.
        activity.tutorialView.nextButton.performClick();
        assertNull(activity.tutorialView.getParent());
    }

    @Test
    public void titleSearchFiltersTitlesByName() throws Exception {
        TestActivity activity = start(TestActivity.class);
        activity.pushFragment(new KSSearchFragment());
        ShadowLooper.idleMainLooper();
        View root = current(activity).requireView();

        // Upper-case input that must still match "Garden Monthly"; the titles are read right after
        // setText with no looper idle.
        find(root, SearchEditText.class, new ArrayList<>()).get(0).setText("GARDEN");
        List<String> names = new ArrayList<>();
        for (KCTitle title : find(root, SearchTitlesView.class, new ArrayList<>()).get(0).getShownTitles()) names.add(title.getName());
        assertEquals(List.of("Garden Monthly"), names);
    }

    @Test
    public void articleSearchSendsPhraseAndTitleFilterAndListsTheAnswer() throws Exception {
        TestActivity activity = start(TestActivity.class);
        activity.pushFragment(new KSSearchFragment());
        ShadowLooper.idleMainLooper();
        View root = current(activity).requireView();
        SearchEditText editText = find(root, SearchEditText.class, new ArrayList<>()).get(0);
        SearchArticlesView articles = find(root, SearchArticlesView.class, new ArrayList<>()).get(0);

        // An empty phrase sends nothing.
        articles.onClickSearch("");
        // With an empty phrase, no search text is saved.
        assertNull(SearchManager.getInstance().getSearchText());

        // "spring" is on a Ledger page and on a Garden page; the filter keeps Garden.
        List<Item> filters = SearchManager.getInstance().getArticlesFilters();
        for (Item item : filters) {
            // Checks only the items of type 2 whose mid is T-GARDEN and unchecks the other type-2
            // items; items of other types are left as they are.
            if (item.type == 2) item.isChecked = "T-GARDEN".equals(item.mid);
        }
        SearchManager.getInstance().saveArticleFilters(filters);
        editText.setText("spring");
        // Searches with the field's text, so what the field holds and what is sent match.
        articles.onClickSearch(editText.getText());

        RecyclerView list = root.findViewById(R.id.recyclerViewArticles);
        SearchArticlesAdapter adapter = (SearchArticlesAdapter) list.getAdapter();
        // Polls for up to 100 rounds of a 100 ms sleep plus a 10 ms looper advance, stopping once
        // the adapter has data. A timeout does not fail here; the size check below fails instead.
        for (int i = 0; i < 100 && adapter.getData().isEmpty(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertEquals("spring", SearchManager.getInstance().getSearchText());
        assertEquals(1, adapter.getData().size());
        SearchResult result = adapter.getData().get(0);
        // This issue comes from the backend's answer, not from the stored catalog, which holds
        // only I-GARDEN-2024-03 for Garden.
        assertEquals("I-GARDEN-2024-02", result.getIssueMid());
        assertEquals("Garden Monthly", result.getMainTitle());
        // The list must be shown once results arrive, and the manager must keep the same results.
        assertTrue(list.getVisibility() == View.VISIBLE);
        assertFalse(SearchManager.getInstance().getArticlesResults().isEmpty());
    }
}
