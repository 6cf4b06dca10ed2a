/*
 * Models one downloadable release of an issue as a Realm-persisted record, and drives it through a
 * status lifecycle: download, pause, install, open and content removal. Each action checks the
 * release's current status, writes a new status inside a Realm transaction and enqueues an
 * operation on the KCContext that carries only the release's objectId. Status writes go through
 * setStatus, which records changed statuses in a shared static map. onMainRealmChange later drains
 * that map and posts one listener notification per release to the main thread. Download progress
 * is kept in a separate static map keyed by objectId, and it is written only on the main thread.
 */
package com.evdarix.lib.mlkc.model;

import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.R;
import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.KCContextListener;
import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCDownloadIssueReleaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCInstallIssueReleaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCPrepareIssueReleaseForReadingOperation;
import com.evdarix.lib.mlkc.operations.standard.KCRemoveIssueReleaseContentOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import io.realm.com_evdarix_lib_mlkc_model_KCIssueReleaseRealmProxyInterface;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Persistent fields are accessed through the realmGet$/realmSet$ methods, so the public getters
 * and setters work on both unmanaged instances and Realm-managed ones. Static helpers take the
 * release as a parameter because a managed object is tied to the thread and Realm instance it was
 * read from.
 */
public class KCIssueRelease extends RealmObject implements com_evdarix_lib_mlkc_model_KCIssueReleaseRealmProxyInterface {

    public static final String TAG = KCIssueRelease.class.getSimpleName();

    /**
     * In-memory byte counters for one release's download. The fields are mutable so
     * setDownloadProgress can update a cached instance in place.
     */
    public static class DownloadProgress {
        public long position;
        public long total;

        public DownloadProgress(long position, long total) {
            this.position = position;
            this.total = total;
        }
    }

    /**
     * Pending notification payload: the release id plus the status it changed to. It is immutable,
     * so entries taken out of the shared map can be read without further locking.
     */
    public static class StatusChange {
        public final String releaseObjectId;
        public final Status status;

        public StatusChange(String releaseObjectId, Status status) {
            this.releaseObjectId = releaseObjectId;
            this.status = status;
        }
    }

    /**
     * Interface
     * ContextListener
     * An interface to inform about download status changing from a release.
     */
    public interface ContextListener extends KCContextListener
    {
        void contextDidChangeStatusOfIssueRelease(@NonNull KCIssue issue, @NonNull KCIssueRelease release, @NonNull Status status);
    }

    /**
     * Enum
     * Status
     * An enum which contains different kind of status.
     */
    public enum Status {
        /**
         * The int codes are what gets stored in rawStatus, so changing a number would reinterpret
         * rows that are already saved. Code 5 is not assigned to any constant.
         */
        NONE(0, "none"),
        QUEUED(1, "queued"),
        DOWNLOADABLE(2, "downloadable"),
        DOWNLOADING(3, "downloading"),
        PAUSED(4, "paused"),
        DOWNLOADED(6, "downloaded"),
        INSTALLING(7, "installing"),
        AVAILABLE(8, "available");

        @NonNull
        public static Status fromInt(int value) {
            // Any code without a case, such as 5 or -1, falls to default and becomes NONE, so a
            // stored value this enum does not know reads back as NONE rather than failing.
            switch (value) {
                case 1 : return QUEUED;
                case 2 : return DOWNLOADABLE;
                case 3 : return DOWNLOADING;
                case 4 : return PAUSED;
                case 6 : return DOWNLOADED;
                case 7 : return INSTALLING;
                case 8 : return AVAILABLE;
                case 0 :
                default : return NONE;
            }
        }

        private final int value;
        private final String description;

        Status(int value, String description) {
            this.value = value;
            this.description = description;
        }

        public int toInt() {
            return value;
        }


        @Override
        public String toString() {
            return description;
        }
    }

    @Nullable
    private static Map<String, DownloadProgress> sDownloadProgressMap;

    @Nullable
    private static Map<String, StatusChange> sStatusChanges;

    @Nullable
    private String contentPath;
    @Index
    @Nullable
    private String coverLargePath;
    @Index
    @Nullable
    private String coverPath;
    @Index
    @Nullable
    private String coverThumbnailPath;
    /**
     * Required and non-null: the constructor sets this to 0, so a new record is never saved
     * without a value.
     */
    @Index
    @Required
    @NonNull
    private Integer downloadAttempts;
    @Index
    @Required
    @NonNull
    private String format;
    /**
     * Primary key for the record and the key used in every operation, lookup and static map here.
     * The constructor's empty default must be replaced before a second new release is stored, or
     * the two would share a key.
     */
    @PrimaryKey
    @NonNull
    private String objectId;
    @Nullable
    private KCIssue parentIssue;
    @Index
    @Nullable
    private Integer position;
    @Nullable
    private String rawKey;
    /**
     * Stores Status.toInt() codes; read it through getStatus rather than directly so unknown codes
     * map to NONE.
     */
    @Index
    @Required
    @NonNull
    private Integer rawStatus;
    @Nullable
    private Long size;
    @Nullable
    private String temporaryDownloadPath;


    /**
     * Sets the required fields so an unpersisted instance starts as status NONE with zero download
     * attempts and the default format.
     */
    public KCIssueRelease()
    {
        realmSet$objectId("");
        realmSet$downloadAttempts(0);
        realmSet$format("x-ml-pdf");
        realmSet$rawStatus(Status.NONE.toInt());
    }


    /**
     * Locks on the synchronized map itself, the same monitor that onMainRealmChange holds while it
     * copies and clears the map. This keeps a put from landing between that copy and the clear and
     * being lost.
     */
    private static void addStatusChange(StatusChange statusChange)
    {
        synchronized (getStatusChanges()) {
            getStatusChanges().put(statusChange.releaseObjectId, statusChange);
        }
    }

    /**
     * download:
     * @param KCCtx The library context
     * @param release The instance concerned
     * @param requestContext The context of quest
     * perform the download of issue
     */
    public static void download(@NonNull final KCContext KCCtx, @NonNull final KCIssueRelease release, @NonNull final RequestContext requestContext)
    {
        // Connectivity is checked first, on whatever thread called. The toast is posted to the
        // main handler because a Toast has to be shown from a thread with a Looper, and the method
        // then returns without changing any state.
        if (!Utils.isConnectedConsideringWifiOnly(KCCtx)) {
            KCCtx.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(KCCtx.getAndroidContext(), R.string.toast_no_network, Toast.LENGTH_LONG).show();
                }
            });
            return;
        }

        // When not on the background handler's thread, this re-runs itself there. Only the
        // objectId crosses threads, and the release is looked up again from that thread's Realm,
        // because a managed object read on one thread cannot be used on another.
        if (KCCtx.getBackgroundHandler().getLooper() != Looper.myLooper())
        {
            final String objectId = release.getObjectId();
            KCCtx.getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The lookup can come back null if the release was deleted between posting and
                    // running. That case is only logged, with no retry.
                    KCIssueRelease backgroundRelease = Utils.getRealmInstance().where(KCIssueRelease.class).equalTo("objectId", objectId).findFirst();
                    if (backgroundRelease != null) {
                        download(KCCtx, backgroundRelease, requestContext);
                    } else {
                        Log.e(TAG, "Error when downloading release content: could not find release in background worker.");
                    }
                }
            });
            return;
        }

        Status status = KCIssueRelease.getStatus(release);
        // Only PAUSED and DOWNLOADABLE may start a download. For example, calling this on a
        // DOWNLOADING release just logs a warning and returns.
        if (status != Status.PAUSED && status != Status.DOWNLOADABLE)
        {
            Log.w(TAG, "Unable to start download of release because its status is: " + status);
            return;
        }

        // A pending download operation for the same objectId blocks a second enqueue. Without this
        // check a resumed release could end up with two operations writing the same content.
        KCDownloadIssueReleaseOperation downloadIssueReleaseOperation = KCIssueRelease.getCurrentDownloadOperation(release);
        if (downloadIssueReleaseOperation != null)
        {
            Log.w(TAG, "Unable to start download of release because a download operation is still running for it.");
            return;
        }

        // A transaction is opened only if none is active, so this works both standalone and inside
        // a caller's transaction, where beginning a nested one would throw. In the nested case,
        // committing is left to the caller.
        Realm realm = Utils.getRealmInstance();
        boolean isInTransaction = realm.isInTransaction();
        if (!isInTransaction) {
            realm.beginTransaction();
        }

        // setStatus may change QUEUED into something else only for NONE or DOWNLOADABLE, so QUEUED
        // is stored as given. It is also recorded as a pending status change.
        KCIssueRelease.setStatus(release, Status.QUEUED);

        if (!isInTransaction) {
            realm.commitTransaction();
        }

        // The operation receives only the objectId and must look up the release again on its own
        // thread.
        KCDownloadIssueReleaseOperation newDownloadOperation = new KCDownloadIssueReleaseOperation(KCCtx, requestContext);
        newDownloadOperation.setReleaseObjectId(release.getObjectId());
        KCCtx.enqueueOperation(newDownloadOperation);
    }

    /**
     * getCurrentDownloadOperation:
     * @param release The instance concerned
     * @return KCDownloadIssueReleaseOperation an instance of KCDownloadIssueReleaseOperation
     * get operation
     */
    @Nullable
    public static KCDownloadIssueReleaseOperation getCurrentDownloadOperation(@NonNull final KCIssueRelease release)
    {
        KCDownloadIssueReleaseOperation currentDownloadOperation = null;
        // Scans the pending download operations and returns the first one whose release id
        // matches, or null when there is none. This is a linear scan, so its cost grows with the
        // number of pending operations.
        for (KCDownloadIssueReleaseOperation downloadIssueReleaseOperation : KCBaseOperation.getPendingOperations(KCDownloadIssueReleaseOperation.class))
        {
            if (release.getObjectId().equals(downloadIssueReleaseOperation.getReleaseObjectId()))
            {
                currentDownloadOperation = downloadIssueReleaseOperation;
                break;
            }
        }
        return currentDownloadOperation;
    }

    /**
     * getCurrentInstallOperation:
     * @param release The instance concerned
     * @return KCInstallIssueReleaseOperation an instance of KCInstallIssueReleaseOperation
     * get operation
     */
    @Nullable
    public static KCInstallIssueReleaseOperation getCurrentInstallOperation(@NonNull final KCIssueRelease release)
    {
        KCInstallIssueReleaseOperation currentInstallOperation = null;
        // Same first-match scan as getCurrentDownloadOperation, applied to install operations;
        // returns null when none is pending for this release.
        for (KCInstallIssueReleaseOperation operation : KCBaseOperation.getPendingOperations(KCInstallIssueReleaseOperation.class))
        {
            if (release.getObjectId().equals(operation.getReleaseObjectId()))
            {
                currentInstallOperation = operation;
                break;
            }
        }
        return currentInstallOperation;
    }

    /**
     * getCurrentPrepareForReadingOperation:
     * @param release The instance concerned
     * @return KCPrepareIssueReleaseForReadingOperation an instance of KCPrepareIssueReleaseForReadingOperation
     * get operation
     */
    @Nullable
    public static KCPrepareIssueReleaseForReadingOperation getCurrentPrepareForReadingOperation(@NonNull final KCIssueRelease release)
    {
        KCPrepareIssueReleaseForReadingOperation currentOpenOperation = null;
        // Same first-match scan, applied to prepare-for-reading operations.
        for (KCPrepareIssueReleaseForReadingOperation operation : KCBaseOperation.getPendingOperations(KCPrepareIssueReleaseForReadingOperation.class))
        {
            if (release.getObjectId().equals(operation.getReleaseObjectId()))
            {
                currentOpenOperation = operation;
                break;
            }
        }
        return currentOpenOperation;
    }

    /**
     * getCurrentRemoveOperation:
     * @param release The instance concerned
     * @return KCRemoveIssueReleaseContentOperation an instance of KCRemoveIssueReleaseContentOperation
     * get operation
     */
    @Nullable
    public static KCRemoveIssueReleaseContentOperation getCurrentRemoveOperation(@NonNull final KCIssueRelease release)
    {
        KCRemoveIssueReleaseContentOperation currentRemoveOperation = null;
        // Same first-match scan, applied to content-removal operations.
        for (KCRemoveIssueReleaseContentOperation operation : KCBaseOperation.getPendingOperations(KCRemoveIssueReleaseContentOperation.class))
        {
            if (release.getObjectId().equals(operation.getReleaseObjectId()))
            {
                currentRemoveOperation = operation;
                break;
            }
        }
        return currentRemoveOperation;
    }

    /**
     * getDownloadProgress:
     * @param release The instance concerned
     * @return DownloadProgress an instance of DownloadProgress
     * give the download progression
     */
    @NonNull
    public static DownloadProgress getDownloadProgress(@NonNull final KCIssueRelease release)
    {
        // On first access the entry is created and stored, so later reads and setDownloadProgress
        // share the same object. A fresh entry is (0, Long.MAX_VALUE); for example, position/total
        // then comes out as 0 and not as a division by zero.
        DownloadProgress downloadProgress = getDownloadProgressMap().get(release.getObjectId());
        if (downloadProgress == null)
        {
            downloadProgress = new DownloadProgress(0, Long.MAX_VALUE);
            getDownloadProgressMap().put(release.getObjectId(), downloadProgress);
        }
        return downloadProgress;
    }

    @NonNull
    private static Map<String, DownloadProgress> getDownloadProgressMap()
    {
        // Lazily creates a synchronized HashMap that keeps its entries until the process ends;
        // nothing in this class removes them.
        if (sDownloadProgressMap == null)
            sDownloadProgressMap = Collections.synchronizedMap(new HashMap<String, DownloadProgress>());
        return sDownloadProgressMap;
    }

    /**
     * getRelaseFromContentPath:
     * @param downloadPath String path corresponding to download directory
     * @return KCIssueRelease an instance of KCIssueRelease
     * return an instance of KCIssueRelease from the given arguments
     */
    @Nullable
    public static KCIssueRelease getRelaseFromContentPath(String downloadPath)
    {
        // Returns the first release whose contentPath equals the argument, or null if none
        // matches; if several match, which one is returned depends on the query's ordering.
        Realm realm = Utils.getRealmInstance();
        return realm.where(KCIssueRelease.class).equalTo("contentPath", downloadPath).findFirst();
    }

    /**
     * getStatus:
     * @param release The instance concerned
     * @return Status an instance of Status
     * give the release status
     */
    @NonNull
    public static KCIssueRelease.Status getStatus(@NonNull final KCIssueRelease release)
    {
        // Goes through fromInt so that a rawStatus code the enum does not know reads as NONE
        // rather than failing.
        return Status.fromInt(release.getRawStatus());
    }

    @NonNull
    private static Map<String, StatusChange> getStatusChanges() {
        // Lazily creates the synchronized map that addStatusChange and onMainRealmChange both lock
        // on.
        if (sStatusChanges == null)
            sStatusChanges = Collections.synchronizedMap(new HashMap<String, StatusChange>());
        return sStatusChanges;
    }

    /**
     * getTickets:
     * @param release The instance concerned
     * @return RealmResults of KCTickets
     * an instance of Status getTickets in an object RealmResults<KCTicket>
     */
    @NonNull
    public static RealmResults<KCTicket> getTickets(@NonNull final KCIssueRelease release)
    {
        Realm realm = Utils.getRealmInstance();
        // Matches tickets through their issueRelease link's objectId. The result is a live
        // RealmResults on the current thread's Realm, and it is empty, not null, when the release
        // has no tickets.
        return realm.where(KCTicket.class).equalTo("issueRelease.objectId", release.getObjectId()).findAll();
    }

    /**
     * install:
     * @param KCCtx The library context
     * @param release The instance concerned
     * @param requestContext The context of quest
     * perform the install for the release
     */
    public static void install(@NonNull KCContext KCCtx, @NonNull KCIssueRelease release, @NonNull RequestContext requestContext)
    {
        Status status = KCIssueRelease.getStatus(release);
        // Only a DOWNLOADED release can be installed; every other status is logged and ignored.
        if (status != Status.DOWNLOADED)
        {
            Log.w(TAG, "Unable to start install of release because its status is: " + status);
            return;
        }

        // Same conditional-transaction pattern as download. INSTALLING is set before the operation
        // is enqueued, so a repeated request sees INSTALLING and does not queue a second install.
        Realm realm = Utils.getRealmInstance();
        boolean isInTransaction = realm.isInTransaction();
        if (!isInTransaction) {
            realm.beginTransaction();
        }

        KCIssueRelease.setStatus(release, Status.INSTALLING);

        if (!isInTransaction) {
            realm.commitTransaction();
        }

        KCInstallIssueReleaseOperation installIssueReleaseOperation = new KCInstallIssueReleaseOperation(KCCtx, requestContext);
        installIssueReleaseOperation.setReleaseObjectId(release.getObjectId());
        KCCtx.enqueueOperation(installIssueReleaseOperation);
    }

    /**
     * notifyStatusChanged:
     * @param KCCtx The library context
     * @param releaseObjectId An instance id of the release
     * @param status The status of the release
     * notify the status changed.
     */
    public static void notifyStatusChanged(@NonNull final KCContext KCCtx, final String releaseObjectId, final Status status) {
        // All of the work runs later on the main handler. The release is looked up again there by
        // objectId through KCRealm, which makes the method usable from any thread.
        KCCtx.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                KCIssueRelease release = KCRealm.findFirst(Utils.getRealmInstance(), KCIssueRelease.class, releaseObjectId);
                // The release may have been deleted since the change was recorded; in that case
                // the notification is dropped with a warning.
                if(release == null)
                {
                    Log.w(TAG, "Failed to notify release status change because release (objectId=" + releaseObjectId + " status=" + status + ") is null");
                    return;
                }

                KCIssue issue = release.getParentIssue();
                // The listener callback needs a non-null issue, so a release without a parent
                // issue is reported only in the log.
                if(issue == null)
                {
                    Log.w(TAG, "Failed to notify release status change because issue (release.objectId=" + releaseObjectId + " status=" + status + ") is null");
                    return;
                }

                // Only listeners that implement this class's ContextListener are called. Other
                // KCContextListener types registered on the same context are skipped.
                for (KCContextListener contextListener: KCCtx.getListeners())
                {
                    if (contextListener instanceof ContextListener)
                        ((ContextListener)contextListener).contextDidChangeStatusOfIssueRelease(issue, release, status);
                }
            }
        });
    }

    /**
     * onMainRealmChange:
     * @param KCCtx The library context
     * set a change in the main realm
     */
    public static void onMainRealmChange(@NonNull final KCContext KCCtx) {
        // Under the map's lock it copies and then clears, so changes added afterwards wait for the
        // next call. Each copied change is only posted to the main handler here, so listeners run
        // after this method returns.
        synchronized (getStatusChanges()) {
            Map<String, StatusChange> statusChanges = new HashMap<>(getStatusChanges());
            getStatusChanges().clear();
            for (StatusChange statusChange: statusChanges.values()) {
                notifyStatusChanged(KCCtx, statusChange.releaseObjectId, statusChange.status);
            }
        }
    }

    /**
     * open:
     * @param KCCtx The library context
     * @param release The instance concerned
     * @param requestContext The context of quest
     * open the given issue
     */
    public static void open(@NonNull KCContext KCCtx, @NonNull KCIssueRelease release, @NonNull RequestContext requestContext)
    {
        Status status = KCIssueRelease.getStatus(release);
        // Only AVAILABLE releases are opened. Unlike download and install, no status is written
        // before the prepare operation is enqueued.
        if (status != Status.AVAILABLE)
        {
            Log.w(TAG, "Unable to open release release because its status is: " + status);
            return;
        }

        KCPrepareIssueReleaseForReadingOperation prepareIssueReleaseForReadingOperation = new KCPrepareIssueReleaseForReadingOperation(KCCtx, requestContext);
        prepareIssueReleaseForReadingOperation.setReleaseObjectId(release.getObjectId());

        KCCtx.enqueueOperation(prepareIssueReleaseForReadingOperation);
    }

    /**
     * pauseDownload:
     * @param release The instance concerned
     * Pause the given download
     */
    public static void pauseDownload(@NonNull final KCIssueRelease release)
    {
        // A running download operation is paused through the operation itself. The direct status
        // write below is used only when no operation is pending, for example a release left QUEUED
        // or DOWNLOADING with nothing working on it.
        KCDownloadIssueReleaseOperation currentDownloadOperation = KCIssueRelease.getCurrentDownloadOperation(release);
        if (currentDownloadOperation != null)
        {
            currentDownloadOperation.pause();
        }
        else
        {
            Status status = KCIssueRelease.getStatus(release);
            // Other statuses are left alone, so pausing a DOWNLOADED or PAUSED release does
            // nothing.
            if (status == Status.QUEUED || status == Status.DOWNLOADING)
            {
                Realm realm = Utils.getRealmInstance();
                boolean isInTransaction = realm.isInTransaction();
                if (!isInTransaction) {
                    realm.beginTransaction();
                }

                KCIssueRelease.setStatus(release, Status.PAUSED);

                if (!isInTransaction) {
                    realm.commitTransaction();
                }
            }
        }
    }

    /**
     * removeContent:
     * @param KCCtx The library context
     * @param release The instance concerned
     * remove the content of the given issue
     */
    public static void removeContent(@NonNull KCContext KCCtx, @NonNull KCIssueRelease release)
    {
        // No status check is made and no status is written here; the removal operation is enqueued
        // unconditionally with only the objectId.
        KCRemoveIssueReleaseContentOperation removeIssueReleaseContentOperation = new KCRemoveIssueReleaseContentOperation(KCCtx);
        removeIssueReleaseContentOperation.setReleaseObjectId(release.getObjectId());
        KCCtx.enqueueOperation(removeIssueReleaseContentOperation);
    }

    /**
     * requestContent:
     * @param KCCtx The library context
     * @param release The instance concerned
     * @param requestContext The context of quest
     * make a request of the content in release
     */
    public static void requestContent(@NonNull final KCContext KCCtx, @NonNull final KCIssueRelease release, @NonNull final RequestContext requestContext)
    {
        // Hops to the background handler's thread and re-reads the release by objectId, as
        // download does, so the status switch and the actions it calls run on that thread.
        if (KCCtx.getBackgroundHandler().getLooper() != Looper.myLooper()) {
            final String objectId = release.getObjectId();
            KCCtx.getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    KCIssueRelease backgroundRelease = Utils.getRealmInstance().where(KCIssueRelease.class).equalTo("objectId", objectId).findFirst();
                    if (backgroundRelease != null) {
                        requestContent(KCCtx, backgroundRelease, requestContext);
                    } else {
                        Log.e(TAG, "Error when requesting release content: could not find release in background worker.");
                    }
                }
            });
            return;
        }

        Status status = KCIssueRelease.getStatus(release);
        // Acts as a single toggle: QUEUED and DOWNLOADING pause, PAUSED and DOWNLOADABLE download,
        // DOWNLOADED installs and AVAILABLE opens. For example, two taps on a DOWNLOADABLE release
        // queue a download and then pause it.
        switch (status)
        {
            case NONE:
                Log.w(TAG, "There is nothing to request on release with status: " + status);
                break;
            case QUEUED:
                KCIssueRelease.pauseDownload(release);
                break;
            case DOWNLOADABLE:
                KCIssueRelease.download(KCCtx, release, requestContext);
                break;
            case DOWNLOADING:
                KCIssueRelease.pauseDownload(release);
                break;
            case PAUSED:
                KCIssueRelease.download(KCCtx, release, requestContext);
                break;
            case DOWNLOADED:
                KCIssueRelease.install(KCCtx, release, requestContext);
                break;
            case INSTALLING:
                Log.w(TAG, "There is nothing to request on installing release.");
                break;
            case AVAILABLE:
                KCIssueRelease.open(KCCtx, release, requestContext);
                break;
        }
    }

    /**
     * setDownloadProgress:
     * @param KCCtx The library context
     * @param release The instance concerned
     * @param position The position of the file to be download
     * @param total The total lenght of the file
     * set the current progression
     */
    public static void setDownloadProgress(@NonNull final KCContext KCCtx, @NonNull final KCIssueRelease release, final long position, final long total)
    {
        // Progress is written only on the main thread; calls from any other thread are re-posted
        // to the main handler. The release object captured in the posted Runnable is used there
        // only to read its objectId.
        if (KCCtx.getMainHandler().getLooper().getThread() == Thread.currentThread())
        {
            DownloadProgress downloadProgress = getDownloadProgress(release);
            downloadProgress.position = position;
            downloadProgress.total = total;
        }
        else
        {
            KCCtx.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    setDownloadProgress(KCCtx, release, position, total);
                }
            });
        }
    }

    /**
     * setStatus:
     * @param release The instance concerned
     * @param status The status of the release
     * set the Status
     */
    public static void setStatus(@NonNull final KCIssueRelease release, Status status)
    {
      
        // The old code is read before any coercion, so the change test below compares what was
        // stored with what actually gets stored.
        int oldRawStatus = release.getRawStatus();

        
        KCIssue issue = release.getParentIssue();
        if (issue != null)
        {
            // Release status follows ownership of the parent issue. If the issue is OWNED, a
            // requested NONE becomes DOWNLOADABLE; if it is not OWNED, a requested DOWNLOADABLE
            // becomes NONE. Other statuses are kept, and with no parent issue the status is stored
            // as given.
            KCIssue.Status issueStatus = KCIssue.getStatus(issue);
            if (issueStatus == KCIssue.Status.OWNED && status == Status.NONE) {
                status = Status.DOWNLOADABLE;
            } else if (issueStatus != KCIssue.Status.OWNED && status == Status.DOWNLOADABLE) {
                status = Status.NONE;
            }
        }

        // Writes a persisted field, so on a managed object this has to run inside a Realm write
        // transaction; the callers in this class open one when none is active.
        release.setRawStatus(status.toInt());

        // A change is recorded only when the stored code actually changes. For example, coercing
        // NONE to DOWNLOADABLE on a release that is already DOWNLOADABLE produces no notification.
        if (oldRawStatus != status.toInt()) {
            addStatusChange(new StatusChange(release.getObjectId(), status));
        }
    }

    /**
     * Each public getter reads through its realmGet$ accessor rather than the field, so the value
     * is correct whether or not the instance is managed by Realm.
     */
    @Nullable
    public String getContentPath() {
        return realmGet$contentPath();
    }

    @Nullable
    public String getCoverLargePath() {
        return realmGet$coverLargePath();
    }

    @Nullable
    public String getCoverPath() {
        return realmGet$coverPath();
    }

    @Nullable
    public String getCoverThumbnailPath() {
        return realmGet$coverThumbnailPath();
    }

    @NonNull
    public Integer getDownloadAttempts() {
        return realmGet$downloadAttempts();
    }

    @NonNull
    public String getFormat() {
        return realmGet$format();
    }

    @NonNull
    public String getObjectId() {
        return realmGet$objectId();
    }

    @Nullable
    public KCIssue getParentIssue() {
        return realmGet$parentIssue();
    }

    @Nullable
    public Integer getPosition() {
        return realmGet$position();
    }

    @Nullable
    public String getRawKey() {
        return realmGet$rawKey();
    }

    @NonNull
    public Integer getRawStatus() {
        return realmGet$rawStatus();
    }

    @Nullable
    public Long getSize() {
        return realmGet$size();
    }

    @Nullable
    public String getTemporaryDownloadPath() {
        return realmGet$temporaryDownloadPath();
    }

    /**
     * Each public setter writes through its realmSet$ accessor. On a managed instance it must be
     * called inside a write transaction, and it does not record status changes; use setStatus for
     * those.
     */
    public void setContentPath(@Nullable String contentPath) {
        realmSet$contentPath(contentPath);
    }

    public void setCoverLargePath(@Nullable String coverLargePath) {
        realmSet$coverLargePath(coverLargePath);
    }

    public void setCoverPath(@Nullable String coverPath) {
        realmSet$coverPath(coverPath);
    }

    public void setCoverThumbnailPath(@Nullable String coverThumbnailPath) {
        realmSet$coverThumbnailPath(coverThumbnailPath);
    }

    public void setDownloadAttempts(@NonNull Integer downloadAttempts) {
        realmSet$downloadAttempts(downloadAttempts);
    }

    public void setFormat(@NonNull String format) {
        realmSet$format(format);
    }

    public void setParentIssue(@Nullable KCIssue issue) {
        realmSet$parentIssue(issue);
    }

    public void setPosition(@Nullable Integer position) {
        realmSet$position(position);
    }

    public void setRawKey(@Nullable String key) {
        realmSet$rawKey(key);
    }

    /**
     * Bypasses setStatus, so a code written here skips the ownership coercion and no change
     * notification is queued.
     */
    public void setRawStatus(@NonNull Integer status) {
        realmSet$rawStatus(status);
    }

    public void setSize(@Nullable Long size) {
        realmSet$size(size);
    }

    public void setTemporaryDownloadPath(@NonNull String temporaryDownloadPath) {
        realmSet$temporaryDownloadPath(temporaryDownloadPath);
    }

    /**
     * These accessors read the plain fields directly, which holds for unmanaged instances.
     */
    @Override
    public String realmGet$contentPath() {
        return contentPath;
    }

    @Override
    public String realmGet$coverLargePath() {
        return coverLargePath;
    }

    @Override
    public String realmGet$coverPath() {
        return coverPath;
    }

    @Override
    public String realmGet$coverThumbnailPath() {
        return coverThumbnailPath;
    }

    @Override
    public Integer realmGet$downloadAttempts() {
        return downloadAttempts;
    }

    @Override
    public String realmGet$format() {
        return format;
    }

    @Override
    public String realmGet$objectId() {
        return objectId;
    }

    @Override
    public KCIssue realmGet$parentIssue() {
        return parentIssue;
    }

    @Override
    public Integer realmGet$position() {
        return position;
    }

    @Override
    public String realmGet$rawKey() {
        return rawKey;
    }

    @Override
    public Integer realmGet$rawStatus() {
        return rawStatus;
    }

    @Override
    public Long realmGet$size() {
        return size;
    }

    @Override
    public String realmGet$temporaryDownloadPath() {
        return temporaryDownloadPath;
    }

    /**
     * These accessors assign the plain fields directly, the counterpart of the realmGet$ accessors
     * above.
     */
    @Override
    public void realmSet$contentPath(String contentPath) {
        this.contentPath = contentPath;
    }

    @Override
    public void realmSet$coverLargePath(String coverLargePath) {
        this.coverLargePath = coverLargePath;
    }

    @Override
    public void realmSet$coverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    @Override
    public void realmSet$coverThumbnailPath(String coverThumbnailPath) {
        this.coverThumbnailPath = coverThumbnailPath;
    }

    @Override
    public void realmSet$downloadAttempts(Integer downloadAttempts) {
        this.downloadAttempts = downloadAttempts;
    }

    @Override
    public void realmSet$format(String format) {
        this.format = format;
    }

    @Override
    public void realmSet$objectId(String objectId) {
        this.objectId = objectId;
    }

    @Override
    public void realmSet$parentIssue(KCIssue parentIssue) {
        this.parentIssue = parentIssue;
    }

    @Override
    public void realmSet$position(Integer position) {
        this.position = position;
    }

    @Override
    public void realmSet$rawKey(String rawKey) {
        this.rawKey = rawKey;
    }

    @Override
    public void realmSet$rawStatus(Integer rawStatus) {
        this.rawStatus = rawStatus;
    }

    @Override
    public void realmSet$size(Long size) {
        this.size = size;
    }

    @Override
    public void realmSet$temporaryDownloadPath(String temporaryDownloadPath) {
        this.temporaryDownloadPath = temporaryDownloadPath;
    }
}
