/*
 * Stateless static helpers. The two observe methods look the issue up in Realm by objectId and
 * hand it, together with the activity and configuration, to a source object given to
 * Observable.create. That source produces the values and registers any listeners each time someone
 * subscribes. getPriceLabel turns the issue's product price into display text.
 */
package com.evdarix.mlks.module.kiosk.title.utils;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCProduct;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.module.kiosk.title.KSKioskTitleV2Contract;
import com.evdarix.mlks.module.kiosk.title.pojo.LabelData;

import io.reactivex.Observable;

/**
 * Status and label streams of one issue for the title screen, read from the default Realm on the
 * calling (main) thread.
 */
public final class IssueUtils {

    /**
     * The localized price of the issue's product, or an empty string when the issue has no stored
     * product or the product no price.
     */
    @NonNull
    public static String getPriceLabel(@NonNull KCIssue issue) {
        // The result is never null: a missing product or a missing price both give an empty
        // string.
        KCProduct product = KCIssue.getProduct(issue);
        String price = product != null ? product.getLocalizedPrice() : null;
        return price != null ? price : "";
    }

    /**
     * Emits the status of the issue now and on each change; completes at once when the issue is
     * not stored.
     */
    @NonNull
    public static Observable<KSKioskTitleV2Contract.Status> observeStatus(@NonNull KSRootActivity activity, @NonNull KSConfiguration configuration, @NonNull String issueObjectId) {
        // The lookup runs when this method is called, not on subscribe, so an issue stored
        // afterwards is not picked up by this observable.
        KCIssue issue = Utils.getRealmInstance().where(KCIssue.class).equalTo("objectId", issueObjectId).findFirst();
        if (issue == null) {
            return Observable.empty();
        }
        // Observable.create calls the same IssueStatusSource once for every subscriber.
        return Observable.create(new IssueStatusSource(activity, issue, configuration));
    }

    /**
     * Emits the badge of the issue now and on each change; completes at once when the issue is not
     * stored.
     */
    @NonNull
    public static Observable<LabelData> observeLabelData(@NonNull KSRootActivity activity, @NonNull KSConfiguration configuration, @NonNull String issueObjectId) {
        KCIssue issue = Utils.getRealmInstance().where(KCIssue.class).equalTo("objectId", issueObjectId).findFirst();
        if (issue == null) {
            return Observable.empty();
        }
        // Same pattern as observeStatus, with a LabelDataSource producing the labels.
        return Observable.create(new LabelDataSource(activity, issue, configuration));
    }
}
