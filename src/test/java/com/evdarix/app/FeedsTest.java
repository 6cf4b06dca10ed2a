/*
 * Runs the RSS side of the app against the feeds that BackendRule serves. The tests cover the
 * Feeds tab and its first page, articles opened by deep link whether stored or not, an unknown
 * article, a stored-article miss that falls back to the kiosk, and a configuration whose first
 * feed fails. Each test keeps its controller in the controller field. destroyActivity then pauses,
 * stops and destroys it, and settles once more. The default configuration's two feeds, Headlines
 * and Culture, and the item mids come from the served data. FailingFeedConfiguration adds a
 * failing source ahead of them.
 */
package com.evdarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.evdarix.app.generated.BaseActivity;
import com.evdarix.app.generated.BaseApplication;
import com.evdarix.app.generated.BaseConfiguration;
import com.evdarix.backend.BackendRule;
import com.evdarix.lib.mlkc.model.FeedSource;
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.module.base.KSWebViewDialogFragment;
import com.evdarix.mlks.module.feed.CustomRecyclerView;
import com.evdarix.mlks.module.feed.KSFeedPagerFragment;
import com.evdarix.mlks.module.feed.article.ArticleFragment;
import com.evdarix.mlks.module.kiosk.KSKioskFragment;
import com.evdarix.mlks.utils.DeepLinkingUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import io.realm.Realm;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The RSS feeds of the started app, served by the backend stand-in: the Feeds tab, an article
 * opened from it or by a deep link (one that starts the app too), and a feed that fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.QUALIFIERS)
public class FeedsTest {

    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    /**
     * Set by each test. It stays null when a test fails before launching, which destroyActivity
     * allows.
     */
    private ActivityController<?> controller;

    @After
    public void destroyActivity() throws InterruptedException {
        // Driven in lifecycle order, so the stop callbacks run before the settle below.
        if (controller != null) controller.pause().stop().destroy();
        // The stats sent on stop are cleared once sent, so the app's stats timer has none left.
        AppStart.settle(1000);
    }

    @Test
    public void feedsTabShowsOneTabAFeedWithItsArticlesAndATapOpensTheArticlePage() throws Exception {
        controller = AppStart.launch(15000);
        AppActivity activity = (AppActivity) controller.get();
        BottomNavigationView bottom = activity.findViewById(R.id.home_bottom_navigation_menu);
        // The bottom bar's fourth item, Feeds (AppStartTest), tapped.
        ((ViewGroup) bottom.getChildAt(0)).getChildAt(3).performClick();
        AppStart.settle(3000);

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.app_main_container);
        assertTrue(String.valueOf(shown), shown instanceof KSFeedPagerFragment);
        TabLayout tabs = shown.requireView().findViewById(R.id.tablayout);
        // One tab per configured feed, in configuration order.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Headlines", String.valueOf(tabs.getTabAt(0).getText()));
        assertEquals("Culture", String.valueOf(tabs.getTabAt(1).getText()));

        // The first page lists the Headlines items, newest first.
        ViewPager pager = shown.requireView().findViewById(R.id.viewpager);
        // ViewPager children are not guaranteed to be in page order, so the page is chosen by its
        // feed position. If none matches, list stays null and the next line throws
        // NullPointerException.
        CustomRecyclerView list = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            CustomRecyclerView page = pager.getChildAt(i).findViewById(R.id.recyclerView);
            if (page != null && page.getFeedPosition() == 0) list = page;
        }
        // Three items from the served Headlines feed.
        assertEquals(3, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals("Council approves the new pier", ((TextView) first.findViewById(R.id.title)).getText().toString());

        // rssOpenWebView() is on: the item's link opens in the web view.
        first.performClick();
        AppStart.settle(2000);
        shown = activity.getSupportFragmentManager().findFragmentById(R.id.app_main_container);
        assertTrue(String.valueOf(shown), shown instanceof KSWebViewDialogFragment);
        // The expected address is FEEDS_URL, then the feed path, then the item mid with .html.
        assertEquals(BaseConfiguration.FEEDS_URL + "headlines/N-PIER.html", ((KSWebViewDialogFragment) shown).url);
    }

    @Test
    public void articleDeepLinksLoadAnArticleNotYetStoredAndAnUnknownOneIsNotFound() throws Exception {
        // The link of a configured feed's item starts the app: no feed is stored yet.
        controller = AppStart.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("evdarix-com.evdarix.app://news/article/N-PIER")), 15000);
        // The link came in the launching intent. After launch's settle, the article has already
        // been fetched and shown, although nothing was stored before.
        AppActivity activity = (AppActivity) controller.get();
        Fragment opened = activity.getSupportFragmentManager().findFragmentById(R.id.app_main_container);
        assertTrue(String.valueOf(opened), opened instanceof ArticleFragment);
        assertTrue(((ArticleFragment) opened).article.getContent().contains("Work starts in May"));

        // One link has the catalog prefix and one does not. Both must open the article named by
        // the last path segment.
        for (String link : new String[]{"news/article/C-FESTIVAL", "catalog/news/article/N-MARKETS"}) {
            Realm realm = Utils.getRealmInstance();
            // Clearing every stored article first makes each link fetch its article instead of
            // finding it in Realm.
            realm.executeTransaction(r -> r.where(KCFeedArticle.class).findAll().deleteAllFromRealm());
            realm.close();

            assertTrue(DeepLinkingUtils.parseDeeplink(activity, "evdarix-com.evdarix.app://" + link));
            AppStart.settle(3000);
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.app_main_container);
            assertTrue(link + ": " + shown, shown instanceof ArticleFragment);
            // Example: catalog/news/article/N-MARKETS gives N-MARKETS, the text after the last
            // slash.
            assertEquals(link.substring(link.lastIndexOf('/') + 1), ((ArticleFragment) shown).article.getMid());
        }

        // The link is still accepted. The not-found message then appears in the article screen's
        // error text view.
        assertTrue(DeepLinkingUtils.parseDeeplink(activity, "evdarix-com.evdarix.app://news/article/NO-SUCH-ARTICLE"));
        AppStart.settle(3000);
        TextView message = activity.findViewById(R.id.article_loading_error_message_text_view);
        assertEquals(activity.getString(R.string.article_loading_error_not_found_message), message.getText().toString());
    }

    @Test
    public void anArticleNoLongerStoredLeavesForTheScreenBefore() throws Exception {
        controller = AppStart.launch(15000);
        AppActivity activity = (AppActivity) controller.get();
        // The tutorial is hidden directly, so the kiosk root is the screen before the article, and
        // the test expects to be sent back to it.
        activity.hideTutorial();
        activity.goToArticle(false, "NO-SUCH-ARTICLE");
        AppStart.settle(2000);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.app_main_container);
        assertTrue(String.valueOf(shown), shown instanceof KSKioskFragment);
    }

    /** This app's feeds, after one whose address answers an error. */
    public static class FailingFeedConfiguration extends AppConfiguration {
        @Override
        public FeedSource[] feedSourceList() {
            // Indexes 0 and 1 need the default configuration to list at least two sources. The
            // failing one is put first.
            FeedSource[] feeds = super.feedSourceList();
            return new FeedSource[]{new FeedSource("Gone", FEEDS_URL + "gone.xml"), feeds[0], feeds[1]};
        }
    }

    public static class FailingFeedApplication extends BaseApplication {
        @Override
        public KSConfiguration createAppConfiguration() {
            return new FailingFeedConfiguration();
        }
    }

    public static class FailingFeedActivity extends BaseActivity {
        @NonNull
        @Override
        public KSConfiguration createAppConfiguration() {
            return new FailingFeedConfiguration();
        }
    }

    /**
     * The method-level application replaces the default only for this test.
     */
    @Test
    @Config(application = FailingFeedApplication.class)
    public void aFeedAnsweringAnErrorLeavesTheOthersLoaded() throws Exception {
        // Built directly, so FailingFeedActivity supplies the configuration, and the manifest's
        // content providers are not created.
        controller = Robolectric.buildActivity(FailingFeedActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        AppStart.settle(15000);

        Realm realm = Utils.getRealmInstance();
        // Articles are matched through their feed's title. None come from Gone, while Headlines
        // and Culture keep their 3 and 2 served items, so one failing feed leaves the others
        // stored.
        assertEquals(0, realm.where(KCFeedArticle.class).equalTo("feed.title", "Gone").findAll().size());
        assertEquals(3, realm.where(KCFeedArticle.class).equalTo("feed.title", "Headlines").findAll().size());
        assertEquals(2, realm.where(KCFeedArticle.class).equalTo("feed.title", "Culture").findAll().size());
        realm.close();
    }
}
