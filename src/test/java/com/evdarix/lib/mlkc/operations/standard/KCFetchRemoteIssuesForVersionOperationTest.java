/*
 * Checks how KCFetchRemoteIssuesForVersionOperation stores backend answers without any network
 * call. updateReleases turns a parsed "releases" list into KCIssueRelease rows linked to the
 * issue. The runnable chain, IssueUpdateRunnable wrapping ApiResponseListener wrapping
 * FetchRunnable, is run directly for a version id that has no stored version. Both tests take the
 * kiosk context and the await helper from KCIssueReleaseOperationsTest.
 */
package com.evdarix.lib.mlkc.operations.standard;

import static com.evdarix.lib.mlkc.operations.standard.KCIssueReleaseOperationsTest.await;
import static com.evdarix.lib.mlkc.operations.standard.KCIssueReleaseOperationsTest.kioskContext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The issues of a version as the fetch stores the backend's answer: the releases of an issue, and
 * an answer for a version deleted meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
public class KCFetchRemoteIssuesForVersionOperationTest {

    /**
     * updateReleases takes the answer as plain maps, as a JSON parser yields them, and has to run
     * inside an open write transaction on the Realm it is given.
     */
    @Test
    public void aNewPackage451ReleaseTakesItsListedSize() {
        KCFetchRemoteIssuesForVersionOperation fetch = new KCFetchRemoteIssuesForVersionOperation(kioskContext());
        Realm realm = Utils.getRealmInstance();
        realm.beginTransaction();
        KCIssue issue = KCRealm.createWithObjectId(realm, KCIssue.class);
        // One release in format "package-451" with a listed size of 1000; the stored size must be
        // that value as a Long.
        fetch.updateReleases(realm, issue, Map.of("releases", List.of(Map.of("format", "package-451", "size", 1000))));
        realm.commitTransaction();

        // The release is found through its parentIssue link, so this also shows that
        // updateReleases attached it to the issue that was passed in.
        KCIssueRelease release = realm.where(KCIssueRelease.class).equalTo("parentIssue.objectId", issue.getObjectId()).findFirst();
        assertEquals(Long.valueOf(1000), release.getSize());
    }

    @Test
    public void anAnswerForAVersionDeletedMeanwhileEndsTheFetch() throws Exception {
        KCFetchRemoteIssuesForVersionOperation fetch = new KCFetchRemoteIssuesForVersionOperation(kioskContext());
        // No version with this object id is stored in Realm during this test.
        fetch.setVersionObjectId("V-DELETED");
        List<String> ended = new ArrayList<>();
        fetch.setListener(new KCBaseOperation.Listener<KCFetchRemoteIssuesForVersionOperation, KCFetchRemoteIssuesForVersionOperation.Response>() {
            @Override public void onSuccess(KCFetchRemoteIssuesForVersionOperation sender, KCFetchRemoteIssuesForVersionOperation.Response response) { ended.add("success"); }
            @Override public void onFailure(KCFetchRemoteIssuesForVersionOperation sender, KCBaseOperation.Error error) { ended.add("failure"); }
        });
        Realm realm = Utils.getRealmInstance();

        // The whole chain runs synchronously on the test thread with the test's own Realm instance
        // and an empty list of issues.
        new IssueUpdateRunnable(new ApiResponseListener(new FetchRunnable(fetch), realm, 20), new ArrayList<>(), 0).run();

        // An open transaction left on this thread would make the next beginTransaction on it
        // throw, so the chain has to close any it opened even when the version is missing.
        assertFalse(realm.isInTransaction());
        // The listener may be called later on another thread, and either callback counts as the
        // fetch having ended.
        await("the fetch to end", () -> !ended.isEmpty());
    }
}
