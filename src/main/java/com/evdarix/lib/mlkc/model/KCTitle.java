package com.evdarix.lib.mlkc.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.utilities.Utils;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

/**
 * RealmObject that contains the data for a title.
 */
public class KCTitle extends RealmObject
{
    /**
     * Whether the title is marked as favorite.
     */
    private boolean mIsFavorite;

    /**
     * The {@code id} that uniquely identify the title
     */
    @PrimaryKey @NonNull
    private String objectId;

    @Index @Required @NonNull
    private String mid;

    @Index @Nullable
    private Integer position;

    @Index @Required @NonNull
    private Boolean inCatalog;

    @Nullable
    private String name;

    @Index @Nullable
    private String periodicity;

    @Nullable
    private String info;

    @Nullable
    private String rawUserInfo;

    @Nullable
    private RealmList<KCCategory> categories;

    /**
     * Constructor, sets the default values
     */
    public KCTitle()
    {
        // objectId is the primary key and defaults to "", so unsaved titles left with it would
        // clash in the database.
        this.objectId = "";
        // inCatalog and mid are required, so they get values before the object can be stored.
        this.setInCatalog(false);
        this.setMid("");
    }

    /**
     * Creates a {@code String} representing the URL of the {@code KCTitle} cover i.e. a jpeg file
     * whose name is {@code "catalog-cover.jpeg"}.
     * <p>
     * The URL follows the following pattern:
     *
     * <pre>
     * {@code https://static.covers.example/thumbnail/title/<KCTITLE MID>/front/catalog-cover.jpeg}
     * </pre>
     * </p>
     *
     * @param title {@link KCTitle} non-null {@code KCTitle} instance.
     * @return {@link String} The URL to the catalog cover.
     * </p>
     */
    @NonNull
    public static String cover( @NonNull final KCTitle title )
    {
        // The mid is concatenated unescaped. With the default empty mid the path becomes
        // "title//front", which points at no title.
        return "https://static.covers.example/thumbnail/title/" + title.getMid() + "/front/catalog-cover.jpeg";
    }

    /**
     * Creates a {@code String} representing the URL of the {@code KCTitle} cover i.e. a jpeg file
     * whose name is {@code "catalog-cover-large.jpeg"}.
     * <p>
     * The URL follows the following pattern:
     *
     * <pre>
     * {@code https://static.covers.example/thumbnail/title/<KCTITLE MID>/front/catalog-cover-large.jpeg}
     * </pre>
     * </p>
     *
     * @param title {@link KCTitle} non-null {@code KCTitle} instance.
     * @return {@link String} The URL to the catalog cover.
     * </p>
     */
    @NonNull
    public static String coverLarge( @NonNull final KCTitle title )
    {
        return "https://static.covers.example/thumbnail/title/" + title.getMid() + "/front/catalog-cover-large.jpeg";
    }

    /**
     * Creates a {@code String} representing the URL of the {@code KCTitle} cover i.e. a jpeg file
     * whose name is {@code "catalog-cover-thumbnail.jpeg"}.
     * <p>
     * The URL follows the following pattern:
     *
     * <pre>
     * {@code https://static.covers.example/thumbnail/title/<KCTITLE MID>/front/catalog-cover-thumbnail.jpeg}
     * </pre>
     * </p>
     *
     * @param title {@link KCTitle} non-null {@code KCTitle} instance.
     * @return {@link String} The URL to the catalog cover.
     * </p>
     */
    @NonNull
    public static String coverThumbnail(@NonNull final KCTitle title)
    {
        return "https://static.covers.example/thumbnail/title/" + title.getMid() + "/front/catalog-cover-thumbnail.jpeg";
    }

    @Nullable
    public static KCVersion getMainVersion(@NonNull final KCTitle title)
    {
        // Only the first match is returned. If several versions of the title are flagged as main,
        // the query does not fix which one comes back. Null when none is flagged.
        return Utils.getRealmInstance().where(KCVersion.class).equalTo("parentTitle.objectId", title.getObjectId()).equalTo("isMainVersion", true).findFirst();
    }

    @Nullable
    public static RealmResults<KCVersion> getVersions(@NonNull final KCTitle title)
    {
        // findAll yields an empty result set, not null, when the title has no versions. The
        // results belong to the Realm instance from Utils and follow its thread rules.
        return Utils.getRealmInstance().where(KCVersion.class).equalTo("parentTitle.objectId", title.getObjectId()).findAll();
    }

    /**
     * This plain boolean carries no annotation, so Realm keeps it non-null and it starts as false.
     */
    public boolean isFavorite()
    {
        return mIsFavorite;
    }

    public void setIsFavorite(final boolean isFavorite)
    {
        mIsFavorite = isFavorite;
    }

    @Nullable
    public RealmList<KCCategory> getCategories()
    {
        return categories;
    }

    public void setCategories(@Nullable RealmList<KCCategory> categories)
    {
        this.categories = categories;
    }

    @NonNull
    public Boolean getInCatalog()
    {
        return inCatalog;
    }

    @Nullable
    public String getInfo()
    {
        return info;
    }

    @NonNull
    public String getMid()
    {
        return mid;
    }

    @Nullable
    public String getName()
    {
        return name;
    }

    @NonNull
    public String getObjectId()
    {
        return objectId;
    }

    @Nullable
    public String getPeriodicity()
    {
        return periodicity;
    }

    @Nullable
    public Integer getPosition()
    {
        return position;
    }

    @Nullable
    public String getRawUserInfo()
    {
        return rawUserInfo;
    }

    public void setInCatalog(@NonNull final Boolean inCatalog)
    {
        this.inCatalog = inCatalog;
    }

    public void setInfo(@Nullable final String info)
    {
        this.info = info;
    }

    public void setMid(@NonNull final String mid)
    {
        this.mid = mid;
    }

    public void setName(@Nullable final String name)
    {
        this.name = name;
    }

    @SuppressWarnings({"too", "unused", "WeakerAccess"})
    public void setPeriodicity(@Nullable final String periodicity)
    {
        this.periodicity = periodicity;
    }

    public void setPosition(@Nullable final Integer position)
    {
        this.position = position;
    }

    public void setRawUserInfo(@Nullable String rawUserInfo)
    {
        this.rawUserInfo = rawUserInfo;
    }
}
