/*
 * Looks up issues in the Realm database. It finds the newest regular issue of a title's user
 * version. It also finds, among issues sharing a mid, the one whose default release has the
 * highest status. Both getLastIssue overloads get a KCVersion from KcVersionManager and then
 * filter KCIssue rows by that version's objectId, so their results depend on which version the
 * manager reports for the user. All three methods read through Utils.getRealmInstance and keep no
 * state of their own.
 */
package com.evdarix.mlks.core.utilities.model;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.dependencyinjection.manager.KcVersionManager;
import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.utilities.Utils;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

public final class KSIssue {

    /**
     * Get the most recent issue of the first title's user version, excluding previews and add-ins.
     *
     * @return the most recent issue, or null if there is none
     */
    @Nullable
    public static KCIssue getLastIssue(@NonNull final KCContext context) {
        Realm realm = Utils.getRealmInstance();
        // Titles are sorted by ascending position, so titles.first() is the one with the lowest
        // position. The isEmpty check guards first(), which would throw on an empty result.
        final RealmResults<KCTitle> titles = realm.where(KCTitle.class).findAll().sort("position");
        if (!titles.isEmpty()) {
            final KCVersion version = KcVersionManager.INSTANCE.getUserVersion(context.getAndroidContext(), titles.first());
            if (version != null) {
                // Sorting by date descending puts the newest matching issue first. With no user
                // version or no match, the method falls through to null.
                final RealmResults<KCIssue> issues = realm.where(KCIssue.class)
                        .equalTo("isPreview", false)
                        .equalTo("isAddIn", false)
                        .equalTo("parentVersion.objectId", version.getObjectId())
                        .findAll()
                        .sort("date", Sort.DESCENDING);

                if (issues.size() > 0) {
                    return issues.first();
                }
            }
        }
        return null;
    }

    @Nullable
    public static KCIssue getMostRelevantAddin(@NonNull KCContext context, @NonNull KCIssue applyIssue) {
        Realm realm = Utils.getRealmInstance();
        // Selects every issue with the same mid as applyIssue, highest position first. If the
        // query finds none, applyIssue itself is returned.
        RealmResults<KCIssue> issues = realm.where(KCIssue.class).equalTo("mid", applyIssue.getMid())
                .findAll()
                .sort("position", Sort.DESCENDING);

        if (issues.size() == 0) return applyIssue;

        // Starts from the highest-position issue and a threshold of -1, so the first issue with a
        // default release whose status int exceeds -1 replaces it. If no issue has a default
        // release, the first one is kept.
        KCIssue mostRelevant = issues.first();
        int maxStatusInt = -1;

        for (KCIssue issue : issues) {

            KCIssueRelease release = KCIssue.getDefaultRelease(context, issue);

            if (release != null) {
                int statusInt = KCIssueRelease.getStatus(release).toInt();
                // The strict comparison keeps the earlier, higher-position issue on a tie:
                // statuses 2, 3, 3 in loop order select the second issue.
                if (statusInt > maxStatusInt) {
                    maxStatusInt = statusInt;
                    mostRelevant = issue;
                }
            }
        }

        return mostRelevant;
    }

    /**
     * Get the most recent issue of the given title's user version, excluding previews and add-ins.
     *
     * @return the most recent issue, or null if there is none
     */
    @Nullable
    public static KCIssue getLastIssue(@NonNull final Context context, @NonNull final KCTitle title) {
        // Same filter as the KCContext overload, but for the given title instead of the
        // lowest-position one.
        final KCVersion version = KcVersionManager.INSTANCE.getUserVersion(context, title);
        if (version != null) {
            final RealmResults<KCIssue> issues = Utils.getRealmInstance().where(KCIssue.class)
                    .equalTo("isPreview", false)
                    .equalTo("isAddIn", false)
                    .equalTo("parentVersion.objectId", version.getObjectId())
                    .findAll()
                    .sort("date", Sort.DESCENDING);

            if (issues.size() > 0) {
                return issues.first();
            }

        }
        return null;
    }
}
