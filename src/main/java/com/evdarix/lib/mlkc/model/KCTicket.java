package com.evdarix.lib.mlkc.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Date;

/**
 * This model contains the information about the online tickets present in the database.
 * Whether a ticket has been used can be accessed through the {@link #getIsUsed()} method.
 * <p>
 *     A ticket is linked to an unique identifier called {@code mid}.
 * </p>
 */
public class KCTicket extends RealmObject
{
    /**
     * The {@code id} that uniquely identify the ticket
     */
    @PrimaryKey @NonNull
    private String objectId;

    /**
     * The expiration date of the ticket
     */
    @Index @Required  @NonNull
    private Date    expirationDate;

    /**
     * Tells if the ticket has been used
     */
    @Index @Required @NonNull
    private Boolean isUsed;

    /**
     * Unlike the other indexed fields this one may be null, and a null lifetime stays distinct
     * from zero.
     */
    @Index @Nullable
    private Long lifetime;

    @Required @NonNull
    private Boolean isDownloadLimitExceeded;

    @Index @Required  @NonNull
    private String  mid;

    /**
     * The issue release this ticket belongs to
     */
    @SuppressWarnings({"too", "unused", "FieldCanBeLocal"})
    private KCIssueRelease issueRelease;

    /**
     * Constructor, sets the default values
     */
    public KCTicket()
    {
        // objectId is assigned directly and left empty. It is the Realm primary key, so two
        // unsaved tickets that both keep "" would clash when stored.
        this.objectId = "";
        // The default expiration is the moment of construction, so a new ticket compares as
        // already expired against any later time until a real date is set.
        this.setExpirationDate(new Date());
        this.setIsUsed(false);
        // Required fields must be non-null before Realm stores the object, hence these defaults.
        this.setDownloadLimitExceeded(false);
        this.setMid("");
    }

    @NonNull
    public Date getExpirationDate()
    {
        return expirationDate;
    }

    @NonNull
    public Boolean getIsUsed()
    {
        return isUsed;
    }

    @Nullable
    public Long getLifetime()
    {
        return lifetime;
    }

    @NonNull
    public String getMid()
    {
        return mid;
    }

    @NonNull
    public String getObjectId()
    {
        return objectId;
    }

    public KCIssueRelease getIssueRelease()
    {
        return issueRelease;
    }

    public void setExpirationDate(@NonNull final Date expirationDate)
    {
        this.expirationDate = expirationDate;
    }

    public void setIsUsed(@NonNull final Boolean isUsed)
    {
        this.isUsed = isUsed;
    }

    public void setLifetime(@Nullable final Long lifetime)
    {
        this.lifetime = lifetime;
    }

    public void setDownloadLimitExceeded(@NonNull final Boolean downloadLimitExceeded)
    {
        this.isDownloadLimitExceeded = downloadLimitExceeded;
    }

    public void setMid(@NonNull final String mid)
    {
        this.mid = mid;
    }

    @NonNull
    public Boolean isDownloadLimitExceeded()
    {
        return isDownloadLimitExceeded;
    }

    public void setIssueRelease(KCIssueRelease issueRelease)
    {
        this.issueRelease = issueRelease;
    }
}
