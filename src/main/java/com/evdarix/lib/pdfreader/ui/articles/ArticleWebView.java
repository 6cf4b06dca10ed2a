package com.evdarix.lib.pdfreader.ui.articles;

import android.content.Context;
import android.webkit.WebView;

/**
 * Shell so the reader core compiles; the reader UI issue writes the real view.
 */
public class ArticleWebView extends WebView {

    public ArticleWebView(Context context) {
        super(context);
    }
}
