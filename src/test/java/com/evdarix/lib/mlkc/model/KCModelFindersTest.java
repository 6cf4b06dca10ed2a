/*
 * Tests the static finders of KCTitle and KCIssue over Realm rows built by three helpers, plus the
 * live results and change listener behind KCIssue.getReleases. setUp empties the title, version,
 * issue and release tables, so each test counts only its own rows. The helpers create objects
 * through KCRealm.createWithObjectId and must run inside an open transaction. Change listeners
 * fire only when the main looper is idled, so the second test idles it after each commit before
 * checking what the listener saw.
 */
package com.evdarix.lib.mlkc.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The models' own static finders (KCTitle's versions, KCIssue's releases and most recent issue) over the
 * Realm stand-in: queries through links, sorting, upsert by primary key, live results and listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class KCModelFindersTest {

    /**
     * One instance serves setUp, the helpers and both tests, so every transaction here runs on it.
     */
    private Realm realm;

    @Before
    public void setUp() {
        realm = Utils.getRealmInstance();
        // Leftover issues would change the most recent check, and leftover releases would change
        // the counts.
        realm.executeTransaction(r -> {
            for (Class<? extends RealmObject> c : Arrays.asList(KCTitle.class, KCVersion.class, KCIssue.class, KCIssueRelease.class)) {
                r.where(c).findAll().deleteAllFromRealm();
            }
        });
    }

    /**
     * Creates a version with a generated objectId and links it to its title; the caller must hold
     * a transaction.
     */
    private KCVersion version(KCTitle title, String mid, boolean main) {
        KCVersion version = KCRealm.createWithObjectId(realm, KCVersion.class);
        version.setMid(mid);
        version.setParentTitle(title);
        version.setIsMainVersion(main);
        return version;
    }

    private KCIssue issue(KCVersion version, String mid, int day) {
        KCIssue issue = KCRealm.createWithObjectId(realm, KCIssue.class);
        issue.setMid(mid);
        issue.setParentVersion(version);
        // Day 1 is the base instant, and each further day adds 86 400 000 ms. Day 3, for example,
        // is base + 2 × 86 400 000 = base + 172 800 000 ms.
        issue.setDate(new Date(1709251200000L + (day - 1) * 86400000L));
        return issue;
    }

    private KCIssueRelease release(KCIssue issue, String format) {
        KCIssueRelease release = KCRealm.createWithObjectId(realm, KCIssueRelease.class);
        release.setParentIssue(issue);
        release.setFormat(format);
        return release;
    }

    @Test
    public void findersQueryThroughLinksSortAndSeeUpserts() {
        realm.beginTransaction();
        // Two titles keep the version lookups apart: ledger gets two versions and coast one.
        KCTitle ledger = KCRealm.createWithObjectId(realm, KCTitle.class);
        KCTitle coast = KCRealm.createWithObjectId(realm, KCTitle.class);
        KCVersion en = version(ledger, "V-EN", true);
        KCVersion fr = version(ledger, "V-FR", false);
        version(coast, "V-COAST", true);
        // stored out of date order; the newest issue of all is in the other version
        KCIssue first = issue(en, "I-1", 1);
        KCIssue third = issue(en, "I-3", 3);
        KCIssue second = issue(en, "I-2", 2);
        KCIssue french = issue(fr, "I-FR", 9);
        KCIssueRelease pdf = release(first, "x-ml-pdf");
        release(first, "epub");
        release(second, "x-ml-pdf");
        realm.commitTransaction();

        // getMainVersion picks the version flagged main among those whose parent is ledger, so
        // V-EN and not V-FR.
        assertEquals("V-EN", KCTitle.getMainVersion(ledger).getMid());
        assertEquals(2, KCTitle.getVersions(ledger).size());
        assertEquals(1, KCTitle.getVersions(coast).size());
        // Third (day 3) counts as most recent even though french (day 9) is newer, and second does
        // not. The check therefore compares an issue only with issues of its own version.
        assertTrue(KCIssue.isTheMostRecentIssue(third));
        assertFalse(KCIssue.isTheMostRecentIssue(second));
        assertTrue(KCIssue.isTheMostRecentIssue(french));
        // first has a pdf and an epub release. getReleaseWithFormat returns the matching one, and
        // null when second has no epub.
        assertEquals(2, KCIssue.getReleases(first).size());
        assertEquals(pdf.getObjectId(), KCIssue.getReleaseWithFormat(first, "x-ml-pdf").getObjectId());
        assertNull(KCIssue.getReleaseWithFormat(second, "epub"));

        // a release with a stored primary key updates that row instead of adding one
        KCIssueRelease moved = new KCIssueRelease();
        // Copying the stored objectId onto an unmanaged object makes copyToRealmOrUpdate overwrite
        // the existing row instead of inserting a new one.
        moved.realmSet$objectId(pdf.getObjectId());
        moved.setFormat("epub");
        moved.setParentIssue(second);
        realm.executeTransaction(r -> r.copyToRealmOrUpdate(moved));
        // There are still three releases, but the pdf row now belongs to second as epub, so first
        // keeps one. The managed pdf reference sees the change because it points at the same row.
        assertEquals(3, realm.where(KCIssueRelease.class).findAll().size());
        assertEquals(1, KCIssue.getReleases(first).size());
        assertEquals(pdf.getObjectId(), KCIssue.getReleaseWithFormat(second, "epub").getObjectId());
        assertEquals("epub", pdf.getFormat());
    }

    @Test
    public void releasesStayLiveAndTheirListenerRunsAfterACommit() {
        realm.beginTransaction();
        KCIssue issue = issue(null, "I-1", 1);
        release(issue, "x-ml-pdf");
        realm.commitTransaction();
        // The results are live: after the next commit they grow without a new query.
        RealmResults<KCIssueRelease> releases = KCIssue.getReleases(issue);
        List<String> seen = new ArrayList<>();
        // Each call records the size and the first release's status, for example "2 NONE".
        releases.addChangeListener(r -> seen.add(r.size() + " " + KCIssueRelease.getStatus(r.first()).name()));

        realm.beginTransaction();
        release(issue, "epub");
        realm.commitTransaction();
        assertEquals(2, releases.size());
        // commitTransaction does not call the listener; the notification waits on the main looper
        // until it is idled.
        assertTrue(seen.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("2 NONE"), seen);

        // a commit that leaves the releases as they were does not call the listener
        realm.beginTransaction();
        // A new issue with no releases leaves these results unchanged, so the listener is not
        // called.
        issue(null, "I-2", 2);
        realm.commitTransaction();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, seen.size());

        // owning the issue makes its releases downloadable
        realm.beginTransaction();
        issue.setHasRight(true);
        // computeStatus, run in the same transaction after setHasRight, moves the release statuses
        // to DOWNLOADABLE. That changed release row is what notifies the listener.
        KCIssue.computeStatus(issue);
        realm.commitTransaction();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("2 NONE", "2 DOWNLOADABLE"), seen);
    }
}
