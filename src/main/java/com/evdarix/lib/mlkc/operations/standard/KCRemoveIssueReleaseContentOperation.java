/*
 * setReleaseObjectId must be called before the operation runs. execute checks the id, loads the
 * release from Realm and deletes its folders, then updates the release and its parent issue in one
 * transaction. The database is updated even when some files could not be deleted; only the
 * operation's result tells the two cases apart. The download progress is then reset on the main
 * thread.
 */
package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCFile;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.lib.mlkc.utilities.general.KCValidator;

import io.realm.Realm;

/**
 * Deletes the files of an issue release (its content and its temporary download folder) and
 * puts the release back to downloadable. The issue leaves the library when none of its releases
 * keeps any content.
 */
public class KCRemoveIssueReleaseContentOperation extends KCBaseOperation<KCRemoveIssueReleaseContentOperation, KCRemoveIssueReleaseContentOperation.Response> {

    @NonNull public static final String TAG = "KCRemoveIssueReleaseContentOperation";

    /**
     * A response is empty.
     */
    public static class Response {}

    @Nullable public String mReleaseObjectId;

    public KCRemoveIssueReleaseContentOperation(@NonNull KCContext context) {
        super(context, Worker.BACKGROUND);
    }

    @Override
    public void execute() {
        // A null id and an empty id both fail before any Realm access.
        if (!KCValidator.isNonEmptyString(mReleaseObjectId)) {
            triggerFailure("Missing valid release object id");
            return;
        }

        final Realm realm = Utils.getRealmInstance();
        final KCIssueRelease release = KCRealm.findFirst(realm, KCIssueRelease.class, mReleaseObjectId);
        if (release == null) {
            triggerFailure("Cannot remove issue release content because the release could not be found.");
            return;
        }

        // The content folder lies in the temporary download folder, but an older content path may
        // lie elsewhere: both are deleted.
        boolean deleted = true;
        if (release.getContentPath() != null) {
            deleted = KCFile.deleteRecursive(mKCCtx, release.getContentPath());
        }
        if (release.getTemporaryDownloadPath() != null) {
            // The &= keeps a failure from the first deletion even when the second one succeeds.
            deleted &= KCFile.deleteRecursive(mKCCtx, release.getTemporaryDownloadPath());
        }

        realm.beginTransaction();
        release.setContentPath(null);
        release.realmSet$temporaryDownloadPath(null);
        KCIssueRelease.setStatus(release, KCIssueRelease.Status.DOWNLOADABLE);

        final KCIssue issue = release.getParentIssue();
        if (issue != null) {
            // This release was set to DOWNLOADABLE just above in the same transaction, so it never
            // counts itself. If another release has a status other than NONE or DOWNLOADABLE, the
            // issue stays in the library; if none has, the issue leaves it.
            boolean keepsContent = false;
            for (KCIssueRelease other : KCIssue.getReleases(issue)) {
                final KCIssueRelease.Status status = KCIssueRelease.getStatus(other);
                keepsContent |= status != KCIssueRelease.Status.NONE && status != KCIssueRelease.Status.DOWNLOADABLE;
            }
            if (!keepsContent) {
                issue.setInLibrary(false);
            }
        }
        realm.commitTransaction();

        // The progress shown for the release starts again from nothing.
        final String releaseObjectId = mReleaseObjectId;
        mKCCtx.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                final KCIssueRelease mainRelease = KCRealm.findFirst(Utils.getRealmInstance(), KCIssueRelease.class, releaseObjectId);
                if (mainRelease != null) {
                    KCIssueRelease.setDownloadProgress(mKCCtx, mainRelease, 0, Long.MAX_VALUE);
                }
            }
        });

        // A missing release already failed above, before anything was deleted. Here the result
        // reflects only the file deletions.
        if (deleted) {
            triggerSuccess(new Response());
        } else {
            triggerFailure("Some files of the issue release could not be deleted.");
        }
    }

    @Override
    public void finish() {
    }

    @Nullable
    public String getReleaseObjectId() {
        return mReleaseObjectId;
    }

    public void setReleaseObjectId(String releaseObjectId) {
        mReleaseObjectId = releaseObjectId;
    }
}
