/*
 * Drives the V2 title screen as a chain of lookups. initContent finds the title in Realm by
 * objectId and asks KcVersionManager for the user's version. loadVersion shows the catalog
 * versions and fetches that version's issues, newest first, then selects the first one that is not
 * an add-in. selectIssue sets up the screen's buttons and opens two more queries, one for add-ins
 * and one for other issues. Every subscription goes into one CompositeDisposable; destroy also
 * drops the view and activity, after which every callback and click handler returns early.
 */
package com.evdarix.mlks.module.kiosk.title;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.evdarix.dependencyinjection.manager.KcVersionManager;
import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.module.kiosk.issue.details.KSKioskIssueSummaryFragment;
import com.evdarix.mlks.module.kiosk.title.pojo.LabelData;
import com.evdarix.mlks.module.kiosk.title.utils.IssueUtils;
import com.evdarix.mlks.repository.IssuesDataSource;
import com.evdarix.mlks.repository.IssuesRepository;
import com.evdarix.mlks.utils.KSActionsUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads a title for the V2 title screen: its versions, the newest issue of the user's version as
 * the selected issue with its add-ins, and the other issues; and runs the screen's actions on the
 * selected issue.
 */
public final class KSKioskTitleV2Presenter implements KSKioskTitleV2Contract.Presenter {

    /**
     * Becomes null in destroy, so each callback reads this field again instead of trusting a
     * reference captured earlier.
     */
    @Nullable public KSKioskTitleV2Contract.View view;
    @Nullable public KSRootActivity activity;
    @NonNull public final KSConfiguration configuration;
    @NonNull public final IssuesDataSource issuesDataSource;
    /**
     * Holds every query subscription. It is emptied by clear, by destroy and before a version
     * switch, and it stays usable afterwards.
     */
    @NonNull public final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Set by initContent and never cleared. toggleCurrentTitleIsFavorite and selectIssue read it.
     */
    @Nullable public KCTitle title;
    /**
     * Written only by loadVersion; selectIssue does nothing while it is null.
     */
    @Nullable public KCVersion version;
    /**
     * The issue that onClickPreview, onClickSummary and onMainAction act on. It is set only when
     * selectIssue gets past all its checks.
     */
    @Nullable public KCIssue selectedIssue;

    public KSKioskTitleV2Presenter(@NonNull KSKioskTitleV2Contract.View view, @NonNull KSRootActivity activity) {
        this.view = view;
        this.activity = activity;
        this.configuration = activity.getAppConfiguration();
        this.issuesDataSource = IssuesRepository.getInstance(configuration, activity.getKCContext());
    }

    @Override
    public void initContent(@Nullable String titleId) {
        // Does nothing without an id or after destroy.
        if (titleId == null || activity == null) {
            return;
        }
        // findFirst yields null for an id that is not stored. In that case the screen stays empty.
        title = Utils.getRealmInstance().where(KCTitle.class).equalTo("objectId", titleId).findFirst();
        if (title == null) {
            return;
        }
        // A null user version makes loadVersion return without loading anything.
        loadVersion(KcVersionManager.INSTANCE.getUserVersion(activity, title));
    }

    /**
     * Shows the versions of the title, then loads the issues of the given one.
     */
    public final void loadVersion(@Nullable KCVersion newVersion) {
        // The fields are copied to locals, so each null check holds for the rest of the method.
        KSKioskTitleV2Contract.View currentView = view;
        KCTitle currentTitle = title;
        if (currentView == null || currentTitle == null || newVersion == null) {
            return;
        }
        // Stored before anything else, because selectIssue (reached from the callback below)
        // refuses to run without a version.
        version = newVersion;
        showVersions(currentView, currentTitle, newVersion);

        currentView.notifyLoadingStatus(true);
        // The issues come back sorted by "date" descending, so the first non add-in in the results
        // is the newest issue. The third argument is null here; selectIssue passes the selected
        // issue's id in that place.
        disposables.add(issuesDataSource.getIssues(new IssuesDataSource.IssuesParams(newVersion.getObjectId(), true, null, "date", Sort.DESCENDING))
                .subscribe(new Consumer<RealmResults<KCIssue>>() {
                    @Override
                    public void accept(RealmResults<KCIssue> issues) throws Exception {
                        // Shadows the outer local on purpose: the presenter may have been
                        // destroyed before the results arrived.
                        KSKioskTitleV2Contract.View currentView = view;
                        if (currentView == null) {
                            return;
                        }
                        currentView.notifyLoadingStatus(false);
                        KCIssue newest = null;
                        // For example, results [add-in A, issue B, issue C] select B. When the
                        // results are empty or hold only add-ins, nothing is selected, but the
                        // loading indicator is still turned off.
                        for (KCIssue issue : issues) {
                            if (!issue.getIsAddIn()) {
                                newest = issue;
                                break;
                            }
                        }
                        if (newest != null) {
                            selectIssue(newest);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A failed query only hides the loading indicator; the previous selection
                        // stays.
                        if (view != null) {
                            view.notifyLoadingStatus(false);
                        }
                    }
                }));
    }

    /**
     * Shows the versions of the title in the catalog, the given one selected.
     */
    private void showVersions(@NonNull KSKioskTitleV2Contract.View currentView, @NonNull KCTitle currentTitle, @NonNull KCVersion selected) {
        RealmResults<KCVersion> versions = Utils.getRealmInstance().where(KCVersion.class)
                .equalTo("parentTitle.objectId", currentTitle.getObjectId())
                .equalTo("inCatalog", true)
                .findAll();
        // Stays 0 when the chosen version is not among the catalog versions. For example, with
        // versions [v1, v2, v3] and v2 chosen, the index is 1.
        int selectedIndex = 0;
        for (int i = 0; i < versions.size(); i++) {
            if (versions.get(i).getObjectId().equals(selected.getObjectId())) {
                selectedIndex = i;
                break;
            }
        }
        currentView.showVersions(versions, selectedIndex);
    }

    /**
     * Shows the issue as the selected one with the title's versions, its add-ins and the other
     * issues of the version.
     */
    public final void selectIssue(@NonNull KCIssue issue) {
        KSKioskTitleV2Contract.View currentView = view;
        KSRootActivity currentActivity = activity;
        KCVersion currentVersion = version;
        // isValid is false for a Realm object that has been deleted or whose Realm is closed. Such
        // an issue is ignored.
        if (currentView == null || currentActivity == null || currentVersion == null || !issue.isValid()) {
            return;
        }
        selectedIssue = issue;
        KCTitle currentTitle = title;
        // The favorite flag is reported as false while no title is loaded.
        currentView.showSelectedIssue(issue, currentTitle != null && currentTitle.isFavorite());
        if (currentTitle != null) {
            // Shows the version list again on every selection, using the version loaded last.
            showVersions(currentView, currentTitle, currentVersion);
        }
        currentView.showFavoriteButton();
        // The login button is shown only when authentication is enabled and no main member is
        // signed in.
        currentView.showLoginButton(configuration.memberEnableAuthentication() && KCMember.getMainAuthenticatedMember() == null);
        // The preview button needs both the configuration to allow it and a stored preview for the
        // issue.
        if (configuration.kioskEnablePreviewForIssue(issue) && KCIssue.getPreview(issue) != null) {
            currentView.showPreview(true, true);
        }
        if (configuration.summaryForTitleV2Enabled() && configuration.kioskEnableSummaryForIssue(issue)) {
            currentView.showSummary();
        }
        if (configuration.tutorialEnableArticleMode() && issue.getNumberOfArticles() > 0) {
            currentView.showArticleMode();
        }

        // Each selection adds two more subscriptions without removing those from earlier
        // selections. Errors in both are ignored, so the view keeps whatever it showed before.
        disposables.add(issuesDataSource.getIssues(new IssuesDataSource.AddinsParams(currentVersion.getObjectId(), issue))
                .subscribe(new Consumer<RealmResults<KCIssue>>() {
                    @Override
                    public void accept(RealmResults<KCIssue> addins) throws Exception {
                        if (view != null) {
                            view.showAddins(addins);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                }));
        // Same version, order and sort as in loadVersion, but the selected issue's objectId is
        // passed in the params.
        disposables.add(issuesDataSource.getIssues(new IssuesDataSource.IssuesParams(currentVersion.getObjectId(), true, issue.getObjectId(), "date", Sort.DESCENDING))
                .subscribe(new Consumer<RealmResults<KCIssue>>() {
                    @Override
                    public void accept(RealmResults<KCIssue> otherIssues) throws Exception {
                        if (view != null) {
                            view.showOtherIssues(otherIssues);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                }));
    }

    @Override
    public void destroy() {
        // Subscriptions are dropped before the view is released, so no pending result reaches a
        // view that is going away.
        clear();
        view = null;
        activity = null;
    }

    @Override
    public void clear() {
        // clear, not dispose, keeps the container open, so the presenter can subscribe again
        // later.
        disposables.clear();
    }

    @Override
    public void toggleCurrentTitleIsFavorite() {
        KCTitle currentTitle = title;
        if (currentTitle == null || !currentTitle.isValid()) {
            return;
        }
        // The stored flag is inverted inside a Realm write transaction. The view then gets the new
        // value, and the event carries the title's mid.
        boolean isFavorite = !currentTitle.isFavorite();
        Realm realm = Utils.getRealmInstance();
        realm.beginTransaction();
        currentTitle.setIsFavorite(isFavorite);
        realm.commitTransaction();
        if (view != null) {
            view.toggleCurrentTitleIsFavorite(isFavorite);
        }
        sendEvent(KSEvent.Event.TITLE_V2_ON_CLICK_FAVORITE, "titleMid", currentTitle.getMid());
    }

    @Override
    public void onClickLoginButton() {
        if (activity != null) {
            com.evdarix.mlks.utils.Utils.displayAccountModule(activity, false);
        }
    }

    @Override
    public void onClickPreview() {
        KCIssue issue = selectedIssue;
        KSRootActivity currentActivity = activity;
        if (issue == null || currentActivity == null || !issue.isValid()) {
            return;
        }
        // The click event is sent even when the issue has no preview and nothing is requested.
        KCIssue preview = KCIssue.getPreview(issue);
        if (preview != null) {
            KCIssueRelease previewRelease = KCIssue.getDefaultRelease(currentActivity.getKCContext(), preview);
            // Requested only while the preview is not downloading already.
            if (previewRelease == null || KCIssueRelease.getStatus(previewRelease) != KCIssueRelease.Status.DOWNLOADING) {
                KSActionsUtils.requestIssueContent(currentActivity, preview, RequestContext.none());
            }
        }
        sendEvent(KSEvent.Event.TITLE_ON_CLICK_PREVIEW, "issueMid", issue.getMid());
    }

    @Override
    public void onClickSummary() {
        KCIssue issue = selectedIssue;
        if (issue == null || activity == null || !issue.isValid()) {
            return;
        }
        // The summary is pushed onto the back stack by issue mid.
        activity.pushFragmentToBackStack(KSKioskIssueSummaryFragment.newInstance(issue.getMid(), null));
        sendEvent(KSEvent.Event.TITLE_ON_CLICK_SUMMARY, "issueMid", issue.getMid());
    }

    @Override
    public void onClickAddin(@NonNull KCIssue addin) {
        // An add-in becomes the selected issue directly, and no analytics event is sent.
        selectIssue(addin);
    }

    @Override
    public void onClickOtherIssue(@NonNull KCIssue otherIssue) {
        // The event is sent before selecting, so it fires even when selectIssue then bails out.
        sendEvent(KSEvent.Event.TITLE_V2_OTHER_ISSUE, "issueMid", otherIssue.getMid());
        selectIssue(otherIssue);
    }

    @Override
    public void onSelectVersion(@NonNull KCVersion selected) {
        KSRootActivity currentActivity = activity;
        if (currentActivity != null && selected.getParentTitle() != null) {
            // Stored where KcVersionManager.getUserVersion looks first.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(currentActivity).edit();
            // The key is "version_" plus the title's mid, and the value is the version's mid. For
            // example, title mid "T1" gives the key "version_T1".
            editor.putString("version_" + selected.getParentTitle().getMid(), selected.getMid());
            editor.apply();
        }
        // Pending queries of the previous version are dropped here. Otherwise a late result would
        // select that version's newest issue over the new one.
        disposables.clear();
        loadVersion(selected);
    }

    /**
     * Pauses a running download of the selected issue; otherwise requests its content, which
     * buys, downloads, resumes or opens it as its state asks.
     */
    @Override
    public void onMainAction() {
        KCIssue issue = selectedIssue;
        KSRootActivity currentActivity = activity;
        if (issue == null || currentActivity == null || !issue.isValid()) {
            return;
        }
        KCIssueRelease release = KCIssue.getDefaultRelease(currentActivity.getKCContext(), issue);
        // Pausing needs a default release that is downloading right now. Every other case,
        // including no release, goes to requestIssueContent.
        if (release != null && KCIssueRelease.getStatus(release) == KCIssueRelease.Status.DOWNLOADING) {
            KCIssueRelease.pauseDownload(release);
        } else {
            KSActionsUtils.requestIssueContent(currentActivity, issue, RequestContext.none());
        }
    }

    @Override
    public Observable<KSKioskTitleV2Contract.Status> observeStatus(@NonNull String issueId) {
        // After destroy the stream completes at once without emitting.
        if (activity == null) {
            return Observable.empty();
        }
        return IssueUtils.observeStatus(activity, configuration, issueId);
    }

    @Override
    public Observable<LabelData> observeLabelData(@NonNull String issueId) {
        if (activity == null) {
            return Observable.empty();
        }
        return IssueUtils.observeLabelData(activity, configuration, issueId);
    }

    public final void sendEvent(@NonNull KSEvent.Event event, @NonNull String key, @Nullable Object value) {
        if (activity == null) {
            return;
        }
        // The map has a single entry, and its value may be null.
        Map<String, Object> params = new HashMap<>(1);
        params.put(key, value);
        // The event is pushed with onNext into the activity's KSEvents stream.
        activity.getKSEvents().onNext(new KSEvent(event, params));
    }
}
