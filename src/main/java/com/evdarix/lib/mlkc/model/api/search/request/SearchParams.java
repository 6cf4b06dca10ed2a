/*
 * Holds mutable search settings, starting from fixed defaults: an empty text, phrase matching on,
 * main versions only, sorting by "pubDate", page 1, no begin date, no filters, and three default
 * fields. Callers change single settings through the setters and read them back through the
 * getters. No field carries @SerializedName, so any mapping of these values onto a request happens
 * in code outside this class.
 */
package com.evdarix.lib.mlkc.model.api.search.request;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;

public final class SearchParams {

    private static final Date DEFAULT_BEGIN_DATE = null;

    private static final boolean DEFAULT_IS_ONLY_MAIN_VERSION = true;

    private static final int DEFAULT_PAGE = 1;

    private static final boolean DEFAULT_PHRASE = true;

    private static final String DEFAULT_SEARCH_TEXT = "";

    private static final String DEFAULT_SORT_BY = "pubDate";

    /**
     * The empty filter array and the three-entry field array are static, so every instance that
     * keeps its defaults points at the same two array objects.
     */
    private static final SearchFilter[] DEFAULT_FILTERS = new SearchFilter[0];

    private static final String[] DEFAULT_FIELDS = new String[]{"content.fr", "title.fr", "authors"};

    @Nullable
    private Date mBeginDate;

    @NonNull
    private String[] mFields;

    @NonNull
    private SearchFilter[] mFilters;

    private boolean mIsOnlyMainVersion;

    private int mPage;

    private boolean mPhrase;

    @NonNull
    private String mSearchText;

    @NonNull
    private String mSortBy;

    /**
     * Assigns each default by reference; getFields() on a fresh instance returns the shared
     * DEFAULT_FIELDS array itself, so writing into its elements would change the defaults seen by
     * every later instance.
     */
    public SearchParams() {
        mFilters = DEFAULT_FILTERS;
        // DEFAULT_BEGIN_DATE is null, so getBeginDate() returns null until setBeginDate is called
        // with a date.
        mBeginDate = DEFAULT_BEGIN_DATE;
        mSearchText = DEFAULT_SEARCH_TEXT;
        mFields = DEFAULT_FIELDS;
        mPhrase = DEFAULT_PHRASE;
        mIsOnlyMainVersion = DEFAULT_IS_ONLY_MAIN_VERSION;
        mSortBy = DEFAULT_SORT_BY;
        mPage = DEFAULT_PAGE;
    }

    @NonNull
    public SearchFilter[] getFilters() {
        return this.mFilters;
    }

    @Nullable
    public Date getBeginDate() {
        return this.mBeginDate;
    }

    @NonNull
    public String getSearchText() {
        return this.mSearchText;
    }

    @NonNull
    public String[] getFields() {
        return this.mFields;
    }

    public boolean isPhrase() {
        return this.mPhrase;
    }

    public boolean isIsOnlyMainVersion() {
        return this.mIsOnlyMainVersion;
    }

    @NonNull
    public String getSortBy() {
        return this.mSortBy;
    }

    public int getPage() {
        return this.mPage;
    }

    /**
     * Each setter stores the given reference or value as is; arrays are not copied, and page is
     * not range-checked, so 0 or a negative page is kept.
     */
    public void setFilters(@NonNull SearchFilter[] filters) {
        this.mFilters = filters;
    }

    public void setBeginDate(@Nullable Date beginDate) {
        this.mBeginDate = beginDate;
    }

    public void setSearchText(@NonNull String searchText) {
        this.mSearchText = searchText;
    }

    public void setFields(@NonNull String[] fields) {
        this.mFields = fields;
    }

    public void setPhrase(boolean phrase) {
        this.mPhrase = phrase;
    }

    public void setIsOnlyMainVersion(boolean isOnlyMainVersion) {
        this.mIsOnlyMainVersion = isOnlyMainVersion;
    }

    public void setSortBy(@NonNull String sortBy) {
        this.mSortBy = sortBy;
    }

    public void setPage(int page) {
        this.mPage = page;
    }
}
