/*
 * Runs the app's own operations and stats observer against a backend rule shared by the class,
 * reusing the kiosk context and await helpers from the issue-release test. Helpers seed an issue
 * with one downloadable release straight into Realm, then look the release up again by object id,
 * so each check reads current state. The download test collects one result code per ended download
 * from context-level callbacks. The stats tests count hits per event and device id, check that
 * stamps are in UTC, and run the observer's timer on an RxJava TestScheduler to confirm nothing is
 * sent after the activity is destroyed. A fetch of an unknown issue must report failure and store
 * nothing.
 */
package com.evdarix.lib.mlkc.operations.standard;

import static com.evdarix.lib.mlkc.operations.standard.KCIssueReleaseOperationsTest.await;
import static com.evdarix.lib.mlkc.operations.standard.KCIssueReleaseOperationsTest.kioskContext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.app.AppActivity;
import com.evdarix.app.AppStart;
import com.evdarix.backend.BackendRule;
import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.mlks.core.events.observers.KSStatsObserver;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The backend stand-in's rules as the app's own operations meet them: tickets only for issues a right
 * covers, hits counted from the app's stats observer, and an unknown issue refused.
 */
@RunWith(RobolectricTestRunner.class)
public class KCBackendJobsTest {

    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    /**
     * Creates, in one transaction, an issue with the given mid and one DOWNLOADABLE release whose
     * parent is that issue. It returns the release's object id so callers can find the release
     * again on later reads.
     */
    private static String release(String issueMid) {
        Realm realm = Utils.getRealmInstance();
        realm.beginTransaction();
        KCIssue issue = KCRealm.createWithObjectId(realm, KCIssue.class);
        issue.setMid(issueMid);
        // Taken for owned on the device: the server has the last word
        issue.setHasRight(true);
        // computeStatus runs after hasRight is set, so the issue's derived status takes the right
        // into account before the release is attached.
        KCIssue.computeStatus(issue);
        KCIssueRelease release = KCRealm.createWithObjectId(realm, KCIssueRelease.class);
        release.setParentIssue(issue);
        KCIssueRelease.setStatus(release, KCIssueRelease.Status.DOWNLOADABLE);
        realm.commitTransaction();
        // Only the id leaves the helper; later reads go through releaseOf.
        return release.getObjectId();
    }

    private static KCIssueRelease releaseOf(String objectId) {
        // A new lookup on every call, so each await check reads the release's current row instead
        // of an object held from an earlier read.
        return KCRealm.findFirst(Utils.getRealmInstance(), KCIssueRelease.class, objectId);
    }

    /** Collects the result codes of failed downloads (0 for a download that finished). */
    private static final class Downloads implements KCDownloadIssueReleaseOperation.ContextListener {
        /**
         * Result codes in the order the download callbacks arrive. A 0 marks a finished download;
         * any other value is the failing operation's error code.
         */
        final List<Integer> results = new ArrayList<>();

        @Override public void contextWillStartDownloadingIssueRelease(@NonNull KCDownloadIssueReleaseOperation op, @Nullable KCIssue i, @Nullable KCIssueRelease r, @NonNull RequestContext c) { }
        @Override public void contextDidPauseDownloadingIssueRelease(@NonNull KCDownloadIssueReleaseOperation op, @Nullable KCIssue i, @Nullable KCIssueRelease r, @NonNull RequestContext c) { }
        @Override public void contextDidProgressDownloadingIssueRelease(@NonNull KCDownloadIssueReleaseOperation op, @Nullable KCIssue i, @Nullable KCIssueRelease r, long done, long total, @NonNull RequestContext c) { }

        @Override
        public void contextDidFailToDownloadIssueRelease(@NonNull KCDownloadIssueReleaseOperation op, @Nullable KCIssue i, @Nullable KCIssueRelease r, @NonNull RequestContext c) {
            // A failure adds the operation's result error code.
            results.add(op.getResultError().code);
        }

        @Override
        public void contextDidFinishDownloadingIssueRelease(@NonNull KCDownloadIssueReleaseOperation op, @Nullable KCIssue i, @Nullable KCIssueRelease r, @NonNull RequestContext c) {
            results.add(0);
        }
    }

    @Test
    public void ticketOnlyForAnIssueTheMembersRightCovers() throws Exception {
        KCContext context = kioskContext();
        Downloads downloads = new Downloads();
        context.addListener(downloads);
        // Alice (M-1001) is logged in; her right covers the Ledger of 1-2 March
        Realm realm = Utils.getRealmInstance();
        realm.beginTransaction();
        // The member is stored as the main, authenticated member before any download starts.
        KCMember member = KCRealm.createWithObjectId(realm, KCMember.class);
        member.setMid("M-1001");
        member.setIsMainMember(true);
        member.setIsAuthenticated(true);
        realm.commitTransaction();

        // A release whose issue is not covered by the logged-in member's right; the backend must
        // refuse its ticket.
        String refused = release("I-LEDGER-0303");
        KCIssueRelease.download(context, releaseOf(refused), RequestContext.none());
        await("the ticket to be refused", () -> !downloads.results.isEmpty());
        // Only the refusal is recorded so far, with the code the backend returns for it.
        assertEquals(List.of(-42301), downloads.results);
        await("the release to be paused", () -> KCIssueRelease.getStatus(releaseOf(refused)) == KCIssueRelease.Status.PAUSED);
        // After a refused ticket the release ends up PAUSED with no temporary download path set.
        assertNull(releaseOf(refused).getTemporaryDownloadPath());

        String owned = release("I-LEDGER-0301");
        KCIssueRelease.download(context, releaseOf(owned), RequestContext.none());
        // The covered issue's release goes through to AVAILABLE, and its finish appends 0 after
        // the earlier refusal.
        await("the owned release to be installed", () -> KCIssueRelease.getStatus(releaseOf(owned)) == KCIssueRelease.Status.AVAILABLE);
        assertEquals(List.of(-42301, 0), downloads.results);
    }

    @Test
    public void appStatsObserverSendsItsHitsWhenTheAppStops() throws Exception {
        // Called only to set up the kiosk context; the context it returns is not needed here.
        kioskContext();
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        // Lets the app's startup settle, within the limit shown, before hits are counted.
        AppStart.settle(15000);
        // This app's hits: an earlier test's app that was never stopped sends its own when its
        // observer's five-minute timer fires.
        String device = app.get().getKCContext().getSettings().getDeviceId(app.get().getKCContext());
        // While the app is still running, no APP_START hit for this device may have reached the
        // backend.
        assertEquals(0, BACKEND.state().hitCount("APP_START", device));

        // Pausing and stopping the activity is what makes the observer send its hits.
        app.pause().stop();
        // Exactly one hit, so the start is reported once per stop.
        await("the hit to be counted", () -> BACKEND.state().hitCount("APP_START", device) == 1);
    }

    @Test
    public void appStatsAreStampedInUtc() throws Exception {
        // The default zone is saved and restored in finally, because TimeZone.setDefault changes
        // it for the whole JVM and so for later tests.
        TimeZone zone = TimeZone.getDefault();
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        try {
            // A default zone five hours ahead of UTC, so a stamp written in local time would fail
            // the check below.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
            KSStatsObserver observer = new KSStatsObserver(app.get());
            observer.addStat("T", null, null, null);
            // Reads the stamp as UTC with minute precision and a literal Z.
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.ENGLISH);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            long stamped = utc.parse((String) observer.statsEntries.get(0).get("time")).getTime();
            // The stamp must be within 120000 ms of now. A local-time stamp read as UTC would be 5
            // h = 18000000 ms in the future and fail; the minute precision stays well inside the
            // margin.
            assertTrue(new Date(stamped).toString(), Math.abs(System.currentTimeMillis() - stamped) < 120_000);
        } finally {
            TimeZone.setDefault(zone);
            // Tears the activity down even when an assertion failed.
            app.pause().stop().destroy();
        }
    }

    @Test
    public void appStatsTimerEndsWithTheApp() throws Exception {
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        KSStatsObserver observer = new KSStatsObserver(app.get());
        // Joined to the app's events as the root activity joins its own, its timer on the test's clock
        TestScheduler clock = new TestScheduler();
        // While this handler is set, every request for RxJava's computation scheduler gets the
        // test clock, so a timer created during subscribe fires only when that clock is advanced.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        try {
            app.get().getKSEvents().subscribe(observer);
        } finally {
            // Reset in finally, so later code gets the real computation scheduler again.
            RxJavaPlugins.setComputationSchedulerHandler(null);
        }
        observer.addStat("T", null, null, null);
        // A stat is queued, then the activity is destroyed before any test-clock time passes.
        app.pause().stop().destroy();

        // Five minutes on, nothing more is sent
        Set<KCSendAnalyticsStatsOperation> sends = new HashSet<>(KCBaseOperation.getPendingOperations(KCSendAnalyticsStatsOperation.class));
        // Advancing five minutes fires any task still scheduled on the test clock within that
        // span.
        clock.advanceTimeBy(5, TimeUnit.MINUTES);
        Set<KCSendAnalyticsStatsOperation> later = new HashSet<>(KCBaseOperation.getPendingOperations(KCSendAnalyticsStatsOperation.class));
        later.removeAll(sends);
        // No new send appeared, so the observer's timer did not send after the app ended.
        assertTrue(later.isEmpty());
    }

    @Test
    public void unknownIssueFailsItsFetch() throws Exception {
        KCContext context = kioskContext();
        List<String> failed = new ArrayList<>();
        context.addListener(new KCGetIssueOperation.Listener() {
            @Override public void onStartGetIssue(@NonNull String issueMid) { }
            @Override public void onSuccessGetIssue(@NonNull String issueMid) { }
            @Override public void onFailureGetIssue(@NonNull String issueMid) { failed.add(issueMid); }
        });

        // An issue mid the backend does not know.
        KCGetIssueOperation get = new KCGetIssueOperation(context, "I-LEDGER-9999");
        context.enqueueOperation(get);
        await("the fetch to fail", () -> !failed.isEmpty());
        // Exactly one failure, for that mid.
        assertEquals(List.of("I-LEDGER-9999"), failed);
        // The failed fetch must leave no issue row with that mid.
        assertTrue(Utils.getRealmInstance().where(KCIssue.class).equalTo("mid", "I-LEDGER-9999").findAll().isEmpty());
    }
}
