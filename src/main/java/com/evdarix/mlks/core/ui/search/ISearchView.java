/*
 * Lets the search fragment drive each search page through one text-based interface.
 */
package com.evdarix.mlks.core.ui.search;

/**
 * One page of the search screen; the fragment hands it the typed text.
 */
public interface ISearchView {

    /**
     * @return 0 for the titles page, 1 for the articles page.
     */
    int getType();

    void onTextChanged(String text);

    void onClickSearch(String text);

    /**
     * Called when the page becomes visible, with the field's current text so the page can catch
     * up.
     */
    void onResume(String text);

    void onDestroy();
}
