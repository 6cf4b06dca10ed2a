/*
 * Applies one page of remote issue maps to the local Realm in a single write transaction, then
 * drives the rest of the fetch. Each map is matched to a stored main issue of the version by mid,
 * or a new issue is created. Its fields, releases, preview and add-ins are then updated through
 * the operation's delegates. Stored issues absent from the page may be marked out of catalog.
 * Product ids of paid issues trigger a product retrieval, and after commit either a rights
 * compilation is queued or the operation succeeds directly.
 */
package com.evdarix.lib.mlkc.operations.standard;

import static com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation.accessContext;
import static com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation.accessEndDate;
import static com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation.accessIsLastPage;
import static com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation.accessLatestIssueDate;
import static com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation.accessProductIdentifiers;
import static com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation.accessVersionObjectId;
import static com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation.delegateProductRetrieval;
import static com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation.delegateUpdateAddIns;
import static com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation.delegateUpdatePreview;
import static com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation.delegateUpdateReleases;
import static com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation.getLogTag;
import static com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation.setIsLastPage;
import static com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation.setLatestIssueDate;
import static com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation.setReleasePosition;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.utilities.general.KCDate;
import com.evdarix.lib.mlkc.utilities.general.KCKeyPath;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import io.realm.RealmResults;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class IssueUpdateRunnable implements Runnable
{
    /**
     * Listener that posted this runnable. It gives access to the Realm, maxIssues and, through its
     * FetchRunnable, the operation.
     */
    final ApiResponseListener listener;
    /**
     * Raw issue maps from the response's "value" key, cast to a list of maps when iterated.
     */
    private final List mapList;
    /**
     * Milliseconds at which the response arrived, used only for the duration log.
     */
    private final long startTime;

    IssueUpdateRunnable(ApiResponseListener listener, List mapList, long startTime)
    {
        this.listener = listener;
        this.mapList = mapList;
        this.startTime = startTime;
    }

    @Override
    public void run()
    {
        // The transaction is opened before the version lookup. If the version is gone, it is
        // cancelled and the operation completes with an empty response.
        listener.realm.beginTransaction();

        final KCVersion kcVersion = listener.realm.where(KCVersion.class)
                .equalTo("objectId", accessVersionObjectId(listener.fetchRunnable.fetchOperation))
                .findFirst();

        if (kcVersion == null)
        {
            listener.realm.cancelTransaction();
            listener.fetchRunnable.fetchOperation.triggerSuccess(new KCFetchRemoteIssuesForVersionOperation.Response());
            return;
        }

        // Resets the release numbering. updateReleases assigns positions from this counter across
        // every issue, preview and add-in of this page, so the releases of one page get a single
        // order starting at 0.
        setReleasePosition(listener.fetchRunnable.fetchOperation, 0);

        // Only main issues, not add-ins or previews, of this version are candidates for matching
        // here and for leaving the catalog below.
        RealmResults<KCIssue> currentIssues = listener.realm.where(KCIssue.class)
                .equalTo("parentVersion.objectId", kcVersion.getObjectId())
                .equalTo("isAddIn", false)
                .equalTo("isPreview", false)
                .findAll();

        // Map currentIssues on remoteIdentifier
        Map<String, KCIssue> currentIssuesMap = new HashMap<>();
        // If two stored issues share a mid, the later one replaces the earlier in the map, so only
        // one of them can be matched or retired.
        for (KCIssue currentIssue : currentIssues)
        {
            currentIssuesMap.put(currentIssue.getMid(), currentIssue);
        }

        for (Map<String, Object> issueMap : (List<Map<String, Object>>) mapList)
        {
            // An entry without a non-empty mid is logged and skipped, and it does not change the
            // paging flags.
            String remoteIdentifier = KCKeyPath.getNonEmptyString(issueMap, "mid");

            if (remoteIdentifier == null)
            {
                Log.e(getLogTag(), KCKeyPath.get(issueMap, "mid") + " is not a valid mid");
                continue;
            }

            KCIssue issue = currentIssuesMap.get(remoteIdentifier);

            // Removing each matched issue leaves in the map only stored issues that are absent
            // from this page.
            if (issue != null)
            {
                currentIssuesMap.remove(remoteIdentifier);
            } else
            {
                // The fallback query has no isAddIn or isPreview filter, so it can find an issue
                // of this version with that mid that was excluded above. That issue is then
                // updated in place.
                issue = listener.realm.where(KCIssue.class)
                        .equalTo("mid", remoteIdentifier)
                        .equalTo("parentVersion.objectId", kcVersion.getObjectId())
                        .findFirst();

                if (issue == null)
                {
                    // Issue
                    issue = KCRealm.createWithObjectId(listener.realm, KCIssue.class);

                    issue.setMid(remoteIdentifier);
                    issue.setParentVersion(kcVersion);
                }
            }

            // This is set again for matched and found issues, so every issue in the page ends up
            // linked to this version.
            issue.setParentVersion(kcVersion);
            issue.setInCatalog(true);

            issue.setName(KCKeyPath.getNonEmptyString(issueMap, "name"));

            Date date = KCDate.asDate(KCKeyPath.getNonEmptyString(issueMap, "date"));
            issue.setDate(date);

            Number yearNumber = KCKeyPath.getNumber(issueMap, "year");
            Number monthNumber = KCKeyPath.getNumber(issueMap, "month");
            Number dayNumber = KCKeyPath.getNumber(issueMap, "day");
            // Explicit year, month and day are used only when all three are present. Otherwise
            // they are derived from the parsed date, and they are cleared when there is no date
            // either.
            if ((yearNumber != null) && (monthNumber != null) && (dayNumber != null))
            {
                issue.setYear(yearNumber.intValue());
                issue.setMonth(monthNumber.intValue());
                issue.setDay(dayNumber.intValue());
            } else if (date != null)
            {
                int[] yearMonthDay = KCDate.getYearMonthDay(date);

                issue.setYear(yearMonthDay[0]);
                issue.setMonth(yearMonthDay[1]);
                issue.setDay(yearMonthDay[2]);
            } else
            {
                issue.setYear(null);
                issue.setMonth(null);
                issue.setDay(null);
            }

            issue.setNumber(KCKeyPath.getInt(issueMap, "number"));

            issue.setIsFree(KCKeyPath.getBoolean(issueMap, "is_free"));

            // A catalog right can only set hasRight to true. A false catalog right leaves a right
            // granted earlier in place.
            issue.setHasRightFromCatalog(KCKeyPath.getBoolean(issueMap, "has_right"));
            if (issue.getHasRightFromCatalog())
            {
                issue.setHasRight(true);
            }

            // Only the first entry of product_ids is used.
            String productIdentifier = KCKeyPath.getNonEmptyString(issueMap, "product_ids.0");
            issue.setProductIdentifier(productIdentifier);

            // Order matters. The main issue's releases are updated first, then the preview, which
            // reads the same map, then the add-ins. Each call advances the shared release position
            // counter.
            delegateUpdateReleases(listener.fetchRunnable.fetchOperation, listener.realm, issue, issueMap);
            delegateUpdatePreview(listener.fetchRunnable.fetchOperation, listener.realm, issue, issueMap);
            delegateUpdateAddIns(listener.fetchRunnable.fetchOperation, listener.realm, issue, issueMap);

            // Free issues and issues without a product id add nothing to the set of products to
            // retrieve.
            if ((productIdentifier != null) && !issue.getIsFree())
            {
                accessProductIdentifiers(listener.fetchRunnable.fetchOperation).add(productIdentifier);
            }

            KCIssue.computeStatus(issue);

            // Keeps on the operation the newest issue date seen so far. Undated issues never
            // change it.
            if ((issue.getDate() != null) && (accessLatestIssueDate(listener.fetchRunnable.fetchOperation) == null || accessLatestIssueDate(listener.fetchRunnable.fetchOperation).getTime() < issue.getDate().getTime()))
            {
                setLatestIssueDate(listener.fetchRunnable.fetchOperation, issue.getDate());
            }

            // The result depends only on the page size, so it is the same on every pass. With
            // maxIssues 50, a page of 20 maps gives true and a page of 50 gives false. An empty
            // page never enters the loop, so the flag keeps its previous value.
            int length = mapList.size();
            boolean isEnd = length == 0;
            setIsLastPage(listener.fetchRunnable.fetchOperation, !isEnd && (length < listener.maxIssues));
        }

        // At this point the map holds only stored main issues of this version that the page did
        // not list.
        if (!currentIssuesMap.isEmpty())
        {
            for (Map.Entry<String, KCIssue> entry : currentIssuesMap.entrySet())
            {
                KCIssue currentIssue = entry.getValue();

                if (currentIssue != null)
                {
                    // Without paging, every issue missing from the page leaves the catalog. With
                    // paging, only those not after endDate leave it, and unless this page was the
                    // last one, only those not before latestIssueDate leave it. Undated issues
                    // always leave it.
                    if (!accessContext(listener.fetchRunnable.fetchOperation).getSettings().isPagingEnabled() || ((accessEndDate(listener.fetchRunnable.fetchOperation) == null || currentIssue.getDate() == null || currentIssue.getDate().getTime() <= accessEndDate(listener.fetchRunnable.fetchOperation).getTime())
                            && (accessIsLastPage(listener.fetchRunnable.fetchOperation) || currentIssue.getDate() == null || accessLatestIssueDate(listener.fetchRunnable.fetchOperation) == null || currentIssue.getDate().getTime() >= accessLatestIssueDate(listener.fetchRunnable.fetchOperation).getTime())))
                    {
                        // For example, with paging on, no endDate and a page that is not the last
                        // one, a missing issue dated after latestIssueDate leaves the catalog, and
                        // one dated before it stays. Issues are flagged, not deleted.
                        currentIssue.setInCatalog(false);
                    }
                }
            }
        }

        // Step 2: fetching products
        if (!accessProductIdentifiers(listener.fetchRunnable.fetchOperation).isEmpty())
        {
            // Queues a KCRetrieveProductsOperation for the ids collected over this page. It is
            // enqueued, not awaited, before the transaction commits.
            delegateProductRetrieval(listener.fetchRunnable.fetchOperation);
        }

        // All issue, release, title and version changes of this page become visible to other Realm
        // instances only at this commit.
        listener.realm.commitTransaction();

        long endTime = new Date().getTime();
        // The duration is converted from milliseconds to seconds, so 1500 ms is logged as 1.5.
        Log.i(getLogTag(), "Finished updating model from version (duration: about " + ((endTime - startTime) * 0.001) + "s)");

        // Step 3: compile rights
        if (accessContext(listener.fetchRunnable.fetchOperation).getSettings().isRawRightsEnabled())
        {
            // With raw rights enabled, success is deferred to CompileRightsListener, so the fetch
            // completes only after rights compilation ends.
            KCCompileRightsOperation compileRightsOperation = new KCCompileRightsOperation(accessContext(listener.fetchRunnable.fetchOperation));
            compileRightsOperation.setVersionObjectId(accessVersionObjectId(listener.fetchRunnable.fetchOperation));

            compileRightsOperation.setPrivateListener(new CompileRightsListener(this));

            accessContext(listener.fetchRunnable.fetchOperation).enqueueOperation(compileRightsOperation);
        } else
        {
            listener.fetchRunnable.fetchOperation.triggerSuccess(new KCFetchRemoteIssuesForVersionOperation.Response());
        }
    }
}
