/*
 * Web view for article HTML: it allows file access and loads markup with the content folder's file
 * URI as base, so relative links and images load from that folder.
 */
package com.evdarix.lib.pdfreader.ui.articles;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * Shows an article's HTML in article mode; links and images resolve against the release's content
 * folder.
 */
public class ArticleWebView extends WebView {

    public ArticleWebView(Context context) {
        super(context);
        setWebViewClient(new WebViewClient());
        getSettings().setAllowFileAccess(true);
    }

    /**
     * Shows the given HTML, its relative paths read from the content folder.
     */
    public void loadContent(@NonNull String contentPath, @NonNull String html) {
        // The trailing slash makes the folder itself the base; without it, relative paths would
        // resolve against its parent folder.
        loadDataWithBaseURL(Uri.fromFile(new File(contentPath)).toString() + "/", html, "text/html", "utf-8", null);
    }
}
