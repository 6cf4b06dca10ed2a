/*
 * Completes the fetch operation once the rights compilation queued by IssueUpdateRunnable ends,
 * reaching the operation through that runnable's listener chain. A rights failure fails the whole
 * fetch with the same error, and success completes it with an empty Response.
 */
package com.evdarix.lib.mlkc.operations.standard;

import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;

class CompileRightsListener implements KCBaseOperation.Listener<KCCompileRightsOperation, KCCompileRightsOperation.Response>
{
    private final IssueUpdateRunnable mIssueUpdateRunnable;

    CompileRightsListener(IssueUpdateRunnable issueUpdateRunnable)
    {
        mIssueUpdateRunnable = issueUpdateRunnable;
    }

    @Override
    public void onFailure(KCCompileRightsOperation operation, KCBaseOperation.Error error)
    {
        mIssueUpdateRunnable.listener.fetchRunnable.fetchOperation.triggerFailure(error);
    }

    @Override
    public void onSuccess(KCCompileRightsOperation operation, KCCompileRightsOperation.Response response)
    {
        mIssueUpdateRunnable.listener.fetchRunnable.fetchOperation.triggerSuccess(new KCFetchRemoteIssuesForVersionOperation.Response());
    }
}
