/*
 * Keeps, per issue objectId, a state, a percent progress and two listener lists, fed by the KC
 * context callbacks. Each operation callback goes through dispatch. There the raw callback is
 * first forwarded to the issue's listeners of the matching KC interface. Next, update records the
 * new state and progress and notifies StatusListener and ProgressListener. Last, the tracker's own
 * DownloadListener or PauseListener hears about it. Status callbacks follow the same
 * forward-then-update order. getState and getProgress read the map and fall back to the issue's
 * default release while nothing is recorded. Listener lists are copied under the entries lock and
 * called outside it.
 */
package com.evdarix.mlks.core.utilities.issue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.operations.standard.KCDownloadIssueReleaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCInstallIssueReleaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCPrepareIssueReleaseForReadingOperation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Follows the download, install and reading state of each issue, with its download progress, from
 * the KC context callbacks, and hands every event on to the listeners registered for that issue.
 * There is one tracker per KCContext; it registers itself on the context when first asked for.
 * All callbacks arrive on the main thread.
 *
 * A listener may be one of the tracker's own interfaces below, or a KC context listener
 * (issue/release status, download, install, prepare for reading), which then only hears about
 * the issue it was registered for.
 */
public final class KSIssueTracker implements KCIssue.ContextListener, KCIssueRelease.ContextListener,
        KCDownloadIssueReleaseOperation.ContextListener, KCInstallIssueReleaseOperation.ContextListener,
        KCPrepareIssueReleaseForReadingOperation.ContextListener {

    public enum State {
        NONE,
        DOWNLOADING,
        PAUSED,
        INSTALLING,
        READABLE,
        OPENING
    }

    /**
     * Called when the state of the issue changes, or the status of the issue or of one of its
     * releases changes.
     */
    public interface StatusListener {
        void issueTrackerDidChangeStatus(@NonNull KCIssue issue, @NonNull State state);
    }

    /**
     * Called with the download progress of the issue, in percent.
     */
    public interface ProgressListener {
        void issueTrackerDidProgress(@NonNull KCIssue issue, int progress);
    }

    /**
     * Called when a download of the issue starts, and when it ends (finished or failed).
     */
    public interface DownloadListener {
        void issueTrackerDidStartDownloading(@NonNull KCIssue issue);

        void issueTrackerDidEndDownloading(@NonNull KCIssue issue, boolean succeeded);
    }

    /**
     * Called when the download of the issue is paused.
     */
    public interface PauseListener {
        void issueTrackerDidPauseDownloading(@NonNull KCIssue issue);
    }

    /**
     * Guarded by its own monitor in getInstance, where check, create, store and addListener run as
     * one step, so a context gets at most one tracker registered.
     */
    @NonNull
    private static final Map<KCContext, KSIssueTracker> sInstances = new WeakHashMap<>();

    @NonNull
    public static KSIssueTracker getInstance(@NonNull KCContext kcContext) {
        synchronized (sInstances) {
            KSIssueTracker tracker = sInstances.get(kcContext);
            if (tracker == null) {
                tracker = new KSIssueTracker(kcContext);
                sInstances.put(kcContext, tracker);
                kcContext.addListener(tracker);
            }
            return tracker;
        }
    }

    /**
     * What is known of one issue, keyed by its objectId.
     */
    public static final class Entry {
        /**
         * Null until a callback or a seeding default release sets it; while null, getState and
         * getProgress ask the default release instead.
         */
        @Nullable public State state;
        /**
         * Percent from 0 to 100; update keeps it during DOWNLOADING and PAUSED and resets it to 0
         * otherwise.
         */
        public int progress;
        /**
         * Strong listeners, each held once by equals; weak listeners are matched by identity and
         * emptied of cleared references as they are read.
         */
        @NonNull public final List<Object> listeners = new ArrayList<>();
        @NonNull public final List<WeakReference<Object>> weakListeners = new ArrayList<>();
    }

    @NonNull
    public final KCContext kcContext;

    /**
     * Entries are created on first use and never removed; every access holds the lock on this map.
     */
    @NonNull
    private final Map<String, Entry> entries = new HashMap<>();

    private KSIssueTracker(@NonNull KCContext kcContext) {
        this.kcContext = kcContext;
    }

    // region Listeners

    public void addListener(@NonNull KCIssue issue, @NonNull Object listener) {
        synchronized (entries) {
            Entry entry = entry(issue.getObjectId());
            // Adding the same listener twice leaves one copy, so it is called once per event.
            if (!entry.listeners.contains(listener)) {
                entry.listeners.add(listener);
            }
        }
    }

    /**
     * The tracker keeps only a weak reference to the listener: the caller has to hold it for as
     * long as it wants events. The default release, when given, sets the state of an issue the
     * tracker has heard nothing about yet.
     */
    public void addWeakListener(@NonNull KCIssue issue, @Nullable KCIssueRelease defaultRelease, @NonNull Object listener) {
        synchronized (entries) {
            Entry entry = entry(issue.getObjectId());
            // Seeding happens only while the issue has no state; once state is set, later default
            // releases are ignored here and getState stops consulting the release.
            if (entry.state == null && defaultRelease != null) {
                entry.state = stateOf(KCIssueRelease.getStatus(defaultRelease));
                entry.progress = progressOf(defaultRelease);
            }
            entry.weakListeners.add(new WeakReference<>(listener));
        }
    }

    public void removeListener(@NonNull KCIssue issue, @Nullable Object listener) {
        // A null listener is ignored.
        if (listener == null) {
            return;
        }
        // An invalid issue gives a null objectId, and then the listener is removed from every
        // entry.
        String objectId = issue.isValid() ? issue.getObjectId() : null;
        synchronized (entries) {
            for (Map.Entry<String, Entry> mapEntry : entries.entrySet()) {
                if (objectId != null && !objectId.equals(mapEntry.getKey())) {
                    continue;
                }
                Entry entry = mapEntry.getValue();
                entry.listeners.remove(listener);
                // Walks backwards so removing by index does not skip the next reference; cleared
                // references are dropped on the way.
                for (int i = entry.weakListeners.size() - 1; i >= 0; i--) {
                    Object weakListener = entry.weakListeners.get(i).get();
                    if (weakListener == null || weakListener == listener) {
                        entry.weakListeners.remove(i);
                    }
                }
            }
        }
    }

    // endregion

    // region State

    /**
     * The last state the tracker saw for the issue, or the one its default release gives.
     */
    @NonNull
    public State getState(@NonNull KCIssue issue) {
        synchronized (entries) {
            Entry entry = entries.get(issue.getObjectId());
            if (entry != null && entry.state != null) {
                return entry.state;
            }
        }
        // Reached outside the lock, only when nothing was recorded for the issue.
        KCIssueRelease release = KCIssue.getDefaultRelease(kcContext, issue);
        return release != null ? stateOf(KCIssueRelease.getStatus(release)) : State.NONE;
    }

    /**
     * Download progress of the issue in percent, 0 when nothing is downloading.
     */
    public int getProgress(@NonNull KCIssue issue) {
        synchronized (entries) {
            Entry entry = entries.get(issue.getObjectId());
            if (entry != null && entry.state != null) {
                // Recorded progress wins as soon as a state is known, even when it is 0.
                return entry.progress;
            }
        }
        KCIssueRelease release = KCIssue.getDefaultRelease(kcContext, issue);
        // Falls back to the default release's download progress, or 0 with no release.
        return release != null ? progressOf(release) : 0;
    }

    @NonNull
    public static State stateOf(@NonNull KCIssueRelease.Status status) {
        switch (status) {
            // A queued release already counts as downloading, and a downloaded one as installing
            // until it becomes available; any other status maps to NONE.
            case QUEUED:
            case DOWNLOADING:
                return State.DOWNLOADING;
            case PAUSED:
                return State.PAUSED;
            case DOWNLOADED:
            case INSTALLING:
                return State.INSTALLING;
            case AVAILABLE:
                return State.READABLE;
            default:
                return State.NONE;
        }
    }

    public static int percent(long received, long total) {
        // Unknown totals give 0. Example: 512 of 2048 bytes gives 51200 / 2048 = 25, and more
        // bytes than the total are capped at 100. The product is taken in long before the cast.
        if (total <= 0 || received <= 0) {
            return 0;
        }
        return (int) Math.min(100, received * 100 / total);
    }

    private static int progressOf(@NonNull KCIssueRelease release) {
        KCIssueRelease.DownloadProgress progress = KCIssueRelease.getDownloadProgress(release);
        return percent(progress.position, progress.total);
    }

    @NonNull
    private Entry entry(@NonNull String objectId) {
        Entry entry = entries.get(objectId);
        if (entry == null) {
            entry = new Entry();
            entries.put(objectId, entry);
        }
        return entry;
    }

    /**
     * The listeners of the issue still alive, strong ones first.
     */
    @NonNull
    private List<Object> listenersOf(@Nullable KCIssue issue) {
        // A new list is returned so callers invoke listeners outside the lock, and listeners that
        // add or remove themselves during a call do not change the loop in progress.
        List<Object> result = new ArrayList<>();
        // A null or invalid issue gets no listeners.
        if (issue == null || !issue.isValid()) {
            return result;
        }
        synchronized (entries) {
            Entry entry = entries.get(issue.getObjectId());
            if (entry != null) {
                result.addAll(entry.listeners);
                // Cleared references are pruned first, so after each read the entry holds only
                // live ones.
                for (int i = entry.weakListeners.size() - 1; i >= 0; i--) {
                    if (entry.weakListeners.get(i).get() == null) {
                        entry.weakListeners.remove(i);
                    }
                }
                for (WeakReference<Object> reference : entry.weakListeners) {
                    Object listener = reference.get();
                    if (listener != null) {
                        result.add(listener);
                    }
                }
            }
        }
        return result;
    }

    @Nullable
    private static KCIssue issueOf(@Nullable KCIssue issue, @Nullable KCIssueRelease release) {
        // Operation callbacks may name only the release; the issue is then its parent, or null
        // when the release is missing or invalid.
        if (issue != null) {
            return issue;
        }
        return release != null && release.isValid() ? release.getParentIssue() : null;
    }

    /**
     * Records the new state (null keeps the current one) and progress (-1 keeps it), then tells the
     * status listeners when something changed or when forced.
     */
    private void update(@NonNull KCIssue issue, @Nullable State state, int progress, boolean forceStatus) {
        boolean stateChanged;
        boolean progressChanged;
        State current;
        synchronized (entries) {
            Entry entry = entry(issue.getObjectId());
            State previous = entry.state;
            // With no state given and none recorded, the state is read from the default release,
            // or NONE, so a status event for an unseen issue still records a real state.
            if (state != null) {
                entry.state = state;
            } else if (entry.state == null) {
                entry.state = getState(issue);
            }
            // Compared by identity, which is exact for enum constants.
            stateChanged = previous != entry.state;
            current = entry.state;
            // Progress listeners hear only reported progress; leaving the download resets it
            // silently.
            progressChanged = progress >= 0 && progress != entry.progress;
            // Example: DOWNLOADING at 40, then a finished download passes INSTALLING and -1. The
            // state changes, progress is silently set to 0, and only status listeners are called.
            // A pause passes PAUSED and -1 and keeps the 40.
            if (progress >= 0) {
                entry.progress = progress;
            } else if (current != State.DOWNLOADING && current != State.PAUSED) {
                entry.progress = 0;
            }
        }
        List<Object> listeners = listenersOf(issue);
        if (progressChanged) {
            // Returns the progress just stored, since the entry now has a state.
            int currentProgress = getProgress(issue);
            forward(listeners, ProgressListener.class, listener -> listener.issueTrackerDidProgress(issue, currentProgress));
        }
        // Forced calls come from the status callbacks, so status listeners hear every status
        // change even when the derived state stays the same.
        if (stateChanged || forceStatus) {
            forward(listeners, StatusListener.class, listener -> listener.issueTrackerDidChangeStatus(issue, current));
        }
    }

    private interface Call<T> {
        void on(@NonNull T listener);
    }

    /**
     * Also receives the issue resolved by issueOf, since the operation may have passed a null
     * issue.
     */
    private interface TrackedCall<T> {
        void on(@NonNull T listener, @NonNull KCIssue trackedIssue);
    }

    private static <T> void forward(@NonNull List<Object> listeners, @NonNull Class<T> type, @NonNull Call<T> call) {
        for (Object listener : listeners) {
            // A listener that implements several interfaces is matched by each call whose type it
            // has.
            if (type.isInstance(listener)) {
                call.on(type.cast(listener));
            }
        }
    }

    private <T> void dispatch(@Nullable KCIssue issue, @Nullable KCIssueRelease release, @NonNull Class<T> type, @NonNull Call<T> call,
                              @NonNull State state, int progress) {
        // Without a tracker type, only the raw callback and update run.
        dispatch(issue, release, type, call, state, progress, null, null);
    }

    /**
     * Hands an operation's callback on to the listeners of its issue that are of the given type,
     * records the new state and progress (see update), then tells the listeners of the tracker's
     * type, if given. A callback that names no issue is dropped.
     */
    private <T, U> void dispatch(@Nullable KCIssue issue, @Nullable KCIssueRelease release, @NonNull Class<T> type, @NonNull Call<T> call,
                                 @NonNull State state, int progress, @Nullable Class<U> trackerType, @Nullable TrackedCall<U> trackerCall) {
        KCIssue trackedIssue = issueOf(issue, release);
        if (trackedIssue == null) {
            return;
        }
        // Taken once before update; the tracker listeners at the end are called from this same
        // list.
        List<Object> listeners = listenersOf(trackedIssue);
        forward(listeners, type, call);
        update(trackedIssue, state, progress, false);
        if (trackerType != null && trackerCall != null) {
            forward(listeners, trackerType, listener -> trackerCall.on(listener, trackedIssue));
        }
    }

    // endregion

    // region KCIssue.ContextListener, KCIssueRelease.ContextListener

    @Override
    public void contextDidChangeStatusOfIssue(@NonNull KCIssue issue, @NonNull KCIssue.Status status) {
        // The issue's own status does not set the tracked state: update with no state and -1 keeps
        // the state, resets progress outside a download and always notifies status listeners.
        forward(listenersOf(issue), KCIssue.ContextListener.class, listener -> listener.contextDidChangeStatusOfIssue(issue, status));
        update(issue, null, -1, true);
    }

    @Override
    public void contextDidChangeStatusOfIssueRelease(@NonNull KCIssue issue, @NonNull KCIssueRelease release, @NonNull KCIssueRelease.Status status) {
        forward(listenersOf(issue), KCIssueRelease.ContextListener.class, listener -> listener.contextDidChangeStatusOfIssueRelease(issue, release, status));
        // Only the release the issue is shown with sets its state.
        KCIssueRelease defaultRelease = KCIssue.getDefaultRelease(kcContext, issue);
        // Matched by objectId; a release that is not the default passes no state, yet status
        // listeners are still notified.
        boolean isDefault = defaultRelease != null && defaultRelease.getObjectId().equals(release.getObjectId());
        update(issue, isDefault ? stateOf(status) : null, -1, true);
    }

    // endregion

    // region KCDownloadIssueReleaseOperation.ContextListener

    @Override
    public void contextWillStartDownloadingIssueRelease(@NonNull KCDownloadIssueReleaseOperation operation, @Nullable KCIssue issue, @Nullable KCIssueRelease issueRelease, @NonNull RequestContext requestContext) {
        // Starting passes -1, so a resumed download shows its paused percent until the next
        // progress callback.
        dispatch(issue, issueRelease, KCDownloadIssueReleaseOperation.ContextListener.class,
                listener -> listener.contextWillStartDownloadingIssueRelease(operation, issue, issueRelease, requestContext),
                State.DOWNLOADING, -1,
                DownloadListener.class, DownloadListener::issueTrackerDidStartDownloading);
    }

    @Override
    public void contextDidPauseDownloadingIssueRelease(@NonNull KCDownloadIssueReleaseOperation operation, @Nullable KCIssue issue, @Nullable KCIssueRelease issueRelease, @NonNull RequestContext requestContext) {
        dispatch(issue, issueRelease, KCDownloadIssueReleaseOperation.ContextListener.class,
                listener -> listener.contextDidPauseDownloadingIssueRelease(operation, issue, issueRelease, requestContext),
                State.PAUSED, -1,
                PauseListener.class, PauseListener::issueTrackerDidPauseDownloading);
    }

    @Override
    public void contextDidProgressDownloadingIssueRelease(@NonNull KCDownloadIssueReleaseOperation operation, @Nullable KCIssue issue, @Nullable KCIssueRelease issueRelease, long receivedBytes, long totalBytes, @NonNull RequestContext requestContext) {
        // Only this callback reports progress; byte counts become whole percents, so
        // ProgressListener hears only when that percent changes.
        dispatch(issue, issueRelease, KCDownloadIssueReleaseOperation.ContextListener.class,
                listener -> listener.contextDidProgressDownloadingIssueRelease(operation, issue, issueRelease, receivedBytes, totalBytes, requestContext),
                State.DOWNLOADING, percent(receivedBytes, totalBytes));
    }

    @Override
    public void contextDidFinishDownloadingIssueRelease(@NonNull KCDownloadIssueReleaseOperation operation, @Nullable KCIssue issue, @Nullable KCIssueRelease issueRelease, @NonNull RequestContext requestContext) {
        // A finished download moves to INSTALLING and resets progress; DownloadListener hears of
        // success with the resolved issue.
        dispatch(issue, issueRelease, KCDownloadIssueReleaseOperation.ContextListener.class,
                listener -> listener.contextDidFinishDownloadingIssueRelease(operation, issue, issueRelease, requestContext),
                State.INSTALLING, -1,
                DownloadListener.class, (listener, trackedIssue) -> listener.issueTrackerDidEndDownloading(trackedIssue, true));
    }

    @Override
    public void contextDidFailToDownloadIssueRelease(@NonNull KCDownloadIssueReleaseOperation operation, @Nullable KCIssue issue, @Nullable KCIssueRelease issueRelease, @NonNull RequestContext requestContext) {
        // Failure goes to NONE without looking at the release's own status.
        dispatch(issue, issueRelease, KCDownloadIssueReleaseOperation.ContextListener.class,
                listener -> listener.contextDidFailToDownloadIssueRelease(operation, issue, issueRelease, requestContext),
                State.NONE, -1,
                DownloadListener.class, (listener, trackedIssue) -> listener.issueTrackerDidEndDownloading(trackedIssue, false));
    }

    // endregion

    // region KCInstallIssueReleaseOperation.ContextListener

    @Override
    public void contextWillStartInstallingIssueRelease(@NonNull KCInstallIssueReleaseOperation operation, @Nullable KCIssue issue, @Nullable KCIssueRelease issueRelease, @NonNull RequestContext requestContext) {
        // Install callbacks have no tracker listener type; only the raw callback and status
        // listeners hear them.
        dispatch(issue, issueRelease, KCInstallIssueReleaseOperation.ContextListener.class,
                listener -> listener.contextWillStartInstallingIssueRelease(operation, issue, issueRelease, requestContext),
                State.INSTALLING, -1);
    }

    @Override
    public void contextDidFinishInstallingIssueRelease(@NonNull KCInstallIssueReleaseOperation operation, @Nullable KCIssue issue, @Nullable KCIssueRelease issueRelease, @NonNull RequestContext requestContext) {
        dispatch(issue, issueRelease, KCInstallIssueReleaseOperation.ContextListener.class,
                listener -> listener.contextDidFinishInstallingIssueRelease(operation, issue, issueRelease, requestContext),
                State.READABLE, -1);
    }

    @Override
    public void contextDidFailToInstallIssueRelease(@NonNull KCInstallIssueReleaseOperation operation, @Nullable KCIssue issue, @Nullable KCIssueRelease issueRelease, @NonNull RequestContext requestContext) {
        dispatch(issue, issueRelease, KCInstallIssueReleaseOperation.ContextListener.class,
                listener -> listener.contextDidFailToInstallIssueRelease(operation, issue, issueRelease, requestContext),
                State.NONE, -1);
    }

    // endregion

    // region KCPrepareIssueReleaseForReadingOperation.ContextListener

    @Override
    public void contextWillStartPreparingForReadingIssueRelease(@NonNull KCPrepareIssueReleaseForReadingOperation operation, @Nullable KCIssue issue, @Nullable KCIssueRelease issueRelease, @NonNull RequestContext requestContext) {
        // OPENING is set only here; finishing moves the issue to READABLE.
        dispatch(issue, issueRelease, KCPrepareIssueReleaseForReadingOperation.ContextListener.class,
                listener -> listener.contextWillStartPreparingForReadingIssueRelease(operation, issue, issueRelease, requestContext),
                State.OPENING, -1);
    }

    @Override
    public void contextDidFinishPreparingForReadingIssueRelease(@NonNull KCPrepareIssueReleaseForReadingOperation operation, @Nullable KCIssue issue, @Nullable KCIssueRelease issueRelease, @NonNull RequestContext requestContext) {
        dispatch(issue, issueRelease, KCPrepareIssueReleaseForReadingOperation.ContextListener.class,
                listener -> listener.contextDidFinishPreparingForReadingIssueRelease(operation, issue, issueRelease, requestContext),
                State.READABLE, -1);
    }

    @Override
    public void contextDidFailToPrepareForReadingIssueRelease(@NonNull KCPrepareIssueReleaseForReadingOperation operation, @Nullable KCIssue issue, @Nullable KCIssueRelease issueRelease, @NonNull RequestContext requestContext) {
        // After a failed preparation the state is read back from the release, so an available
        // release returns to READABLE; without a valid release it becomes NONE.
        dispatch(issue, issueRelease, KCPrepareIssueReleaseForReadingOperation.ContextListener.class,
                listener -> listener.contextDidFailToPrepareForReadingIssueRelease(operation, issue, issueRelease, requestContext),
                issueRelease != null && issueRelease.isValid() ? stateOf(KCIssueRelease.getStatus(issueRelease)) : State.NONE, -1);
    }

    // endregion

}
