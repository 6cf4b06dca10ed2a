/*
 * Shows a web page inside the app under a toolbar, with the whole layout built in code rather than
 * from resources. onCreate either restores the WebView's saved state or loads the URL extra, and
 * onSaveInstanceState stores that state again. The back key and the toolbar's up arrow decide
 * between page history and leaving. The webView field is shared by these callbacks and set to null
 * once the activity is destroyed, which their null checks rely on.
 */
package com.evdarix.mlks;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * In-app browser for the links of feed articles. Extras: "URL", the page to open, and "TITLE",
 * shown in the toolbar.
 */
public class WebActivity extends AppCompatActivity {

    public static final String EXTRA_URL = "URL";
    public static final String EXTRA_TITLE = "TITLE";

    @Nullable
    public WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        Toolbar toolbar = new Toolbar(this);
        layout.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links open in the same view instead of the browser.
        webView.setWebViewClient(new WebViewClient());
        // Height 0 with weight 1 lets the WebView take all the height the toolbar leaves.
        layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);

        // The toolbar becomes the action bar, so setTitle and the up arrow apply to it.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));

        String url = getIntent().getStringExtra(EXTRA_URL);
        // After a recreation such as a rotation, the saved page and history come back instead of a
        // fresh load of the URL; with no URL extra and no saved state the view stays blank.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow closes the activity at once, unlike back, which first walks the page
        // history.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the pages visited before leaving.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // destroy releases the WebView; clearing the field keeps the later null checks from
        // touching a destroyed view.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
