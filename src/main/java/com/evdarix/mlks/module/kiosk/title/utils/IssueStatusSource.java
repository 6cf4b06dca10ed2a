/*
 * Produces a stream of kiosk Status values for one issue, each carrying a numeric code, an
 * optional action label and a download percentage. On subscription it registers three listeners
 * for the issue with the KSIssueTracker and installs a StatusDisposable holding them. It then
 * emits the issue's current state once through emitStatus. Later download events come through the
 * anonymous listener, which maps failure to 1, start to 2, progress to 2 with a percent, pause to
 * 3 and finish to 4. The other two listeners are given this source and the emitter.
 */
package com.evdarix.mlks.module.kiosk.title.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.operations.standard.KCDownloadIssueReleaseOperation;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.utilities.issue.KSIssueTracker;
import com.evdarix.mlks.module.kiosk.title.KSKioskTitleV2Contract;
import com.evdarix.mlks.utils.Utils;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public final class IssueStatusSource implements ObservableOnSubscribe<KSKioskTitleV2Contract.Status> {

    public final KSRootActivity activity;
    public final KCIssue issue;
    public final KSConfiguration configuration;

    public IssueStatusSource(KSRootActivity activity, KCIssue issue, KSConfiguration configuration) {
        this.activity = activity;
        this.issue = issue;
        this.configuration = configuration;
    }

    /**
     * Emits at most one Status for the issue's present state. The state comes from the issue
     * status and, for owned or unowned issues, from the status of the default release;
     * combinations not listed here emit nothing.
     */
    public final void emitStatus(@NonNull ObservableEmitter<KSKioskTitleV2Contract.Status> emitter) {
        KCIssue.Status issueStatus = KCIssue.getStatus(this.issue);
        KCIssueRelease defaultExRelease = KCIssue.getDefaultRelease(this.activity.getKCContext(), this.issue);
        KCIssueRelease.Status defaultExStatus = (defaultExRelease != null) ? KCIssueRelease.getStatus(defaultExRelease) : null;

        // Only OWNED, NONE, PURCHASABLE and PURCHASING are handled; any other issue status leaves
        // the stream silent.
        switch (issueStatus) {
            case OWNED:
            case NONE:
                // When the consumable button should show, code 0 with the consumable label wins,
                // and the break skips the release status entirely.
                if (Utils.shouldConsumableButtonDisplay(this.activity.getAppConfiguration(), this.issue)) {

                    emitter.onNext(new KSKioskTitleV2Contract.Status(0, this.activity.getString(R.string.ks_core_consumable_use), 0));
                    break;

                }

                // Without a default release nothing is emitted. Release statuses map as:
                // DOWNLOADABLE to 1, QUEUED or DOWNLOADING to 2 with progress 0, PAUSED to 3 and
                // AVAILABLE to 5; any other status emits nothing.
                if (defaultExStatus != null) {
                    switch (defaultExStatus) {
                        default:
                            break;
                        case DOWNLOADABLE:
                            emitter.onNext(new KSKioskTitleV2Contract.Status(1, null, 0));
                            break;
                        case QUEUED:
                        case DOWNLOADING:
                            emitter.onNext(new KSKioskTitleV2Contract.Status(2, null, 0));
                            break;
                        case AVAILABLE:
                            emitter.onNext(new KSKioskTitleV2Contract.Status(5, null, 0));
                            break;
                        case PAUSED:
                            emitter.onNext(new KSKioskTitleV2Contract.Status(3, null, 0));
                            break;
                    }
                }

                break;
            case PURCHASABLE:
            case PURCHASING:
                // The label is either the consumable text or the price label; if the chosen label
                // is empty, no Status is emitted.
                String actionLabel = Utils.shouldConsumableButtonDisplay(this.configuration, this.issue)
                        ? activity.getString(R.string.ks_core_consumable_use)
                        : IssueUtils.getPriceLabel(this.issue);

                if (!actionLabel.isEmpty()) {
                    emitter.onNext(new KSKioskTitleV2Contract.Status(0, actionLabel, 0));
                }

                break;
        }

    }

    @Override
    public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<KSKioskTitleV2Contract.Status> emitter) throws Exception {
        KSIssueTracker tracker = KSIssueTracker.getInstance(activity.getKCContext());

        TrackerStatusListener statusListener = new TrackerStatusListener(this, emitter);

        KCDownloadIssueReleaseOperation.ContextListener downloadListener = new KCDownloadIssueReleaseOperation.ContextListener() {
            @Override
            public void contextDidFailToDownloadIssueRelease(@NonNull KCDownloadIssueReleaseOperation operation, @Nullable KCIssue issue, @Nullable KCIssueRelease issueRelease, @NonNull RequestContext requestContext) {
                // A failed download drops back to code 1, the same code a downloadable release
                // gets.
                emitter.onNext(new KSKioskTitleV2Contract.Status(1, null, 0));
            }

            @Override
            public void contextDidFinishDownloadingIssueRelease(@NonNull KCDownloadIssueReleaseOperation operation, @Nullable KCIssue issue, @Nullable KCIssueRelease issueRelease, @NonNull RequestContext requestContext) {
                emitter.onNext(new KSKioskTitleV2Contract.Status(4, null, 0));
            }

            @Override
            public void contextDidPauseDownloadingIssueRelease(@NonNull KCDownloadIssueReleaseOperation operation, @Nullable KCIssue issue, @Nullable KCIssueRelease issueRelease, @NonNull RequestContext requestContext) {
                emitter.onNext(new KSKioskTitleV2Contract.Status(3, null, 0));
            }

            @Override
            public void contextDidProgressDownloadingIssueRelease(@NonNull KCDownloadIssueReleaseOperation operation, @Nullable KCIssue issue, @Nullable KCIssueRelease issueRelease, long receivedBytes, long totalBytes, @NonNull RequestContext requestContext) {
                // Percent of bytes received, truncated by the int cast; for example, 512 of 2048
                // bytes gives 0.25 * 100 = 25.
                emitter.onNext(new KSKioskTitleV2Contract.Status(2, null, (int) (((double) receivedBytes / (double) totalBytes) * 100)));
            }

            @Override
            public void contextWillStartDownloadingIssueRelease(@NonNull KCDownloadIssueReleaseOperation operation, @Nullable KCIssue issue, @Nullable KCIssueRelease issueRelease, @NonNull RequestContext requestContext) {
                emitter.onNext(new KSKioskTitleV2Contract.Status(2, null, 0));
            }
        };

        TrackerProgressListener progressListener = new TrackerProgressListener(this, emitter);

        // Listeners are added before the initial snapshot, so a change that happens right after
        // emitStatus reads the state still reaches the emitter.
        tracker.addListener(issue, statusListener);
        tracker.addListener(issue, downloadListener);
        tracker.addListener(issue, progressListener);

        // RxJava disposes this when the subscriber disposes; it receives the tracker and the three
        // listeners registered above.
        emitter.setDisposable(new StatusDisposable(issue, tracker, statusListener, downloadListener, progressListener, false));

        this.emitStatus(emitter);

    }

}
