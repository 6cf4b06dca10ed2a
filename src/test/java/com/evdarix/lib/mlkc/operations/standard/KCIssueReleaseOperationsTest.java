/*
 * Drives an issue release through its whole life against the backend served by BackendRule:
 * download, install, preparation for reading, removal, and a prepare that fails once the content
 * is gone, plus a download made while external storage is removed. kioskContext and await are
 * package-level helpers that the other operation tests import. Each test stores a free issue with
 * a right and one DOWNLOADABLE release, calls the release's static entry points, and polls Realm
 * through release(id) until the status or the paths change, since the work runs on worker threads.
 */
package com.evdarix.lib.mlkc.operations.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.evdarix.backend.BackendRule;
import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;

import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A release downloaded from the backend stand-in is installed, prepared for reading and removed through the
 * release's own entry points (KCIssueRelease.download, open, removeContent).
 */
@RunWith(RobolectricTestRunner.class)
public class KCIssueReleaseOperationsTest {

    /**
     * Started once for the class and shared by both tests.
     */
    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    /**
     * Builds a fresh KCContext with the point of sale and auth fields the backend checks;
     * KCPurchaseWithStoreTest.serverRights sends the same values by hand, so the two have to
     * change together.
     */
    static KCContext kioskContext() {
        KCContext context = new KCContext(RuntimeEnvironment.getApplication());
        // The device's storage is mounted
        for (File dir : ContextCompat.getExternalFilesDirs(RuntimeEnvironment.getApplication(), null)) {
            // getExternalFilesDirs can return null entries for volumes that are not available,
            // hence the check.
            if (dir != null) ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
        }
        context.getSettings().setPointOfSaleMid("POS-KIOSK-1");
        context.getSettings().getAuth().basicAuth = "kiosk-app:7c1e9b24d5";
        context.getSettings().getAuth().businessMid = "POS-KIOSK-1";
        return context;
    }

    /**
     * Runs the main looper until the condition holds. The workers run on their own threads, but their delayed
     * tasks wait for Robolectric's clock: each round moves it on.
     */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        // Gives up after 30 seconds of real time with an AssertionError naming what was awaited;
        // an exception thrown by the condition passes straight through.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static KCIssueRelease release(String objectId) {
        // Looks the release up again on every call instead of holding one managed object, so each
        // poll reads what the workers have committed since.
        return KCRealm.findFirst(Utils.getRealmInstance(), KCIssueRelease.class, objectId);
    }

    /** The refresh loops of apps started earlier in this JVM (never destroyed) end here. */
    @Before
    public void onlyThisTest() {
        // Shutting down first and then starting again leaves fresh scheduler pools for this test's
        // own work.
        Schedulers.shutdown();
        Schedulers.start();
    }

    /** A stored free issue with one downloadable release, which is returned. */
    private static KCIssueRelease downloadableRelease() {
        // All in one transaction; computeStatus runs after the release is linked, so it sees the
        // issue with its release, and the release status is set last.
        Realm realm = Utils.getRealmInstance();
        realm.beginTransaction();
        KCIssue issue = KCRealm.createWithObjectId(realm, KCIssue.class);
        issue.setMid("I-LEDGER-0304");
        issue.setIsFree(true);
        issue.setHasRight(true);
        KCIssueRelease created = KCRealm.createWithObjectId(realm, KCIssueRelease.class);
        created.setParentIssue(issue);
        KCIssue.computeStatus(issue);
        KCIssueRelease.setStatus(created, KCIssueRelease.Status.DOWNLOADABLE);
        realm.commitTransaction();
        // The returned object belongs to this thread's Realm; callers keep only its ids and read
        // it again through release(id).
        return created;
    }

    @Test
    public void downloadInstallPrepareRemove() throws Exception {
        KCContext context = kioskContext();
        KCIssueRelease created = downloadableRelease();
        // Only ids are kept, because the workers change these objects and the test re-reads them
        // after each step.
        String id = created.getObjectId();
        String issueId = created.getParentIssue().getObjectId();

        List<String> events = new ArrayList<>();
        // Only the finish and failure callbacks record anything; the ready event carries the
        // release's content path so it can be compared with the installed path.
        context.addListener(new KCPrepareIssueReleaseForReadingOperation.ContextListener() {
            @Override
            public void contextWillStartPreparingForReadingIssueRelease(@NonNull KCPrepareIssueReleaseForReadingOperation op, @Nullable KCIssue i, @Nullable KCIssueRelease r, @NonNull RequestContext c) {
            }

            @Override
            public void contextDidFinishPreparingForReadingIssueRelease(@NonNull KCPrepareIssueReleaseForReadingOperation op, @Nullable KCIssue i, @Nullable KCIssueRelease r, @NonNull RequestContext c) {
                events.add("ready " + (r != null ? r.getContentPath() : null));
            }

            @Override
            public void contextDidFailToPrepareForReadingIssueRelease(@NonNull KCPrepareIssueReleaseForReadingOperation op, @Nullable KCIssue i, @Nullable KCIssueRelease r, @NonNull RequestContext c) {
                events.add("failed");
            }
        });

        // Download, then install (chained by the download operation)
        KCIssueRelease.download(context, release(id), RequestContext.none());
        // The download chains the install, so AVAILABLE means both have ended.
        await("the release to be installed", () -> KCIssueRelease.getStatus(release(id)) == KCIssueRelease.Status.AVAILABLE);
        String contentPath = release(id).getContentPath();
        assertNotNull(contentPath);
        File content = new File(contentPath);
        // The installed content directory must hold these unpacked files as regular files.
        for (String name : new String[] {"material.xml", "summary.xml", "issue.pdf", "p1.jpg", "t1.jpg"}) {
            assertTrue(name, new File(content, name).isFile());
        }
        File downloadDir = new File(release(id).getTemporaryDownloadPath());
        // After installing, the archive named by KCInstallIssueReleaseOperation.ARCHIVE must be
        // gone from the temporary download directory.
        assertFalse(new File(downloadDir, KCInstallIssueReleaseOperation.ARCHIVE).exists());
        // Installing also puts the parent issue into the library.
        assertTrue(KCRealm.findFirst(Utils.getRealmInstance(), KCIssue.class, issueId).getInLibrary());

        // Prepare for reading
        KCIssueRelease.open(context, release(id), RequestContext.none());
        // Any event ends the wait; the equality check that follows tells a ready event with the
        // right path apart from a failure.
        await("the release to be prepared", () -> !events.isEmpty());
        assertEquals("ready " + contentPath, events.get(0));

        // Remove
        KCIssueRelease.removeContent(context, release(id));
        // Once the content path is cleared, both directories must be gone from disk, the temporary
        // path cleared, the status back to DOWNLOADABLE and the issue out of the library.
        await("the content to be removed", () -> release(id).getContentPath() == null);
        assertFalse(content.exists());
        assertFalse(downloadDir.exists());
        assertNull(release(id).getTemporaryDownloadPath());
        assertEquals(KCIssueRelease.Status.DOWNLOADABLE, KCIssueRelease.getStatus(release(id)));
        assertFalse(KCRealm.findFirst(Utils.getRealmInstance(), KCIssue.class, issueId).getInLibrary());

        // Without content the release can't be prepared any more
        events.clear();
        // The prepare is enqueued directly with only the release id rather than through
        // KCIssueRelease.open; with no content left the context listener must get the failure
        // event.
        KCPrepareIssueReleaseForReadingOperation prepare = new KCPrepareIssueReleaseForReadingOperation(context, RequestContext.none());
        prepare.setReleaseObjectId(id);
        context.enqueueOperation(prepare);
        await("the prepare to fail", () -> !events.isEmpty());
        assertEquals("failed", events.get(0));
    }

    @Test
    public void withoutExternalStorageTheDownloadGoesToTheAppsFiles() throws Exception {
        KCContext context = kioskContext();
        // MEDIA_REMOVED on every external files dir undoes the mounted state kioskContext set.
        for (File dir : ContextCompat.getExternalFilesDirs(RuntimeEnvironment.getApplication(), null)) {
            if (dir != null) ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_REMOVED);
        }
        String id = downloadableRelease().getObjectId();

        KCIssueRelease.download(context, release(id), RequestContext.none());
        await("the release to be installed", () -> KCIssueRelease.getStatus(release(id)) == KCIssueRelease.Status.AVAILABLE);
        String filesDir = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        // With no external volume mounted, the content path must lie under the app's internal
        // files directory; the assertion message shows the actual path.
        assertTrue(release(id).getContentPath(), release(id).getContentPath().startsWith(filesDir));
    }
}
