/*
 * Activity shell for the current reader: onCreate takes the reader, finishes when it cannot run,
 * registers itself with the reader and installs a PdfReaderView. Later calls are forwarded to that
 * view and ignored while it is absent. Back presses go to the view's goBack before the reader is
 * closed, and onDestroy recycles the view and unregisters itself only if the reader still points
 * at this activity.
 */
package com.evdarix.lib.pdfreader.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.articles.Article;
import com.evdarix.lib.pdfreader.pages.Page;
import com.evdarix.lib.pdfreader.threading.FeatureCheck;

/**
 * Hosts the current reader's view. Started by {@link PdfReader#startReaderActivity} for result
 * {@link PdfReader#REQUEST_CODE}; back leaves the open article or list, then closes the reader,
 * which finishes this activity and tells the reader's listener.
 */
public class PdfReaderActivity extends Activity {

    @Nullable
    private PdfReader reader;

    @Nullable
    private PdfReaderView readerView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reader = PdfReader.getCurrentReader();
        // Without an open reader that holds a material there is nothing to show, so the activity
        // ends before creating any view.
        if (reader == null || reader.isClosed() || reader.getMaterial() == null) {
            finish();
            return;
        }
        try {
            // When the check fails the reader is closed as well, so it does not stay open with no
            // screen.
            FeatureCheck.ensureAvailable(this);
        } catch (FeatureCheck.FeatureException e) {
            reader.close();
            finish();
            return;
        }
        if (reader.getConfiguration().isLandscapeOnly()) {
            // Sensor landscape still lets the screen turn to either landscape side.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        // Registered before the views are made: they read display metrics through the activity.
        reader.setActivity(this);
        readerView = new PdfReaderView(this, reader);
        setContentView(readerView);
    }

    @Override
    public void onBackPressed() {
        // goBack returns true when it closed something, which consumes the press.
        if (readerView != null && readerView.goBack()) {
            return;
        }
        if (reader != null) {
            // super.onBackPressed would finish without closing the reader, so it runs only when
            // there is no reader.
            reader.close();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (readerView != null) {
            // Recycled first, so page bitmaps and any player are released even when the activity
            // goes away without finishing.
            readerView.recycle();
        }
        // The identity check keeps this instance from clearing a registration another activity has
        // since made.
        if (reader != null && reader.getActivity() == this) {
            // Finished by the system rather than by the reader: reading ends all the same.
            if (isFinishing()) {
                // When not finishing, the reader stays open and only its link to this activity is
                // dropped.
                reader.close();
            }
            reader.setActivity(null);
        }
        super.onDestroy();
    }

    @Nullable
    public PdfReaderView getReaderView() {
        return readerView;
    }

    @Nullable
    public Page getCurrentPage() {
        return readerView != null ? readerView.getCurrentPage() : null;
    }

    /**
     * Leaves the page rail for the given page.
     */
    public void openPage(@Nullable Page page, boolean animate) {
        if (readerView != null && page != null) {
            readerView.openPage(page, animate);
        }
    }

    /**
     * Moves the pages to the given page, the rail staying open.
     */
    public void goToPage(@Nullable Page page, boolean animate) {
        if (readerView != null && page != null) {
            readerView.goToPage(page, animate);
        }
    }

    @Nullable
    public Article getCurrentArticle() {
        return readerView != null ? readerView.getCurrentArticle() : null;
    }

    public void showArticle(@Nullable Article article, boolean smoothScroll) {
        if (readerView != null && article != null) {
            readerView.showArticle(article, smoothScroll);
        }
    }

    /**
     * Shows or hides the article list.
     */
    public void showArticles() {
        if (readerView != null) {
            readerView.toggleArticles();
        }
    }

    /**
     * Leaves the article shown; with none, shows or hides the article list.
     */
    public void clearArticle() {
        if (readerView != null) {
            readerView.clearArticle();
        }
    }
}
