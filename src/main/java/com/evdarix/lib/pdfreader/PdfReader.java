/*
 * Loads an issue's PDF pages and article summary from a content path, keeps the result as the
 * process-wide current reader, and launches the reader activity. Construction and reset both run
 * open, which makes this instance current and installs its error listener. The activity is tied to
 * the reader through setActivity. close finishes the activity, unhooks the error listener and
 * notifies the reader listener once. A load failure is stored rather than thrown and surfaces when
 * startReaderActivity is called.
 */
package com.evdarix.lib.pdfreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.evdarix.lib.pdfreader.articles.Summary;
import com.evdarix.lib.pdfreader.pages.PdfMaterial;
import com.evdarix.lib.pdfreader.stats.StatsListener;
import com.evdarix.lib.pdfreader.ui.PageListener;
import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;
import com.evdarix.lib.pdfreader.ui.PdfReaderView;
import com.evdarix.lib.pdfreader.ui.articles.ArticleWebView;
import com.evdarix.lib.pdfreader.xml.FileUtils2;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Locale;

/**
 * Opens the content of an installed issue release and shows it in {@link PdfReaderActivity}. The
 * last reader made is the current one; a closed current reader can be reset for another release.
 */
public class PdfReader {

    public static final String TAG = PdfReader.class.getSimpleName();

    /**
     * Request code of the reader activity; the caller's onActivityResult sees it when reading ends.
     */
    public static final int REQUEST_CODE = 4242;

    @Nullable
    private static PdfReader currentReader;

    /**
     * Told of PDF errors met while rendering; set by the open reader.
     */
    @Nullable
    public static ErrorListener currentErrorListener;

    @NonNull
    private Context appContext;

    @NonNull
    private String contentPath;

    @Nullable
    private String targetArticleMid;

    /**
     * Zero-based; kept as given and checked against the material only in getStartPage.
     */
    private int startPage;

    @NonNull
    private Configuration configuration;

    @Nullable
    private PdfMaterial material;

    @Nullable
    private Summary summary;

    /**
     * The exception from the last open, if any; startReaderActivity checks it before launching.
     */
    @Nullable
    private Exception loadingError;

    /**
     * True from close until the next open or reset.
     */
    private boolean closed;

    @Nullable
    private PdfReaderActivity activity;

    @Nullable
    private PageListener pageListener;

    @Nullable
    private Listener readerListener;

    @Nullable
    private StatsListener statsListener;

    @NonNull
    private final ErrorListener errorListener = new ErrorListener() {
        @Override
        public void onPdfError(final Exception exception) {
            Log.e(TAG, "PDF error", exception);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (readerListener != null) {
                        readerListener.onPdfLoadingError(exception);
                    }
                }
            });
        }
    };

    /**
     * @param targetArticleMid Article to open at, or null.
     * @param startPage        Zero-based page to open at, or -1; a target article wins over it.
     */
    public PdfReader(@NonNull Context appContext, @NonNull String contentPath, @Nullable String targetArticleMid, int startPage, @NonNull Configuration configuration) {
        this.appContext = appContext;
        this.contentPath = contentPath;
        this.targetArticleMid = targetArticleMid;
        this.startPage = startPage;
        this.configuration = configuration;
        open();
    }

    @Nullable
    public static PdfReader getCurrentReader() {
        return currentReader;
    }

    /**
     * Reuses this closed reader for the content at contentPath, with no listeners.
     *
     * @param targetArticleMid Article to open at, or null.
     * @param startPage        Zero-based page to open at, or -1; a target article wins over it.
     */
    public void reset(@NonNull Activity activity, @NonNull Configuration configuration, @NonNull String contentPath, @Nullable String targetArticleMid, int startPage) {
        // Only the application context is kept, so the reader does not hold the passed activity
        // after reset returns.
        this.appContext = activity.getApplicationContext();
        this.configuration = configuration;
        this.contentPath = contentPath;
        this.targetArticleMid = targetArticleMid;
        this.startPage = startPage;
        // Listeners are dropped so that callers of the previous release are not told about this
        // one; set them again before startReaderActivity.
        this.pageListener = null;
        this.readerListener = null;
        this.statsListener = null;
        this.activity = null;
        open();
    }

    private void open() {
        // State is cleared first, so a failed load leaves no material or summary from a previous
        // release.
        closed = false;
        material = null;
        summary = null;
        loadingError = null;
        try {
            material = PdfMaterial.load(appContext, contentPath);
            summary = Summary.load(contentPath);
        } catch (Exception e) {
            Log.e(TAG, "Unable to open " + contentPath, e);
            // A summary failure also drops the material just loaded, so a reader holds either its
            // material or a loadingError.
            material = null;
            loadingError = e;
        }
        // Set even when loading failed, so getCurrentReader can return a reader whose
        // startReaderActivity reports the error and closes.
        currentReader = this;
        currentErrorListener = errorListener;
    }

    /**
     * Starts the reader activity for result {@link #REQUEST_CODE}. When the content could not be
     * opened the listener is told and the reader closes instead.
     */
    public void startReaderActivity(@NonNull Activity activity) {
        // Example: if PdfMaterial.load threw in open, the listener first gets onPdfLoadingError
        // with that exception, then close calls onFinishReading, and no activity starts.
        if (loadingError != null) {
            if (readerListener != null) {
                readerListener.onPdfLoadingError(loadingError);
            }
            close();
            return;
        }
        // The intent carries no extras; the content to show stays in this object.
        activity.startActivityForResult(new Intent(activity, PdfReaderActivity.class), REQUEST_CODE);
    }

    /**
     * Finishes the reader activity and tells the listener reading is over.
     */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        // activity is nulled after finish, so getActivity and getReaderView report no activity
        // afterwards.
        if (activity != null) {
            activity.finish();
            activity = null;
        }
        if (currentErrorListener == errorListener) {
            currentErrorListener = null;
        }
        if (readerListener != null) {
            // Called last, so a listener that resets this reader from inside the callback finds no
            // close step left to undo its new state.
            readerListener.onFinishReading(this);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Drops cached page bitmaps.
     */
    public void freeMemoryIfPossible() {
        // Clears Glide's whole in-memory cache for the app, not just this reader's pages, and
        // Glide requires this call on the main thread.
        Glide.get(appContext).clearMemory();
    }

    @NonNull
    public String getContentPath() {
        return contentPath;
    }

    @Nullable
    public PdfMaterial getMaterial() {
        return material;
    }

    @Nullable
    public Summary getSummary() {
        return summary;
    }

    @NonNull
    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * The summary article to open at, or null.
     */
    @Nullable
    public com.evdarix.lib.pdfreader.articles.Article getTargetArticle() {
        // summary is null when the content has no summary.xml or failed to load; getArticle also
        // returns null for a null or unknown id.
        return summary != null ? summary.getArticle(targetArticleMid) : null;
    }

    /**
     * Zero-based page to open at: the target article's page, else the start page when it exists,
     * else 0.
     */
    public int getStartPage() {
        com.evdarix.lib.pdfreader.articles.Article article = getTargetArticle();
        // Article pages are one-based, hence the minus one. Example: an article whose first page
        // is 3 gives index 2, which is returned if the material has that page, and 0 otherwise.
        int page = article != null ? article.getFirstPage() - 1 : startPage;
        return material != null && material.getPage(page) != null ? page : 0;
    }

    /**
     * The reader activity showing this reader; it registers itself here.
     */
    @Nullable
    public PdfReaderActivity getActivity() {
        return activity;
    }

    public void setActivity(@Nullable PdfReaderActivity activity) {
        this.activity = activity;
    }

    /**
     * The view of the reader activity, or null when none shows this reader.
     */
    @Nullable
    public PdfReaderView getReaderView() {
        return activity != null ? activity.getReaderView() : null;
    }

    @Nullable
    public PageListener getPageListener() {
        return pageListener;
    }

    public void setPageListener(@Nullable PageListener pageListener) {
        this.pageListener = pageListener;
    }

    public void setReaderListener(@Nullable Listener readerListener) {
        this.readerListener = readerListener;
    }

    @Nullable
    public StatsListener getStatsListener() {
        return statsListener;
    }

    public void setStatsListener(@Nullable StatsListener statsListener) {
        this.statsListener = statsListener;
    }

    /**
     * Told when the reader cannot open or render its content and when reading ends.
     */
    public interface Listener {
        void onPdfLoadingError(Exception exception);

        void onFinishReading(PdfReader pdfReader);
    }

    /**
     * Told of a PDF error met while rendering a page.
     */
    public interface ErrorListener {
        void onPdfError(Exception exception);
    }

    /**
     * An article as the app sees it: its id, title and HTML content.
     */
    public static class Article {

        @NonNull
        public final String mid;

        @Nullable
        public final String title;

        @Nullable
        private final File contentFile;

        public Article(@NonNull String mid, @Nullable String title, @Nullable File contentFile) {
            this.mid = mid;
            this.title = title;
            this.contentFile = contentFile;
        }

        /**
         * The article's HTML, or an empty string when it has none.
         */
        @NonNull
        public String getContent() {
            if (contentFile == null) {
                return "";
            }
            // Read errors are logged and also give the empty result, so callers cannot tell an
            // unreadable file from an article without content.
            try {
                return FileUtils2.readFile(contentFile.getPath());
            } catch (IOException e) {
                Log.e(TAG, "Unable to read article " + mid, e);
                return "";
            }
        }
    }

    /**
     * How the reader looks and behaves; the app supplies it.
     */
    public static abstract class Configuration {

        @NonNull
        public abstract ArticleWebView createArticleWebView(@NonNull Context context, @NonNull String content);

        @ColorInt
        public abstract int getNavigationTextColor();

        @ColorInt
        public abstract int getNavigationTintColor(@NonNull Context context);

        public abstract boolean isLandscapeOnly();

        @ColorInt
        public abstract int getDeselectedSectionTextColor(@NonNull Context context);

        @ColorInt
        public abstract int getSelectedPageBorderColor(@NonNull Context context);

        @ColorInt
        public abstract int getSelectedSectionTextColor();

        public abstract boolean usePageNumbersAsArticleSections();

        public abstract boolean isArticlesSharingEnabled();

        public abstract boolean areSectionsEnabled();

        public abstract boolean isDoublePage();

        public abstract void shareArticleContent(@NonNull Article article, @NonNull Activity activity);

        @ColorInt
        public int getSelectedSectionBackgroundColor() {
            return Color.DKGRAY;
        }

        /**
         * Label shown under a page thumbnail: the printed label, else the page number.
         */
        @NonNull
        public String getRailwayPageLabelForOriginalLabel(@Nullable String label, int pageNumber) {
            // Example: a null label with pageNumber 7 gives "7", and the label "xii" stays "xii".
            return label != null && !label.isEmpty() ? label : String.valueOf(pageNumber);
        }

        /**
         * Toolbar title; null shows the material's title.
         */
        @Nullable
        public String getNavigationTitleForDocument() {
            return null;
        }

        @NonNull
        public DateFormat getNavigationSubTitleDateFormatter() {
            // Uses the device locale at each call, so a locale change shows on the next call.
            return DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
        }

        @DrawableRes
        public int getBackIcon() {
            return android.R.drawable.ic_menu_close_clear_cancel;
        }

        public boolean isArticlesModeEnabled() {
            return true;
        }

        @DrawableRes
        public int getArticlesIcon() {
            return android.R.drawable.ic_menu_agenda;
        }
    }
}
