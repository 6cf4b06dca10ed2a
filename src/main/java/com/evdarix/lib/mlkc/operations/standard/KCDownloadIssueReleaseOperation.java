/*
 * Downloads one issue release in a chain of asynchronous steps. execute runs on the background
 * handler: it checks the release id set through setReleaseObjectId, loads the release and its
 * parent issue, and rejects the run when another operation is current for that release. It then
 * counts the attempt, queues the release and calls retrieveDownloadTicket, which enqueues an API
 * request. TicketRequestListener and TicketStorer store the returned ticket and call
 * startDownloadForFormat, which starts a KCDownloadFileOperation whose listener posts status and
 * progress tasks back here. finish reports a pause, failure or success to context listeners on the
 * main handler and, on success, schedules installation.
 */
package com.evdarix.lib.mlkc.operations.standard;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.KCContextListener;
import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCTicket;
import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.StorageUtils;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.lib.mlkc.utilities.general.KCValidator;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import io.realm.Realm;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Downloads the archive of an issue release, after retrieving a download ticket for it.
 */
public class KCDownloadIssueReleaseOperation extends KCBaseOperation<KCDownloadIssueReleaseOperation, KCDownloadIssueReleaseOperation.Response> {

    /**
     * Log tag shared with DownloadFileListener.
     */
    @NonNull public static final String TAG = "KCDownloadIssueReleaseOperation";

    /**
     * A response is empty.
     */
    public static class Response {}

    /**
     * Receives notifications about the download of issue releases.
     */
    public interface ContextListener extends KCContextListener {

        /**
         * Posted to the main handler from execute before a ticket is requested; issue and release
         * are null when the release cannot be found again by id at dispatch time.
         */
        void contextWillStartDownloadingIssueRelease(
                @NonNull KCDownloadIssueReleaseOperation downloadIssueRelease,
                @Nullable KCIssue issue,
                @Nullable KCIssueRelease issueRelease,
                @NonNull RequestContext requestContext
        );

        /**
         * Sent from finish when the operation ends with an error and bPaused was set by pause or
         * cancel.
         */
        void contextDidPauseDownloadingIssueRelease(
                @NonNull KCDownloadIssueReleaseOperation downloadIssueRelease,
                @Nullable KCIssue issue,
                @Nullable KCIssueRelease issueRelease,
                @NonNull RequestContext requestContext
        );

        /**
         * Sent from dispatchProgress on the main handler, after the release's stored download
         * progress has been updated.
         */
        void contextDidProgressDownloadingIssueRelease(
                @NonNull KCDownloadIssueReleaseOperation downloadIssueRelease,
                @Nullable KCIssue issue,
                @Nullable KCIssueRelease issueRelease,
                long bytesDownloaded,
                long bytesTotal,
                @NonNull RequestContext requestContext
        );

        /**
         * Sent from finish when the operation ends with an error and bPaused is false.
         */
        void contextDidFailToDownloadIssueRelease(
                @NonNull KCDownloadIssueReleaseOperation downloadIssueRelease,
                @Nullable KCIssue issue,
                @Nullable KCIssueRelease issueRelease,
                @NonNull RequestContext requestContext
        );

        /**
         * Sent from finish on success, after the release's tickets are marked used and its status
         * is set to DOWNLOADED; installation is posted separately.
         */
        void contextDidFinishDownloadingIssueRelease(
                @NonNull KCDownloadIssueReleaseOperation downloadIssueRelease,
                @Nullable KCIssue issue,
                @Nullable KCIssueRelease issueRelease,
                @NonNull RequestContext requestContext
        );

    }

    /**
     * Receives the result and the download progress of this operation.
     */
    public interface Listener extends KCBaseOperation.Listener<KCDownloadIssueReleaseOperation, Response> {

        /**
         * Only called when the operation's listener implements this interface, and always through
         * the main handler.
         */
        void onProgress(
                @NonNull KCDownloadIssueReleaseOperation downloadIssueRelease,
                long bytesDownloaded,
                long bytesTotal
        );

    }

    /**
     * Must be set before execute, because a null or empty id fails the run. Each main-thread
     * notification looks the release up again by this id instead of sharing a database object
     * across threads.
     */
    @Nullable public String mReleaseObjectId;
    /**
     * Assigned in startArchiveDownload and cleared in finish; cancel and pause forward to it while
     * it is set.
     */
    @Nullable public KCDownloadFileOperation mDownloadFileOperation;
    /**
     * Set by both cancel and pause. finish uses it to report an error as a pause rather than a
     * failure.
     */
    public boolean bPaused   = false;

    /**
     * Passed unchanged to every context listener callback and to KCIssueRelease.install.
     */
    @NonNull public final RequestContext mRequestContext;

    /**
     * Designated constructor.
     *
     * @param context
     *        The calling context of this request.
     * @param requestContext
     *        The context of the request.
     */
    public KCDownloadIssueReleaseOperation(
            @NonNull KCContext context,
            @NonNull RequestContext requestContext
    ) {
        // The work in execute is still posted explicitly to the context's background handler.
        super(context, Worker.BACKGROUND);

        mRequestContext = requestContext;
    }

    /**
     * Gives the helper classes of this package access to the operation's context.
     */
    static KCContext contextOf(KCDownloadIssueReleaseOperation operation) {
        // Package-private so the listener and task classes in this package can reach the context's
        // handlers.
        return operation.mKCCtx;
    }

    @Override
    public void cancel() {
        // Set before anything is cancelled, so a finish that follows already sees the operation as
        // paused.
        bPaused = true;

        if (mDownloadFileOperation != null) {
            // Null before startArchiveDownload has run and after finish; otherwise this stops the
            // file transfer.
            mDownloadFileOperation.cancel();
        }

        // The base cancel runs last, after the child transfer has been told to stop.
        super.cancel();
    }

    @Override
    public void execute() {
        // The whole body runs on the background handler. The Realm instance obtained here is used
        // for the transaction below and is handed on through retrieveDownloadTicket to
        // TicketRequestListener and TicketStorer.
        mKCCtx.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                // Cancelled before the posted task ran: fail without touching the database.
                if (isCancelled()) {
                    triggerFailure(
                            "Download operation was cancelled."
                    );

                    return;
                }

                // Rejects both a null and an empty id.
                if (!KCValidator.isNonEmptyString(mReleaseObjectId)) {
                    triggerFailure("Missing valid release object id");

                    return;
                }

                final Realm realm = Utils.getRealmInstance();

                // Only the first release with a matching objectId is used.
                final KCIssueRelease issueRelease = realm.where(KCIssueRelease.class)
                        .equalTo("objectId", mReleaseObjectId)
                        .findFirst();

                if (issueRelease == null) {
                    triggerFailure(
                            "Cannot download issue release because the release could not be found."
                    );

                    return;
                }

                // The parent issue supplies the mid and the preview and add-in flags needed for
                // the ticket request and the download path.
                final KCIssue parentIssue = issueRelease.getParentIssue();

                if (parentIssue == null) {
                    triggerFailure(
                            "Cannot download issue release because the parent issue could not be found."
                    );

                    return;
                }

                //  only one download operation may run for a release at a time.
                final KCDownloadIssueReleaseOperation currentDownloadOperation = KCIssueRelease.getCurrentDownloadOperation(
                        issueRelease
                );

                // The current operation may be this same instance, which is allowed; any other
                // running operation makes this one fail.
                if (currentDownloadOperation != null && currentDownloadOperation != KCDownloadIssueReleaseOperation.this) {
                    triggerFailure(
                            "Cannot download issue release because a download operation is already running for it."
                    );

                    return;
                }

                // The listener list is read here, but the loops that use it run later on the main
                // thread.
                final List<KCContextListener> listeners = mKCCtx.getListeners();

                //  notify the context listeners that the download is about to start.
                if (listeners.size() > 0) {
                    // Skipped when there are no listeners. On the main thread the release is read
                    // again by id through a fresh Realm instance.
                    mKCCtx.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            final KCIssueRelease currentReleaseRelease = mReleaseObjectId != null
                                    ? KCRealm.findFirst(Utils.getRealmInstance(), KCIssueRelease.class, mReleaseObjectId)
                                    : null;

                            for (KCContextListener listener : listeners) {
                                if (listener instanceof KCDownloadIssueReleaseOperation.ContextListener) {
                                    ((KCDownloadIssueReleaseOperation.ContextListener)listener).contextWillStartDownloadingIssueRelease(
                                            KCDownloadIssueReleaseOperation.this,
                                            currentReleaseRelease != null ? currentReleaseRelease.getParentIssue() : null,
                                            currentReleaseRelease,
                                            mRequestContext
                                    );
                                }
                            }
                        }
                    });
                }

                // One transaction covers both the attempt counter and the status change.
                realm.beginTransaction();

                // Incremented whenever execution gets this far, whatever the status; for example,
                // 2 becomes 3.
                issueRelease.setDownloadAttempts(issueRelease.getDownloadAttempts() + 1);

                final KCIssueRelease.Status releaseStatus = KCIssueRelease.getStatus(issueRelease);

                // Only these three statuses move to QUEUED and put the issue in the library. Any
                // other status, such as DOWNLOADED, is left unchanged, but ticket retrieval still
                // goes ahead.
                if (releaseStatus == KCIssueRelease.Status.DOWNLOADABLE
                        || releaseStatus == KCIssueRelease.Status.PAUSED
                        || releaseStatus == KCIssueRelease.Status.QUEUED
                ) {
                    parentIssue.setInLibrary(true);

                    KCIssueRelease.setStatus(issueRelease, KCIssueRelease.Status.QUEUED);
                }

                realm.commitTransaction();

                // Returns as soon as the request is enqueued; the download continues through the
                // ticket listener.
                retrieveDownloadTicket(realm, parentIssue, issueRelease);
            }
        });
    }

    @Override
    public void finish() {
        // Cleared first, so a later cancel or pause no longer reaches the finished file operation.
        mDownloadFileOperation = null;

        final Realm realm = Utils.getRealmInstance();

        // The release is read again here, so it is not null only when the id is set and the record
        // still exists.
        final KCIssueRelease release = mReleaseObjectId != null
                ? KCRealm.findFirst(realm, KCIssueRelease.class, mReleaseObjectId)
                : null;

        // Every error, whether a pause or a real failure, leaves the release PAUSED; bPaused only
        // chooses which listener callback is sent.
        if (getResultError() != null) {
            if (release != null) {
                setReleaseStatus(release, KCIssueRelease.Status.PAUSED);
            }

            final List<KCContextListener> listeners = mKCCtx.getListeners();

            // Both branches send no callback when there are no listeners.
            if (bPaused) {
                if (listeners.size() > 0) {
                    mKCCtx.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            final KCIssueRelease release = KCRealm.findFirst(Utils.getRealmInstance(), KCIssueRelease.class, mReleaseObjectId);

                            for (KCContextListener listener : listeners) {
                                if (listener instanceof KCDownloadIssueReleaseOperation.ContextListener) {
                                    ((KCDownloadIssueReleaseOperation.ContextListener)listener).contextDidPauseDownloadingIssueRelease(
                                            KCDownloadIssueReleaseOperation.this,
                                            release != null ? release.getParentIssue() : null,
                                            release,
                                            mRequestContext
                                    );
                                }
                            }
                        }
                    });
                }
            }
            else {
                if (listeners.size() > 0) {
                    mKCCtx.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            final KCIssueRelease release = KCRealm.findFirst(Utils.getRealmInstance(), KCIssueRelease.class, mReleaseObjectId);

                            for (KCContextListener listener : listeners) {
                                if (listener instanceof KCDownloadIssueReleaseOperation.ContextListener) {
                                    ((KCDownloadIssueReleaseOperation.ContextListener)listener).contextDidFailToDownloadIssueRelease(
                                            KCDownloadIssueReleaseOperation.this,
                                            release != null ? release.getParentIssue() : null,
                                            release,
                                            mRequestContext
                                    );
                                }
                            }
                        }
                    });
                }
            }
        }
        else {
            //  mark the tickets of the downloaded release as used.
            if (release != null) {
                // After a success every ticket of the release is marked used, so the next
                // retrieveDownloadTicket does not renew one of them and asks for a new ticket
                // instead.
                realm.beginTransaction();

                for (KCTicket ticket : KCIssueRelease.getTickets(release)) {
                    ticket.setIsUsed(true);
                }

                realm.commitTransaction();
            }

            if (release != null) {
                // DOWNLOADED is set here even though SuccessTask already set it; setReleaseStatus
                // writes nothing when the status is unchanged.
                setReleaseStatus(release, KCIssueRelease.Status.DOWNLOADED);
            }

            final List<KCContextListener> listeners = mKCCtx.getListeners();

            if (listeners.size() > 0) {
                mKCCtx.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        final KCIssueRelease release = KCRealm.findFirst(Utils.getRealmInstance(), KCIssueRelease.class, mReleaseObjectId);

                        for (KCContextListener listener : listeners) {
                            if (listener instanceof KCDownloadIssueReleaseOperation.ContextListener) {
                                ((KCDownloadIssueReleaseOperation.ContextListener)listener).contextDidFinishDownloadingIssueRelease(
                                        KCDownloadIssueReleaseOperation.this,
                                        release != null ? release.getParentIssue() : null,
                                        release,
                                        mRequestContext
                                );
                            }
                        }
                    }
                });
            }

            //  install the downloaded release after a short delay.
            mKCCtx.getBackgroundHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs about 100 ms after finish and reads the release again by id; if the
                    // record is gone by then, the error is only logged.
                    final KCIssueRelease release = KCRealm.findFirst(Utils.getRealmInstance(), KCIssueRelease.class, mReleaseObjectId);

                    if (release != null) {
                        KCIssueRelease.install(mKCCtx, release, mRequestContext);
                    }
                    else {
                        Log.e(TAG, "Failed to install downloaded release because it was not found.");
                    }
                }
            }, 100);
        }
    }

    @Nullable
    public String getReleaseObjectId() {
        return mReleaseObjectId;
    }

    /**
     * Pauses the download of the release.
     */
    public void pause() {
        // Unlike cancel, this calls pause on the file operation instead of cancel. The release
        // keeps its temporary download path, which startArchiveDownload reuses on a later run.
        bPaused = true;

        if (mDownloadFileOperation != null) {
            mDownloadFileOperation.pause();
        }

        // This operation itself is cancelled either way, so resuming needs a new execute.
        super.cancel();
    }

    /**
     * Inspects and starts the download based on the release's format.
     *
     * @param kRealm
     *        The `Realm` instance to work on.
     * @param ticket
     *        The download ticket for this operation.
     * @param issue
     *        The issue to which the release is related to.
     * @param release
     *        The release to be downloaded.
     */
    public final void startDownloadForFormat(
            Realm kRealm,
            @NonNull KCTicket ticket,
            @NonNull KCIssue issue,
            @NonNull KCIssueRelease release
    ) {
        // Both listed formats take the same archive path. Any other format leaves the release
        // PAUSED and fails the operation.
        switch (release.getFormat()) {
            case "x-ml-pdf": {
                startArchiveDownload(kRealm, ticket, issue, release);
            }
            break;
            case "iosv3": {
                startArchiveDownload(kRealm, ticket, issue, release);
            }
            break;
            default: {
                setReleaseStatus(release, KCIssueRelease.Status.PAUSED);

                triggerFailure("Unhandled release format: " + release.getFormat());
            }
            break;
        }
    }

    /**
     * Retrieves the download ticket for the given release.
     *
     * @param kRealm
     *        The `Realm` instance to work on.
     * @param issue
     *        The issue to which the release is related to.
     * @param release
     *        The release to be downloaded.
     */
    public void retrieveDownloadTicket(
            final @NonNull Realm kRealm,
            final @NonNull KCIssue issue,
            final @NonNull KCIssueRelease release
    ) {
        // Checked again because cancel or pause may have been called between execute and this
        // step.
        if (isCancelled()) {
            setReleaseStatus(release, KCIssueRelease.Status.PAUSED);

            triggerFailure(
                    "Download operation was cancelled."
            );

            return;
        }

        KCTicket unusedTicket = null;

        // Preview issues never reuse a stored ticket.
        if (!issue.getIsPreview()) {
            // Takes the first unused ticket in the order getTickets returns them.
            for (KCTicket ticket : KCIssueRelease.getTickets(release)) {
                if (!ticket.getIsUsed()) {
                    unusedTicket = ticket;

                    break;
                }
            }
        }

        KCAPIRequestOperation request = null;

        if (unusedTicket != null) {
            // Renews an existing ticket by its mid; lifetime is sent only when it is stored and
            // positive, so for example 0 or null leaves the server's default.
            request = new KCAPIRequestOperation(mKCCtx, "ticket", "renew");

            request.addParam("ticket", unusedTicket.getMid());

            if (unusedTicket.getLifetime() != null && unusedTicket.getLifetime() > 0) {
                request.addParam("lifetime", unusedTicket.getLifetime());
            }
        }
        else if (issue.getIsPreview()) {
            // A preview gets a fresh ticket created from the preview issue's mid and the release
            // format.
            request = new KCAPIRequestOperation(mKCCtx, "ticket", "create_for_preview");

            request.addParam("preview", issue.getMid());
            request.addParam("format", release.getFormat());
        }
        else {
            // Otherwise a new ticket is requested for the issue mid, the format and the device id.
            request = new KCAPIRequestOperation(mKCCtx, "ticket", "create");

            request.addParam("issue", issue.getMid());
            request.addParam("format", release.getFormat());
            request.addParam("device_id", mKCCtx.getSettings().getDeviceId(mKCCtx));

            final KCMember authenticatedMember = KCMember.getMainAuthenticatedMember();

            if (authenticatedMember != null && KCValidator.isNonEmptyString(authenticatedMember.getMid())) {
                // The authenticated member is added as a one-element list only when its mid is not
                // empty.
                request.addParam("members", Collections.singletonList(authenticatedMember.getMid()));
            }
        }

        // The listener carries the Realm instance from execute's background thread, so
        // TicketStorer, which is posted to the same handler, can write with it.
        request.setListener(new TicketRequestListener(
                this,
                release,
                kRealm,
                issue
        ));

        // Returns at once; the ticket arrives in TicketRequestListener.
        mKCCtx.enqueueOperation(request);
    }

    /**
     * Starts the download for an archived release.
     *
     * @param kRealm
     *        The `Realm` instance to work on.
     * @param ticket
     *        The ticket that will grant access to the release.
     * @param issue
     *        The issue to download.
     * @param release
     *        The release to download.
     */
    public final void startArchiveDownload(
            final Realm kRealm,
            final @NonNull KCTicket ticket,
            final @NonNull KCIssue issue,
            final @NonNull KCIssueRelease release
    ) {
        Log.i(TAG, "startTGZArchiveDownload with issue: " + issue.toString() + " and release: " + release.toString());

        // The alternate base URL is used only when the ticket reports that its download limit is
        // exceeded.
        final String baseUrl = getDownloadBaseUrl(ticket.isDownloadLimitExceeded());

        // For a ticket mid T1 the URL is the base plus "/access/T1/download.complete".
        final String remoteUrl = new StringBuilder()
                .append(baseUrl)
                .append("/access/")
                .append(ticket.getMid())
                .append("/download.complete")
                .toString();

        // For format F and issue mid M: an add-in with parent P gives "F/P-addins/M", a preview
        // with parent Q gives "F/Q-previews/M", and an issue with both flags gets both segments,
        // add-in first.
        final String downloadSubdir = new StringBuilder()
                .append(release.getFormat())
                .append("/")
                .append((issue.getIsAddIn() && issue.getAddInParentIssue() != null)
                        ? (issue.getAddInParentIssue().getMid() + "-addins/")
                        : ""
                )
                .append((issue.getIsPreview() && issue.getPreviewParentIssue() != null)
                        ? (issue.getPreviewParentIssue().getMid() + "-previews/")
                        : ""
                )
                .append(issue.getMid())
                .toString();

        // A stored path is reused, so a resumed download writes to the same place and skips the
        // size lookup and the storage choice.
        String downloadDir = release.getTemporaryDownloadPath();

        if (downloadDir == null) {
            // A size of -1 means the remote size could not be read.
            final int bytesRequired = StorageUtils.getFileSize(remoteUrl);

            if (bytesRequired == -1) {
                // cancel sets bPaused before the failure is triggered.
                cancel();

                triggerFailure("Unable to retrieve file size");

                return;
            }

            // Chooses a storage location that can hold bytesRequired bytes; null means none was
            // found.
            final File bestStorageDir = StorageUtils.getMostPertinentStorage(
                    mKCCtx.getAndroidContext(),
                    bytesRequired,
                    false
            );

            if (bestStorageDir == null) {
                cancel();

                triggerFailure("Unable to find good storage");

                return;
            }

            // The subdirectory is placed under the absolute path of the chosen storage.
            downloadDir = new File(
                    bestStorageDir.getAbsolutePath(),
                    downloadSubdir
            ).getAbsolutePath();
        }

        // The path is written even when it was already stored. This opens a transaction on kRealm,
        // so the caller must not be inside one on the same instance.
        kRealm.beginTransaction();

        release.setTemporaryDownloadPath(downloadDir);

        kRealm.commitTransaction();

        // The local file has the same final name as the URL, under the release's download
        // directory.
        final String downloadDest = new StringBuilder(downloadDir)
                .append("/download.complete")
                .toString();

        // A new file operation is created on each call and replaces the previous reference that
        // cancel and pause use.
        mDownloadFileOperation = new KCDownloadFileOperation(mKCCtx);

        mDownloadFileOperation.setDownloadUrl(remoteUrl);
        mDownloadFileOperation.setDestinationPath(downloadDest);
        mDownloadFileOperation.setListener(new DownloadFileListener(
                this,
                release
        ));

        mKCCtx.enqueueOperation(mDownloadFileOperation);
    }

    /**
     * Sets the release object id.
     *
     * @param releaseObjectId
     *        The release object id.
     */
    public void setReleaseObjectId(String releaseObjectId) {
        // Must be called before execute, which rejects a null or empty id.
        mReleaseObjectId = releaseObjectId;
    }

    /**
     * Dispatches the download progress on the main thread.
     *
     * @param bytesDownloaded
     *        The amount of bytes downloaded.
     * @param bytesTotal
     *        The total amount of bytes to download.
     */
    public final void dispatchProgress(final long bytesDownloaded, final long bytesTotal) {
        // Progress reaches the operation's own listener only when it implements this class's
        // Listener.
        if (getListener() != null && getListener() instanceof Listener) {
            final Listener progressListener = (KCDownloadIssueReleaseOperation.Listener)getListener();

            mKCCtx.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    progressListener.onProgress(
                            KCDownloadIssueReleaseOperation.this,
                            bytesDownloaded,
                            bytesTotal
                    );
                }
            });
        }

        // Unlike the other notifications, this is posted even when the listener list is empty,
        // because the stored progress update below needs it.
        final List<KCContextListener> listeners = mKCCtx.getListeners();

        mKCCtx.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                final KCIssueRelease release = mReleaseObjectId != null
                        ? KCRealm.findFirst(Utils.getRealmInstance(), KCIssueRelease.class, mReleaseObjectId)
                        : null;

                // The stored progress is updated on the main thread before any listener is told.
                if (release != null) {
                    KCIssueRelease.setDownloadProgress(
                            mKCCtx,
                            release,
                            bytesDownloaded,
                            bytesTotal
                    );
                }

                for (KCContextListener listener : listeners) {
                    if (listener instanceof KCDownloadIssueReleaseOperation.ContextListener) {
                        ((KCDownloadIssueReleaseOperation.ContextListener)listener).contextDidProgressDownloadingIssueRelease(
                                KCDownloadIssueReleaseOperation.this,
                                release != null ? release.getParentIssue() : null,
                                release,
                                bytesDownloaded,
                                bytesTotal,
                                mRequestContext
                        );
                    }
                }
            }
        });
    }

    /**
     * Updates the given release's status in the database.
     *
     * @param release
     *        The release to update.
     * @param status
     *        The status to assign.
     */
    public final void setReleaseStatus(@NonNull final KCIssueRelease release, final KCIssueRelease.Status status) {
        // Called from another thread, the method posts itself to the background handler and
        // returns, so the status changes only after this call has returned.
        if (mKCCtx.getBackgroundHandler().getLooper() != Looper.myLooper()) {
            mKCCtx.getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    setReleaseStatus(release, status);
                }
            });

            return;
        }

        final Realm realm = Utils.getRealmInstance();

        // Nothing is written when the status already matches.
        if (KCIssueRelease.getStatus(release) != status) {
            // Joins a transaction the caller already opened instead of nesting one, which Realm
            // does not allow; it commits only a transaction it opened itself.
            final boolean bInTransaction = realm.isInTransaction();

            if (!bInTransaction) {
                realm.beginTransaction();
            }

            KCIssueRelease.setStatus(release, status);

            if (!bInTransaction) {
                realm.commitTransaction();
            }
        }
    }

    /**
     * Returns the domain used to download content.
     *
     * @param bForceCap
     *        - True to force the cap server. Otherwise false.
     *
     * @return The base download URL.
     */
    public final String getDownloadBaseUrl(boolean bForceCap) {
        // The default base is used unless bForceCap is true.
        String baseUrl = "https://content.example";

        if (bForceCap) {
            baseUrl = "https://content-cap.example";
        }

        return baseUrl;
    }

}
