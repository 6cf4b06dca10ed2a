/*
 * Drives the kiosk from a real start through cover taps, back navigation, deep links, a ping
 * count, the version picker and the login form. start builds any KSRootActivity, records its
 * controller for destroyActivities, settles for up to 15 s and closes a showing tutorial. current
 * reads the fragment in the main container. find walks the view tree depth first, and tapTitle
 * clicks the cover whose title has a given mid. Tests needing the V2 title screen or
 * subscriber-number login run with TestApplication and TestActivity, which each return a new
 * configuration(), so the application and the activity agree.
 */
package com.evdarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.evdarix.app.generated.BaseActivity;
import com.evdarix.app.generated.BaseApplication;
import com.evdarix.backend.BackendRule;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.model.authentication.IAuthConfiguration;
import com.evdarix.lib.mlkc.model.authentication.LoginMethod;
import com.evdarix.lib.mlkc.model.authentication.MLAuthConfiguration;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.module.kiosk.KSKioskFragment;
import com.evdarix.mlks.module.kiosk.KSTitlePagerFragment;
import com.evdarix.mlks.module.kiosk.catalog.KSKioskCategoryDetailFragment;
import com.evdarix.mlks.module.kiosk.catalog.views.KSKioskCatalogCategoryTitleView;
import com.evdarix.mlks.module.kiosk.title.KSKioskTitleV2Fragment;
import com.evdarix.mlks.utils.DeepLinkingUtils;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The kiosk in use from the app's start: back from a title opened in a category grid, the web-view
 * deep link without a page and catalog deep links without their id, the Mediametrie ping, the V2 title
 * screen's version switch and first show, a free issue's right and the subscriber-number login at the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.QUALIFIERS)
public class KioskInUseTest {

    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    /** The app's configuration with the V2 title screen on and the subscriber-number login method. */
    static KSConfiguration configuration() {
        // Anonymous subclasses change only these settings. The auth configuration overrides just
        // its login method.
        return new AppConfiguration() {
            @Override public boolean kioskEnableTitleV2Screen() { return true; }
            @Override public IAuthConfiguration initAuthConfiguration() {
                return new MLAuthConfiguration() {
                    @Override public LoginMethod getLoginMethod() { return LoginMethod.SUBSCRIBER_NUMBER_V4; }
                };
            }
        };
    }

    public static class TestApplication extends BaseApplication {
        @Override
        public KSConfiguration createAppConfiguration() {
            return configuration();
        }
    }

    public static class TestActivity extends BaseActivity {
        @Override
        public KSConfiguration createAppConfiguration() {
            return configuration();
        }
    }

    /**
     * Every activity the current test started. A new list exists per test, since JUnit creates a
     * new test object for each test.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /** Launches the activity (the launcher's intent when none is given) and lets the start-up run to its end. */
    private <T extends KSRootActivity> T start(Class<T> type, Intent intent) throws InterruptedException {
        // A null intent stands for the launcher's MAIN intent with the LAUNCHER category.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent != null ? intent
                : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Recorded before setup, so the controller is listed for destroyActivities even when setup
        // throws.
        started.add(controller);
        controller.setup();
        AppStart.settle(15000);
        // The first launch's tutorial, closed as a user would, so that back navigates.
        T activity = controller.get();
        // The close is not settled here. The next action's own settle runs it.
        if (activity.tutorialView != null && activity.tutorialView.getParent() != null) {
            activity.tutorialView.closeButton.performClick();
        }
        return activity;
    }

    @After
    public void destroyActivities() {
        // Each started activity is driven through pause, stop and destroy in that order.
        for (ActivityController<?> controller : started) controller.pause().stop().destroy();
    }

    private static Fragment current(KSRootActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.app_main_container);
    }

    /**
     * Depth first, parent before children, adding every view of the type to found. found is also
     * returned, so callers can pass a new list inline.
     */
    private static <T extends View> List<T> find(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) find(((ViewGroup) root).getChildAt(i), type, found);
        }
        return found;
    }

    /** Taps the title's cover on the current screen: in the catalog it opens the category grid, in the grid the title pager. */
    private static void tapTitle(KSRootActivity activity, String mid) throws InterruptedException {
        // Only covers present in the current view tree are searched, and cells without a title are
        // skipped. The first match is clicked and settled for 3 s. No match throws AssertionError.
        for (KSKioskCatalogCategoryTitleView cell : find(current(activity).requireView(), KSKioskCatalogCategoryTitleView.class, new ArrayList<>())) {
            if (cell.getTitle() != null && mid.equals(cell.getTitle().getMid())) {
                cell.performClick();
                AppStart.settle(3000);
                return;
            }
        }
        throw new AssertionError("no cover for " + mid);
    }

    @Test
    public void backFromTitleOpenedInCategoryGridShowsTheGrid() throws Exception {
        AppActivity activity = start(AppActivity.class, null);
        tapTitle(activity, "T-LEDGER");
        // Each tap is followed by a check of the screen it opened: the grid first, then the title
        // pager.
        assertTrue(String.valueOf(current(activity)), current(activity) instanceof KSKioskCategoryDetailFragment);
        tapTitle(activity, "T-LEDGER");
        assertTrue(String.valueOf(current(activity)), current(activity) instanceof KSTitlePagerFragment);

        // Back goes one screen up, to the grid, not to the catalog.
        activity.onBackPressed();
        AppStart.settle(2000);
        assertTrue(String.valueOf(current(activity)), current(activity) instanceof KSKioskCategoryDetailFragment);
    }

    @Test
    public void webViewDeepLinkWithoutPageIsNotHandled() throws Exception {
        // Given as the launching intent, so the link is handled during the start rather than
        // through parseDeeplink.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("evdarix-com.evdarix.app://web-view"));
        AppActivity activity = start(AppActivity.class, link);
        assertTrue(String.valueOf(current(activity)), current(activity) instanceof KSKioskFragment);
    }

    @Test
    public void catalogDeepLinksWithoutTheirIdShowTheKiosk() throws Exception {
        AppActivity activity = start(AppActivity.class, null);
        // Each link names a catalog target without an id. parseDeeplink must still return true,
        // with the kiosk left as the current screen.
        for (String link : new String[]{"catalog/title", "catalog/category", "catalog/issue"}) {
            assertTrue(link, DeepLinkingUtils.parseDeeplink(activity, "evdarix-com.evdarix.app://" + link));
            AppStart.settle(1000);
            assertTrue(link + ": " + current(activity), current(activity) instanceof KSKioskFragment);
        }
    }

    @Test
    public void startPingsMediametrie() throws Exception {
        // The count is read before starting, because the class rule keeps backend state across
        // tests and earlier starts may already have pinged.
        String path = "/mediametrie/" + RuntimeEnvironment.getApplication().getPackageName();
        int before = BACKEND.state().pingCount(path);
        start(AppActivity.class, null);
        assertEquals(before + 1, BACKEND.state().pingCount(path));
    }

    /** Picks a version in the V2 screen's version picker and lets the fades run. */
    private static void chooseVersion(KSKioskTitleV2Fragment screen, String name) throws InterruptedException {
        // The version button opens an AlertDialog list. Items are read as CharSequence, and each
        // one whose text equals the name is clicked, with position and id both set to i.
        screen.versionButton.performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < picker.getListView().getCount(); i++) {
            if (name.contentEquals((CharSequence) picker.getListView().getItemAtPosition(i))) picker.getListView().performItemClick(null, i, i);
        }
        AppStart.settle(1000);
    }

    @Test
    @Config(application = TestApplication.class)
    public void titleV2ShowsOnlyWhatAppliesAndKeepsVersionButtonAndIssuesAcrossVersions() throws Exception {
        TestActivity activity = start(TestActivity.class, null);
        // A second version of the Ledger, fetched just now, with two issues.
        Realm realm = Utils.getRealmInstance();
        realm.beginTransaction();
        KCVersion french = KCRealm.createWithObjectId(realm, KCVersion.class);
        french.setMid("V-LEDGER-FR");
        french.setName("French");
        // The parent is the stored T-LEDGER title, so the start must already have stored it, or
        // findFirst gives null.
        french.setParentTitle(realm.where(KCTitle.class).equalTo("mid", "T-LEDGER").findFirst());
        french.setInCatalog(true);
        // The user info is raw JSON whose lastFetchDate is epoch milliseconds from
        // System.currentTimeMillis().
        french.setRawUserInfo("{\"lastFetchDate\":" + System.currentTimeMillis() + "}");
        for (String mid : List.of("I-LEDGER-FR-1", "I-LEDGER-FR-2")) {
            KCIssue issue = KCRealm.createWithObjectId(realm, KCIssue.class);
            issue.setMid(mid);
            issue.setParentVersion(french);
            issue.setDate(new Date());
            issue.setInCatalog(true);
        }
        // Committed before the taps, so the pager's screens load with the new version present.
        realm.commitTransaction();
        tapTitle(activity, "T-LEDGER");
        tapTitle(activity, "T-LEDGER");

        KSKioskTitleV2Fragment ledger = null;
        KSKioskTitleV2Fragment coast = null;
        // Every page is cast to KSKioskTitleV2Fragment, and any other type fails. The page whose
        // selected issue belongs to T-LEDGER becomes ledger, and the other page becomes coast.
        for (Fragment page : ((KSTitlePagerFragment) current(activity)).getChildFragmentManager().getFragments()) {
            KSKioskTitleV2Fragment screen = (KSKioskTitleV2Fragment) page;
            if ("T-LEDGER".equals(screen.selectedIssue.getParentVersion().getParentTitle().getMid())) ledger = screen;
            else coast = screen;
        }
        // First show: the newest Ledger issue has no preview, summary or add-ins; the Coast has one version.
        assertEquals("I-LEDGER-0304", ledger.selectedIssue.getMid());
        // The Ledger now has two versions, so its button shows. The Coast's button is checked
        // hidden in the loop below.
        assertEquals(View.VISIBLE, ledger.versionButton.getVisibility());
        for (View view : List.of(ledger.previewButton, ledger.summaryButton, ledger.addinsTitleText, ledger.addinsRecycler, coast.versionButton)) {
            assertEquals(View.GONE, view.getVisibility());
        }

        chooseVersion(ledger, "French");
        // Switching versions moves the selected issue into the chosen version.
        assertEquals("V-LEDGER-FR", ledger.selectedIssue.getParentVersion().getMid());
        assertEquals(View.VISIBLE, ledger.versionButton.getVisibility());
        assertEquals(View.VISIBLE, ledger.otherIssuesRecycler.getVisibility());

        chooseVersion(ledger, "Morning Ledger");
        // Switching back selects the original version's newest issue again.
        assertEquals("I-LEDGER-0304", ledger.selectedIssue.getMid());
        assertEquals(View.VISIBLE, ledger.versionButton.getVisibility());
        assertEquals(View.VISIBLE, ledger.otherIssuesRecycler.getVisibility());

        // Back to the grid while the activity lives: the screens' onDestroyView loads through Glide, which refuses a destroyed activity.
        activity.onBackPressed();
        AppStart.settle(2000);
    }

    /** Types the subscriber number into the login screen and submits it. */
    private static void login(KSRootActivity activity, String subscriberNumber) throws InterruptedException {
        // Laid out by hand at 720 by 1280 pixels, the shared qualifiers' screen, so the form's
        // views are measured before the text is set and the submit button is clicked.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        ((EditText) root.findViewById(R.id.login_mail_email_edit_text)).setText(subscriberNumber);
        root.findViewById(R.id.login_mail_submit_button).performClick();
        // Up to 10 s for the login request to answer and its result to be stored.
        AppStart.settle(10000);
    }

    @Test
    @Config(application = TestApplication.class)
    public void freeIssueIsOwnedWithoutLoginAndSubscriberNumberLogsIn() throws Exception {
        TestActivity activity = start(TestActivity.class, null);
        // Opening the Ledger fetches its issues.
        tapTitle(activity, "T-LEDGER");
        tapTitle(activity, "T-LEDGER");
        // Read after the two taps have fetched the Ledger's issues. No member is signed in at this
        // point.
        KCIssue free = Utils.getRealmInstance().where(KCIssue.class).equalTo("mid", "I-LEDGER-0304").findFirst();
        assertEquals(KCIssue.Status.OWNED, KCIssue.getStatus(free));

        com.evdarix.mlks.utils.Utils.displayAccountModule(activity, true);
        AppStart.settle(2000);
        login(activity, "SN-9999");
        // SN-9999 is refused, so no main authenticated member exists afterwards.
        assertNull(KCMember.getMainAuthenticatedMember());
        login(activity, "SN-1001");
        KCMember member = KCMember.getMainAuthenticatedMember();
        // The null check turns a missing member into a failed assertEquals instead of a
        // NullPointerException.
        assertEquals("M-1001", member == null ? null : member.getMid());
    }
}
