/*
 * Declares how issue lists for a version are requested. The caller builds a Params, or one of its
 * subclasses, and passes it to getIssues, which returns a Single that yields Realm results. The
 * subclasses add what a query needs: an issue whose add-ins are wanted, or catalog membership, an
 * issue to leave out and a sort order.
 */
package com.evdarix.mlks.repository;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.model.KCIssue;

import io.reactivex.Single;
import io.realm.RealmResults;
import io.realm.Sort;

/**
 * Source of issue lists for a version.
 */
public interface IssuesDataSource {

    /**
     * Gives one RealmResults through an RxJava Single. The actual Params subclass tells the
     * implementation which kind of list to build.
     */
    Single<RealmResults<KCIssue>> getIssues(@NonNull Params params);

    /**
     * What to list: the issues of a version.
     */
    class Params {
        @NonNull
        public final String versionObjectId;

        public Params(@NonNull String versionObjectId) {
            this.versionObjectId = versionObjectId;
        }

        @NonNull
        public String getVersionObjectId() {
            return versionObjectId;
        }
    }

    /**
     * The add-ins of an issue.
     */
    class AddinsParams extends Params {
        @NonNull
        public final KCIssue selectedIssue;

        public AddinsParams(@NonNull String versionObjectId, @NonNull KCIssue selectedIssue) {
            super(versionObjectId);
            this.selectedIssue = selectedIssue;
        }

        @NonNull
        public KCIssue getSelectedIssue() {
            return selectedIssue;
        }
    }

    /**
     * The issues of a version in or out of the catalog, but one, sorted on a field.
     */
    class IssuesParams extends Params {
        /**
         * Chooses between issues in the catalog and issues outside it.
         */
        public final boolean inCatalog;
        @Nullable
        public final String issueObjectIdException;
        @NonNull
        public final String sortField;
        @NonNull
        public final Sort sort;

        public IssuesParams(@NonNull String versionObjectId, boolean inCatalog, @Nullable String issueObjectIdException,
                            @NonNull String sortField, @NonNull Sort sort) {
            super(versionObjectId);
            this.inCatalog = inCatalog;
            this.issueObjectIdException = issueObjectIdException;
            this.sortField = sortField;
            this.sort = sort;
        }

        public boolean isInCatalog() {
            return inCatalog;
        }

        @Nullable
        public String getIssueObjectIdException() {
            return issueObjectIdException;
        }

        @NonNull
        public String getSortField() {
            return sortField;
        }

        @NonNull
        public Sort getSort() {
            return sort;
        }
    }
}
