/*
 * Runs as the first background step of a fetch. It looks up the version in Realm by the
 * operation's object id, builds an "issue"/"retrieve" API request for that version's mid and
 * queues it on the context. The Realm obtained here and the page size from settings go to
 * ApiResponseListener, so the later update writes through this same Realm. A missing version fails
 * the operation with code -1, and no request is sent.
 */
package com.evdarix.lib.mlkc.operations.standard;

import static com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation.accessContext;
import static com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation.accessEndDate;
import static com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation.accessStartDate;
import static com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation.accessVersionObjectId;

import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCDate;

import io.realm.Realm;

import java.util.Collections;

class FetchRunnable implements Runnable
{
    /**
     * Operation whose version id, dates and collected state the later steps read and write through
     * its static accessors.
     */
    final KCFetchRemoteIssuesForVersionOperation fetchOperation;

    FetchRunnable(KCFetchRemoteIssuesForVersionOperation fetchOperation)
    {
        this.fetchOperation = fetchOperation;
    }

    @Override
    public void run()
    {
        // This Realm is handed on to the response listener rather than closed here, because the
        // update step reuses it.
        Realm realm = Utils.getRealmInstance();

        KCVersion kcVersion = realm.where(KCVersion.class)
                .equalTo("objectId", accessVersionObjectId(fetchOperation))
                .findFirst();

        // The version may have been deleted after the operation was configured, so this step
        // checks for it before any network work.
        if (kcVersion == null)
        {
            fetchOperation.triggerFailure(-1, "Cannot fetch remote issues because version was not found for object id: " + accessVersionObjectId(fetchOperation));
        } else
        {
            KCAPIRequestOperation requestVersionOperation = new KCAPIRequestOperation(accessContext(fetchOperation), "issue", "retrieve");
            requestVersionOperation.addParam("version", kcVersion.getMid());
            requestVersionOperation.addParam("accept_formats", Collections.singleton("x-ml-pdf"));

            // The same value is sent as the page size and kept by the listener. There, a page with
            // at least one issue but fewer than this many marks the last page.
            int maxIssues = accessContext(fetchOperation).getSettings().getIssuesByVersionFromRemoteCatalog();

            requestVersionOperation.addParam("max_issues", maxIssues);
            // Both date bounds are optional, and each is sent only when set, as text formatted by
            // KCDate.
            if (accessStartDate(fetchOperation) != null)
            {
                requestVersionOperation.addParam("start_date", KCDate.toString(accessStartDate(fetchOperation)));
            }
            if (accessEndDate(fetchOperation) != null)
            {
                requestVersionOperation.addParam("end_date", KCDate.toString(accessEndDate(fetchOperation)));
            }
            requestVersionOperation.addParam("with_previews", true);
            requestVersionOperation.addParam("with_size", true);
            requestVersionOperation.addParam("with_add_ins", true);
            // Product ids are requested for a single provider, the payment service provider from
            // settings.
            requestVersionOperation.addParam("with_product_ids", Collections.singletonList(accessContext(fetchOperation).getSettings().getPaymentServiceProvider()));

            // The response is handled by the listener on whatever thread the API operation reports
            // on. The listener then moves the work back to the background handler.
            requestVersionOperation.setListener(new ApiResponseListener(this, realm, maxIssues));

            accessContext(fetchOperation).enqueueOperation(requestVersionOperation);
        }
    }
}
