/*
 * Produces LabelData for an issue's badge, made of a type code, a literal text or string resource,
 * a text color and a background color. On subscription it registers a download listener and a
 * pause listener with the KSIssueTracker and a status listener on the KC context, then installs a
 * LabelDataDisposable holding them. It then emits the current label once through emitLabel. Badge
 * text can come from configuration keyed by the mid of the first sale term found in Realm.
 */
package com.evdarix.mlks.module.kiosk.title.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCSale;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.model.KCConsumableUtils;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.utilities.issue.KSIssueTracker;
import com.evdarix.mlks.module.kiosk.title.pojo.LabelData;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public final class LabelDataSource implements ObservableOnSubscribe<LabelData> {

    public final KSConfiguration configuration;
    public final KSRootActivity activity;
    public final KCIssue issue;

    public LabelDataSource(KSRootActivity activity, KCIssue issue, KSConfiguration configuration) {
        this.activity = activity;
        this.issue = issue;
        this.configuration = configuration;
    }

    /**
     * Scans every KCSale in the Realm from Utils.getRealmInstance and returns the first non-null
     * term in query order. It returns null when there are no sales or none has a term.
     */
    @Nullable
    public final KCTerm findSaleTerm() {
        for (KCSale sale : Utils.getRealmInstance().where(KCSale.class).findAll()) {
            if (sale.getTerm() != null) {
                return sale.getTerm();
            }
        }

        return null;
    }

    public final void emitLabel(@NonNull ObservableEmitter<LabelData> emitter) {
        KCTerm term = findSaleTerm();

        // Only OWNED and PURCHASABLE produce a label; every other issue status emits nothing.
        switch (KCIssue.getStatus(this.issue)) {
            case OWNED:
                KCIssueRelease defaultExRelease1 = KCIssue.getDefaultRelease(this.activity.getKCContext(), this.issue);

                // A downloaded release takes priority: code 3 is emitted even when a term label or
                // the free label would also apply.
                if (defaultExRelease1 != null && KCIssueRelease.getStatus(defaultExRelease1) == KCIssueRelease.Status.AVAILABLE) {
                    emitter.onNext(new LabelData(3, null, 0, R.color.black, R.color.title_screen_v2_bg_color_available));
                    break;
                }

                // Next comes the configured label for the sale term's mid, if the configuration
                // has one. Otherwise a free issue gets code 2, and any other owned issue falls
                // back to code 3.
                if (term != null) {
                    KSConfiguration.LabelResources resources = this.configuration.labelizedTermsMidOnIssuesRights().get(term.getMid());

                    if (resources != null) {
                        emitter.onNext(new LabelData(0, null, resources.getText(), resources.getTextColor(), resources.getBackgroundColor()));
                        break;
                    }
                }

                if (this.issue.getIsFree()) {
                    emitter.onNext(new LabelData(2, null, R.string.title_v2_label_free, R.color.white, R.color.title_screen_v2_bg_color_free));
                    break;
                }

                emitter.onNext(new LabelData(3, null, 0, R.color.black, R.color.title_screen_v2_bg_color_available));
                break;
            case PURCHASABLE:
                // A configured term label applies only when valid consumables exist; with no
                // consumables, the price path runs instead.
                if (term != null && !KCConsumableUtils.getValidConsumableForIssue().isEmpty()) {
                    KSConfiguration.LabelResources resources = this.configuration.labelizedTermsMidOnPurchasableIssuesWithConsumables().get(term.getMid());

                    if (resources != null) {
                        emitter.onNext(new LabelData(0, null, resources.getText(), resources.getTextColor(), resources.getBackgroundColor()));
                        break;
                    }
                }

                String price = IssueUtils.getPriceLabel(this.issue);

                // The price badge uses code 1 with the price as literal text and resource 0; an
                // empty price emits nothing.
                if (!price.isEmpty()) {
                    emitter.onNext(new LabelData(1, price, 0, R.color.black, R.color.title_screen_v2_bg_color_purchasable));
                    break;
                }
                break;
        }

    }

    @Override
    public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<LabelData> emitter) throws Exception {
        KSIssueTracker tracker = KSIssueTracker.getInstance(this.activity.getKCContext());
        ContextStatusListener contextStatusListener = new ContextStatusListener(this, emitter);
        TrackerDownloadListener downloadStatusListener = new TrackerDownloadListener(this, emitter);
        TrackerPauseListener pauseStatusListener = new TrackerPauseListener(this, emitter);

        // The listeners are registered before the initial label, so a change after emitLabel reads
        // the state is not lost.
        tracker.addListener(this.issue, downloadStatusListener);
        tracker.addListener(this.issue, pauseStatusListener);

        this.activity.getKCContext().addListener(contextStatusListener);

        // RxJava disposes this with the subscription; it receives the tracker, both tracker
        // listeners, the context listener and the activity whose KC context holds that listener.
        emitter.setDisposable(new LabelDataDisposable(this.issue, tracker, downloadStatusListener, pauseStatusListener, contextStatusListener, this.activity, true));

        this.emitLabel(emitter);
    }

}
