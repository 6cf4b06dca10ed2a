/*
 * An immutable search criterion made of a field name, a filter type and a value, each mapped to
 * its JSON key by Gson through @SerializedName. It is built once through the constructor and only
 * read afterwards.
 */
package com.evdarix.lib.mlkc.model.api.search.request;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public final class SearchFilter {

    @SerializedName("field")
    @NonNull
    private final String mField;

    @SerializedName("filter_type")
    @NonNull
    private final String mFilterType;

    @SerializedName("value")
    @NonNull
    private final String mValue;

    public SearchFilter(@NonNull String field, @NonNull String filterType, @NonNull String value) {
        this.mField = field;
        this.mFilterType = filterType;
        this.mValue = value;
    }

    @NonNull
    public String getField() {
        return this.mField;
    }

    @NonNull
    public String getFilterType() {
        return this.mFilterType;
    }

    @NonNull
    public String getValue() {
        return this.mValue;
    }
}
