/*
 * Turns each reader opening into one OJD hit: on CORE_PRESENT_READER it takes the release from the
 * event infos and fills the configured URL template with the release's OJD tag and its parent
 * issue's date. If the device is connected, it starts a GET request to that URL. All other events,
 * and the end of the stream, are ignored.
 */
package com.evdarix.mlks.core.events.observers;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.utilities.general.KCHTTPRequest;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.utils.Utils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * This Observer is subscribed by the KSEvent EventBus. It updates the OJD information
 * An OCCURRENCE stat is sent on events:
 * - CORE_PRESENT_READER
 */
public final class KSOJDObserver implements Observer<KSEvent> {

    @NonNull
    public static final String logTag = "KSOJDObserver";

    @NonNull
    public final KSRootActivity activity;

    /**
     * Constructor
     * @param activity		A reference to the application activity
     */
    public KSOJDObserver(@NonNull KSRootActivity activity) {
        this.activity = activity;
    }

    @NonNull
    public static String formatIssueDate(@NonNull KCIssue issue) {
        // Pads the year to four digits and the month and day to two, with no separators, so month
        // 3 and day 7 give "03" and "07". The null Locale leaves the digits unlocalized.
        return String.format((java.util.Locale) null, "%04d%02d%02d", issue.getYear(), issue.getMonth(), issue.getDay());
    }

    // region Observer

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(KSEvent ksEvent) {
        switch (ksEvent.getEvent()) {
            case CORE_PRESENT_READER:
                // Notify OJD of the readers opening
              KSConfiguration appConfiguration = activity.getAppConfiguration();
              // The infos map must be non-null here. A missing "release" entry gives null, which
              // makes kcIssue null, so no request is sent; the configuration is still asked for a
              // tag with that null release.
              KCIssueRelease kcIssueRelease = (KCIssueRelease)ksEvent.getInfos().get("release");
                KCIssue kcIssue = kcIssueRelease != null ? kcIssueRelease.getParentIssue() : null;
                String ojdTag = appConfiguration.ojdTag(kcIssueRelease);
                String ojdURL = appConfiguration.ojdURL();
                // The tag, the URL template and the issue are all required; if any is null the
                // event is dropped silently.
                if (ojdTag != null && ojdURL != null && kcIssue != null) {
                    // String.replace substitutes every occurrence of each placeholder, so the
                    // template may use "{ojd}" or "{date}" more than once.
                    ojdURL = ojdURL.replace("{ojd}", ojdTag).replace("{date}", KSOJDObserver.formatIssueDate(kcIssue));
                    // When offline the hit is skipped, not queued for a later retry.
                    if (Utils.isConnected(activity)) {
                        Log.d(logTag, "Notify ojd (url="+ojdURL+")");
                        KCHTTPRequest kcHttpRequest = new KCHTTPRequest(activity, KCHTTPRequest.Method.GET, ojdURL);
                        kcHttpRequest.start();
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onComplete() {

    }

    // endregion Observer
}
