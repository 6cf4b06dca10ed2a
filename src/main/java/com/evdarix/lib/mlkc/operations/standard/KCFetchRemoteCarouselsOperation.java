/*
 * Downloads each source URL as a JSON file into the app cache, then stores its content as a
 * KCCarousel in Realm. execute notifies context listeners on the main handler and queues one
 * KCDownloadFileOperation per URL, each tracked in downloadOperations. The private listener of
 * each download removes it from that list as it ends. When the last download ends, the operation
 * fails if any download failed; otherwise saveCarousels runs. saveCarousels works on the
 * background handler, creating or updating one carousel per downloaded file, each in its own
 * transaction. finish tells context listeners whether the operation failed or succeeded.
 */
package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.google.gson.JsonSyntaxException;
import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.KCContextListener;
import com.evdarix.lib.mlkc.model.carousel.KCCarousel;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCJSON;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import io.realm.Realm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public final class KCFetchRemoteCarouselsOperation extends KCBaseOperation<KCFetchRemoteCarouselsOperation, KCFetchRemoteCarouselsOperation.Response> {

    // Response object
    public static class Response{}

    // Context Listener
    public interface ContextListener extends KCContextListener {
        /**
         * Called on the main thread through the main handler: the will-start call is posted from
         * execute, the other two from finish, chosen by getResultError.
         */
        void contextWillStartFetchRemoteCarousels(@NonNull KCFetchRemoteCarouselsOperation operation);
        void contextDidFinishToFetchRemoteCarousels(@NonNull KCFetchRemoteCarouselsOperation operation);
        void contextDidFailToFetchRemoteCarousels(@NonNull KCFetchRemoteCarouselsOperation operation);
    }

    // Debug
    @NonNull
    public final static String TAG = KCFetchRemoteCarouselsOperation.class.getSimpleName();

    // Inputs
    @NonNull
    public Set<String> sourceUrls = Collections.emptySet();

    // State
    // First is path
    // Second is source url.
    @NonNull
    public final List<Pair<String, String>> filePathAndSourceUrls = new ArrayList<>();
    /**
     * Holds the downloads still running; the download that empties this list decides the outcome.
     */
    @NonNull
    public final List<KCDownloadFileOperation> downloadOperations = new ArrayList<>();
    /**
     * Set by any failed download, so that the last download to end reports failure instead of
     * saving.
     */
    public boolean failed = false;

    // Constructors
    public KCFetchRemoteCarouselsOperation(@NonNull KCContext _ctx) {
        super(_ctx, Worker.BACKGROUND);
    }

    @Override
    public void execute() {

        // Context Listener
        final List<KCContextListener> listeners = mKCCtx.getListeners();
        // Nothing is posted when no listeners are registered.
        if (listeners.size() > 0) {
            mKCCtx.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    for (KCContextListener listener : listeners) {
                        if (listener instanceof ContextListener) {
                            ((ContextListener)listener).contextWillStartFetchRemoteCarousels(KCFetchRemoteCarouselsOperation.this);
                        }
                    }
                }
            });
        }

        // Download carousels
        for (final String url : sourceUrls) {

            // Configure download file Operation
            KCDownloadFileOperation operation = new KCDownloadFileOperation(mKCCtx);
            operation.checkContentLength(false); // File may have chances to not have contentLength
            operation.setDownloadUrl(url);
            // Example: the file name uses url.hashCode(), so a URL hashing to -17 is saved as
            // "<cacheDir>/carousel_-17.json"; two URLs with equal hash codes share one path.
            operation.setDestinationPath(String.format((Locale) null, "%s/carousel_%d.json", mKCCtx.getAndroidContext().getCacheDir().getAbsolutePath(), url.hashCode()));
            operation.setPrivateListener(new KCBaseOperation.Listener<KCDownloadFileOperation, KCDownloadFileOperation.Response>() {
                @Override
                public void onFailure(KCDownloadFileOperation operation, Error error) {
                    // A failed download still counts toward completion; if it is the last one, the
                    // operation fails at once and nothing is saved, not even files already
                    // downloaded.
                    failed = true;
                    downloadOperations.remove(operation);
                    if (downloadOperations.size() == 0) {
                        triggerFailure();
                    }
                }

                @Override
                public void onSuccess(KCDownloadFileOperation operation, @NonNull KCDownloadFileOperation.Response response) {
                    // Pairs the downloaded path with its URL so the carousel can be looked up by
                    // source URL when saving.
                    filePathAndSourceUrls.add(new Pair<>(response.path , url));
                    downloadOperations.remove(operation);

                    if (downloadOperations.size() == 0) {
                        if (!failed) {
                            KCFetchRemoteCarouselsOperation.this.saveCarousels();
                        } else { // Error occured on some operations
                            triggerFailure();
                        }
                    }
                }
            });
            // Each operation is added to the list before it is enqueued, so the list holds every
            // pending download.
            downloadOperations.add(operation);
            mKCCtx.enqueueOperation(operation);
        }

        // Nothing to download: succeed immediately
        if (sourceUrls.size() == 0) {
            // With an empty set no download exists to end the operation, so it succeeds here.
            triggerSuccess(new KCFetchRemoteCarouselsOperation.Response());
        }
    }

    @Override
    public void finish() {

        // Context Listener
        final List<KCContextListener> listeners = mKCCtx.getListeners();
        if (listeners.size() > 0) {
            mKCCtx.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    for (KCContextListener listener : listeners) {
                        if (listener instanceof ContextListener) {
                            // getResultError is read when the posted runnable runs and decides,
                            // for each listener, between the fail and the finish call.
                            if (getResultError() != null) {
                                ((ContextListener)listener).contextDidFailToFetchRemoteCarousels(KCFetchRemoteCarouselsOperation.this);
                            } else {
                                ((ContextListener)listener).contextDidFinishToFetchRemoteCarousels(KCFetchRemoteCarouselsOperation.this);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Called only after every download succeeded; it reads filePathAndSourceUrls in the order the
     * downloads finished.
     */
    public final void saveCarousels() {
        mKCCtx.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {

                // Init realm session
                final Realm realm = Utils.getRealmInstance();

                // Each file gets its own transaction, so carousels committed before a later
                // failure stay saved.
                for (int i = 0; i < filePathAndSourceUrls.size(); i++) {

                    Pair<String, String> filePathAndSourceUrl = filePathAndSourceUrls.get(i);

                    // The else branch reports the failure without beginning a transaction.
                    if (filePathAndSourceUrl.first != null && filePathAndSourceUrl.second != null) {

                        File jsonFile = new File(filePathAndSourceUrls.get(i).first);
                        String sourceUrl = filePathAndSourceUrls.get(i).second;

                        // A transaction is opened only for a valid pair, and every exit path below
                        // commits or cancels it before the next file.
                        realm.beginTransaction();

                        // Try to get carousel in BDD from sourceUrl
                        KCCarousel carousel = realm.where(KCCarousel.class)
                                .equalTo("mSourceUrl", sourceUrl)
                                .findFirst();

                        // Carousel not found in BDD
                        if (carousel == null) {
                            // Create carousel with a new object id
                            carousel = KCRealm.createWithObjectId(realm, KCCarousel.class);
                            // A new carousel gets its source URL so the lookup above finds it on
                            // the next fetch.
                            carousel.setSourceUrl(sourceUrl);
                        }

                        // Populate carousel with new datas
                        try {
                            // Reads the whole file with the platform default charset and parses it
                            // as JSON; a read or parse error cancels only this file's transaction,
                            // closes the realm and fails the operation, skipping the remaining
                            // files.
                            carousel.update(realm, KCJSON.fromJSON(IOUtils.toString(new FileInputStream(jsonFile), Charset.defaultCharset())));

                        } catch (IOException | JsonSyntaxException e) {
                            Log.e(TAG, e.getLocalizedMessage());
                            realm.cancelTransaction();
                            realm.close();
                            triggerFailure();
                            return;
                        }

                        realm.commitTransaction();
                    } else {
                        Log.e(TAG, "saveToDatabase() : filePathAndSourceUrl. first || second is null");
                        realm.close();
                        triggerFailure();
                        return;
                    }
                }
                // Reached only when every file was saved.
                realm.close();
                triggerSuccess(new KCFetchRemoteCarouselsOperation.Response());
            }
        });
    }

    // Setters/Getters
    public void setSourceUrls(@NonNull final Set<String> _sourceUrls) {
        // Must be set before execute; it replaces the default empty set, which would make the
        // operation succeed at once.
        sourceUrls = _sourceUrls;
    }
}
