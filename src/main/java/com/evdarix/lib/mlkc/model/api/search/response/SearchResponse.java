/*
 * Carries one page of search output as Gson reads it: total and per-page result counts, the result
 * list and an optional suggestion list. checkSuggestions cleans and reorders the suggestions in
 * place, and the page number and page count can be overwritten through setters after parsing.
 */
package com.evdarix.lib.mlkc.model.api.search.response;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class SearchResponse {

    @SerializedName("total_results")
    private final int mTotalResults;

    @SerializedName("nb_results")
    private final int mNbResults;

    @SerializedName("results")
    @NonNull
    private final List<SearchResult> mResults;

    @SerializedName("suggestion")
    @Nullable
    private final List<SearchSuggestion> mSuggestions;

    @SerializedName("nb_pages")
    @Nullable
    private int nbPages;

    private int mPage;

    public SearchResponse(int totalResults, int nbResults, @NonNull List<SearchResult> results, @Nullable List<SearchSuggestion> suggestions) {
        this.mTotalResults = totalResults;
        this.mNbResults = nbResults;
        this.mResults = results;
        this.mSuggestions = suggestions;
    }

    /**
     * Removes every suggestion whose text is null or empty, then sorts the rest with
     * SearchSuggestion.compareTo, highest score first. For example, scores 0.2, 0.9 and an
     * empty-text entry at 0.5 leave [0.9, 0.2]. The suggestion list must not be null and must
     * support Iterator.remove; otherwise this call throws.
     */
    public void checkSuggestions() {
        Iterator<SearchSuggestion> iterator = mSuggestions.iterator();
        while (iterator.hasNext()) {
            SearchSuggestion suggestion = iterator.next();
            String text = suggestion.getText();
            if (TextUtils.isEmpty(text)) {
                iterator.remove();
            }
        }
        Collections.sort(mSuggestions);
    }

    public int getNbPages() {
        return this.nbPages;
    }

    public int getNbResults() {
        return this.mNbResults;
    }

    public int getPage() {
        return this.mPage;
    }

    @NonNull
    public List<SearchResult> getResults() {
        return this.mResults;
    }

    @Nullable
    public List<SearchSuggestion> getSuggestions() {
        return this.mSuggestions;
    }

    public int getTotalResults() {
        return this.mTotalResults;
    }

    public void setNbPages(int nbPages) {
        this.nbPages = nbPages;
    }

    public void setPage(int page) {
        this.mPage = page;
    }
}
