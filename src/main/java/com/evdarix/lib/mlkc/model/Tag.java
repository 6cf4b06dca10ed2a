package com.evdarix.lib.mlkc.model;

import androidx.annotation.NonNull;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

/**
 * A tag identified by a {@code mid}, holding a numeo and the {@code mid} of its title.
 */
@RealmClass
@SuppressWarnings({"too", "unused"})
public class Tag extends RealmObject
{
    // mid is the primary key and defaults to "", so only one tag with an empty mid can be stored
    // at a time.
    @PrimaryKey @Required @NonNull
    private String mMid;

    @Required @NonNull
    private String mNumeo;

    @Required @NonNull
    private String mTitleMid;

    // All three fields are required, so they start as empty strings to keep a fresh tag storable
    // before the setters run.
    public Tag()
    {
        this.setMid("");
        this.setTitleMid("");
        this.setNumeo("");
    }

    /**
     * Returns the mid of the tag
     * @return the mid
     */
    @NonNull
    public String getMid()
    {
        return mMid;
    }

    /**
     * Returns the numeo of the tag
     * @return the numeo
     */
    @NonNull
    public String getNumeo()
    {
        return mNumeo;
    }

    /**
     * Returns the mid of the linked Title
     * @return the title mid
     */
    @NonNull
    public String getTitleMid()
    {
        return mTitleMid;
    }

    /**
     * @param mid the mid of the tag
     */
    public void setMid(@NonNull String mid)
    {
        mMid = mid;
    }

    /**
     * @param numeo the numeo of the tag
     */
    public void setNumeo(@NonNull String numeo)
    {
        mNumeo = numeo;
    }

    /**
     * @param titleMid the mid of the linked Title
     */
    public void setTitleMid(@NonNull String titleMid)
    {
        // There is no link to a title object, only its mid, so a tag whose mid matches no stored
        // title is not rejected here.
        mTitleMid = titleMid;
    }
}
