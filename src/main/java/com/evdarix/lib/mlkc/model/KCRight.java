/*
 * Stores a right as a Realm object: a required mid plus optional filters on title, version, issue,
 * issue date and issue number, along with term and account references. applyFiltersOnIssueQuery
 * turns each non-null filter into one more condition chained onto a KCIssue query. Null filters
 * add nothing, so a right with no filters leaves the query's matches unchanged. termMid and
 * accountMid are stored and exposed but not used by the filter. Each instance built by the
 * constructor receives a random UUID as objectId.
 */
package com.evdarix.lib.mlkc.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import io.realm.com_evdarix_lib_mlkc_model_KCRightRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;
import java.util.UUID;

/**
 * A right that applies to the issues matching its filters
 */
public class KCRight
        extends RealmObject
        implements com_evdarix_lib_mlkc_model_KCRightRealmProxyInterface {
    /**
     * Primary key, set to a random UUID by the constructor unless overwritten afterwards.
     */
    @PrimaryKey
    @NonNull
    private String objectId;

    /**
     * Required and indexed; the constructor sets it to an empty string until a caller provides
     * one.
     */
    @Index
    @Required
    @NonNull
    private String mid;

    /**
     * Stored only; not used by applyFiltersOnIssueQuery.
     */
    @Nullable
    private String termMid;

    /**
     * Indexed but not used when filtering issues.
     */
    @Index
    @Nullable
    private String accountMid;

    /**
     * Matched against the mid of the issue's parent version's parent title.
     */
    @Index
    @Nullable
    private String titleMid;

    /**
     * Matched against the mid of the issue's parent version.
     */
    @Index
    @Nullable
    private String versionMid;

    /**
     * Matched against the issue's own mid.
     */
    @Index
    @Nullable
    private String issueMid;

    /**
     * Exact match on the issue's date field, so the stored Date must equal it including time of
     * day.
     */
    @Index
    @Nullable
    private Date issueDate;

    /**
     * Inclusive lower bound on the issue date; it may be set without an end to leave the range
     * open above.
     */
    @Index
    @Nullable
    private Date issueDateStart;

    /**
     * Inclusive upper bound on the issue date; it may be set without a start to leave the range
     * open below.
     */
    @Index
    @Nullable
    private Date issueDateEnd;

    /**
     * Exact match on the issue's number field.
     */
    @Index
    @Nullable
    private Integer issueNumber;

    /**
     * Inclusive lower bound on the issue number.
     */
    @Index
    @Nullable
    private Integer issueNumberStart;

    /**
     * Inclusive upper bound on the issue number.
     */
    @Index
    @Nullable
    private Integer issueNumberEnd;


    /**
     * A managed proxy instance first gets its Realm object context injected. The objectId is then
     * set to an empty string and immediately replaced by a random UUID, so every new right starts
     * with its own key.
     */
    public KCRight() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$objectId("");
        setMid("");
        this.realmSet$objectId(UUID.randomUUID().toString());
    }

    /**
     * Each non-null field adds one condition, and all conditions apply together. For example,
     * titleMid "T" with issueNumberStart 10 and issueNumberEnd 20 keeps only issues whose
     * parentVersion.parentTitle.mid is "T" and whose number lies between 10 and 20 inclusive.
     * Setting both issueDate and a date range requires both to hold.
     */
    public static RealmQuery<KCIssue> applyFiltersOnIssueQuery(@NonNull KCRight right, RealmQuery<KCIssue> query) {
        // Starts with a condition that matches everything, so the query stays valid when no filter
        // is set and the later conditions chain onto it.
        query = query.alwaysTrue();

        // The title filter follows the links from issue to version to title.
        if (right.getTitleMid() != null)
            query = query.equalTo("parentVersion.parentTitle.mid", right.getTitleMid());
        if (right.getVersionMid() != null)
            query = query.equalTo("parentVersion.mid", right.getVersionMid());
        if (right.getIssueMid() != null)
            query = query.equalTo("mid", right.getIssueMid());

        if (right.getIssueDate() != null)
            query = query.equalTo("date", right.getIssueDate());

        // Start and end bounds are checked separately, so either one can be used alone.
        if (right.getIssueDateStart() != null)
            query = query.greaterThanOrEqualTo("date", right.getIssueDateStart());

        if (right.getIssueDateEnd() != null)
            query = query.lessThanOrEqualTo("date", right.getIssueDateEnd());

        if (right.getIssueNumber() != null)
            query = query.equalTo("number", right.getIssueNumber());

        // Number bounds behave like the date bounds: inclusive, and each optional on its own.
        if (right.getIssueNumberStart() != null)
            query = query.greaterThanOrEqualTo("number", right.getIssueNumberStart());

        if (right.getIssueNumberEnd() != null)
            query = query.lessThanOrEqualTo("number", right.getIssueNumberEnd());

        // Returns the same query with the conditions added; the caller still has to run it.
        return query;
    }

    @Nullable
    public String getAccountMid() {
        return realmGet$accountMid();
    }

    @Nullable
    public Date getIssueDate() {
        return realmGet$issueDate();
    }

    @Nullable
    public Date getIssueDateEnd() {
        return realmGet$issueDateEnd();
    }

    @Nullable
    public Date getIssueDateStart() {
        return realmGet$issueDateStart();
    }

    @Nullable
    public String getIssueMid() {
        return realmGet$issueMid();
    }

    @Nullable
    public Integer getIssueNumber() {
        return realmGet$issueNumber();
    }

    @Nullable
    public Integer getIssueNumberEnd() {
        return realmGet$issueNumberEnd();
    }

    @Nullable
    public Integer getIssueNumberStart() {
        return realmGet$issueNumberStart();
    }

    @NonNull
    public String getMid() {
        return realmGet$mid();
    }

    @NonNull
    public String getObjectId() {
        return realmGet$objectId();
    }

    @Nullable
    public String getTermMid() {
        return realmGet$termMid();
    }

    @Nullable
    public String getTitleMid() {
        return realmGet$titleMid();
    }

    @Nullable
    public String getVersionMid() {
        return realmGet$versionMid();
    }

    public void setAccountMid(@Nullable String accountMid) {
        realmSet$accountMid(accountMid);
    }

    public void setIssueDate(@Nullable Date issueDate) {
        realmSet$issueDate(issueDate);
    }

    public void setIssueDateEnd(@Nullable Date issueDateEnd) {
        realmSet$issueDateEnd(issueDateEnd);
    }

    public void setIssueDateStart(@Nullable Date issueDateStart) {
        realmSet$issueDateStart(issueDateStart);
    }

    public void setIssueMid(@Nullable String issueMid) {
        realmSet$issueMid(issueMid);
    }

    public void setIssueNumber(@Nullable Integer issueNumber) {
        realmSet$issueNumber(issueNumber);
    }

    public void setIssueNumberEnd(@Nullable Integer issueNumberEnd) {
        realmSet$issueNumberEnd(issueNumberEnd);
    }

    public void setIssueNumberStart(@Nullable Integer issueNumberStart) {
        realmSet$issueNumberStart(issueNumberStart);
    }

    public void setMid(@NonNull String mid) {
        realmSet$mid(mid);
    }

    public void setTermMid(@Nullable String termMid) {
        realmSet$termMid(termMid);
    }

    public void setTitleMid(@Nullable String titleMid) {
        realmSet$titleMid(titleMid);
    }

    public void setVersionMid(@Nullable String versionMid) {
        realmSet$versionMid(versionMid);
    }

    @Override
    public String realmGet$accountMid() {
        return accountMid;
    }

    @Override
    public Date realmGet$issueDate() {
        return issueDate;
    }

    @Override
    public Date realmGet$issueDateEnd() {
        return issueDateEnd;
    }

    @Override
    public Date realmGet$issueDateStart() {
        return issueDateStart;
    }

    @Override
    public String realmGet$issueMid() {
        return issueMid;
    }

    @Override
    public Integer realmGet$issueNumber() {
        return issueNumber;
    }

    @Override
    public Integer realmGet$issueNumberEnd() {
        return issueNumberEnd;
    }

    @Override
    public Integer realmGet$issueNumberStart() {
        return issueNumberStart;
    }

    @Override
    public String realmGet$mid() {
        return mid;
    }

    @Override
    public String realmGet$objectId() {
        return objectId;
    }

    @Override
    public String realmGet$termMid() {
        return termMid;
    }

    @Override
    public String realmGet$titleMid() {
        return titleMid;
    }

    @Override
    public String realmGet$versionMid() {
        return versionMid;
    }

    @Override
    public void realmSet$accountMid(String value) {
        accountMid = value;
    }

    @Override
    public void realmSet$issueDate(Date value) {
        issueDate = value;
    }

    @Override
    public void realmSet$issueDateEnd(Date value) {
        issueDateEnd = value;
    }

    @Override
    public void realmSet$issueDateStart(Date value) {
        issueDateStart = value;
    }

    @Override
    public void realmSet$issueMid(String value) {
        issueMid = value;
    }

    @Override
    public void realmSet$issueNumber(Integer value) {
        issueNumber = value;
    }

    @Override
    public void realmSet$issueNumberEnd(Integer value) {
        issueNumberEnd = value;
    }

    @Override
    public void realmSet$issueNumberStart(Integer value) {
        issueNumberStart = value;
    }

    @Override
    public void realmSet$mid(String value) {
        mid = value;
    }

    @Override
    public void realmSet$objectId(String value) {
        objectId = value;
    }

    @Override
    public void realmSet$termMid(String value) {
        termMid = value;
    }

    @Override
    public void realmSet$titleMid(String value) {
        titleMid = value;
    }

    @Override
    public void realmSet$versionMid(String value) {
        versionMid = value;
    }
}
