/*
 * Describes one search hit as Gson reads it: where it was published (date string plus day, month
 * and year), which issue, version and page it points to, its title, highlight snippets, score,
 * free flag and product id. Two fields sit outside the JSON mapping. A cover path is derived from
 * the issue id on first request and cached, and a main title defaults to "" until a caller sets
 * it.
 */
package com.evdarix.lib.mlkc.model.api.search.response;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.evdarix.lib.mlkc.model.KCIssue;

import java.util.List;

public final class SearchResult {

    @SerializedName("publication_date")
    @NonNull
    private final String mPublicationDate;

    @SerializedName("start_page")
    private final int mStartPage;

    @SerializedName("issue_mid")
    @NonNull
    private final String mIssueMid;

    @SerializedName("mid")
    @NonNull
    private final String mMid;

    /**
     * The score arrives as a nullable string, not a number, so callers have to parse it themselves
     * if they need it numerically.
     */
    @SerializedName("score")
    @Nullable
    private final String mScore;

    @SerializedName("title")
    @NonNull
    private final String mTitle;

    @SerializedName("title_mid")
    @NonNull
    private final String mTitleMid;

    @SerializedName("highlights")
    @NonNull
    private final List<String> mHighlights;

    @SerializedName("month")
    private final int mMonth;

    @SerializedName("year")
    private final int mYear;

    @SerializedName("day")
    private final int mDay;

    @SerializedName("version_mid")
    @NonNull
    private final String mVersionMid;

    @SerializedName("is_free")
    private final boolean mIsFree;

    @SerializedName("product_id")
    @NonNull
    private final String mProductId;
    /**
     * Cache for getCoverPath; null means nothing has been computed yet.
     */
    private String mCoverPath;
    /**
     * Filled only through setMainTitle; when the constructor is used, it starts as "" rather than
     * null.
     */
    private String mMainTitle = "";

    /**
     * Assigns every JSON-mapped field directly with no validation. The cover path and main title
     * are not parameters, so the cover path starts uncomputed and the main title starts as "".
     */
    public SearchResult(@NonNull String publicationDate, int startPage, @NonNull String issueMid, @NonNull String mid, @Nullable String score, @NonNull String title, @NonNull String titleMid, @NonNull List<String> highlights, int month, int year, int day, @NonNull String versionMid, boolean isFree, @NonNull String productId) {
        this.mPublicationDate = publicationDate;
        this.mStartPage = startPage;
        this.mIssueMid = issueMid;
        this.mMid = mid;
        this.mScore = score;
        this.mTitle = title;
        this.mTitleMid = titleMid;
        this.mHighlights = highlights;
        this.mMonth = month;
        this.mYear = year;
        this.mDay = day;
        this.mVersionMid = versionMid;
        this.mIsFree = isFree;
        this.mProductId = productId;
    }

    /**
     * Computes the path once with KCIssue.coverThumbnail(mIssueMid) and caches it for later calls.
     * If the issue id is empty, nothing is computed and null is returned. A null result from
     * coverThumbnail also leaves the cache empty, so the next call tries again.
     */
    public String getCoverPath() {
        if (mCoverPath == null && !TextUtils.isEmpty(mIssueMid)) {
            mCoverPath = KCIssue.coverThumbnail(mIssueMid);
        }

        return mCoverPath;
    }

    public int getDay() {
        return this.mDay;
    }

    @NonNull
    public List<String> getHighlights() {
        return this.mHighlights;
    }

    @NonNull
    public String getIssueMid() {
        return this.mIssueMid;
    }

    public String getMainTitle() {
        return mMainTitle;
    }

    @NonNull
    public String getMid() {
        return this.mMid;
    }

    public int getMonth() {
        return this.mMonth;
    }

    @NonNull
    public String getProductId() {
        return this.mProductId;
    }

    @NonNull
    public String getPublicationDate() {
        return this.mPublicationDate;
    }

    @Nullable
    public String getScore() {
        return this.mScore;
    }

    public int getStartPage() {
        return this.mStartPage;
    }

    @NonNull
    public String getTitle() {
        return this.mTitle;
    }

    @NonNull
    public String getTitleMid() {
        return this.mTitleMid;
    }

    @NonNull
    public String getVersionMid() {
        return this.mVersionMid;
    }

    public int getYear() {
        return this.mYear;
    }

    public boolean isFree() {
        return this.mIsFree;
    }

    /**
     * Overwrites the "" default; any value, null included, is stored as given.
     */
    public void setMainTitle(String mainTitle) {
        mMainTitle = mainTitle;
    }
}
