/*
 * Defines the contract between a kiosk title screen's view and its presenter. The presenter
 * receives a title id, lifecycle calls and user actions such as favorite toggling, preview,
 * version selection and the main action. The view receives display commands, including Realm
 * result sets of versions, add-ins and other issues. Per-issue state reaches the view through
 * observables of Status and LabelData, keyed by issue id.
 */
package com.evdarix.mlks.module.kiosk.title;

import androidx.annotation.IntDef;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.mlks.module.kiosk.title.pojo.LabelData;

import io.reactivex.Observable;
import io.realm.RealmResults;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings("unused")
public interface KSKioskTitleV2Contract
{

    /**
     * <p>
     * {@link View} from <span style="text-transform: uppercase;">KSKioskTitleV2Contract</span>.
     * </p>
     */
    interface View
    {
        void showFavoriteButton();

        void toggleCurrentTitleIsFavorite(boolean isFavorite);

        void notifyLoadingStatus(boolean load);

        void showLoginButton(boolean show);

        void showPreview(boolean isFree, boolean available);

        void showSummary();

        void showArticleMode();

        /**
         * The versions arrive as a live Realm result set, not a copy. selectedId is passed
         * alongside them, so the view can mark one entry as selected.
         */
        void showVersions(@NonNull RealmResults<KCVersion> versions, int selectedId);

        void showSelectedIssue(@NonNull KCIssue selected, boolean readable);

        void showAddins(@NonNull RealmResults<KCIssue> addins);

        void showOtherIssues(@NonNull RealmResults<KCIssue> otherIssues);
    }


    /**
     * Source retention means lint checks that annotated ints take one of the six constants below.
     * Nothing checks the values at runtime.
     */
    @SuppressWarnings("unused")
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ISSUE_STATUS_PURCHASABLE, ISSUE_STATUS_DOWNLOADABLE, ISSUE_STATUS_DOWNLOADING,
        ISSUE_STATUS_PAUSED, ISSUE_STATUS_INSTALLING, ISSUE_STATUS_AVAILABLE})
    @interface IssueStatus
    {
    }

    /**
     * The six codes run from 0 to 5 in the order an issue moves from purchasable through download
     * and install to available. Changing a value changes what every stored or compared status
     * means.
     */
    int ISSUE_STATUS_PURCHASABLE = 0;
    int ISSUE_STATUS_DOWNLOADABLE = 1;
    int ISSUE_STATUS_DOWNLOADING = 2;
    int ISSUE_STATUS_PAUSED = 3;
    int ISSUE_STATUS_INSTALLING = 4;
    int ISSUE_STATUS_AVAILABLE = 5;


    /**
     * <p>
     * {@link Presenter} from <span style="text-transform: uppercase;">KSKioskTitleV2Contract</span>.
     * </p>
     */
    interface Presenter
    {
        void initContent(@Nullable String titleId);

        void destroy();

        void toggleCurrentTitleIsFavorite();

        void clear();

        void onClickLoginButton();

        void onClickPreview();

        void onClickSummary();

        void onClickAddin(@NonNull KCIssue addin);

        void onClickOtherIssue(@NonNull KCIssue otherIssue);

        void onSelectVersion(@NonNull KCVersion selected);

        void onMainAction();

        /**
         * Each call returns a stream of Status values for the given issue id. Subscribers get a
         * new immutable Status object whenever the state changes, rather than updates to a shared
         * one.
         */
        Observable<Status> observeStatus(@NonNull String issueId);

        Observable<LabelData> observeLabelData(@NonNull String issueId);
    }


    /**
     * Represent the status of an {@link KCIssue}.
     */
    final class Status
    {

        @IssueStatus
        public final int issueStatus;

        /**
         * May be null, so callers must check it before displaying a price.
         */
        @Nullable
        public final String localizedPrice;

        /**
         * The 0 to 100 range is only a lint hint. The constructor stores whatever int it is given.
         */
        @IntRange(from = 0, to = 100)
        public final int downloadProgress;

        public Status(@IssueStatus int issueStatus, @Nullable String localizedPrice, @IntRange(from = 0, to = 100) int downloadProgress)
        {
            this.issueStatus = issueStatus;
            this.localizedPrice = localizedPrice;
            this.downloadProgress = downloadProgress;
        }

        @IntRange(from = 0, to = 100)
        public int getDownloadProgress()
        {
            return downloadProgress;
        }

        @IssueStatus
        public int getIssueStatus()
        {
            return issueStatus;
        }

        @Nullable
        public String getLocalizedPrice()
        {
            return localizedPrice;
        }
    }
}
