/*
 * Stores one publication issue as a Realm record and provides static helpers that work on a given
 * issue. computeStatus derives the issue's status from its rights, its preview flag, its add-in
 * parent and its linked product, then aligns the release statuses with it. setStatus queues each
 * real status change in a shared map. onMainRealmChange drains that map and posts listener
 * callbacks to the main handler, where the issue is looked up again by objectId. requestContent
 * and removeContent first move themselves onto the context's background looper, then choose a
 * release by format or by the default format list. Each release then gets a download or install
 * request, a purchase, or its content removed.
 */
package com.evdarix.lib.mlkc.model;

import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.KCContextListener;
import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCDownloadIssueReleaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteSummaryOperation;
import com.evdarix.lib.mlkc.operations.standard.KCInstallIssueReleaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCPurchaseProductOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import io.realm.com_evdarix_lib_mlkc_model_KCIssueRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Instances are Realm records, so the static helpers take the issue as an argument and query the
 * default Realm through Utils rather than holding state of their own. The realmGet$/realmSet$
 * overrides at the bottom satisfy the generated proxy interface.
 */
public class KCIssue extends RealmObject implements com_evdarix_lib_mlkc_model_KCIssueRealmProxyInterface {

    // TAG
    @NonNull
    public static final String TAG = "KCIssue";

    // auxiliary types
    public enum Status {
        /**
         * The int passed to each constant is what gets persisted in rawStatus, so changing these
         * numbers would reinterpret statuses already stored on disk.
         */
        NONE(0, "none"),
        PURCHASABLE(1, "purchasable"),
        PURCHASING(2, "purchasing"),
        OWNED(3, "owned");

        /**
         * Persisted form of the status, returned by toInt and matched back by fromInt.
         */
        private final int value;
        @NonNull
        private final String description;

        Status(int value, @NonNull String description) {
            this.value = value;
            this.description = description;
        }

        /**
         * Maps a stored int back to a constant, and any unknown value falls back to NONE. For
         * example, fromInt(7) and fromInt(-1) both give NONE, so a corrupt rawStatus reads as "no
         * status" instead of throwing.
         */
        @NonNull
        public static Status fromInt(int value) {
            switch (value) {
                case 0:
                    return NONE;
                case 1:
                    return PURCHASABLE;
                case 2:
                    return PURCHASING;
                case 3:
                    return OWNED;
                default:
                    return NONE;
            }
        }

        /**
         * Value written into rawStatus by setStatus and the constructor, and compared in
         * getFirstReleaseWithStatus queries.
         */
        public int toInt() {
            return value;
        }

        @NonNull
        @Override
        public String toString() {
            return this.description;
        }
    }

    /**
     * Listeners registered on the context that also implement this interface receive issue status
     * changes, delivered on the main handler by notifyStatusChanged.
     */
    public interface ContextListener extends KCContextListener {
        void contextDidChangeStatusOfIssue(@NonNull KCIssue issue, @NonNull Status status);
    }

    /**
     * Immutable record of one pending notification. It holds only the objectId, not the issue, so
     * it can be handed from the writing thread to the main thread and resolved there.
     */
    public static class StatusChange {
        @NonNull
        public final String issueObjectId;
        public final Status status;

        public StatusChange(@NonNull String theIssueObjectId, Status theStatus) {
            issueObjectId = theIssueObjectId;
            status = theStatus;
        }
    }

    /**
     * Keyed by issue objectId, so two changes to the same issue before a flush collapse into the
     * later one. For example, PURCHASING and then OWNED produces a single OWNED notification.
     */
    @Nullable
    private static Map<String, StatusChange> sStatusChanges; // for synchronizing notifications to main thread

    /**
     * Primary key used by every query in this class that looks up an issue, a release or a child
     * by "objectId".
     */
    @PrimaryKey
    @NonNull private String objectId;
    @SuppressWarnings("NullableProblems")
    @Nullable private KCVersion parentVersion;
    @Nullable private String name;
    @Nullable private Integer number;
    @Index @Nullable private Date date;
    @Index @Nullable private Integer day;
    @Index @Nullable private Integer month;
    @Index @Nullable private Integer year;
    @Index @Nullable private Integer position;
    /**
     * Required fields cannot be null in the Realm schema, which is why the constructor gives each
     * of them a default value.
     */
    @Index @Required @NonNull private Integer numberOfArticles;
    @Index @Required @NonNull private Boolean hasRight;
    @Index @Required @NonNull private Boolean hasRightFromCatalog;
    @Index @Required @NonNull private Boolean inLibrary;
    @Index @Required @NonNull private Boolean inCatalog;
    @Index @Required @NonNull private Boolean isAddIn;
    @Index @Required @NonNull private Boolean isFree;
    @Index @Required @NonNull private Boolean isPreview;
    @Index @Required @NonNull private String mid;
    /**
     * Set on add-in issues. getAddIns queries this link in reverse, and computeStatus grants OWNED
     * when the parent has a right.
     */
    @SuppressWarnings("NullableProblems")
    @Nullable private KCIssue addInParentIssue;
    /**
     * Set on preview issues. getPreview finds the preview of an issue by querying this link.
     */
    @SuppressWarnings("NullableProblems")
    @Nullable private KCIssue previewParentIssue;
    /**
     * Joins the issue to a KCProduct record with the same productIdentifier in getProduct. A null
     * value means there is no product, so the issue can never become PURCHASABLE.
     */
    @Index @Nullable private String productIdentifier;
    @Index @Required @NonNull private Integer purchaseAttempts;
    @Index @Required @NonNull private Integer purchaseSuccesses;
    /**
     * Raw int form of Status. Read it through getStatus and write it through setStatus, so that
     * changes get queued for notification.
     */
    @Index @Required @NonNull private Integer rawStatus;
    @Nullable private String rawUserInfo;


    /**
     * Locks on the shared map itself, the same monitor that onMainRealmChange holds while
     * draining, so a change cannot slip in between the copy and the clear.
     */
    private static void addStatusChange(@NonNull StatusChange statusChange) {
        synchronized (getStatusChanges()) {
            getStatusChanges().put(statusChange.issueObjectId, statusChange);
        }
    }

    /**
     * Writes rawStatus and release statuses, so on a managed issue it has to run inside a Realm
     * write transaction. Changes are notified only through setStatus's queue, not immediately.
     */
    public static void computeStatus(@NonNull KCIssue issue) {
        Status oldStatus = getStatus(issue);
        Status newStatus = Status.NONE;
        // OWNED wins first. For example, an issue with hasRight false and isPreview false whose
        // add-in parent has hasRight true becomes OWNED.
        if (issue.getHasRight()
                || issue.getIsPreview()
                || (issue.getAddInParentIssue() != null && issue.getAddInParentIssue().getHasRight())) {
            newStatus = Status.OWNED;
        }
        // Only an issue without rights can be PURCHASABLE, and only when its product exists and
        // reports VALID. Otherwise it stays NONE, even if it was PURCHASING before.
        if (newStatus == Status.NONE) {
            KCProduct product = getProduct(issue);
            if (product != null) {
                if (KCProduct.getStatus(product) == KCProduct.Status.VALID) {
                    newStatus = Status.PURCHASABLE;
                }
            }
        }
        // Skipping an unchanged status avoids a write and avoids queueing a duplicate
        // notification.
        if (oldStatus != newStatus) {
            setStatus(issue, newStatus);
        }
        // Keeps release statuses consistent with ownership. Unowned issues lose DOWNLOADABLE
        // releases back to NONE, and owned issues promote NONE releases to DOWNLOADABLE. Releases
        // in any other status, such as DOWNLOADING or DOWNLOADED, are left as they are.
        if (getStatus(issue) != Status.OWNED) {
            for (KCIssueRelease release : getReleases(issue)) {
                if (KCIssueRelease.getStatus(release) == KCIssueRelease.Status.DOWNLOADABLE) {
                    KCIssueRelease.setStatus(release, KCIssueRelease.Status.NONE);
                }
            }
        } else {
            for (KCIssueRelease release : getReleases(issue)) {
                if (KCIssueRelease.getStatus(release) == KCIssueRelease.Status.NONE) {
                    KCIssueRelease.setStatus(release, KCIssueRelease.Status.DOWNLOADABLE);
                }
            }
        }
    }

    /**
     * Builds the catalog cover address from mid alone, so an issue still carrying the default
     * empty mid yields a path with an empty segment.
     */
    @NonNull
    public static String cover(@NonNull KCIssue issue) {
        return "https://static.publisher.example/thumbnail/issue/" + issue.getMid() + "/front/catalog-cover.jpeg";
    }

    @NonNull
    public static String coverLarge(@NonNull KCIssue issue) {
        return "https://static.publisher.example/thumbnail/issue/" + issue.getMid() + "/front/catalog-cover-large.jpeg";
    }

    @NonNull
    public static String coverThumbnail(@NonNull KCIssue issue) {
        return "https://static.publisher.example/thumbnail/issue/" + issue.getMid() + "/front/catalog-cover-thumbnail.jpeg";
    }

    /**
     * Variant for callers that only hold a mid string and not a loaded issue.
     */
    @NonNull
    public static String coverThumbnail(@NonNull String totalMid) {
        return "https://static.publisher.example/thumbnail/issue/" + totalMid + "/front/catalog-cover-thumbnail.jpeg";
    }


    /**
     * Only enqueues the operation. The summary arrives asynchronously, and the operation receives
     * the objectId rather than the object so it can re-query on its own thread.
     */
    public static void fetchSummary(@NonNull KCContext KCCtx, @NonNull KCIssue issue) {
        KCFetchRemoteSummaryOperation operation = new KCFetchRemoteSummaryOperation(KCCtx);
        operation.setIssueObjectId(issue.getObjectId());
        KCCtx.enqueueOperation(operation);
    }

    // Finds all the add-ins of this issue
    @NonNull
    public static RealmResults<KCIssue> getAddIns(@NonNull KCIssue issue) {
        // Reverse lookup over addInParentIssue, which returns an empty result, never null, when
        // the issue has no add-ins.
        return Utils.getRealmInstance().where(KCIssue.class)
                .equalTo("addInParentIssue.objectId", issue.getObjectId())
                .findAll();
    }

    /**
     * Tries the formats from the settings in order and returns the first one that has a release.
     * For example, with formats [a, b] where only b exists, the b release is returned. A null or
     * empty format list, or no match, gives null.
     */
    @Nullable
    public static KCIssueRelease getDefaultRelease(@NonNull KCContext KCCtx, @NonNull KCIssue issue) {
        KCIssueRelease release = null;
        List<String> format = KCCtx.getSettings().getReleaseFormats();
        if (format != null) {
            for (String f : format) {
                release = getReleaseWithFormat(issue, f);
                if (release != null) {
                    break;
                }
            }
        }
        return release;
    }

    // Returns the first KCIssueRelease that matches the status
    @Nullable
    public static KCIssueRelease getFirstReleaseWithStatus(@NonNull KCIssue issue, @NonNull KCIssueRelease.Status status) {
        return Utils.getRealmInstance().where(KCIssueRelease.class)
                .equalTo("parentIssue.objectId", issue.getObjectId())
                .equalTo("rawStatus", status.toInt())
                .findFirst();
    }

    /**
     * Returns a release only if it can be opened right now, meaning AVAILABLE or DOWNLOADED. A
     * release that exists in any other status still results in null.
     */
    @Nullable
    public static KCIssueRelease getIssueReleaseToOpenOrInstall(@NonNull KCContext KCCtx, @NonNull KCIssue issue, @Nullable String format) {
        KCIssueRelease release;
        // An explicit format is checked alone, with no fallback to the default format list.
        if (format != null) {
            release = getReleaseWithFormat(issue, format);
            if (release != null) {
                KCIssueRelease.Status status = KCIssueRelease.getStatus(release);
                // is it openable?
                if (status == KCIssueRelease.Status.AVAILABLE || status == KCIssueRelease.Status.DOWNLOADED) {
                    return release;
                }
            }
        } else {
            // Without a format, the release is picked by the settings' format priority, and then
            // the same openability check applies.
            release = getDefaultRelease(KCCtx, issue);
            if (release != null) {
                KCIssueRelease.Status status = KCIssueRelease.getStatus(release);
                // is it openable?
                if (status == KCIssueRelease.Status.AVAILABLE || status == KCIssueRelease.Status.DOWNLOADED) {
                    return release;
                }
            }
        }
        return null;
    }

    // Return the Preview KCIssue linked to this KCIssue if exist
    @Nullable
    public static KCIssue getPreview(@NonNull KCIssue issue) {
        // Finds the issue whose previewParentIssue points here. If several point here, findFirst
        // returns just one of them.
        return Utils.getRealmInstance().where(KCIssue.class)
                .equalTo("previewParentIssue.objectId", issue.getObjectId())
                .findFirst();
    }

    @Nullable
    public static KCProduct getProduct(@NonNull KCIssue issue) {
        // Skips the query when there is no identifier, because a null equalTo would match products
        // whose productIdentifier is null.
        if (issue.getProductIdentifier() == null) {
            return null;
        } else {
            return Utils.getRealmInstance().where(KCProduct.class)
                    .equalTo("productIdentifier", issue.getProductIdentifier())
                    .findFirst();
        }
    }

    /**
     * Matches on the parent's objectId and an exact format string. If no release has that format,
     * the result is null.
     */
    @Nullable
    public static KCIssueRelease getReleaseWithFormat(@NonNull KCIssue issue, @NonNull String format) {
        return Utils.getRealmInstance().where(KCIssueRelease.class)
                .equalTo("parentIssue.objectId", issue.getObjectId())
                .equalTo("format", format)
                .findFirst();
    }

    /**
     * Live query result over the issue's releases. computeStatus and removeContent iterate it
     * while changing release statuses, which does not change which releases match.
     */
    @NonNull
    public static RealmResults<KCIssueRelease> getReleases(@NonNull KCIssue issue) {
        return Utils.getRealmInstance().where(KCIssueRelease.class)
                .equalTo("parentIssue.objectId", issue.getObjectId())
                .findAll();
    }

    /**
     * An unknown rawStatus reads as NONE, as described at fromInt.
     */
    @NonNull
    public static Status getStatus(@NonNull KCIssue issue) {
        return Status.fromInt(issue.getRawStatus());
    }

    /**
     * Lazily creates the shared map on first use. Callers lock on the returned map, so they all
     * have to go through this getter and not through the field.
     */
    @NonNull
    private static Map<String, StatusChange> getStatusChanges() {
        if (sStatusChanges == null) {
            sStatusChanges = Collections.synchronizedMap(new HashMap<String, StatusChange>());
        }
        return sStatusChanges;
    }

    /**
     * True only when this issue has the newest date among the issues of its parent version,
     * compared by objectId. An issue without a parent version is never the most recent.
     */
    public static boolean isTheMostRecentIssue(@NonNull KCIssue issue) {
        if (issue.getParentVersion() == null) {
            return false;
        }
        // Sorts all sibling issues by date in descending order so that the first element is the
        // latest one.
        RealmResults<KCIssue> issues = Utils.getRealmInstance().where(KCIssue.class)
                .equalTo("parentVersion.objectId", issue.getParentVersion().getObjectId())
                .findAll()
                .sort("date", Sort.DESCENDING);
        // Guards the call to first(), which throws on an empty result.
        if (issues.isEmpty()) {
            return false;
        }
        KCIssue mostRecentIssue = issues.first();
        return mostRecentIssue.getObjectId().equals(issue.getObjectId());
    }

    /**
     * Only the objectId crosses threads. The issue is fetched again inside the runnable on the
     * main thread, because a Realm object cannot be used on a thread other than the one that
     * loaded it.
     */
    public static void notifyStatusChanged(@NonNull final KCContext KCCtx, @NonNull final String issueObjectId, @NonNull final Status status) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Uses the main thread's own Realm instance, so the issue handed to listeners is
                // valid on that thread.
                Realm realm = Utils.getRealmInstance();
                KCIssue issue = KCRealm.findFirst(realm, KCIssue.class, issueObjectId);
                // The issue may have been deleted between the status change and this callback. In
                // that case the notification is dropped with a warning.
                if (issue == null) {
                    Log.w(TAG, "Failed to notify issue status change because issue (objectId=" + issueObjectId + " status=" + status + ") is null");
                    return;
                }
                // Every listener on the context is offered the change, but only those implementing
                // this class's ContextListener are called.
                for (KCContextListener contextListener : KCCtx.getListeners()) {
                    if (contextListener instanceof ContextListener) {
                        ((ContextListener) contextListener).contextDidChangeStatusOfIssue(issue, status);
                    }
                }
            }
        };
        // Posting means listeners run later, in the main looper's order, and never inside the
        // caller's transaction.
        KCCtx.getMainHandler().post(runnable);
    }

    /**
     * Drains the queue that setStatus fills and turns each entry into a main-thread notification.
     * Notification order follows HashMap iteration order, not the order in which the changes
     * happened.
     */
    public static void onMainRealmChange(@NonNull KCContext KCCtx) {
        Map<String, StatusChange> statusChanges;
        synchronized (getStatusChanges()) {
            // Takes a snapshot before clearing, so that the iteration below does not touch the
            // shared map while new changes arrive.
            statusChanges = new HashMap<>(getStatusChanges());
            getStatusChanges().clear();
            for (StatusChange statusChange : statusChanges.values()) {
                notifyStatusChanged(KCCtx, statusChange.issueObjectId, statusChange.status);
            }
        }
    }

    /**
     * Queues a purchase only when the settings report an account-based device id. Otherwise it
     * asks the context to update the device id and queues nothing, so the caller has to request
     * the purchase again later.
     */
    public static void purchase(@NonNull KCContext KCCtx, @NonNull KCIssue issue, @NonNull RequestContext requestContext) {
        if (KCCtx.getSettings().isGoogleAccountDeviceId()) {
            KCPurchaseProductOperation operation = new KCPurchaseProductOperation(KCCtx, requestContext);
            // Passes identifiers, not the issue object, so the operation can resolve them on its
            // own thread.
            operation.setProductIdentifier(issue.getProductIdentifier());
            operation.setIssueObjectId(issue.getObjectId());
            KCCtx.enqueueOperation(operation);
        } else {
            KCCtx.updateDeviceIdFromGoogleAccount();
        }
    }

    // Removes release content, cancels pending downloads and installs, or takes the issue out of the library
    public static void removeContent(@NonNull KCContext KCCtx, @NonNull KCIssue issue, @Nullable String format) {
        // Becomes true once any release was handled, and is used only to log when nothing matched.
        boolean isRemoved = false;
        // Off the background looper, the method re-posts itself there. Realm writes and
        // pending-operation changes below then all happen on that one thread.
        if (KCCtx.getBackgroundHandler().getLooper() != Looper.myLooper()) {
            // Captured as a String because the Realm issue object cannot be used inside the
            // runnable on the background thread.
            final String objectId = issue.getObjectId();
            KCCtx.getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    KCIssue issueInBackground = Utils.getRealmInstance().where(KCIssue.class)
                            .equalTo("objectId", objectId)
                            .findFirst();
                    // The issue can disappear before the runnable runs, for example when it was
                    // deleted in the meantime, and then there is nothing to remove.
                    if (issueInBackground == null) {
                        Log.e(TAG, "Error when removing issue content: could not find issue in background worker.");
                    } else {
                        KCIssue.removeContent(KCCtx, issueInBackground, format);
                    }
                }
            });
            return;
        }
        // A null format means every release of the issue is considered. Otherwise, releases with
        // any other format are skipped.
        for (KCIssueRelease release : getReleases(issue)) {
            KCIssueRelease.Status status = KCIssueRelease.getStatus(release);
            if (format != null && !format.equals(release.getFormat())) {
                continue;
            }
            switch (status) {
                // A release that has not been downloaded has no content, so removal here means
                // taking the issue out of the library. The transaction opened below means this
                // branch must not run inside a write transaction that is already open.
                case DOWNLOADABLE:
                    {
                        Realm realm = Utils.getRealmInstance();
                        realm.beginTransaction();
                        issue.setInLibrary(false);
                        realm.commitTransaction();
                    }
                    isRemoved = true;
                    break;
                case QUEUED:
                case DOWNLOADING:
                    // Cancels the matching pending download and deletes the partial content. If no
                    // pending operation matches the release, nothing is removed and isRemoved
                    // stays unchanged.
                    for (KCDownloadIssueReleaseOperation ri : KCBaseOperation.getPendingOperations(KCDownloadIssueReleaseOperation.class)) {
                        if (ri.getReleaseObjectId() != null && ri.getReleaseObjectId().equals(release.getObjectId())) {
                            ri.cancel();
                            KCIssueRelease.removeContent(KCCtx, release);
                            isRemoved = true;
                        }
                    }
                    break;
                // An install that is already running is not interrupted. The content is removed
                // once the install reports either success or failure.
                case INSTALLING:
                    // Only the id is captured, so the callback re-queries the release on whatever
                    // thread it runs on, instead of holding this loop's Realm object.
                    final String releaseObjectId = release.getObjectId();
                    for (KCInstallIssueReleaseOperation iri : KCBaseOperation.getPendingOperations(KCInstallIssueReleaseOperation.class)) {
                        if (iri.getReleaseObjectId() != null && iri.getReleaseObjectId().equals(release.getObjectId())) {
                            // remove the content once the pending install has finished
                            iri.setListener(new KCBaseOperation.Listener<KCInstallIssueReleaseOperation, KCInstallIssueReleaseOperation.Response>() {
                                // Re-reads the release by id, because it may have been deleted
                                // while the install was running. A missing release is silently
                                // skipped.
                                private void removeContent(@NonNull KCContext KCCtx, @NonNull String releaseObjectId) {
                                    KCIssueRelease release = Utils.getRealmInstance().where(KCIssueRelease.class)
                                            .equalTo("objectId", releaseObjectId)
                                            .findFirst();

                                    if (release != null) {
                                        KCIssueRelease.removeContent(KCCtx, release);
                                    }
                                }

                                // Failure and success both lead to removal, so the request to
                                // remove the content holds whatever the outcome of the install.
                                @Override
                                public void onFailure(KCInstallIssueReleaseOperation operation, KCBaseOperation.Error error) {
                                    removeContent(KCCtx, releaseObjectId);
                                }

                                @Override
                                public void onSuccess(KCInstallIssueReleaseOperation operation, KCInstallIssueReleaseOperation.Response response) {
                                    removeContent(KCCtx, releaseObjectId);
                                }
                            });
                            isRemoved = true;
                        }
                    }
                    break;
                // These statuses have content on disk, or partially downloaded content, which can
                // be deleted directly.
                case AVAILABLE:
                case DOWNLOADED:
                case PAUSED:
                    KCIssueRelease.removeContent(KCCtx, release);
                    isRemoved = true;
                    break;
                default:
                    break;
            }
        }
        // Warns when no release was in a removable status, or none matched the format, and
        // includes the release count to help with diagnosis.
        if (!isRemoved) {
            Log.w(TAG, "There is no release content to remove for issue " + issue.getMid() + " (number of releases: " + getReleases(issue).size() + ")");
        }
    }

    /**
     * Like removeContent, it first moves itself onto the background looper and re-fetches the
     * issue there by objectId.
     */
    public static void requestContent(@NonNull KCContext KCCtx, @NonNull KCIssue issue, @Nullable String format, @NonNull RequestContext requestContext) {
        if (KCCtx.getBackgroundHandler().getLooper() != Looper.myLooper()) {
            final String objectId = issue.getObjectId();
            KCCtx.getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    KCIssue issueInBackground = Utils.getRealmInstance().where(KCIssue.class)
                            .equalTo("objectId", objectId)
                            .findFirst();
                    if (issueInBackground == null) {
                        Log.e(TAG, "Error when requesting issue content: could not find issue in background worker.");
                    } else {
                        KCIssue.requestContent(KCCtx, issueInBackground, format, requestContext);
                    }
                }
            });
            return;
        }
        // Computed before the status switch. NONE and PURCHASABLE only act on a release that is
        // openable right now.
        KCIssueRelease release = getIssueReleaseToOpenOrInstall(KCCtx, issue, format);
        Status status = getStatus(issue);
        switch (status) {
            // NONE means there is no right and no valid product, so only content that is already
            // openable can be requested.
            case NONE:
                if (release != null) {
                    KCIssueRelease.requestContent(KCCtx, release, requestContext);
                } else {
                     Log.w(TAG, "There is nothing to request on issue with status: " + status);
                }
                break;
            // Openable content is opened directly. Otherwise a purchase is started for the issue's
            // product.
            case PURCHASABLE:
                if (release != null) {
                     KCIssueRelease.requestContent(KCCtx, release, requestContext);
                } else {
                     purchase(KCCtx, issue, requestContext);
                 }
                break;
            // A purchase is in progress, so the request is ignored instead of starting a second
            // purchase.
            case PURCHASING:
                 Log.w(TAG, "There is nothing to request on purchasing issue.");
                break;
            // Owned issues pick the release again without the openability check, so a DOWNLOADABLE
            // release gets its content requested here as well.
            case OWNED:
                if (format != null) {
                    release = getReleaseWithFormat(issue, format);
                    if (release != null) {
                        KCIssueRelease.requestContent(KCCtx, release, requestContext);
                    } else {
                        Log.w(TAG, "Cannot request content on issue because there is no release with the requested format: " + format);
                    }
                } else {
                    // Uses the settings' format priority as described at getDefaultRelease. If no
                    // format matches, only a warning is logged.
                    release = getDefaultRelease(KCCtx, issue);
                    if (release != null) {
                        KCIssueRelease.requestContent(KCCtx, release, requestContext);
                    } else {
                        Log.w(TAG, "Cannot request content on issue because there is no default release associated with it");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Always writes rawStatus, but queues a notification only when the value actually changed. For
     * example, setting OWNED on an issue stored as 3 records nothing.
     */
    public static void setStatus(@NonNull KCIssue issue, @NonNull Status status) {
        int statusValue = issue.getRawStatus();
        issue.setRawStatus(status.toInt());
        // The comparison uses the int read before the write, because the field already holds the
        // new value at this point.
        if (statusValue != status.toInt()) {
            addStatusChange(new StatusChange(issue.getObjectId(), status));
        }
    }


    // WRAPPER

    @NonNull
    public String getObjectId() {
        // Each wrapper goes through realmGet$/realmSet$, so a managed proxy subclass can redirect
        // it to the database. On an unmanaged instance it reads the plain fields.
        return realmGet$objectId();
    }

    @Nullable
    public KCVersion getParentVersion() {
        return realmGet$parentVersion();
    }

    public void setParentVersion(@Nullable KCVersion parentVersion) {
        realmSet$parentVersion(parentVersion);
    }

    @Nullable
    public String getName() {
        return realmGet$name();
    }

    public void setName(@Nullable String name) {
        realmSet$name(name);
    }

    @Nullable
    public Integer getNumber() {
        return realmGet$number();
    }

    public void setNumber(@Nullable Integer number) {
        realmSet$number(number);
    }

    @Nullable
    public Date getDate() {
        return realmGet$date();
    }

    public void setDate(@Nullable Date date) {
        realmSet$date(date);
    }

    @Nullable
    public Integer getDay() {
        return realmGet$day();
    }

    public void setDay(@Nullable Integer day) {
        realmSet$day(day);
    }

    @Nullable
    public Integer getMonth() {
        return realmGet$month();
    }

    public void setMonth(@Nullable Integer month) {
        realmSet$month(month);
    }

    @Nullable
    public Integer getYear() {
        return realmGet$year();
    }

    public void setYear(@Nullable Integer year) {
        realmSet$year(year);
    }

    @Nullable
    public Integer getPosition() {
        return realmGet$position();
    }

    public void setPosition(@Nullable Integer position) {
        realmSet$position(position);
    }

    @NonNull
    public Integer getNumberOfArticles() {
        return realmGet$numberOfArticles();
    }

    public void setNumberOfArticles(@NonNull Integer numberOfArticles) {
        realmSet$numberOfArticles(numberOfArticles);
    }

    @NonNull
    public Boolean getHasRight() {
        return realmGet$hasRight();
    }

    public void setHasRight(@NonNull Boolean hasRight) {
        realmSet$hasRight(hasRight);
    }

    @NonNull
    public Boolean getHasRightFromCatalog() {
        return realmGet$hasRightFromCatalog();
    }

    public void setHasRightFromCatalog(@NonNull Boolean hasRightFromCatalog) {
        realmSet$hasRightFromCatalog(hasRightFromCatalog);
    }

    @NonNull
    public Boolean getInLibrary() {
        return realmGet$inLibrary();
    }

    public void setInLibrary(@NonNull Boolean inLibrary) {
        realmSet$inLibrary(inLibrary);
    }

    @NonNull
    public Boolean getInCatalog() {
        return realmGet$inCatalog();
    }

    public void setInCatalog(@NonNull Boolean inCatalog) {
        realmSet$inCatalog(inCatalog);
    }

    @NonNull
    public Boolean getIsAddIn() {
        return realmGet$isAddIn();
    }

    public void setIsAddIn(@NonNull Boolean isAddIn) {
        realmSet$isAddIn(isAddIn);
    }

    @NonNull
    public Boolean getIsFree() {
        return realmGet$isFree();
    }

    public void setIsFree(@NonNull Boolean isFree) {
        realmSet$isFree(isFree);
    }

    @NonNull
    public Boolean getIsPreview() {
        return realmGet$isPreview();
    }

    public void setIsPreview(@NonNull Boolean isPreview) {
        realmSet$isPreview(isPreview);
    }

    @NonNull
    public String getMid() {
        return realmGet$mid();
    }

    public void setMid(@NonNull String mid) {
        realmSet$mid(mid);
    }

    @Nullable
    public KCIssue getAddInParentIssue() {
        return realmGet$addInParentIssue();
    }

    public void setAddInParentIssue(@Nullable KCIssue addInParentIssue) {
        realmSet$addInParentIssue(addInParentIssue);
    }

    @Nullable
    public KCIssue getPreviewParentIssue() {
        return realmGet$previewParentIssue();
    }

    public void setPreviewParentIssue(@Nullable KCIssue previewParentIssue) {
        realmSet$previewParentIssue(previewParentIssue);
    }

    @Nullable
    public String getProductIdentifier() {
        return realmGet$productIdentifier();
    }

    public void setProductIdentifier(@Nullable String productIdentifier) {
        realmSet$productIdentifier(productIdentifier);
    }

    @NonNull
    public Integer getPurchaseAttempts() {
        return realmGet$purchaseAttempts();
    }

    public void setPurchaseAttempts(@NonNull Integer purchaseAttempts) {
        realmSet$purchaseAttempts(purchaseAttempts);
    }

    @NonNull
    public Integer getPurchaseSuccesses() {
        return realmGet$purchaseSuccesses();
    }

    public void setPurchaseSuccesses(@NonNull Integer purchaseSuccesses) {
        realmSet$purchaseSuccesses(purchaseSuccesses);
    }

    /**
     * Returns the stored int. Use getStatus for a Status value, which maps unknown ints to NONE.
     */
    @NonNull
    public Integer getRawStatus() {
        return realmGet$rawStatus();
    }

    /**
     * Writing here directly skips the notification queue. Use setStatus when listeners should hear
     * about the change.
     */
    public void setRawStatus(@NonNull Integer rawStatus) {
        realmSet$rawStatus(rawStatus);
    }

    @Nullable
    public String getRawUserInfo() {
        return realmGet$rawUserInfo();
    }

    public void setRawUserInfo(@Nullable String rawUserInfo) {
        realmSet$rawUserInfo(rawUserInfo);
    }




    /**
     * Realm needs a no-argument constructor. For a proxy, the object context is injected first, so
     * that the default values below go through the proxy's setters.
     */
    public KCIssue() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // DEFAULT VALUES
        realmSet$objectId("");
        // These defaults fill every @Required field, so a freshly created, unmanaged issue can be
        // copied into Realm without any null values.
        setHasRight(false);
        setHasRightFromCatalog(false);
        setInLibrary(false);
        setInCatalog(false);
        setIsAddIn(false);
        setIsFree(false);
        setIsPreview(false);
        setMid("");
        setNumberOfArticles(0);
        setPurchaseAttempts(0);
        setPurchaseSuccesses(0);
        // A new issue starts as NONE, which is the same value that fromInt uses for unknown ints.
        setRawStatus(Status.NONE.toInt());
    }

    /**
     * Builds a display label. The title comes from the parent version's parent title when it has a
     * non-empty name, and is empty otherwise.
     */
    @NonNull
    @Override
    public String toString() {
        String title = "";
        if (getParentVersion() != null && getParentVersion().getParentTitle() != null && !TextUtils.isEmpty(getParentVersion().getParentTitle().getName())) {
            title = getParentVersion().getParentTitle().getName();
        }
        // A number of 0 counts as "no number". For example, number 12 gives "<title> n°12".
        if (getNumber() != null && getNumber() != 0) {
            return title + " n°" + getNumber().toString();
        } else {
            // Falls back to a zero-padded date, for example year 7, month 3, day 9 gives
            // "0007-03-09". The null locale means the digits are not localized.
            return title + " " + String.format((Locale) null, "%04d-%02d-%02d", getYear(), getMonth(), getDay());
        }
    }

    /**
     * Plain field accessors required by the proxy interface. A managed proxy overrides them to
     * read from the database.
     */
    @Override
    public KCIssue realmGet$addInParentIssue() {
        return addInParentIssue;
    }

    @Override
    public Date realmGet$date() {
        return date;
    }

    @Override
    public Integer realmGet$day() {
        return day;
    }

    @Override
    public Boolean realmGet$hasRight() {
        return hasRight;
    }

    @Override
    public Boolean realmGet$hasRightFromCatalog() {
        return hasRightFromCatalog;
    }

    @Override
    public Boolean realmGet$inCatalog() {
        return inCatalog;
    }

    @Override
    public Boolean realmGet$inLibrary() {
        return inLibrary;
    }

    @Override
    public Boolean realmGet$isAddIn() {
        return isAddIn;
    }

    @Override
    public Boolean realmGet$isFree() {
        return isFree;
    }

    @Override
    public Boolean realmGet$isPreview() {
        return isPreview;
    }

    @Override
    public String realmGet$mid() {
        return mid;
    }

    @Override
    public Integer realmGet$month() {
        return month;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public Integer realmGet$number() {
        return number;
    }

    @Override
    public Integer realmGet$numberOfArticles() {
        return numberOfArticles;
    }

    @Override
    public String realmGet$objectId() {
        return objectId;
    }

    @Override
    public KCVersion realmGet$parentVersion() {
        return parentVersion;
    }

    @Override
    public Integer realmGet$position() {
        return position;
    }

    @Override
    public KCIssue realmGet$previewParentIssue() {
        return previewParentIssue;
    }

    @Override
    public String realmGet$productIdentifier() {
        return productIdentifier;
    }

    @Override
    public Integer realmGet$purchaseAttempts() {
        return purchaseAttempts;
    }

    @Override
    public Integer realmGet$purchaseSuccesses() {
        return purchaseSuccesses;
    }

    @Override
    public Integer realmGet$rawStatus() {
        return rawStatus;
    }

    @Override
    public String realmGet$rawUserInfo() {
        return rawUserInfo;
    }

    @Override
    public Integer realmGet$year() {
        return year;
    }

    /**
     * Plain field setters matching the getters above. A managed proxy overrides them to write to
     * the database.
     */
    @Override
    public void realmSet$addInParentIssue(KCIssue addInParentIssue) {
        this.addInParentIssue = addInParentIssue;
    }

    @Override
    public void realmSet$date(Date date) {
        this.date = date;
    }

    @Override
    public void realmSet$day(Integer day) {
        this.day = day;
    }

    @Override
    public void realmSet$hasRight(Boolean hasRight) {
        this.hasRight = hasRight;
    }

    @Override
    public void realmSet$hasRightFromCatalog(Boolean hasRightFromCatalog) {
        this.hasRightFromCatalog = hasRightFromCatalog;
    }

    @Override
    public void realmSet$inCatalog(Boolean inCatalog) {
        this.inCatalog = inCatalog;
    }

    @Override
    public void realmSet$inLibrary(Boolean inLibrary) {
        this.inLibrary = inLibrary;
    }

    @Override
    public void realmSet$isAddIn(Boolean isAddIn) {
        this.isAddIn = isAddIn;
    }

    @Override
    public void realmSet$isFree(Boolean isFree) {
        this.isFree = isFree;
    }

    @Override
    public void realmSet$isPreview(Boolean isPreview) {
        this.isPreview = isPreview;
    }

    @Override
    public void realmSet$mid(String mid) {
        this.mid = mid;
    }

    @Override
    public void realmSet$month(Integer month) {
        this.month = month;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$number(Integer number) {
        this.number = number;
    }

    @Override
    public void realmSet$numberOfArticles(Integer numberOfArticles) {
        this.numberOfArticles = numberOfArticles;
    }

    @Override
    public void realmSet$objectId(String objectId) {
        this.objectId = objectId;
    }

    @Override
    public void realmSet$parentVersion(KCVersion parentVersion) {
        this.parentVersion = parentVersion;
    }

    @Override
    public void realmSet$position(Integer position) {
        this.position = position;
    }

    @Override
    public void realmSet$previewParentIssue(KCIssue previewParentIssue) {
        this.previewParentIssue = previewParentIssue;
    }

    @Override
    public void realmSet$productIdentifier(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    @Override
    public void realmSet$purchaseAttempts(Integer purchaseAttempts) {
        this.purchaseAttempts = purchaseAttempts;
    }

    @Override
    public void realmSet$purchaseSuccesses(Integer purchaseSuccesses) {
        this.purchaseSuccesses = purchaseSuccesses;
    }

    @Override
    public void realmSet$rawStatus(Integer rawStatus) {
        this.rawStatus = rawStatus;
    }

    @Override
    public void realmSet$rawUserInfo(String rawUserInfo) {
        this.rawUserInfo = rawUserInfo;
    }

    @Override
    public void realmSet$year(Integer year) {
        this.year = year;
    }
}
