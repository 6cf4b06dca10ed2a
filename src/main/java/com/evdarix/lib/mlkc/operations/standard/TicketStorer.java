/*
 * Stores the ticket described by the response map on the background handler, then starts the
 * owner's download. It reads the ticket mid and pauses and fails the owner if the mid is missing
 * or empty. Otherwise it updates or creates the ticket with that mid in a transaction on the
 * listener's Realm instance, storing lifetime, expiration, release and the download-limit flag.
 * startDownloadForFormat is called only after the commit, because the archive download opens its
 * own transaction on the same instance.
 */
package com.evdarix.lib.mlkc.operations.standard;

import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCTicket;
import com.evdarix.lib.mlkc.utilities.general.KCKeyPath;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;

import java.util.Date;
import java.util.Map;

/**
 * Defines a task facilitating the storing of a ticket.
 */
public class TicketStorer implements Runnable {

    /**
     * Supplies the owner, release, issue and Realm instance for the write and the download start.
     */
    private final TicketRequestListener mRequestListener;
    private final Map mResultValueAsMap;
    /**
     * The time taken in TicketRequestListener.onSuccess before posting, so expiration counts from
     * when the response arrived.
     */
    private final Date mDate;

    /**
     * Designated constructor.
     *
     * @param requestListener
     *        The request listener from which the ticket came from.
     * @param resultValueAsMap
     *        The property list describing the ticket.
     * @param date
     *        The current date.
     */
    protected TicketStorer(
            final TicketRequestListener requestListener,
            final Map resultValueAsMap,
            final Date date
    ) {
        mRequestListener = requestListener;
        mResultValueAsMap = resultValueAsMap;
        mDate = date;
    }

    @Override
    public void run() {
        // Returns null for a missing or empty mid, which stops the run before any write.
        final String ticketMid = KCKeyPath.getNonEmptyString(mResultValueAsMap, "mid");

        if (ticketMid == null) {
            mRequestListener.owner.setReleaseStatus(mRequestListener.release, KCIssueRelease.Status.PAUSED);

            mRequestListener.owner.triggerFailure(
                    new StringBuilder()
                            .append(KCKeyPath.getNonEmptyString(mResultValueAsMap, "mid"))
                            .append(" is not a valid ticket mid")
                            .toString()
            );

            return;
        }

        mRequestListener.realm.beginTransaction();

        // A ticket with the same mid, such as a renewed one, is updated in place instead of
        // duplicated.
        KCTicket ticket = mRequestListener.realm
                .where(KCTicket.class)
                .equalTo("mid", ticketMid)
                .findFirst();

        if (ticket == null) {
            ticket = KCRealm.createWithObjectId(mRequestListener.realm, KCTicket.class);

            ticket.setMid(ticketMid);
        }

        // A lifetime that is not positive keeps any lifetime already stored on the ticket.
        final long lifetime = KCKeyPath.getLong(mResultValueAsMap, "lifetime");
        if (lifetime > 0) {
            ticket.setLifetime(lifetime);
        }
        // A lifetime of 3600 makes the ticket expire one hour after mDate; a lifetime of 0 makes
        // it expire at mDate itself.
        ticket.setExpirationDate(new Date(mDate.getTime() + (lifetime * 1000)));
        ticket.setIssueRelease(mRequestListener.release);
        ticket.setDownloadLimitExceeded(KCKeyPath.getBoolean(mResultValueAsMap, "download_limit_exceeded"));

        mRequestListener.realm.commitTransaction();

        // Called outside the transaction, using the ticket object just committed.
        mRequestListener.owner.startDownloadForFormat(
                mRequestListener.realm,
                ticket,
                mRequestListener.issue,
                mRequestListener.release
        );
    }

}
