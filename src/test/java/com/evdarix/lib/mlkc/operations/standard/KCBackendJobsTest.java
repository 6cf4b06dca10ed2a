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
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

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

    private static String release(String issueMid) {
        Realm realm = Utils.getRealmInstance();
        realm.beginTransaction();
        KCIssue issue = KCRealm.createWithObjectId(realm, KCIssue.class);
        issue.setMid(issueMid);
        // Taken for owned on the device: the server has the last word
        issue.setHasRight(true);
        KCIssue.computeStatus(issue);
        KCIssueRelease release = KCRealm.createWithObjectId(realm, KCIssueRelease.class);
        release.setParentIssue(issue);
        KCIssueRelease.setStatus(release, KCIssueRelease.Status.DOWNLOADABLE);
        realm.commitTransaction();
        return release.getObjectId();
    }

    private static KCIssueRelease releaseOf(String objectId) {
        return KCRealm.findFirst(Utils.getRealmInstance(), KCIssueRelease.class, objectId);
    }

    /** Collects the result codes of failed downloads (0 for a download that finished). */
    private static final class Downloads implements KCDownloadIssueReleaseOperation.ContextListener {
        final List<Integer> results = new ArrayList<>();

        @Override public void contextWillStartDownloadingIssueRelease(@NonNull KCDownloadIssueReleaseOperation op, @Nullable KCIssue i, @Nullable KCIssueRelease r, @NonNull RequestContext c) { }
        @Override public void contextDidPauseDownloadingIssueRelease(@NonNull KCDownloadIssueReleaseOperation op, @Nullable KCIssue i, @Nullable KCIssueRelease r, @NonNull RequestContext c) { }
        @Override public void contextDidProgressDownloadingIssueRelease(@NonNull KCDownloadIssueReleaseOperation op, @Nullable KCIssue i, @Nullable KCIssueRelease r, long done, long total, @NonNull RequestContext c) { }

        @Override
        public void contextDidFailToDownloadIssueRelease(@NonNull KCDownloadIssueReleaseOperation op, @Nullable KCIssue i, @Nullable KCIssueRelease r, @NonNull RequestContext c) {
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
        KCMember member = KCRealm.createWithObjectId(realm, KCMember.class);
        member.setMid("M-1001");
        member.setIsMainMember(true);
        member.setIsAuthenticated(true);
        realm.commitTransaction();

        String refused = release("I-LEDGER-0303");
        KCIssueRelease.download(context, releaseOf(refused), RequestContext.none());
        await("the ticket to be refused", () -> !downloads.results.isEmpty());
        assertEquals(List.of(-42301), downloads.results);
        await("the release to be paused", () -> KCIssueRelease.getStatus(releaseOf(refused)) == KCIssueRelease.Status.PAUSED);
        assertNull(releaseOf(refused).getTemporaryDownloadPath());

        String owned = release("I-LEDGER-0301");
        KCIssueRelease.download(context, releaseOf(owned), RequestContext.none());
        await("the owned release to be installed", () -> KCIssueRelease.getStatus(releaseOf(owned)) == KCIssueRelease.Status.AVAILABLE);
        assertEquals(List.of(-42301, 0), downloads.results);
    }

    @Test
    public void appStatsObserverSendsItsHitsWhenTheAppStops() throws Exception {
        kioskContext();
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        AppStart.settle(15000);
        // Apps of earlier tests in this JVM keep their five-minute stats timer (it is never disposed)
        // and may send their own APP_START hits meanwhile: count from the stop on.
        int before = BACKEND.state().hitCount("APP_START");

        app.pause().stop();
        await("the hit to be counted", () -> BACKEND.state().hitCount("APP_START") > before);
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

        KCGetIssueOperation get = new KCGetIssueOperation(context, "I-LEDGER-9999");
        context.enqueueOperation(get);
        await("the fetch to fail", () -> !failed.isEmpty());
        assertEquals(List.of("I-LEDGER-9999"), failed);
        assertTrue(Utils.getRealmInstance().where(KCIssue.class).equalTo("mid", "I-LEDGER-9999").findAll().isEmpty());
    }
}
