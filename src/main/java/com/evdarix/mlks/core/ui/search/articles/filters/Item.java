/*
 * Holds one filters-screen row, with fields that SearchManager fills in and reads back.
 */
package com.evdarix.mlks.core.ui.search.articles.filters;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

/**
 * One row of the filters screen: a header (type 0), a date range (type 1, text from textId) or a
 * title (type 2, text held here; a null mid stands for every title).
 */
public class Item {

    public int type;

    public boolean isChecked;

    @StringRes
    public int textId;

    @Nullable
    public String text;

    @Nullable
    public DATE_FILTER dateFilter;

    @Nullable
    public String mid;

    /**
     * dateFilter and mid are not set here; the caller assigns them after construction for date and
     * title rows.
     */
    public Item(int type, boolean isChecked, @StringRes int textId, @Nullable String text) {
        this.type = type;
        this.isChecked = isChecked;
        this.textId = textId;
        this.text = text;
    }
}
