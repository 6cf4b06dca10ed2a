/*
 * Receives the result of the issue retrieval request queued by FetchRunnable. It either fails the
 * owning fetch operation or hands the issues on for a model update. A successful response must
 * carry a list of issue maps under "value". That list and a start timestamp go to an
 * IssueUpdateRunnable posted on the context's background handler, which also reads the Realm and
 * maxIssues held here.
 */
package com.evdarix.lib.mlkc.operations.standard;

import static com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation.accessContext;

import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.general.KCKeyPath;

import io.realm.Realm;

import java.util.Date;
import java.util.List;
import java.util.Map;

class ApiResponseListener implements KCBaseOperation.Listener<KCAPIRequestOperation, KCAPIRequestOperation.Response>
{
    /**
     * Reached by the later steps to get the fetch operation, through fetchRunnable.fetchOperation.
     */
    final FetchRunnable fetchRunnable;
    /**
     * Realm instance opened by FetchRunnable, used by IssueUpdateRunnable for its write
     * transaction.
     */
    final Realm realm;
    /**
     * Page size that was sent as max_issues, used later to decide whether the page was the last
     * one.
     */
    final int maxIssues;

    ApiResponseListener(FetchRunnable fetchRunnable, Realm realm, int maxIssues)
    {
        this.fetchRunnable = fetchRunnable;
        this.realm = realm;
        this.maxIssues = maxIssues;
    }

    @Override
    public void onFailure(KCAPIRequestOperation operation, KCBaseOperation.Error error)
    {
        // A transport or API failure fails the whole fetch with the same error, and nothing is
        // written to Realm.
        fetchRunnable.fetchOperation.triggerFailure(error);
    }

    @Override
    public void onSuccess(KCAPIRequestOperation operation, KCAPIRequestOperation.Response response)
    {
        List<Map<String, Object>> issueMapList = KCKeyPath.getMapList(response.result, "value");

        // When "value" does not yield a map list, the fetch fails with the raw value in the
        // message, and no transaction is opened.
        if (issueMapList == null)
        {
            fetchRunnable.fetchOperation.triggerFailure("Expecting an array of issues, instead of: " + KCKeyPath.get(response.result, "value"));
        } else
        {
            // The clock starts here, so the logged duration includes the wait in the background
            // queue as well as the update itself.
            final long startTime = new Date().getTime();

            accessContext(fetchRunnable.fetchOperation).getBackgroundHandler().post(new IssueUpdateRunnable(this, issueMapList, startTime));
        }
    }
}
