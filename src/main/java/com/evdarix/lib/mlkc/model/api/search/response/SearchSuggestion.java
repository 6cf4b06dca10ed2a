/*
 * A Gson-mapped search suggestion with its text, frequency and score. Its natural ordering sorts
 * by score from highest to lowest, which is what SearchResponse.checkSuggestions relies on.
 */
package com.evdarix.lib.mlkc.model.api.search.response;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public final class SearchSuggestion implements Comparable<SearchSuggestion> {

    @SerializedName("text")
    @NonNull
    private final String mText;

    @SerializedName("freq")
    private final int mFreq;

    @SerializedName("score")
    private final float mScore;

    public SearchSuggestion(@NonNull String text, int freq, float score) {
        this.mText = text;
        this.mFreq = freq;
        this.mScore = score;
    }

    public int getFreq() {
        return this.mFreq;
    }

    public float getScore() {
        return this.mScore;
    }

    @NonNull
    public String getText() {
        return this.mText;
    }

    /**
     * Passes the arguments to Float.compare in reverse order to sort in descending order. With
     * this at 0.9 and o at 0.2, Float.compare(0.2, 0.9) is negative, so 0.9 sorts first. Frequency
     * and text play no part, so equal scores compare as equal.
     */
    @Override
    public int compareTo(@NonNull SearchSuggestion o) {
        return Float.compare(o.getScore(), mScore);
    }
}
