/*
 * Shows the configured news page in an in-app WebView with JavaScript and DOM storage turned on,
 * and keeps its history across recreation through the saved instance state.
 */
package com.evdarix.mlks.module.news;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.mlks.R;
import com.evdarix.mlks.module.base.KSFragment;

/**
 * News module: the page at the configured news URL, browsed inside the app.
 */
public class KSNewsFragment extends KSFragment {

    @Nullable
    public WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links open in the same view instead of the browser.
        webView.setWebViewClient(new WebViewClient());
        // On recreation the saved history and page come back; otherwise the configured URL loads,
        // and with no configuration or no URL the view stays blank.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else if (mConfiguration != null && mConfiguration.newsUrl() != null) {
            webView.loadUrl(mConfiguration.newsUrl());
        }
        return webView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves only while the view exists; after onDestroyView nothing is saved here.
            webView.saveState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            // destroy frees the WebView's resources, and the field is nulled so that
            // onSaveInstanceState skips it afterwards.
            webView.destroy();
            webView = null;
        }
    }

    @Nullable
    @Override
    public String getTitle(@NonNull Context context) {
        return context.getString(R.string.ks_news_title);
    }
}
