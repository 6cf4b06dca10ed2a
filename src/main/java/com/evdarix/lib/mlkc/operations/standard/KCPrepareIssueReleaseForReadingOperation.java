/*
 * Checks that an installed issue release can be opened, without changing it. The caller must set
 * the release object id before execute. Execute sends the will-start callback once the release is
 * found, then requires the available status, a content path, and a readable content folder holding
 * a readable material file. Finish sends the did-finish or did-fail callback through the shared
 * notifier, which reads the release again on the main thread.
 */
package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.KCContextListener;
import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.lib.mlkc.utilities.general.KCValidator;

import java.io.File;

import io.realm.Realm;

/**
 * Makes an installed issue release ready to be opened: its content folder must be there and
 * readable, with the material the PDF reader opens. Listeners open the reader when it finishes.
 */
public class KCPrepareIssueReleaseForReadingOperation extends KCBaseOperation<KCPrepareIssueReleaseForReadingOperation, KCPrepareIssueReleaseForReadingOperation.Response> {

    @NonNull public static final String TAG = "KCPrepareIssueReleaseForReadingOperation";

    /**
     * A response is empty.
     */
    public static class Response {}

    /**
     * Receives notifications about releases being prepared for reading.
     */
    public interface ContextListener extends KCContextListener {

        void contextWillStartPreparingForReadingIssueRelease(
                @NonNull KCPrepareIssueReleaseForReadingOperation operation,
                @Nullable KCIssue issue,
                @Nullable KCIssueRelease issueRelease,
                @NonNull RequestContext requestContext
        );

        void contextDidFinishPreparingForReadingIssueRelease(
                @NonNull KCPrepareIssueReleaseForReadingOperation operation,
                @Nullable KCIssue issue,
                @Nullable KCIssueRelease issueRelease,
                @NonNull RequestContext requestContext
        );

        void contextDidFailToPrepareForReadingIssueRelease(
                @NonNull KCPrepareIssueReleaseForReadingOperation operation,
                @Nullable KCIssue issue,
                @Nullable KCIssueRelease issueRelease,
                @NonNull RequestContext requestContext
        );
    }

    /**
     * Must be set before execute; an unset or empty id fails before any listener is told anything.
     */
    @Nullable public String mReleaseObjectId;

    @NonNull public final RequestContext mRequestContext;

    public KCPrepareIssueReleaseForReadingOperation(@NonNull KCContext context, @NonNull RequestContext requestContext) {
        super(context, Worker.BACKGROUND);

        mRequestContext = requestContext;
    }

    @Override
    public void execute() {
        if (isCancelled()) {
            triggerFailure("Prepare for reading operation was cancelled.");
            return;
        }

        if (!KCValidator.isNonEmptyString(mReleaseObjectId)) {
            triggerFailure("Missing valid release object id");
            return;
        }

        // Closed in the finally block on every path. The later listener callbacks do not use this
        // instance, because the notifier opens its own on the main thread.
        final Realm realm = Utils.getRealmInstance();
        try {
            final KCIssueRelease release = KCRealm.findFirst(realm, KCIssueRelease.class, mReleaseObjectId);
            if (release == null) {
                triggerFailure("Cannot prepare issue release because the release could not be found.");
                return;
            }

            notifyListeners((listener, issue, issueRelease) -> listener.contextWillStartPreparingForReadingIssueRelease(this, issue, issueRelease, mRequestContext));

            // Checked after will-start, so a release in any other status gives listeners
            // will-start followed by did-fail.
            if (KCIssueRelease.getStatus(release) != KCIssueRelease.Status.AVAILABLE) {
                triggerFailure("Cannot prepare issue release with status " + KCIssueRelease.getStatus(release));
                return;
            }

            final String contentPath = release.getContentPath();
            if (contentPath == null) {
                triggerFailure("Cannot prepare issue release because it has no content path.");
                return;
            }

            final File content = new File(contentPath);
            // The same material file the install step requires, so a release installed by it
            // passes this check unless its files were removed or made unreadable since.
            final File material = new File(content, KCInstallIssueReleaseOperation.MATERIAL);
            if (!content.isDirectory() || !content.canRead() || !material.isFile() || !material.canRead()) {
                triggerFailure("Cannot read the content of issue release at " + contentPath);
                return;
            }

            triggerSuccess(new Response());
        } finally {
            realm.close();
        }
    }

    @Override
    public void finish() {
        if (getResultError() != null) {
            // Any failure above, including cancellation or an unknown id, ends in the did-fail
            // callback; the release itself is never modified.
            notifyListeners((listener, issue, issueRelease) -> listener.contextDidFailToPrepareForReadingIssueRelease(this, issue, issueRelease, mRequestContext));
        } else {
            notifyListeners((listener, issue, issueRelease) -> listener.contextDidFinishPreparingForReadingIssueRelease(this, issue, issueRelease, mRequestContext));
        }
    }

    @Nullable
    public String getReleaseObjectId() {
        return mReleaseObjectId;
    }

    public void setReleaseObjectId(String releaseObjectId) {
        mReleaseObjectId = releaseObjectId;
    }

    private void notifyListeners(@NonNull IssueReleaseNotifier.Notification<ContextListener> notification) {
        IssueReleaseNotifier.notifyListeners(mKCCtx, mReleaseObjectId, ContextListener.class, notification);
    }
}
