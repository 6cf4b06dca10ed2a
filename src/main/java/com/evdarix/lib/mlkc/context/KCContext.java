/*
 * Holds the state that the kiosk core's operations share. Its three handlers are the main looper's
 * and those of two HandlerThreads started in the constructor. Listeners sit in a list guarded by
 * its own lock and are handed out as copies. Invalidation works in two steps: the invalidate
 * methods only raise flags under this object's lock, and refreshInvalidatedContents takes every
 * raised flag at once, clears them and starts one refresh operation with them. The purchase
 * manager exists from setPurchaseBackend until the root activity is destroyed.
 */
package com.evdarix.lib.mlkc.context;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCRefreshInvalidatedContentsOperation;
import com.evdarix.lib.mlkc.operations.standard.KCUpdateDeviceIdFromGoogleAccountOperation;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.lib.mlkc.utilities.purchase.KCPurchaseManager;
import com.evdarix.lib.mlkc.utilities.purchase.backend.KCIPurchaseBackend;

import java.util.ArrayList;
import java.util.List;

/**
 * The context every KC operation runs in: the Android context, the handlers of the main,
 * background and RSS workers, the settings, the registered listeners, the purchase manager and
 * the contents waiting to be refreshed.
 */
public class KCContext {

    /**
     * Gives the activity the context uses to show dialogs or start other activities.
     */
    public interface CurrentActivityGetter {
        /**
         * A null answer is passed on unchanged by getCurrentActivity below.
         */
        @Nullable
        Activity getCurrentActivity();
    }

    /**
     * Told when the main member or the rights are invalidated.
     */
    public interface InvalidateContentListener {
        /**
         * Inside this class only invalidateRights is ever called, from invalidateRights();
         * invalidateMainMember is left to other callers.
         */
        void invalidateMainMember();

        void invalidateRights();
    }

    @NonNull
    public static final String TAG = "KCContext";

    @NonNull
    private final Context androidContext;
    @NonNull
    private final Handler mainHandler;
    @NonNull
    private final Handler backgroundHandler;
    @NonNull
    private final Handler rssTaskHandler;
    @NonNull
    private final KCContextSettings settings;
    /**
     * Guarded by synchronizing on the list itself rather than on this, so adding or removing
     * listeners never waits for the invalidation lock.
     */
    @NonNull
    private final List<KCContextListener> listeners = new ArrayList<>();

    @Nullable
    private CurrentActivityGetter currentActivityGetter;
    /**
     * Null until setPurchaseBackend runs, and null again after onRootActivityDestroy;
     * canMakePurchases treats null as not ready.
     */
    @Nullable
    private KCPurchaseManager purchaseManager;
    /**
     * Only invalidateRights calls it here, right after raising its flag.
     */
    @Nullable
    private InvalidateContentListener refreshListener;

    // Contents marked stale, fetched again by refreshInvalidatedContents()
    private boolean catalogInvalidated;
    /**
     * Guarded by this: set by the synchronized invalidate methods, then read and cleared together
     * in refreshInvalidatedContents.
     */
    private boolean categoriesInvalidated;
    private boolean termsInvalidated;
    private boolean carouselsInvalidated;
    private boolean consumablesInvalidated;
    private boolean salesInvalidated;
    private boolean tagsInvalidated;
    private boolean rightsInvalidated;

    public KCContext(@NonNull Context androidContext) {
        // Stored as the application context, so a KCContext built from an activity does not keep
        // that activity alive.
        this.androidContext = androidContext.getApplicationContext();
        // Posts to the main thread whatever thread builds the context.
        this.mainHandler = new Handler(Looper.getMainLooper());

        HandlerThread backgroundThread = new HandlerThread("KCBackground");
        // The thread must be started before getLooper, which waits until the thread's looper is
        // ready.
        backgroundThread.start();
        this.backgroundHandler = new Handler(backgroundThread.getLooper());

        // RSS tasks get their own queue, so they never wait behind background tasks, nor
        // background tasks behind them.
        HandlerThread rssThread = new HandlerThread("KCRSS");
        rssThread.start();
        this.rssTaskHandler = new Handler(rssThread.getLooper());

        // Built last, from the application context stored above.
        this.settings = new KCContextSettings(this.androidContext);
    }

    @NonNull
    public Context getAndroidContext() {
        return androidContext;
    }

    @NonNull
    public Handler getMainHandler() {
        return mainHandler;
    }

    @NonNull
    public Handler getBackgroundHandler() {
        return backgroundHandler;
    }

    @NonNull
    public Handler getRssTaskHandler() {
        return rssTaskHandler;
    }

    @NonNull
    public KCContextSettings getSettings() {
        return settings;
    }

    // region Listeners

    public void addListener(@NonNull KCContextListener listener) {
        synchronized (listeners) {
            // Duplicates are ignored. A listener added twice is held once, and a single
            // removeListener drops it.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(@NonNull KCContextListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * @return A copy of the registered listeners, safe to iterate later on any thread.
     */
    @NonNull
    public List<KCContextListener> getListeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    // endregion

    // region Operations

    /**
     * Start an operation on its worker.
     */
    public void enqueueOperation(@NonNull KCBaseOperation<?, ?> operation) {
        // Nothing is queued here: the operation's own start picks its worker.
        operation.start();
    }

    // endregion

    // region Activity

    public void setCurrentActivityGetter(@Nullable CurrentActivityGetter currentActivityGetter) {
        this.currentActivityGetter = currentActivityGetter;
    }

    @Nullable
    public Activity getCurrentActivity() {
        // Null when no getter is set or when the getter has no activity.
        return currentActivityGetter != null ? currentActivityGetter.getCurrentActivity() : null;
    }

    public void onRootActivityCreate(@NonNull Activity activity) {
        // Only a backend that is already set learns of the activity.
        if (purchaseManager != null) {
            purchaseManager.getBackend().setActivity(activity);
        }
    }

    public void onRootActivityDestroy() {
        // The backend holds the root activity: it ends with it.
        if (purchaseManager != null) {
            purchaseManager.getBackend().destroy();
            purchaseManager = null;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passed on unchanged to the static handler of KCUpdateDeviceIdFromGoogleAccountOperation;
        // this class does not look at the codes.
        KCUpdateDeviceIdFromGoogleAccountOperation.onActivityResult(this, requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Unlike onActivityResult, the handler is not given this context.
        KCUpdateDeviceIdFromGoogleAccountOperation.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // endregion

    // region Purchase

    /**
     * Use a store for purchases. The settings then name its payment service provider to the API.
     */
    public void setPurchaseBackend(@NonNull KCIPurchaseBackend backend) {
        // A backend set earlier is destroyed before the new one replaces it, so at most one
        // backend is held.
        if (purchaseManager != null) {
            purchaseManager.getBackend().destroy();
        }
        // The settings learn the new provider before the manager that uses the backend is created.
        settings.setPaymentServiceProvider(backend.getPaymentServiceProviderSlug());
        purchaseManager = new KCPurchaseManager(this, backend);
    }

    @Nullable
    public KCPurchaseManager getPurchaseManager() {
        return purchaseManager;
    }

    public boolean canMakePurchases() {
        // False without a manager, and false until the manager reports ready.
        return purchaseManager != null && purchaseManager.isReady();
    }

    // endregion

    // region Device id

    public void updateDeviceIdFromGoogleAccount() {
        enqueueOperation(new KCUpdateDeviceIdFromGoogleAccountOperation(this));
    }

    public void updateDeviceIdFromGoogleAccountIfNeeded() {
        // Runs the operation only when the settings do not already mark the device id as coming
        // from the account; updateDeviceIdFromGoogleAccount runs it every time.
        if (!settings.isGoogleAccountDeviceId()) {
            updateDeviceIdFromGoogleAccount();
        }
    }

    // endregion

    // region Invalidation

    @Nullable
    public InvalidateContentListener getRefreshListener() {
        return refreshListener;
    }

    public void setRefreshListener(@Nullable InvalidateContentListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public synchronized void invalidateCatalog() {
        catalogInvalidated = true;
    }

    public synchronized void invalidateCategories() {
        categoriesInvalidated = true;
    }

    public synchronized void invalidateTerms() {
        termsInvalidated = true;
    }

    public synchronized void invalidateCarousels() {
        carouselsInvalidated = true;
    }

    public synchronized void invalidateConsumables() {
        consumablesInvalidated = true;
    }

    public synchronized void invalidateSales() {
        salesInvalidated = true;
    }

    public synchronized void invalidateTags() {
        tagsInvalidated = true;
    }

    /**
     * The rights repository is told at once; the rights are compiled again on the next refresh.
     */
    public void invalidateRights() {
        // Only the flag is set under the lock. The listener is called after the lock is released,
        // so it never runs while holding this object's lock.
        synchronized (this) {
            rightsInvalidated = true;
        }
        // Read once into a local, so a concurrent setRefreshListener(null) between the check and
        // the call cannot turn into a call on null.
        InvalidateContentListener listener = refreshListener;
        if (listener != null) {
            listener.invalidateRights();
        }
    }

    /**
     * Fetch again every content invalidated since the last refresh.
     *
     * @return The started refresh operation, or null when nothing was invalidated.
     */
    @Nullable
    public KCRefreshInvalidatedContentsOperation refreshInvalidatedContents() {
        KCRefreshInvalidatedContentsOperation operation;
        synchronized (this) {
            // For example, after only invalidateTerms and invalidateTags, the operation gets true
            // for terms and tags and false for the six others, and all eight flags end up false.
            if (!(catalogInvalidated || categoriesInvalidated || termsInvalidated || carouselsInvalidated
                    || consumablesInvalidated || salesInvalidated || tagsInvalidated || rightsInvalidated)) {
                // Null when no flag is raised, for instance on a second call right after a
                // refresh.
                return null;
            }
            // The operation is built and the flags cleared in one locked block, so an invalidation
            // from another thread lands either in this operation or in the next refresh.
            operation = new KCRefreshInvalidatedContentsOperation(this,
                    catalogInvalidated, categoriesInvalidated, termsInvalidated, carouselsInvalidated,
                    consumablesInvalidated, salesInvalidated, tagsInvalidated, rightsInvalidated);
            catalogInvalidated = false;
            categoriesInvalidated = false;
            termsInvalidated = false;
            carouselsInvalidated = false;
            consumablesInvalidated = false;
            salesInvalidated = false;
            tagsInvalidated = false;
            rightsInvalidated = false;
        }
        // Logged and started outside the lock, so the operation's start never holds this context's
        // lock.
        Log.d(TAG, "Refreshing invalidated contents");
        enqueueOperation(operation);
        return operation;
    }

    // endregion
}
