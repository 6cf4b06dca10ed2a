/*
 * Fetches the remote issues of one stored version and merges them into Realm as a background
 * operation. Its work is carried out by FetchRunnable, ApiResponseListener, IssueUpdateRunnable
 * and CompileRightsListener. execute notifies context listeners on the main handler and posts
 * FetchRunnable, and those helpers reach this operation's fields through the static access, set
 * and delegate methods. The update methods here sync preview issues, add-in issues, releases, and
 * an add-in's version and title for one issue map inside the caller's transaction. finish reports
 * failure or success to the listeners.
 */
package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.KCContextListener;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.general.KCDate;
import com.evdarix.lib.mlkc.utilities.general.KCKeyPath;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KCFetchRemoteIssuesForVersionOperation
        extends KCBaseOperation<KCFetchRemoteIssuesForVersionOperation,
                                KCFetchRemoteIssuesForVersionOperation.Response>
{
    /**
     * Callbacks delivered on the main handler at start, success and failure. Only context
     * listeners that implement this interface receive them.
     */
    static public interface ContextListener
            extends KCContextListener
    {
        void contextWillStartFetchingRemoteIssuesForVersion(@NonNull KCFetchRemoteIssuesForVersionOperation operation);

        void contextDidFinishFetchingRemoteIssuesForVersion(@NonNull KCFetchRemoteIssuesForVersionOperation operation);

        void contextDidFailToFetchRemoteIssuesForVersion(@NonNull KCFetchRemoteIssuesForVersionOperation operation);
    }

    @NonNull static public final String TAG = "KCFetchRemoteIssuesForVersionOperation";


    /**
     * Must be set before execute, because a null id fails the operation at once.
     */
    @Nullable public String mVersionObjectId;
    /**
     * Optional start bound, sent as start_date when set.
     */
    @Nullable public Date mStartDate;
    /**
     * Optional end bound, sent as end_date. With paging on, it also keeps missing issues dated
     * after it in the catalog.
     */
    @Nullable public Date mEndDate;

    static public Date lastIssueDateFetched;


    /**
     * Product ids of paid issues, collected over the page and handed to
     * KCRetrieveProductsOperation. Being a set, repeated ids are kept once.
     */
    @NonNull public Set<String> mProductIdentifiers = new HashSet<>();
    /**
     * Null until runProductRetrieval runs, which happens only when some product id was collected.
     */
    @Nullable public KCRetrieveProductsOperation mRetrieveProductOperation;

    /**
     * Newest issue date seen in the page, or null when no dated issue was processed. With paging
     * on, it bounds which missing issues leave the catalog.
     */
    public Date mLatestIssueDate;

    /**
     * True when the fetched page was the last one: it held fewer issues than maxIssues but more
     * than zero. While it is false and paging is on, missing issues older than latestIssueDate
     * are kept in the catalog.
     */
    public boolean mIsLastPage = false;
    /**
     * Next release position, reset to 0 for each page and advanced by every release that
     * updateReleases handles.
     */
    public int mReleasePosition;

    public KCFetchRemoteIssuesForVersionOperation(@NonNull KCContext ctx)
    {
        super(ctx, Worker.BACKGROUND);
    }

    // Accessors used by the runnables and listeners that carry out this operation

    public static String accessVersionObjectId(KCFetchRemoteIssuesForVersionOperation operation)
    {
        return operation.mVersionObjectId;
    }

    public static KCContext accessContext(KCFetchRemoteIssuesForVersionOperation operation)
    {
        return operation.mKCCtx;
    }

    public static void delegateUpdateAddIns(KCFetchRemoteIssuesForVersionOperation operation, Realm realm, KCIssue issue, Map<String, Object> issueMap)
    {
        operation.updateAddIns(realm, issue, issueMap);
    }

    public static Set<String> accessProductIdentifiers(KCFetchRemoteIssuesForVersionOperation operation)
    {
        return operation.mProductIdentifiers;
    }

    public static Date accessLatestIssueDate(KCFetchRemoteIssuesForVersionOperation operation)
    {
        return operation.mLatestIssueDate;
    }

    /**
     * Returns the value it stored, so a call can be used inline.
     */
    public static Date setLatestIssueDate(KCFetchRemoteIssuesForVersionOperation operation, Date latestIssueDate)
    {
        operation.mLatestIssueDate = latestIssueDate;
        return latestIssueDate;
    }

    public static boolean accessIsLastPage(KCFetchRemoteIssuesForVersionOperation operation)
    {
        return operation.mIsLastPage;
    }

    public static boolean setIsLastPage(KCFetchRemoteIssuesForVersionOperation operation, boolean isLastPage)
    {
        operation.mIsLastPage = isLastPage;
        return isLastPage;
    }

    public static void delegateProductRetrieval(KCFetchRemoteIssuesForVersionOperation operation)
    {
        operation.runProductRetrieval();
    }

    public static Date accessStartDate(KCFetchRemoteIssuesForVersionOperation operation)
    {
        return operation.mStartDate;
    }

    public static Date accessEndDate(KCFetchRemoteIssuesForVersionOperation operation)
    {
        return operation.mEndDate;
    }

    public static int setReleasePosition(KCFetchRemoteIssuesForVersionOperation operation, int releasePosition)
    {
        operation.mReleasePosition = releasePosition;
        return releasePosition;
    }

    public static String getLogTag()
    {
        return TAG;
    }

    public static void delegateUpdateReleases(KCFetchRemoteIssuesForVersionOperation operation, Realm realm, KCIssue issue, Map<String, Object> issueMap)
    {
        operation.updateReleases(realm, issue, issueMap);
    }

    public static void delegateUpdatePreview(KCFetchRemoteIssuesForVersionOperation operation, Realm realm, KCIssue issue, Map<String, Object> issueMap)
    {
        operation.updatePreview(realm, issue, issueMap);
    }

    @Override
    public void execute()
    {
        // Inform listeners
        final List<KCContextListener> listeners = mKCCtx.getListeners();

        // The start notice is posted before the id check, so listeners see a start even for an
        // operation that fails at once on a null id.
        if (listeners.size() > 0)
        {
            mKCCtx.getMainHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    for (KCContextListener listener : listeners)
                    {
                        if (listener instanceof ContextListener)
                        {
                            ((ContextListener)listener).contextWillStartFetchingRemoteIssuesForVersion(KCFetchRemoteIssuesForVersionOperation.this);
                        }
                    }
                }
            });
        }

        if (mVersionObjectId == null)
        {
            triggerFailure("KCFetchRemoteIssuesForVersionOperation: mVersionObjectId is null. Unable to start operation.");
            return;
        }

        // The rest of the work continues on the background handler, and execute returns without
        // waiting for it.
        mKCCtx.getBackgroundHandler().post(new FetchRunnable(this));
    }

    public final void runProductRetrieval()
    {
        // Each call creates a new operation and replaces the reference kept for
        // getRetrieveProductOperation.
        mRetrieveProductOperation = new KCRetrieveProductsOperation(mKCCtx);
        mRetrieveProductOperation.setProductIdentifiers(mProductIdentifiers);

        mKCCtx.enqueueOperation(mRetrieveProductOperation);
    }

    public final void updatePreview(@NonNull Realm realm, @NonNull KCIssue mainIssue, @NonNull Map<String, Object> issueMap)
    {
        // Gathers every stored preview child of this main issue, whatever its catalog state, to be
        // matched by mid.
        RealmResults<KCIssue> currentPreviewIssues = realm.where(KCIssue.class)
                .equalTo("previewParentIssue.objectId", mainIssue.getObjectId())
                .findAll();

        // Map currentPreviewIssues on remoteIdentifier
        Map<String, KCIssue> currentPreviewIssuesMap = new HashMap<>();
        for (KCIssue currentPreviewIssue : currentPreviewIssues)
        {
            currentPreviewIssuesMap.put(currentPreviewIssue.getMid(), currentPreviewIssue);
        }


        // An issue has at most one preview here. A map without "preview" leaves every stored
        // preview in the leftover map, so all of them are retired below.
        Map<String, Object> previewMap = KCKeyPath.getMap(issueMap, "preview");

        if (previewMap != null)
        {
            String remoteIdentifier = KCKeyPath.getNonEmptyString(previewMap, "mid");

            // With an invalid mid nothing is matched, so every stored preview falls through to
            // retirement below.
            if (remoteIdentifier == null)
            {
                Log.e(TAG, KCKeyPath.get(previewMap, "mid") + " is not a valid mid");
            } else
            {
                KCIssue previewIssue = currentPreviewIssuesMap.get(remoteIdentifier);

                if (previewIssue != null)
                {
                    currentPreviewIssuesMap.remove(remoteIdentifier);
                } else
                {
                    // The fallback lookup is scoped to this parent, so a preview mid used under
                    // another issue creates a separate object.
                    previewIssue = realm.where(KCIssue.class)
                            .equalTo("previewParentIssue.objectId", mainIssue.getObjectId())
                            .equalTo("mid", remoteIdentifier)
                            .findFirst();

                    if (previewIssue == null)
                    {
                        previewIssue = KCRealm.createWithObjectId(realm, KCIssue.class);
                        previewIssue.setMid(remoteIdentifier);
                        previewIssue.setPreviewParentIssue(mainIssue);
                    }
                }

                // The preview copies name and date fields from the main issue, so this must run
                // after those fields are set, as IssueUpdateRunnable does.
                previewIssue.setInCatalog(true);
                previewIssue.setIsPreview(true);
                previewIssue.setName(mainIssue.getName());
                previewIssue.setDate(mainIssue.getDate());
                previewIssue.setYear(mainIssue.getYear());
                previewIssue.setMonth(mainIssue.getMonth());
                previewIssue.setDay(mainIssue.getDay());
                previewIssue.setNumber(mainIssue.getNumber());
                // Preview releases come from the main issue's own "releases" list. updateReleases
                // skips package-451 for previews and never updates their sizes.
                updateReleases(realm, previewIssue, issueMap);
                KCIssue.computeStatus(previewIssue);
            }
        }

        // Previews no longer offered are only flagged out of catalog, never deleted.
        for (KCIssue noMorePreviewIssue : currentPreviewIssuesMap.values())
        {
            noMorePreviewIssue.setInCatalog(false);
        }
    }

    public final void updateAddIns(@NonNull Realm realm, @NonNull KCIssue mainIssue, @NonNull Map<String, Object> issueMap)
    {
        // Gathers every stored add-in child of this main issue, to be matched by mid against the
        // "add_ins" list.
        RealmResults<KCIssue> currentAddInIssues = realm.where(KCIssue.class)
                .equalTo("addInParentIssue.objectId", mainIssue.getObjectId())
                .findAll();

        // Map currentAddInIssues on remoteIdentifier
        Map<String, KCIssue> currentAddInIssuesMap = new HashMap<>();
        for (KCIssue currentAddInIssue : currentAddInIssues)
        {
            currentAddInIssuesMap.put(currentAddInIssue.getMid(), currentAddInIssue);
        }

        // When the key is missing or not a map list, no add-in is kept, and every stored add-in is
        // retired below.
        List<Map<String, Object>> addInsList = KCKeyPath.getMapList(issueMap,"add_ins");

        if (addInsList != null)
        {
            for (Map<String, Object> addInMap : addInsList)
            {
                String remoteIdentifier = KCKeyPath.getNonEmptyString(addInMap, "mid");

                if (remoteIdentifier == null)
                {
                    Log.e(TAG, KCKeyPath.get(addInMap, "mid") + " is not a valid mid");
                    continue;
                }

                KCIssue addInIssue = KCKeyPath.get(currentAddInIssuesMap, remoteIdentifier, KCIssue.class);

                if (addInIssue != null)
                {
                    currentAddInIssuesMap.remove(remoteIdentifier);
                } else
                {
                    addInIssue = realm.where(KCIssue.class)
                            .equalTo("addInParentIssue.objectId", mainIssue.getObjectId())
                            .equalTo("mid", remoteIdentifier)
                            .findFirst();

                    if (addInIssue == null)
                    {
                        addInIssue = KCRealm.createWithObjectId(realm, KCIssue.class);
                        addInIssue.setMid(remoteIdentifier);
                        addInIssue.setAddInParentIssue(mainIssue);
                    }
                }

                // Unlike a preview, an add-in takes its name, number, dates, releases and version
                // from its own map.
                addInIssue.setInCatalog(true);
                addInIssue.setIsAddIn(true);
                addInIssue.setNumber(KCKeyPath.getInt(addInMap, "number"));
                addInIssue.setName(KCKeyPath.getNonEmptyString(addInMap, "name"));

                Date date = KCDate.asDate(KCKeyPath.getNonEmptyString(addInMap, "date"));
                addInIssue.setDate(date);

                Number yearNumber = KCKeyPath.getNumber(addInMap, "year");
                Number monthNumber = KCKeyPath.getNumber(addInMap, "month");
                Number dayNumber = KCKeyPath.getNumber(addInMap, "day");
                if ((yearNumber != null) && (monthNumber != null) && (dayNumber != null))
                {
                    addInIssue.setYear(yearNumber.intValue());
                    addInIssue.setMonth(monthNumber.intValue());
                    addInIssue.setDay(dayNumber.intValue());
                } else if (date != null)
                {
                    int[] yearMonthDay = KCDate.getYearMonthDay(date);

                    addInIssue.setYear(yearMonthDay[0]);
                    addInIssue.setMonth(yearMonthDay[1]);
                    addInIssue.setDay(yearMonthDay[2]);
                } else
                {
                    addInIssue.setYear(null);
                    addInIssue.setMonth(null);
                    addInIssue.setDay(null);
                }

                updateReleases(realm, addInIssue, addInMap);
                // May link the add-in to another version and title taken from its own map, which
                // replaces the parent version set on creation.
                updateVersionAndTitle(realm, addInIssue, addInMap);

                KCIssue.computeStatus(addInIssue);
            }
        }

        // Add-ins that the page no longer lists are flagged out of catalog, not deleted.
        for (KCIssue noMoreAddInIssue : currentAddInIssuesMap.values())
        {
            noMoreAddInIssue.setInCatalog(false);
        }
    }

    public final void updateReleases(@NonNull Realm realm, @NonNull KCIssue issue, @NonNull Map<String, Object> issueMap)
    {
        // Stored releases of this issue are indexed by format. Two with the same format collapse
        // to the one seen last.
        RealmResults<KCIssueRelease> currentIssueReleases = realm.where(KCIssueRelease.class)
                .equalTo("parentIssue.objectId", issue.getObjectId())
                .findAll();

        // Map currentIssueReleases on format
        Map<String, KCIssueRelease> currentReleasesMap = new HashMap<>();
        for (KCIssueRelease issueRelease : currentIssueReleases)
        {
            currentReleasesMap.put(issueRelease.getFormat(), issueRelease);
        }

        List<Map<String, Object>> releasesList = KCKeyPath.getMapList(issueMap, "releases");

        if (releasesList != null)
        {
            for (Map<String, Object> releaseMap : releasesList)
            {
                String format = KCKeyPath.getNonEmptyString(releaseMap, "format");

                // A release entry without a non-empty format is logged and skipped, and it takes
                // no position.
                if (format == null)
                {
                    Log.e(TAG, KCKeyPath.get(releaseMap, "format") + " is not a valid format");
                    continue;
                }

                // Previews never get a package-451 release. A stored one stays in the leftover map
                // and may be deleted below.
                if (issue.getIsPreview() && format.equals("package-451"))
                {
                    continue;
                }

                KCIssueRelease issueRelease = currentReleasesMap.get(format);

                if (issueRelease != null)
                {
                    currentReleasesMap.remove(format);
                } else
                {
                    issueRelease = realm.where(KCIssueRelease.class)
                            .equalTo("parentIssue.objectId", issue.getObjectId())
                            .equalTo("format", format)
                            .findFirst();

                    if (issueRelease == null)
                    {
                        issueRelease = KCRealm.createWithObjectId(realm, KCIssueRelease.class);

                        issueRelease.setFormat(format);
                        issueRelease.setParentIssue(issue);
                    }
                }

                // The position comes from the operation-wide counter. A main issue with two
                // releases gets 0 and 1, and its preview's first release gets 2.
                issueRelease.setPosition(mReleasePosition++);

                // The file size is not updated for a preview,
                // only for a main issue.
                Number releaseSize = KCKeyPath.getPositiveNonNullNumber(releaseMap, "size");

                // For package-451 the stored size is replaced only when the new size is smaller,
                // or when the stored size is missing, zero or less. Other formats always take the new size.
                if (!issue.getIsPreview() && (releaseSize != null)
                        && (!format.equals("package-451")
                            || issueRelease.getSize() == null
                            || issueRelease.getSize() > releaseSize.longValue()
                            || issueRelease.getSize() <= 0))
                {
                    // For example, a stored package-451 size of 900 stays when the new size is
                    // 1200 and becomes 700 when the new size is 700.
                    issueRelease.setSize(releaseSize.longValue());
                }
            }
        }

        // A release is only deleted if its status is NONE or DOWNLOADABLE.
        for (KCIssueRelease issueRelease : currentReleasesMap.values())
        {
            // Releases the page no longer lists but in any other status stay attached to the
            // issue.
            if (KCIssueRelease.getStatus(issueRelease) == KCIssueRelease.Status.NONE
                    || KCIssueRelease.getStatus(issueRelease) == KCIssueRelease.Status.DOWNLOADABLE)
            {
                KCRealm.deleteObject(realm, issueRelease);
            }
        }
    }

    public final void updateVersionAndTitle(@NonNull Realm realm, @NonNull KCIssue issue, @NonNull Map<String, Object> issueMap)
    {
        // Only add-ins call this. A missing "version" map leaves the issue's parent version
        // unchanged.
        Map<String, Object> version = KCKeyPath.getMap(issueMap, "version");

        if (version != null)
        {
            String versionIdentifier = KCKeyPath.getNonEmptyString(version, "mid");

            if (versionIdentifier == null)
            {
                Log.e(TAG, KCKeyPath.get(version, "mid") + " is not a valid mid");
                return;
            }

            Map<String, Object> versionTitle = KCKeyPath.getMap(version, "title");
            String titleIdentifier = KCKeyPath.getNonEmptyString(versionTitle, "mid");

            // A missing title mid stops before anything is written, so neither the title nor the
            // version is created or linked.
            if (titleIdentifier == null)
            {
                Log.e(TAG, KCKeyPath.get(versionTitle, "mid") + " is not a valid mid");
                return;
            }

            // Titles are matched by mid across the whole Realm, not per version, and are created
            // when missing.
            KCTitle kcVersionTitle = realm.where(KCTitle.class)
                    .equalTo("mid", titleIdentifier)
                    .findFirst();

            if (kcVersionTitle == null)
            {
                kcVersionTitle = KCRealm.createWithObjectId(realm, KCTitle.class);
                kcVersionTitle.setMid(titleIdentifier);
            }
            // Name and periodicity are overwritten only when their keys are present, so an absent
            // key keeps the stored value.
            if (versionTitle.containsKey("title"))
            {
                kcVersionTitle.setName(KCKeyPath.getString(versionTitle, "title"));
            }

            if (versionTitle.containsKey("periodicity"))
            {
                kcVersionTitle.setPeriodicity(KCKeyPath.getNonEmptyString(versionTitle, "periodicity"));
            }

            // Versions are also matched globally by mid and created when missing, and each call
            // relinks the version to the title.
            KCVersion kcVersion = realm.where(KCVersion.class)
                    .equalTo("mid", versionIdentifier)
                    .findFirst();

            if (kcVersion == null)
            {
                kcVersion = KCRealm.createWithObjectId(realm, KCVersion.class);
                kcVersion.setMid(versionIdentifier);
            }
            if (version.containsKey("name"))
            {
                kcVersion.setName(KCKeyPath.getString(version, "name"));
            }

            kcVersion.setParentTitle(kcVersionTitle);

            // Moves the add-in under this version, replacing the version it was created with.
            issue.setParentVersion(kcVersion);
        }
    }

    @Override
    public void finish()
    {
        // Chooses the failure or the success callback by whether the operation ended with an
        // error, and notifies on the main handler.
        if (getResultError() != null)
        {
            final List<KCContextListener> listeners = mKCCtx.getListeners();

            if (!listeners.isEmpty())
            {
                mKCCtx.getMainHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        for (KCContextListener listener : listeners)
                        {
                            if (listener instanceof ContextListener)
                            {
                                ((ContextListener) listener).contextDidFailToFetchRemoteIssuesForVersion(KCFetchRemoteIssuesForVersionOperation.this);
                            }
                        }
                    }
                });
            }
        } else
        {
            final List<KCContextListener> listeners = mKCCtx.getListeners();

            if (!listeners.isEmpty())
            {
                mKCCtx.getMainHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        for (KCContextListener listener : listeners)
                        {
                            if (listener instanceof ContextListener)
                            {
                                ((ContextListener) listener).contextDidFinishFetchingRemoteIssuesForVersion(KCFetchRemoteIssuesForVersionOperation.this);
                            }
                        }
                    }
                });
            }
        }
    }

    @Nullable
    public KCRetrieveProductsOperation getRetrieveProductOperation()
    {
        return mRetrieveProductOperation;
    }

    @Nullable
    public String getVersionObjectId()
    {
        return mVersionObjectId;
    }

    public void setEndDate(@Nullable Date endDate)
    {
        mEndDate = endDate;
    }

    public void setStartDate(@Nullable Date startDate)
    {
        mStartDate = startDate;
    }

    public void setVersionObjectId(@Nullable String versionObjectId)
    {
        mVersionObjectId = versionObjectId;
    }

    /**
     * Empty, so success carries no data. Results live in Realm and in fields such as the product
     * retrieval operation.
     */
    static public class Response
    {
    }
}
