/*
 * Robolectric tests of the kiosk title screens and the issue detail screen in AppActivity. setUp
 * reports external storage as mounted, starts and settles the activity, then in one Realm
 * transaction deletes six stored model types, writes a fresh two-title catalog and computes each
 * issue's status before committing; a subscription term is imported afterwards. show() pushes a
 * fragment, runs the main looper in 10 ms steps and lays the decor view out at 720 by 1280 so rows
 * are bound. await() polls a condition while advancing the looper, for work that completes off the
 * main thread. The tests check date order, labels, action texts, version switching, offers,
 * preview buttons and the tracker states during a download.
 */
package com.evdarix.mlks.module.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.evdarix.app.AppActivity;
import com.evdarix.app.AppStart;
import com.evdarix.backend.BackendRule;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCProduct;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.mlks.core.ui.issue.KSFrontIssueView;
import com.evdarix.mlks.core.ui.issue.KSIssueView;
import com.evdarix.mlks.core.utilities.issue.KSIssueTracker;
import com.evdarix.mlks.module.kiosk.issue.KSKioskIssueContentView;
import com.evdarix.mlks.module.kiosk.issue.KSKioskIssueFragment;
import com.evdarix.mlks.module.kiosk.issue.details.KSKioskIssuePreviewAndSummaryView;
import com.evdarix.mlks.module.kiosk.title.KSKioskTitleFragment;
import com.evdarix.mlks.module.kiosk.title.KSKioskTitleV2Fragment;
import com.evdarix.mlks.module.kiosk.title.adapters.HorizontalIssueAdapter;
import com.evdarix.mlks.module.kiosk.title.pojo.LabelData;
import com.evdarix.mlks.module.kiosk.title.views.CoverTitleView;
import com.evdarix.mlks.repository.IssuesDataSource;
import com.evdarix.mlks.repository.IssuesRepository;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.Sort;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The title screens (classic and V2) and the issue detail screen in the app's AppActivity, with a
 * catalog of the backend stand-in stored in Realm: two titles with a version each; the Ledger holds a
 * free issue, one owned by a right and one purchasable (with a preview and a subscription term).
 * The download runs against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.QUALIFIERS)
public class TitleAndIssueScreensTest {

    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    /**
     * Replaced in setUp before each test.
     */
    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        // getExternalFilesDirs can contain null entries. Each non-null directory is reported
        // mounted before the activity starts, so the app sees usable external storage.
        for (File dir : ContextCompat.getExternalFilesDirs(RuntimeEnvironment.getApplication(), null)) {
            if (dir != null) ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
        }
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        AppStart.settle(15000);

        Realm realm = Utils.getRealmInstance();
        realm.beginTransaction();
        // Deletes whatever the app stored for these six types during startup, so only the catalog
        // written below exists.
        for (Class<? extends RealmObject> stored : Arrays.asList(KCTitle.class, KCVersion.class, KCIssue.class,
                KCIssueRelease.class, KCProduct.class, KCTerm.class)) {
            realm.where(stored).findAll().deleteAllFromRealm();
        }
        KCVersion ledger = version(realm, "T-LEDGER", "Morning Ledger", "V-LEDGER-EN");
        KCVersion garden = version(realm, "T-GARDEN", "Garden Monthly", "V-GARDEN-EN");
        // The product identifier matches the purchasable issue, and its localized price is the
        // text the screens put after Buy.
        KCProduct product = KCRealm.createWithObjectId(realm, KCProduct.class);
        product.setProductIdentifier("kiosk.issue.ledger.0303");
        product.setLocalizedPrice("€1.50");
        product.setRawStatus(KCProduct.Status.VALID.toInt());
        // Days 2, 3 and 4 make the order newest first free, purchasable, owned.
        KCIssue owned = issue(realm, ledger, "I-LEDGER-0302", 2);
        owned.setHasRight(true);
        owned.setNumberOfArticles(2);
        KCIssue purchasable = issue(realm, ledger, "I-LEDGER-0303", 3);
        purchasable.setProductIdentifier("kiosk.issue.ledger.0303");
        purchasable.setNumberOfArticles(3);
        KCIssue free = issue(realm, ledger, "I-LEDGER-0304", 4);
        free.setIsFree(true);
        free.setHasRight(true);
        // Shares day 3 with its parent. Being out of the catalog, it leaves three listed Ledger
        // issues, which is the count the title tests wait for.
        KCIssue preview = issue(realm, ledger, "P-LEDGER-0303", 3);
        preview.setIsPreview(true);
        preview.setInCatalog(false);
        preview.setPreviewParentIssue(purchasable);
        issue(realm, garden, "I-GARDEN-2024-03", 1);
        // Status is computed for every issue only after all flags are set, still inside the
        // transaction.
        for (KCIssue issue : realm.where(KCIssue.class).findAll()) {
            KCIssue.computeStatus(issue);
        }
        realm.commitTransaction();

        // Imported after the commit through importSerializableList from a plain map. rawScopeTitle
        // is a JSON array holding the Ledger's title mid, and the detail test expects this term's
        // name under Offers.
        Map<String, Object> term = new HashMap<>();
        term.put("objectId", "term-ledger");
        term.put("mid", "TERM-LEDGER-MONTH");
        term.put("name", "Morning Ledger, one month");
        term.put("kind", "subscription");
        term.put("isAvailable", true);
        term.put("rawStatus", KCTerm.Status.PURCHASABLE.toInt());
        term.put("productIdentifier", "kiosk.term.ledger.month");
        term.put("rawScopeTitle", "[\"T-LEDGER\"]");
        KCRealm.importSerializableList(activity.getKCContext(), realm, KCTerm.class, Arrays.<Map<String, Object>>asList(term));
    }

    /**
     * Creates an in-catalog title and its main version with the same name, and returns the
     * version.
     */
    private static KCVersion version(Realm realm, String titleMid, String name, String versionMid) {
        KCTitle title = KCRealm.createWithObjectId(realm, KCTitle.class);
        title.setMid(titleMid);
        title.setName(name);
        title.setInCatalog(true);
        KCVersion version = KCRealm.createWithObjectId(realm, KCVersion.class);
        version.setMid(versionMid);
        version.setName(name);
        version.setParentTitle(title);
        version.setIsMainVersion(true);
        version.setInCatalog(true);
        // Fetched just now: the screens show what is stored and fetch nothing
        version.setRawUserInfo("{\"lastFetchDate\":" + System.currentTimeMillis() + "}");
        return version;
    }

    /**
     * clear() zeroes all other fields, so the date is exactly noon UTC on that March 2024 day, for
     * example day 4 gives the text March 04, 2024. One release is created pointing back to the
     * issue, and no right, price or free flag is set.
     */
    private static KCIssue issue(Realm realm, KCVersion version, String mid, int day) {
        KCIssue issue = KCRealm.createWithObjectId(realm, KCIssue.class);
        issue.setMid(mid);
        issue.setParentVersion(version);
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        date.clear();
        date.set(2024, Calendar.MARCH, day, 12, 0);
        issue.setDate(date.getTime());
        issue.setInCatalog(true);
        KCIssueRelease release = KCRealm.createWithObjectId(realm, KCIssueRelease.class);
        release.setParentIssue(issue);
        return issue;
    }

    /**
     * findFirst returns null if no issue has that mid.
     */
    private static KCIssue issue(String mid) {
        return Utils.getRealmInstance().where(KCIssue.class).equalTo("mid", mid).findFirst();
    }

    private static KCTitle title(String mid) {
        return Utils.getRealmInstance().where(KCTitle.class).equalTo("mid", mid).findFirst();
    }

    /** Runs the main looper with the clock moving, so the operations' delayed posts run. */
    private static void idle() {
        // 20 steps of 10 ms move the looper clock 200 ms in all, running each task that falls due.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void issuesAskedTwiceWhileTheVersionIsFetchedReachBothAskers() throws Exception {
        KCVersion ledger = Utils.getRealmInstance().where(KCVersion.class).equalTo("mid", "V-LEDGER-EN").findFirst();
        // Starts the fetch, then busy-waits up to 10 s of real time for the FETCHING state, so
        // both getIssues calls below are made while the fetch runs.
        KCVersion.fetchIssues(activity.getKCContext(), ledger);
        long end = System.currentTimeMillis() + 10000;
        while (KCVersion.getFetchingstate(activity.getKCContext(), ledger) != KCVersion.FetchingState.FETCHING) {
            assertTrue("the fetch to start", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }

        // Two screens ask for the version's issues while its fetch runs: both join it
        IssuesRepository repository = new IssuesRepository(activity.getAppConfiguration(), activity.getKCContext());
        IssuesDataSource.IssuesParams params = new IssuesDataSource.IssuesParams(ledger.getObjectId(), true, null, "date", Sort.DESCENDING);
        List<Integer> answers = new ArrayList<>();
        // Both subscriptions record the size of the list they receive. Equal sizes show both
        // callers got the same answer.
        repository.getIssues(params).subscribe(issues -> answers.add(issues.size()));
        repository.getIssues(params).subscribe(issues -> answers.add(issues.size()));
        await("both answers", () -> answers.size() == 2);
        assertEquals(answers.get(0), answers.get(1));
    }

    /**
     * The condition is checked before any idling, so one that already holds returns at once. Each
     * round advances the looper 20 ms and sleeps 20 ms of real time so background threads can
     * finish and post back. The deadline is 30 s of real time.
     */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * The generic type lets callers keep the concrete fragment type.
     */
    private <T extends Fragment> T show(T fragment) {
        activity.pushFragmentToBackStack(fragment);
        idle();
        layout();
        return fragment;
    }

    private void layout() {
        View root = activity.getWindow().getDecorView();
        // Lays out the whole window at a fixed 720 by 1280 so lists bind their rows. The idle
        // afterwards runs work posted during layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        idle();
    }

    /**
     * Pre-order depth-first walk: a parent is added before its children. Results go into the list
     * passed in, and that same list is returned.
     */
    private static <T extends View> List<T> find(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) find(((ViewGroup) root).getChildAt(i), type, found);
        }
        return found;
    }

    @Test
    public void classicTitleShowsItsIssuesWithLabelsAndActions() throws Exception {
        KSKioskTitleFragment fragment = show(KSKioskTitleFragment.newInstance(title("T-LEDGER")));
        // Waits for the three in-catalog issues, then lays out again because they may arrive after
        // show() has already laid the screen out.
        await("the issues", () -> fragment.issues != null && fragment.issues.size() == 3);
        layout();

        // Newest first: the free issue is the front cell
        List<KSFrontIssueView> front = find(fragment.requireView(), KSFrontIssueView.class, new ArrayList<>());
        assertEquals(1, front.size());
        assertEquals("I-LEDGER-0304", front.get(0).getIssue().getMid());
        assertEquals("Morning Ledger", front.get(0).titleTextView.getText().toString());
        assertEquals("March 04, 2024", front.get(0).issueTextView.getText().toString());
        assertEquals("Download", front.get(0).actionButton.getText().toString());
        assertEquals(View.VISIBLE, front.get(0).actionButton.getVisibility());

        // The cells are gathered in tree order, but Map.equals compares only contents, so the
        // check below does not depend on their order.
        Map<String, String> cells = new LinkedHashMap<>();
        for (KSIssueView cell : find(fragment.requireView(), KSIssueView.class, new ArrayList<>())) {
            cells.put(cell.getIssue().getMid(), cell.textView.getText() + " / " + cell.actionView.getText());
        }
        Map<String, String> expected = new LinkedHashMap<>();
        // The action text is Buy followed by the product's localized price.
        expected.put("I-LEDGER-0303", "March 03, 2024 / Buy €1.50");
        expected.put("I-LEDGER-0302", "March 02, 2024 / Download");
        assertEquals(expected, cells);
    }

    @Test
    public void titleV2ShowsSelectedIssueOthersLabelsAndActions() throws Exception {
        // The Ledger in French too, a second version with one issue
        Realm realm = Utils.getRealmInstance();
        realm.beginTransaction();
        // A second, non-main version for the Ledger, which gives the version picker two entries.
        // Its single issue falls on day 5.
        KCVersion french = KCRealm.createWithObjectId(realm, KCVersion.class);
        french.setMid("V-LEDGER-FR");
        french.setName("Le Ledger du matin");
        french.setParentTitle(title("T-LEDGER"));
        french.setInCatalog(true);
        french.setRawUserInfo("{\"lastFetchDate\":" + System.currentTimeMillis() + "}");
        KCIssue.computeStatus(issue(realm, french, "I-LEDGER-FR-0305", 5));
        realm.commitTransaction();

        KSKioskTitleV2Fragment fragment = show(KSKioskTitleV2Fragment.newInstance(title("T-LEDGER")));
        // The title opens on the main version. The newest issue, the free one, is selected and the
        // other two go in the adapter.
        await("the selected issue", () -> fragment.selectedIssue != null && fragment.otherIssuesAdapter.getItemCount() == 2);
        layout();

        assertEquals("I-LEDGER-0304", fragment.selectedIssue.getMid());
        assertEquals("Download", fragment.mainActionButton.getText().toString());
        assertEquals(CoverTitleView.STATE_ACTION, fragment.coverTitleView.getState());
        assertEquals(Arrays.asList("I-LEDGER-0303", "I-LEDGER-0302"),
                Arrays.asList(fragment.otherIssuesAdapter.getItem(0).getMid(), fragment.otherIssuesAdapter.getItem(1).getMid()));

        // Labels: free, price, available (a badge without text)
        List<String> labels = new ArrayList<>();
        for (String mid : new String[] {"I-LEDGER-0304", "I-LEDGER-0303", "I-LEDGER-0302"}) {
            LabelData label = fragment.presenter.observeLabelData(issue(mid).getObjectId()).blockingFirst();
            // Each label becomes its kind followed by its text, or else its text resource, or else
            // nothing, then trimmed. For 0302, kind 3 with no text gives "3".
            labels.add((label.getKind() + " " + (label.getText() != null ? label.getText() : label.getTextRes() != 0 ? activity.getString(label.getTextRes()) : "")).trim());
        }
        assertEquals(Arrays.asList("2 Free", "1 €1.50", "3"), labels);

        // Choosing the purchasable issue among the others: buy
        List<HorizontalIssueAdapter.ViewHolder> holders = new ArrayList<>();
        // Only laid-out children have view holders. Index 0 is the first other issue, 0303.
        for (int i = 0; i < fragment.otherIssuesRecycler.getChildCount(); i++) {
            holders.add((HorizontalIssueAdapter.ViewHolder) fragment.otherIssuesRecycler.getChildViewHolder(fragment.otherIssuesRecycler.getChildAt(i)));
        }
        assertEquals(2, holders.size());
        holders.get(0).image.performClick();
        idle();
        assertEquals("I-LEDGER-0303", fragment.selectedIssue.getMid());
        assertEquals("Buy €1.50", fragment.mainActionButton.getText().toString());
        assertEquals(View.VISIBLE, fragment.previewButton.getVisibility());

        // The version button is still there, and switches to the French issues
        assertEquals(View.VISIBLE, fragment.versionButton.getVisibility());
        fragment.versionButton.performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 with id 1 selects the picker's second entry.
        picker.getListView().performItemClick(null, 1, 1);
        // Switching versions loads issues asynchronously, so the test waits for the French issue
        // to be selected.
        await("the French issue", () -> fragment.selectedIssue != null && "I-LEDGER-FR-0305".equals(fragment.selectedIssue.getMid()));
        assertEquals("Le Ledger du matin", fragment.versionText.getText().toString());
    }

    @Test
    public void issueDetailShowsTermsAndPreviewAndSummaryButtons() {
        KSKioskIssueFragment purchasable = show(KSKioskIssueFragment.newInstance(issue("I-LEDGER-0303")));
        KSKioskIssueContentView content = purchasable.contentView;
        assertNotNull(content);
        assertEquals("Buy €1.50", content.actionButton.getText().toString());
        assertNotNull(content.termsDetailView);
        List<String> texts = new ArrayList<>();
        // Collects the text of every TextView under the terms view, wherever it sits.
        for (TextView text : find(content.termsDetailView, TextView.class, new ArrayList<>())) texts.add(text.getText().toString());
        assertTrue(texts.toString(), texts.contains("Offers") && texts.contains("Morning Ledger, one month"));
        KSKioskIssuePreviewAndSummaryView buttons = find(content, KSKioskIssuePreviewAndSummaryView.class, new ArrayList<>()).get(0);
        assertEquals(View.VISIBLE, buttons.summaryButton.getVisibility());
        assertEquals(View.VISIBLE, buttons.previewButton.getVisibility());
        // The preview offered is the one linked through previewParentIssue in setUp.
        assertEquals("P-LEDGER-0303", buttons.previewIssue.getMid());

        // Owned: read/download, no offers, no preview
        KSKioskIssueFragment owned = show(KSKioskIssueFragment.newInstance(issue("I-LEDGER-0302")));
        assertEquals("Download", owned.contentView.actionButton.getText().toString());
        // For the owned issue the terms view and the preview button are null, not merely hidden.
        assertNull(owned.contentView.termsDetailView);
        KSKioskIssuePreviewAndSummaryView ownedButtons = find(owned.contentView, KSKioskIssuePreviewAndSummaryView.class, new ArrayList<>()).get(0);
        assertEquals(View.VISIBLE, ownedButtons.summaryButton.getVisibility());
        assertNull(ownedButtons.previewButton);
    }

    @Test
    public void downloadMovesTrackerStateAndCoverProgress() throws Exception {
        KSKioskTitleV2Fragment fragment = show(KSKioskTitleV2Fragment.newInstance(title("T-LEDGER")));
        // Waits until the free issue is selected and its button reads Download before listening or
        // clicking.
        await("the selected issue", () -> fragment.selectedIssue != null && "Download".contentEquals(fragment.mainActionButton.getText()));
        KCIssue free = fragment.selectedIssue;
        KSIssueTracker tracker = KSIssueTracker.getInstance(activity.getKCContext());
        final List<String> states = new ArrayList<>();
        final List<Integer> coverProgress = new ArrayList<>();
        // Added after the screen's listeners: it sees the cover as the screen left it
        tracker.addListener(free, new KSIssueTracker.StatusListener() {
            @Override
            public void issueTrackerDidChangeStatus(@NonNull KCIssue issue, @NonNull KSIssueTracker.State state) {
                // A state is recorded only if it differs from the last one, so DOWNLOADING,
                // DOWNLOADING, READABLE is stored as [DOWNLOADING, READABLE].
                if (states.isEmpty() || !states.get(states.size() - 1).equals(state.name())) states.add(state.name());
            }
        });
        tracker.addListener(free, new KSIssueTracker.ProgressListener() {
            @Override
            public void issueTrackerDidProgress(@NonNull KCIssue issue, int progress) {
                // Each progress report also checks that the cover is in the downloading state and
                // records the cover's progress.
                assertEquals(CoverTitleView.STATE_DOWNLOADING, fragment.coverTitleView.getState());
                coverProgress.add(fragment.coverTitleView.getProgress());
            }
        });

        fragment.mainActionButton.performClick();
        // Waits up to 30 s for the tracker to reach READABLE. The idle afterwards lets the screen
        // apply its final updates before the cover and the button are checked.
        await("the issue to be readable", () -> tracker.getState(free) == KSIssueTracker.State.READABLE);
        idle();

        assertEquals("DOWNLOADING", states.get(0));
        assertEquals("READABLE", states.get(states.size() - 1));
        assertFalse(coverProgress.isEmpty());
        // The last recorded cover progress must reach 100.
        assertEquals(100, (int) coverProgress.get(coverProgress.size() - 1));
        assertEquals(CoverTitleView.STATE_READABLE, fragment.coverTitleView.getState());
        assertEquals("Read", fragment.mainActionButton.getText().toString());
    }
}
