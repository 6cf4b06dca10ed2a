/*
 * Fetches the article list of one issue and replaces its stored articles with it. The caller must
 * set the issue object id before execute. Execute checks that the issue exists and sends its mid
 * in a summary request. The success callback posts storeArticles to the background handler, which
 * runs one transaction that deletes the old articles, creates the new ones and updates the article
 * count.
 */
package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueArticle;
import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCKeyPath;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.lib.mlkc.utilities.general.KCValidator;

import io.realm.Realm;

import java.util.List;
import java.util.Map;

/**
 * Fetches the summary of an issue (its articles and the pages they start on) and stores it as
 * the issue's articles, which the preview and summary views show.
 */
public class KCFetchRemoteSummaryOperation extends KCBaseOperation<KCFetchRemoteSummaryOperation, KCFetchRemoteSummaryOperation.Response> {

    @NonNull public static final String TAG = "KCFetchRemoteSummaryOperation";

    /**
     * A response is empty.
     */
    public static class Response {}

    /**
     * Must be set, through the field or setIssueObjectId, before execute; null or empty fails at
     * once.
     */
    @Nullable public String mIssueObjectId;

    public KCFetchRemoteSummaryOperation(@NonNull KCContext context) {
        super(context, Worker.BACKGROUND);
    }

    @Override
    public void execute() {
        if (!KCValidator.isNonEmptyString(mIssueObjectId)) {
            triggerFailure("Missing valid issue object id");
            return;
        }

        // Looked up here only to get the mid for the request; storeArticles looks the issue up
        // again on its own thread.
        final KCIssue issue = KCRealm.findFirst(Utils.getRealmInstance(), KCIssue.class, mIssueObjectId);
        if (issue == null) {
            triggerFailure("Cannot fetch the summary because the issue could not be found.");
            return;
        }

        final KCAPIRequestOperation request = new KCAPIRequestOperation(mKCCtx, "summary", "retrieve");
        request.addParam("issue", issue.getMid());
        request.setListener(new KCBaseOperation.Listener<KCAPIRequestOperation, KCAPIRequestOperation.Response>() {
            @Override
            public void onSuccess(KCAPIRequestOperation operation, final KCAPIRequestOperation.Response response) {
                mKCCtx.getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // A missing or non-list value arrives as null, and storeArticles turns it
                        // into a failure.
                        storeArticles(KCKeyPath.getMapList(response.result, "value"));
                    }
                });
            }

            @Override
            public void onFailure(KCAPIRequestOperation operation, Error error) {
                triggerFailure(error);
            }
        });
        mKCCtx.enqueueOperation(request);
    }

    /**
     * Replaces the issue's articles with the fetched ones, in their order.
     */
    private void storeArticles(@Nullable List<Map<String, Object>> articles) {
        // Fails before the transaction, so the issue's previous articles stay as they were.
        if (articles == null) {
            triggerFailure("The summary answer holds no article list.");
            return;
        }

        final Realm realm = Utils.getRealmInstance();
        // Looked up again because time has passed since execute and this runs on the background
        // handler's thread.
        final KCIssue issue = mIssueObjectId != null ? KCRealm.findFirst(realm, KCIssue.class, mIssueObjectId) : null;
        if (issue == null) {
            triggerFailure("The issue was removed while its summary was fetched.");
            return;
        }

        realm.beginTransaction();
        // Every old article of the issue is deleted first, so the result is a full replacement,
        // not a merge. An empty list leaves the issue with no articles and a count of 0.
        realm.where(KCIssueArticle.class).equalTo("issue.objectId", mIssueObjectId).findAll().deleteAllFromRealm();
        int count = 0;
        for (Map<String, Object> map : articles) {
            final String mid = KCKeyPath.getNonEmptyString(map, "mid");
            if (mid == null) {
                // Entries without a mid are skipped and not counted. For five entries with one
                // lacking a mid, four articles are stored and numberOfArticles becomes 4.
                continue;
            }
            final KCIssueArticle article = KCRealm.createWithObjectId(realm, KCIssueArticle.class);
            article.realmSet$mid(mid);
            article.realmSet$title(KCKeyPath.getString(map, "title"));
            article.realmSet$page(KCKeyPath.getInteger(map, "page"));
            article.realmSet$issue(issue);
            count++;
        }
        // The count is set inside the same transaction, so it always matches the articles just
        // written.
        issue.setNumberOfArticles(count);
        realm.commitTransaction();

        triggerSuccess(new Response());
    }

    @Override
    public void finish() {
    }

    public void setIssueObjectId(String issueObjectId) {
        mIssueObjectId = issueObjectId;
    }
}
