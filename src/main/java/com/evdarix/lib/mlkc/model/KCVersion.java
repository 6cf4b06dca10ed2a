/*
 * KCVersion is a stored record for one version of a title, together with static helpers that fetch
 * its remote issues and track that fetch in a small JSON map kept in rawUserInfo.
 * fetchIssuesWithDates marks the version FETCHING, builds a KCFetchRemoteIssuesForVersionOperation
 * and enqueues it on the KCContext. Its callbacks record NONE on failure, or FINISHED plus the
 * current time on success, and then forward to the caller's listener. Every state write is posted
 * to the context's background handler, looks the record up again by objectId, and does a
 * read-modify-write of the map inside a Realm transaction. The getters parse rawUserInfo and fall
 * back to an empty map.
 */
package com.evdarix.lib.mlkc.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.MalformedJsonException;
import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCJSON;
import com.evdarix.lib.mlkc.utilities.general.KCKeyPath;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class KCVersion extends RealmObject
{
    @NonNull
    private static final String TAG = "KCVersion";

    /**
     * Progress of an issue fetch, stored in the user info map under "fetchingState" as its int
     * value rather than its name.
     */
    public enum FetchingState
    {
        NONE(0, "none"),
        FETCHING(1, "fetching"),
        FINISHED(2, "finished");

        private final int    value;
        private final String description;

        FetchingState(final int value, final String description)
        {
            this.value = value;
            this.description = description;
        }

        @NonNull
        public static FetchingState fromInt( final int value )
        {
            // Any value other than 1 or 2 maps to NONE, so 0 or 7 both read back as not fetching.
            switch( value )
            {
                case 1:
                    return FETCHING;
                case 2:
                    return FINISHED;
                default:
                    return NONE;
            }
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Prints the lowercase description rather than the constant name, so FETCHING prints
         * "fetching".
         */
        public String toString()
        {
            return this.description;
        }
    }

    /**
     * The {@code id} that uniquely identify the version in the database
     */
    @PrimaryKey @NonNull
    private String objectId;

    /**
     * The {@code id} that uniquely identify the version server side
     */
    @Index @Required @NonNull
    private String mid;

    /**
     * The parentTitle of the version
     */
    @Nullable
    private KCTitle parentTitle;

    @Index @Nullable
    private Integer position;

    @Index @Required @NonNull
    private Boolean inCatalog;

    /**
     * KCTitle.getMainVersion queries this field by the name "isMainVersion" to pick a title's main
     * version.
     */
    @Index @Required @NonNull
    private Boolean isMainVersion;

    @Nullable
    private String name;

    /**
     * JSON text of the user info map; this class writes the keys "fetchingState" and
     * "lastFetchDate", and null reads back as an empty map.
     */
    @Nullable
    private String rawUserInfo;

    /**
     * Constructor, sets the default values
     */
    public KCVersion()
    {
        this.objectId = "";
        // The required Boolean fields are given false here so a new object never holds null in
        // them.
        this.setInCatalog(false);
        this.setIsMainVersion(false);
        this.setMid("");
    }

    /**
     * Fetch all the issues associated with a given {@code KCVersion}.
     * This method is similar to calling :
     * {@link com.evdarix.lib.mlkc.model.KCVersion#fetchIssuesWithDates(KCContext, KCVersion, Date, Date, KCBaseOperation.Listener)} with both start date and end date
     * set to {@code null}
     * @param KCCtx KCCtx instance - must not be {@code null}
     * @param version the version whose issues are fetched
     */
    public static void fetchIssues(@NonNull final KCContext KCCtx, @NonNull final KCVersion version)
    {
        // Null dates and a null listener mean the fetch has no date bounds and no caller callback.
        fetchIssuesWithDates(KCCtx, version, null, null, null);
    }

    /**
     * Fetch all the issues associated with a given {@code KCVersion}, without start and end dates.
     * @param KCCtx KCCtx instance - must not be {@code null}
     * @param version the version whose issues are fetched
     * @param listener the listener notified when the operation ends
     */
    public static void fetchIssues(@NonNull final KCContext KCCtx, @NonNull final KCVersion version, final KCBaseOperation.Listener<KCFetchRemoteIssuesForVersionOperation, KCFetchRemoteIssuesForVersionOperation.Response> listener)
    {
        fetchIssuesWithDates(KCCtx, version, null, null, listener);
    }

    /**
     * Fetch all the issues associated with a given {@code KCVersion}.
     * @param KCCtx KCCtx instance - must not be {@code null}
     * @param version the version whose issues are fetched
     * @param listener An optional listener for the
     *                 {@link com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation} operation
     * @param startDate An optional issue start date
     * @param endDate An optional issue end date
     */
    public static void fetchIssuesWithDates(@NonNull final KCContext KCCtx, @NonNull final KCVersion version, final Date startDate, final Date endDate, @Nullable final KCBaseOperation.Listener<KCFetchRemoteIssuesForVersionOperation, KCFetchRemoteIssuesForVersionOperation.Response> listener)
    {
        Log.i("KCersion","fetching issues:"+version.getName()+"("+version.getMid()+")");
        // Only the id is captured, because the callbacks and posted tasks look the record up again
        // on the background thread instead of reusing this object there.
        final String versionObjectId = version.getObjectId();

        final KCFetchRemoteIssuesForVersionOperation operation = new KCFetchRemoteIssuesForVersionOperation(KCCtx);
        operation.setVersionObjectId(versionObjectId);
        operation.setStartDate(startDate);
        operation.setEndDate(endDate);

        // setFetchingState posts its own task, so the FETCHING write runs later on the background
        // handler, not before this method returns.
        KCVersion.setFetchingState(KCCtx, version, FetchingState.FETCHING);

        operation.setListener( new KCBaseOperation.Listener<KCFetchRemoteIssuesForVersionOperation, KCFetchRemoteIssuesForVersionOperation.Response>()
        {
            @Override
            public void onFailure(final KCFetchRemoteIssuesForVersionOperation fetchOperation, final KCBaseOperation.Error error)
            {
                KCCtx.getBackgroundHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Each lookup inside the posted task finds nothing if the record was
                        // deleted while the fetch ran, and the state update is then skipped.
                        final KCVersion currentVersion = Utils.getRealmInstance().where(KCVersion.class).equalTo("objectId", versionObjectId).findFirst();
                        //noinspection ConstantConditions
                        if( currentVersion != null )
                        {
                            KCVersion.setFetchingState(KCCtx, currentVersion, FetchingState.NONE);
                        }
                    }
                });

                //noinspection ConstantConditions
                if( listener != null )
                {
                    // The caller's listener runs directly in this callback, without waiting for
                    // the posted state write, so the stored state may still read FETCHING when it
                    // is called.
                    listener.onFailure(fetchOperation, error);
                }
            }

            @Override
            public void onSuccess(final KCFetchRemoteIssuesForVersionOperation fetchOperation, final KCFetchRemoteIssuesForVersionOperation.Response response)
            {
                KCCtx.getBackgroundHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final KCVersion currentVersion = Utils.getRealmInstance().where(KCVersion.class).equalTo("objectId", versionObjectId).findFirst();
                        //noinspection ConstantConditions
                        if( currentVersion != null )
                        {
                            // Each of these two calls posts its own task and commits its own
                            // transaction, so FINISHED and the fetch time are stored in two
                            // separate writes.
                            KCVersion.setFetchingState(KCCtx, currentVersion, FetchingState.FINISHED);
                            KCVersion.setLastFetchDate(KCCtx, currentVersion, new Date());
                        }
                    }
                });

                //noinspection ConstantConditions
                if( listener != null )
                {
                    listener.onSuccess(fetchOperation, response);
                }
            }
        } );

        // Nothing is fetched until the context runs the enqueued operation; the listener above
        // only fires from that run.
        KCCtx.enqueueOperation(operation);
    }

    @NonNull
    public static FetchingState getFetchingstate(@NonNull final KCContext KCCtx, @NonNull final KCVersion version )
    {
        // Reads the int stored by setFetchingState and maps it back through fromInt, so a stored 2
        // gives FINISHED.
        return FetchingState.fromInt(KCKeyPath.getInt(KCVersion.getUserInfo(KCCtx, version), "fetchingState"));
    }

    public static long getLastFetchTime(@NonNull final KCContext KCCtx, @NonNull final KCVersion version )
    {
        // The value is epoch milliseconds, written by setLastFetchDate from Date.getTime().
        return KCKeyPath.getLong(KCVersion.getUserInfo(KCCtx, version), "lastFetchDate");
    }

    @NonNull
    public static Map<String, Object> getUserInfo(@NonNull final KCContext KCCtx, @NonNull final KCVersion version )
    {
        if( version.getRawUserInfo() == null )
        {
            // Collections.emptyMap() cannot be modified, so the setters copy the result into a
            // HashMap before adding a key.
            return Collections.emptyMap();
        }

        try
        {
            final Map<String, Object> userInfo = KCJSON.fromJSON(version.getRawUserInfo());
            // A parse that yields null is also turned into an empty map, so callers never get
            // null.
            return userInfo == null ? Collections.emptyMap() : userInfo;
        }
        catch ( MalformedJsonException | JsonSyntaxException e )
        {
            // Malformed JSON is logged and treated as empty. The next setter then replaces the
            // stored string with a map holding only its own key, so other keys are dropped.
            com.evdarix.lib.mlkc.utilities.logger.Log.e( TAG, e.getMessage() );
            return Collections.emptyMap();
        }
    }

    /**
     * Set the fetchingState tag of a given {@code version}. This tag can be retrieved through :
     * {@link com.evdarix.lib.mlkc.model.KCVersion#getFetchingstate(KCContext ctx, KCVersion version)}
     * @param ctx KCCtx instance
     * @param version the version to update
     * @param fetchingState the fetchingState value to set
     *
     */
    public static void setFetchingState(@NonNull final KCContext ctx, @NonNull final KCVersion version, @NonNull final FetchingState fetchingState)
    {
        final String versionObjectId = version.getObjectId();

        ctx.getBackgroundHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                final Realm realmInstance = Utils.getRealmInstance();
                // This local shadows the parameter and holds the record as seen by the background
                // thread's Realm instance.
                final KCVersion version = realmInstance.where(KCVersion.class).equalTo("objectId", versionObjectId).findFirst();

                //noinspection ConstantConditions
                if( version != null )
                {
                    // The transaction wraps the whole read-merge-write, so keys already stored are
                    // kept. For example, a map holding lastFetchDate becomes one holding
                    // lastFetchDate and fetchingState 2 after FINISHED is set.
                    realmInstance.beginTransaction();

                    final Map<String, Object> userInfo = new HashMap<>(KCVersion.getUserInfo(ctx, version));
                    // The int value is stored, so FETCHING is saved as 1.
                    userInfo.put("fetchingState", fetchingState.getValue());

                    setUserInfo( version, userInfo );

                    realmInstance.commitTransaction();
                }
            }
        });
    }

    public static void setLastFetchDate(@NonNull final KCContext ctx, @NonNull final KCVersion version, @NonNull final Date lastFetchDate)
    {
        final String versionObjectId = version.getObjectId();

        ctx.getBackgroundHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                final Realm realmInstance = Utils.getRealmInstance();
                final KCVersion version = realmInstance.where(KCVersion.class).equalTo("objectId", versionObjectId).findFirst();

                //noinspection ConstantConditions
                if( version != null )
                {
                    realmInstance.beginTransaction();

                    // copied, as getUserInfo may return an immutable empty map
                    final Map<String, Object> userInfo = new HashMap<>(KCVersion.getUserInfo(ctx, version ));
                    // Saved as epoch milliseconds so getLastFetchTime can read it back as a long.
                    userInfo.put("lastFetchDate", lastFetchDate.getTime());

                    setUserInfo( version, userInfo );

                    realmInstance.commitTransaction();
                }
            }
        });
    }

    /**
     * On a record held in Realm this changes a stored field, so it must run inside a write
     * transaction, as both setters above do. A null map clears rawUserInfo.
     */
    public static void setUserInfo( @NonNull final KCVersion version, @Nullable final Map<String, Object> userInfo )
    {
        if( userInfo == null )
        {
            version.setRawUserInfo(null);
        }
        else
        {
            // The whole map is serialised and replaces the previous string; no merge happens at
            // this step.
            version.setRawUserInfo(KCJSON.toJSON(userInfo));
        }
    }

    @NonNull
    public Boolean getInCatalog()
    {
        return inCatalog;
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
    public KCTitle getParentTitle()
    {
        return parentTitle;
    }

    @SuppressWarnings({"too", "unused", "WeakerAccess"})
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

    @NonNull
    public Boolean isMainVersion()
    {
        return isMainVersion;
    }

    public void setInCatalog(@NonNull final Boolean inCatalog)
    {
        this.inCatalog = inCatalog;
    }

    public void setIsMainVersion(@NonNull final Boolean isMainVersion)
    {
        this.isMainVersion = isMainVersion;
    }

    public void setMid(@NonNull final String mid)
    {
        this.mid = mid;
    }

    public void setName(@Nullable final String name)
    {
        this.name = name;
    }

    public void setParentTitle(@Nullable final KCTitle parentTitle)
    {
        this.parentTitle = parentTitle;
    }

    public void setPosition(@Nullable final Integer position)
    {
        this.position = position;
    }

    public void setRawUserInfo(@Nullable final String rawUserInfo)
    {
        this.rawUserInfo = rawUserInfo;
    }
}
