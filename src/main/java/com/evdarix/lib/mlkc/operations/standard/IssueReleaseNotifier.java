/*
 * Delivers one typed callback to the context listeners that implement a given listener interface,
 * for the install and prepare-for-reading operations. The caller passes a release object id rather
 * than a Realm object. The runnable posted to the main handler looks the release up again, takes
 * its parent issue, and hands both to each matching listener through the Notification lambda.
 */
package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.KCContextListener;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;

import java.util.List;

/**
 * Calls the context listeners of an issue release operation (install, prepare for reading).
 */
final class IssueReleaseNotifier {

    interface Notification<L> {
        void send(@NonNull L listener, @Nullable KCIssue issue, @Nullable KCIssueRelease release);
    }

    private IssueReleaseNotifier() {}

    /**
     * Calls the context listeners of the given type on the main thread, with the release read
     * again there.
     */
    static <L> void notifyListeners(@NonNull KCContext kcContext, @Nullable final String releaseObjectId,
                                    @NonNull final Class<L> type, @NonNull final Notification<L> notification) {
        final List<KCContextListener> listeners = kcContext.getListeners();
        // With no listener at all nothing is posted, so no main-thread Realm read happens.
        if (listeners.isEmpty()) {
            return;
        }

        kcContext.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Realm objects belong to the thread that read them, so the release is fetched
                // here on the main thread. A null id or a deleted release gives listeners null for
                // both issue and release.
                final KCIssueRelease release = releaseObjectId != null
                        ? KCRealm.findFirst(Utils.getRealmInstance(), KCIssueRelease.class, releaseObjectId)
                        : null;

                for (KCContextListener listener : listeners) {
                    // Only listeners implementing the requested interface are called; others in
                    // the shared list are skipped.
                    if (type.isInstance(listener)) {
                        notification.send(type.cast(listener), release != null ? release.getParentIssue() : null, release);
                    }
                }
            }
        });
    }
}
