/*
 * Checks that KSIssueTracker follows one issue through a download. The test stores an owned issue,
 * a second issue and a downloadable release of the first issue in Realm. It registers progress and
 * status listeners on both issues. It then drives the tracker from outside: first a progress
 * report from a KCDownloadIssueReleaseOperation bound to the release, then a status notification
 * for that release. After each step it idles the main looper and checks the tracker's state, its
 * progress and the events each listener received.
 */
package com.evdarix.mlks.core.utilities.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;

import app.kc.setup.params.StartupKCParameter;

import com.evdarix.lib.mlkc.KC;
import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.operations.standard.KCDownloadIssueReleaseOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The tracker follows an owned issue through the callbacks the KC core posts on the main looper:
 * download progress from the download operation, then the release becoming available.
 */
@RunWith(RobolectricTestRunner.class)
public class KSIssueTrackerTest {

    /**
     * Built fresh for every test by setUp; the tracker is looked up from this context.
     */
    private KCContext context;
    private KCIssue issue;
    private KCIssue otherIssue;
    private KCIssueRelease release;

    @Before
    public void setUp() {
        // A KC built with the startup parameter supplies the context that both the tracker and the
        // download operation are created with.
        context = new KC(RuntimeEnvironment.getApplication(), StartupKCParameter.INSTANCE).context();
        Realm realm = Utils.getRealmInstance();
        // Realm objects can only be created and changed inside a write transaction; committing
        // before the test runs makes them visible to the tracker and the operation.
        realm.beginTransaction();
        issue = KCRealm.createWithObjectId(realm, KCIssue.class);
        issue.setMid("I-TRACKED");
        issue.setHasRight(true);
        // The tracked issue is owned and has a right, yet the tracker still reports NONE until a
        // callback arrives.
        issue.setRawStatus(KCIssue.Status.OWNED.toInt());
        // This issue gets no release, so nothing in the test ever reports about it.
        otherIssue = KCRealm.createWithObjectId(realm, KCIssue.class);
        otherIssue.setMid("I-OTHER");
        release = KCRealm.createWithObjectId(realm, KCIssueRelease.class);
        // The operation below is addressed only by the release's objectId; this parent link is
        // what lets the tracker map that release back to the tracked issue.
        release.setParentIssue(issue);
        release.setRawStatus(KCIssueRelease.Status.DOWNLOADABLE.toInt());
        realm.commitTransaction();
    }

    @Test
    public void downloadProgressThenAvailableReleaseMoveTheTrackedIssue() {
        KSIssueTracker tracker = KSIssueTracker.getInstance(context);
        final List<String> events = new ArrayList<>();
        final List<String> otherEvents = new ArrayList<>();
        // Listeners are registered per issue; each of the two listener interfaces receives one
        // kind of event.
        tracker.addListener(issue, new KSIssueTracker.ProgressListener() {
            @Override
            public void issueTrackerDidProgress(@NonNull KCIssue issue, int progress) {
                events.add("progress " + progress);
            }
        });
        tracker.addListener(issue, new KSIssueTracker.StatusListener() {
            @Override
            public void issueTrackerDidChangeStatus(@NonNull KCIssue issue, @NonNull KSIssueTracker.State state) {
                events.add("state " + state);
            }
        });
        // A listener on the other issue is there to show that events are delivered only for the
        // issue they concern; it must stay silent.
        tracker.addListener(otherIssue, new KSIssueTracker.ProgressListener() {
            @Override
            public void issueTrackerDidProgress(@NonNull KCIssue issue, int progress) {
                otherEvents.add("progress " + progress);
            }
        });
        // Before any callback the tracker has no state for the issue.
        assertEquals(KSIssueTracker.State.NONE, tracker.getState(issue));

        KCDownloadIssueReleaseOperation operation = new KCDownloadIssueReleaseOperation(context, RequestContext.none());
        operation.setReleaseObjectId(release.getObjectId());
        // 250 of 1000 bytes becomes a progress of 25, as a percentage.
        operation.dispatchProgress(250, 1000);
        // Without idling the looper, the posted callbacks would not have run yet and the asserts
        // below would see the old state.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);

        // A progress report alone is enough to move the issue into DOWNLOADING.
        assertEquals(KSIssueTracker.State.DOWNLOADING, tracker.getState(issue));
        assertEquals(25, tracker.getProgress(issue));
        assertTrue(events.toString(), events.contains("progress 25"));

        // The release turning AVAILABLE is what moves the issue on from DOWNLOADING.
        KCIssueRelease.notifyStatusChanged(context, release.getObjectId(), KCIssueRelease.Status.AVAILABLE);
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);

        assertEquals(KSIssueTracker.State.READABLE, tracker.getState(issue));
        // The newest event is the READABLE state change, so it came after the progress event.
        assertEquals("state " + KSIssueTracker.State.READABLE, events.get(events.size() - 1));
        // The other issue's listener received nothing, even though it was registered on the same
        // tracker.
        assertTrue(otherEvents.isEmpty());
    }
}
