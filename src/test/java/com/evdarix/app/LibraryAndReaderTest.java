/*
 * Drives the started app through downloading an issue, then deleting it from the library, sharing
 * an article from the reader, and reopening the reader. Before each test, start() restarts the
 * RxJava schedulers, mounts external storage, closes any reader left open in the process and
 * launches AppActivity. Every controller that start() and reader() build goes into started, and
 * destroy() tears all of them down. download() signs in, opens the title's deep link and waits
 * until the issue's release is AVAILABLE. The tests then request the content again, which starts
 * PdfReaderActivity, and reader() picks that activity up; await() is the polling loop they all
 * share.
 */
package com.evdarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evdarix.backend.BackendRule;
import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;
import com.evdarix.lib.pdfreader.ui.PdfReaderView;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.module.kiosk.issue.details.KSKioskIssueSummaryFragment;
import com.evdarix.mlks.module.library.KSLibraryPageFragment;
import com.evdarix.mlks.utils.DeepLinkingUtils;
import com.evdarix.mlks.utils.KSActionsUtils;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Issues downloaded from the started app, then deleted from the library, shared from the reader
 * and read again: the library's delete, the reader's share action and the reused reader's start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.QUALIFIERS)
public class LibraryAndReaderTest {

    /**
     * A class rule, so the backend is set up once for all three tests, before the first start().
     */
    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    /**
     * Every controller launched in a test: the app's is always at index 0, and reader() appends
     * one for each reader it builds.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    private AppActivity activity;

    @Before
    public void start() throws Exception {
        // Apps of earlier tests in this JVM are never destroyed: their refresh and download work ends here.
        Schedulers.shutdown();
        // Without start() after shutdown(), the schedulers would not run this test's own refresh
        // and download work.
        Schedulers.start();
        // Each external files directory is marked mounted so downloads have storage to write to;
        // null entries are skipped because the state is set per directory.
        for (File dir : ContextCompat.getExternalFilesDirs(RuntimeEnvironment.getApplication(), null)) {
            if (dir != null) ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
        }
        // The reader is one per process: one an earlier test left open would block this test's.
        if (PdfReader.getCurrentReader() != null) PdfReader.getCurrentReader().close();
        started.add(AppStart.launch(15000));
        // The app's controller is the first entry, so activity is the launched AppActivity for
        // every helper below.
        activity = (AppActivity) started.get(0).get();
    }

    @After
    public void destroy() {
        // Tears down in lifecycle order (pause, stop, destroy); readers share the list, so any
        // reader still open is destroyed too.
        for (ActivityController<?> controller : started) controller.pause().stop().destroy();
    }

    /**
     * Re-checks the condition before idling, so a condition that is already true costs nothing.
     * Each round advances the main looper by 20 ms of shadow time and sleeps 20 ms of real time so
     * background threads can progress. The deadline is wall-clock, which allows roughly 1500
     * rounds in 30000 ms.
     */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private void open(String deepLink) throws Exception {
        // Fails the test if the link is not recognised; callers pass only the part after the
        // scheme, such as "library/editions".
        assertTrue(DeepLinkingUtils.parseDeeplink(activity, "evdarix-com.evdarix.app://" + deepLink));
        AppStart.settle(5000);
        View root = activity.getWindow().getDecorView();
        // The window is measured and laid out at exactly 720 by 1280 so the lists lay out their
        // rows, which getChildAt(0) in the tests depends on.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    private static KCIssue issue(String mid) {
        // Returns null while the issue is not yet stored, and the wait in download() relies on
        // that.
        return Utils.getRealmInstance().where(KCIssue.class).equalTo("mid", mid).findFirst();
    }

    private static KCIssueRelease release(String mid) {
        // Throws if the issue is missing or has no release, so call it only after the issue is
        // stored.
        return KCIssue.getReleases(issue(mid)).get(0);
    }

    /**
     * Alice signs in (her right covers the Ledger of 1-2 March), the title's screen fetches its
     * issues and the issue's action downloads it.
     */
    private void download(String issueMid) throws Exception {
        // Signing in first brings the right that covers the issue, which is what makes it OWNED.
        KSActionsUtils.loginMember(activity, "alice@example.test", "opensesame");
        open("catalog/title/T-LEDGER");
        // The null check comes first because getStatus needs a stored issue.
        await("the issues", () -> issue(issueMid) != null && KCIssue.getStatus(issue(issueMid)) == KCIssue.Status.OWNED);
        // The sign-in's rights may have started an automatic download: a request would pause it.
        AppStart.settle(5000);
        // Only a DOWNLOADABLE release gets a request; a download that is already running is left
        // alone.
        if (KCIssueRelease.getStatus(release(issueMid)) == KCIssueRelease.Status.DOWNLOADABLE) {
            KSActionsUtils.requestIssueContent(activity, issue(issueMid), RequestContext.none());
        }
        // The tests request content only after this wait, when a request opens the reader rather
        // than starting a download.
        await("the download", () -> KCIssueRelease.getStatus(release(issueMid)) == KCIssueRelease.Status.AVAILABLE);
    }

    /** The reader activity the app started for the last request. */
    private PdfReaderActivity reader() throws Exception {
        // Started activities queue up. A non-reader intent at the head is discarded, one per
        // round, until the reader's intent reaches the head. peek does not consume it, so
        // getNextStartedActivity below takes that same intent.
        await("the reader", () -> {
            Intent intent = shadowOf(activity).peekNextStartedActivity();
            if (intent != null && !PdfReaderActivity.class.getName().equals(intent.getComponent().getClassName())) shadowOf(activity).getNextStartedActivity();
            return intent != null && PdfReaderActivity.class.getName().equals(intent.getComponent().getClassName());
        });
        // setup() runs the reader through create, start and resume; adding the controller to
        // started lets destroy() tear it down.
        ActivityController<PdfReaderActivity> controller = Robolectric.buildActivity(PdfReaderActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        started.add(controller);
        return controller.get();
    }

    @Test
    public void libraryLongPressDeletesDownloadedIssue() throws Exception {
        download("I-LEDGER-0302");
        File content = new File(release("I-LEDGER-0302").getContentPath());
        assertTrue(content.isDirectory());
        List<KSEvent.Event> events = new ArrayList<>();
        // Subscribes before the deletion so the event it emits is recorded.
        activity.getKSEvents().subscribe(event -> events.add(event.getEvent()));

        open("library/editions");
        // The library screen is the root fragment, and its first child fragment is the editions
        // page.
        Fragment library = activity.getSupportFragmentManager().findFragmentByTag("ROOT_FRAGMENT_TAG");
        KSLibraryPageFragment page = (KSLibraryPageFragment) library.getChildFragmentManager().getFragments().get(0);
        assertEquals("I-LEDGER-0302", page.getShownIssues().get(0).getMid());
        RecyclerView list = page.requireView().findViewById(R.id.fragment_library_page_issues);
        // A long press opens a confirmation dialog; clicking its positive button confirms the
        // deletion.
        list.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal completes asynchronously, so the test waits for both the directory to disappear
        // and the release to return to DOWNLOADABLE.
        await("the removal", () -> !content.exists() && KCIssueRelease.getStatus(release("I-LEDGER-0302")) == KCIssueRelease.Status.DOWNLOADABLE);
        // Runs pending main-looper tasks so the page's shown issues reflect the removal before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(page.getShownIssues().isEmpty());
        assertFalse(issue("I-LEDGER-0302").getInLibrary());
        // The message lists the events that did arrive, in case the expected one is missing.
        assertTrue(events.toString(), events.contains(KSEvent.Event.LIBRARY_DELETE_ISSUE));
    }

    @Test
    public void readerShareActionSharesArticleLink() throws Exception {
        download("I-LEDGER-0302");
        // The release is AVAILABLE by now, so this request starts the reader.
        KSActionsUtils.requestIssueContent(activity, issue("I-LEDGER-0302"), RequestContext.none());
        PdfReaderActivity reader = reader();
        PdfReaderView view = reader.getReaderView();
        // The share button acts on the article shown; the expected link ends with the first
        // article's id.
        reader.showArticle(view.reader.getSummary().getArticles()[0], false);

        view.articlesToolbar.shareButton.performClick();

        // Sharing goes through a chooser whose EXTRA_INTENT carries the text.
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://static.publisher.example/kiosk/share/article/I-LEDGER-0302/I-LEDGER-0302-A1", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reopenedReaderStartsAtSavedPageOrSummaryArticle() throws Exception {
        download("I-LEDGER-0302");
        KSActionsUtils.requestIssueContent(activity, issue("I-LEDGER-0302"), RequestContext.none());
        PdfReaderActivity reader = reader();
        // Moves to page index 1, the second page, and then leaves the reader with back.
        reader.goToPage(reader.getReaderView().reader.getMaterial().getPage(1), false);
        reader.onBackPressed();

        // Read again: at the page left
        KSActionsUtils.requestIssueContent(activity, issue("I-LEDGER-0302"), RequestContext.none());
        reader = reader();
        // The reopened reader starts at index 1, where it was left.
        assertEquals(1, reader.getReaderView().getCurrentPageIndex());
        // Page 0 is saved this time, so the next check shows that the summary entry, not the saved
        // page, decides where the reader opens.
        reader.goToPage(reader.getReaderView().reader.getMaterial().getPage(0), false);
        reader.onBackPressed();

        // The summary's entry for page 2
        activity.pushFragmentToBackStack(KSKioskIssueSummaryFragment.newInstance("I-LEDGER-0302", null));
        AppStart.settle(5000);
        KSKioskIssueSummaryFragment summary = (KSKioskIssueSummaryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.app_main_container);
        TextView entry = (TextView) summary.articlesLayout.getChildAt(2);
        // The click opens the reader at that entry's article: page index 1, and the article id
        // confirms it is A2.
        entry.performClick();
        reader = reader();
        assertEquals(1, reader.getReaderView().getCurrentPageIndex());
        assertEquals("I-LEDGER-0302-A2", reader.getCurrentArticle().getId());
    }
}
