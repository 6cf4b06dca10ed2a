package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.general.KCKeyPath;

import io.realm.Realm;

import java.util.Date;
import java.util.Map;

/**
 * Defines a single listener for the ticket download request.
 */
class TicketRequestListener implements KCBaseOperation.Listener<KCAPIRequestOperation, KCAPIRequestOperation.Response> {

    /**
     * Package-visible fields read by TicketStorer.
     */
    final KCDownloadIssueReleaseOperation owner;
    final KCIssueRelease release;
    /**
     * The background-thread Realm from execute; it must only be used on that thread.
     */
    final Realm realm;
    final KCIssue issue;

    /**
     * Designated constructor.
     *
     * @param owner
     *        The owning operation that is responsible for the download.
     * @param release
     *        The release to which operation is related to.
     * @param realm
     *        The instance of `Realm` to execute operation on.
     * @param issue
     *        The issue to which the release is related to.
     */
    protected TicketRequestListener(
            final KCDownloadIssueReleaseOperation owner,
            final KCIssueRelease release,
            final Realm realm,
            final KCIssue issue
    ) {
        this.owner = owner;
        this.release = release;
        this.realm = realm;
        this.issue = issue;
    }

    @Override
    public void onFailure(KCAPIRequestOperation operation, @NonNull KCBaseOperation.Error error) {
        // Any failure of the ticket request leaves the release paused so it can be retried.
        owner.setReleaseStatus(release, KCIssueRelease.Status.PAUSED);

        owner.triggerFailure(error);
    }

    @Override
    public void onSuccess(KCAPIRequestOperation operation, @NonNull KCAPIRequestOperation.Response response) {
        final Map resultValueAsMap = KCKeyPath.getMap(response.result, "value");

        // A missing or non-map "value" is treated as a failure; the message mentions titles, but
        // the call expects a ticket.
        if (resultValueAsMap == null) {
            owner.setReleaseStatus(release, KCIssueRelease.Status.PAUSED);

            owner.triggerFailure(
                    new StringBuilder()
                            .append("Expecting an array of titles, instead of: ")
                            .append(KCKeyPath.get(response.result, "value"))
                            .toString()
            );

            return;
        }

        // Taken when the response arrives, so the ticket's expiration counts from the moment it
        // was received.
        final Date now = new Date();

        //  store the ticket on the background thread.
        KCDownloadIssueReleaseOperation.contextOf(owner).getBackgroundHandler().post(new TicketStorer(
                this,
                resultValueAsMap,
                now
        ));
    }

}
