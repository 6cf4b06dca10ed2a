/*
 * Builds and coordinates every layer of the reader screen in one FrameLayout: the pager at the
 * bottom, then the page rail, the article toolbar, the article list and web view, and a slideshow
 * or video on top. State lives in fields: the current page index, the current article, which
 * optional views exist, and what is visible. The methods keep these consistent: showArticleMode
 * hides the rail before showing the toolbar, the toolbar is hidden only when neither an article
 * nor the list remains, and goBack unwinds the topmost layer first. Taps reach the detector only
 * while nothing covers the pages.
 */
package com.evdarix.lib.pdfreader.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.articles.Article;
import com.evdarix.lib.pdfreader.articles.Summary;
import com.evdarix.lib.pdfreader.model.content.ContentItem;
import com.evdarix.lib.pdfreader.pages.Page;
import com.evdarix.lib.pdfreader.pages.PdfMaterial;
import com.evdarix.lib.pdfreader.stats.StatsListener;
import com.evdarix.lib.pdfreader.threading.DisplayMetricsHolder;
import com.evdarix.lib.pdfreader.ui.articles.ArticleWebView;
import com.evdarix.lib.pdfreader.ui.articles.ArticlesView;
import com.evdarix.lib.pdfreader.ui.page.PageView;
import com.evdarix.lib.pdfreader.ui.pager.ReaderPager;
import com.evdarix.lib.pdfreader.ui.pages.DocumentView;
import com.evdarix.lib.pdfreader.ui.sections.PageLayout;
import com.evdarix.lib.pdfreader.ui.toolbar.ToolbarView;
import com.evdarix.lib.pdfreader.ui.video.VideoPlayerView;
import com.evdarix.lib.pdfreader.util.IntentUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The reader screen. The pager shows the pages; a tap on a page opens the box under it or shows
 * and hides the page rail (toolbar, section tabs, page thumbnails) over the top of the pages. In
 * article mode a toolbar stays on top, with the article list and the article below it (side by
 * side on tablets, one at a time on phones). Slideshows and videos open over everything.
 */
public class PdfReaderView extends FrameLayout {

    private static final String TAG = PdfReaderView.class.getSimpleName();

    /**
     * Height in pixels of the toolbar above the article list, and of the list's page headers.
     */
    public static int articlesTopOffset;

    @NonNull
    public final PdfReader reader;
    @NonNull
    public final ReaderPager pager;
    @NonNull
    public final PageLayout pageLayout;
    @NonNull
    public final ToolbarView articlesToolbar;
    /**
     * Created by toggleArticles on first use and afterwards only shown or hidden, never removed.
     */
    @Nullable
    public ArticlesView articlesView;
    /**
     * Web view for an article or an HTML5 box; replaced by createArticleView and set to null once
     * removed, so null means no article content is on screen.
     */
    @Nullable
    public ArticleWebView articleView;
    /**
     * Set by showArticle and cleared by clearArticle; an HTML5 box shows a web view while this
     * stays null.
     */
    @Nullable
    public Article currentArticle;
    /**
     * Non-null exactly while a slideshow is attached; dispatchTouchEvent reads it to stop page
     * taps.
     */
    @Nullable
    public DocumentView documentView;
    @Nullable
    public VideoPlayerView videoView;
    /**
     * Zero-based material index of the page last shown; getCurrentPage and
     * getBestArticleForCurrentFirstPage read it.
     */
    public int currentPageIndex;
    /**
     * Fixed at construction; on tablets the list and the article sit side by side.
     */
    public final boolean phone;

    @NonNull
    private final GestureDetector tapDetector;

    public PdfReaderView(@NonNull Context context, @NonNull PdfReader reader) {
        super(context);
        this.reader = reader;
        phone = DisplayMetricsHolder.isPhone(context);
        setBackgroundColor(Color.BLACK);

        // The start page seeds both this index and the pager; onPageShown below brings it in line
        // with what the pager actually selected.
        currentPageIndex = reader.getStartPage();
        pager = new ReaderPager(context, reader, reader.getConfiguration().isDoublePage(), currentPageIndex);
        pager.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageShown(position);
            }
        });

        articlesToolbar = new ToolbarView(context, reader, true);
        // Static, so article views and list headers use the toolbar height of the latest reader
        // view.
        articlesTopOffset = articlesToolbar.getToolbarHeight();

        // The rail: toolbar, section tabs and a band of thumbnails a third of the screen high.
        int railHeight = articlesTopOffset + Math.round(DisplayMetricsHolder.getMetrics().heightPixels / 3f);
        // For a 120 px toolbar on a 1920 px tall screen the rail is 120 + 640 = 760 px high.
        pageLayout = new PageLayout(context, reader, railHeight);
        pageLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, railHeight));
        pageLayout.setVisibility(GONE);
        // Added after the pager and before the toolbar, so child order draws the rail over the
        // pages and the toolbar over the rail.
        addView(pageLayout);

        articlesToolbar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        articlesToolbar.setVisibility(GONE);
        addView(articlesToolbar);

        // onSingleTapConfirmed fires only once no double tap follows, so a double tap is not also
        // taken as a single tap.
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onPageTap(e.getX(), e.getY());
                return true;
            }
        });

        // Called by hand because the listener only fires on later selections; this also tells the
        // page listener about the start page.
        onPageShown(pager.getCurrentItem());
        Article target = reader.getTargetArticle();
        // A reader opened for a given article shows it at once, which also moves the pager to the
        // article's first page.
        if (target != null) {
            showArticle(target, false);
        }
    }

    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    @Nullable
    public Page getCurrentPage() {
        return reader.getMaterial() != null ? reader.getMaterial().getPage(currentPageIndex) : null;
    }

    @Nullable
    public Article getCurrentArticle() {
        return currentArticle;
    }

    /**
     * The article shown, else the last summary article starting on or before the current page.
     */
    @Nullable
    public Article getBestArticleForCurrentFirstPage() {
        if (currentArticle != null) {
            return currentArticle;
        }
        Summary summary = reader.getSummary();
        if (summary == null) {
            return null;
        }
        Article best = null;
        for (Article article : summary.getArticles()) {
            // First pages are one-based, hence the +1: with articles starting on pages 1, 3 and 6
            // and currentPageIndex 4, meaning page 5, the one on page 3 wins. The strict
            // comparison keeps the earlier article in summary order on a tie.
            if (article.getFirstPage() <= currentPageIndex + 1 && (best == null || article.getFirstPage() > best.getFirstPage())) {
                best = article;
            }
        }
        return best;
    }

    /**
     * Drawn by the current page view over its page: darkens it while the rail covers its top.
     */
    public void drawOverlay(@NonNull Canvas canvas) {
        if (pageLayout.getVisibility() == VISIBLE) {
            // Black at about 20 percent alpha, drawn only while the rail is visible.
            canvas.drawColor(0x33000000);
        }
    }

    private void onPageShown(int position) {
        PdfMaterial material = reader.getMaterial();
        // Pager positions are mapped to page indices through positionToPage, and a position with
        // no page is ignored.
        Page page = material != null ? material.getPage(pager.positionToPage(position)) : null;
        if (page == null) {
            return;
        }
        // Brings the index, the pager, the page listener and the rail in step with the new page,
        // then redraws the pages so the overlay matches.
        currentPageIndex = page.getIndex();
        pager.showPage(page);
        pager.resetOffscreenZoom();
        if (reader.getPageListener() != null) {
            reader.getPageListener().onPdfReaderSwipePage(currentPageIndex);
        }
        pageLayout.dispatchEvent(page);
        invalidatePages();
    }

    private void invalidatePages() {
        for (PageView view : pager.pageViews) {
            view.invalidate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Taps reach the pages only when nothing covers them.
        if (articlesToolbar.getVisibility() != VISIBLE && documentView == null && videoView == null
                && (pageLayout.getVisibility() != VISIBLE || event.getY() > pageLayout.getHeight())) {
            // A touch on the rail itself, with y within its height, is left to the rail; every
            // event still reaches the children through super.
            tapDetector.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    private void onPageTap(float x, float y) {
        PageView view = pager.getCurrentZoomView();
        // The tap moves into page view coordinates by subtracting where the view sits on screen,
        // its left edge less the pager scroll: a view at left 1080 with scroll 1080 leaves x
        // unchanged.
        PageView.PageHit hit = view != null ? view.hitTest(x - (view.getLeft() - pager.getScrollX()), y) : null;
        if (hit != null && hit.page != null) {
            for (ContentItem item : hit.page.getLayout().getContentItems()) {
                // Boxes are tried in layout order, and the first one containing the point opens;
                // overlapping boxes after it are never reached.
                if (item.getBounds().contains(hit.point.x, hit.point.y)) {
                    openContentItem(item);
                    return;
                }
            }
        }
        // A tap on no box toggles the rail.
        setRailVisible(pageLayout.getVisibility() != VISIBLE);
    }

    private void setRailVisible(boolean visible) {
        pageLayout.setVisibility(visible ? VISIBLE : GONE);
        // Pages redraw so drawOverlay's darkening follows the rail.
        invalidatePages();
    }

    /**
     * Opens a page box: a link in the browser, a video or slideshow over the reader, an HTML5 box
     * in a web view.
     */
    public void openContentItem(@NonNull ContentItem item) {
        StatsListener stats = reader.getStatsListener();
        String target = item.getTarget();
        // A box without a target does nothing, and no stats event is sent.
        if (target == null) {
            return;
        }
        // Each case reports to the stats listener before acting, so the event is sent even when
        // opening then fails.
        switch (item.getType()) {
            case "link":
                if (stats != null) {
                    stats.onOpenLinkBoxWithContentUrl(reader, target);
                }
                try {
                    // mailto targets get a mail intent; any other target is viewed by whatever app
                    // handles its URI.
                    Intent intent = target.startsWith("mailto:") ? IntentUtils.createMailIntent(target)
                            : new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException | java.io.UnsupportedEncodingException e) {
                    Log.e(TAG, "Unable to open " + target, e);
                }
                break;
            case "video":
                if (stats != null) {
                    stats.onOpenVideoBoxWithContentUrl(reader, target);
                }
                videoView = new VideoPlayerView(getContext());
                videoView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                addView(videoView);
                // A target containing :// is used as a URI as is; any other target is a file under
                // the content path.
                videoView.setVideoURI(target.contains("://") ? Uri.parse(target) : Uri.fromFile(new File(reader.getContentPath(), target)));
                videoView.play();
                break;
            case "slideshow":
                if (stats != null) {
                    stats.onOpenSlideshowBoxWithResourceName(reader, target);
                }
                documentView = new DocumentView(getContext());
                documentView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                documentView.setCloseButtonClickListener(new DocumentView.CloseListener() {
                    @Override
                    public void onClose() {
                        closeOverlays();
                    }
                });
                addView(documentView);
                // The slideshow stays until its close button or back runs closeOverlays.
                documentView.loadDocument(reader.getContentPath(), target);
                break;
            case "html5":
                if (stats != null) {
                    stats.onOpenHtml5BoxWithResourceName(reader, target);
                }
                // The HTML5 box reuses the article web view with empty content and then loads the
                // local file, leaving currentArticle null.
                showArticleMode();
                ArticleWebView web = createArticleView("");
                web.loadUrl(Uri.fromFile(new File(reader.getContentPath(), target)).toString());
                break;
            default:
                Log.w(TAG, "Unknown box type " + item.getType());
        }
    }

    /**
     * Closes a slideshow or video; false when none is open.
     */
    private boolean closeOverlays() {
        boolean closed = false;
        if (videoView != null) {
            videoView.videoView.stopPlayback();
            removeView(videoView);
            videoView = null;
            closed = true;
        }
        if (documentView != null) {
            removeView(documentView);
            documentView = null;
            closed = true;
        }
        // Both may close in one call; true if either was open.
        return closed;
    }

    public void openPage(@NonNull Page page, boolean animate) {
        // Unlike goToPage, this also hides the rail.
        setRailVisible(false);
        pager.setCurrentPage(page.getIndex(), animate);
    }

    public void goToPage(@NonNull Page page, boolean animate) {
        pager.setCurrentPage(page.getIndex(), animate);
    }

    private void showArticleMode() {
        setRailVisible(false);
        articlesToolbar.setVisibility(VISIBLE);
        // bringToFront makes the toolbar the last child so far, drawing it over the pager and the
        // rail.
        articlesToolbar.bringToFront();
    }

    @NonNull
    private ArticleWebView createArticleView(@NonNull String content) {
        // Only one article view exists at a time; the old one is detached and destroyed before the
        // new one is made.
        if (articleView != null) {
            removeView(articleView);
            articleView.destroy();
        }
        articleView = reader.getConfiguration().createArticleWebView(getContext(), content);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Starts below the toolbar.
        params.topMargin = articlesTopOffset;
        // On tablets with the list showing, the article starts where the list ends; onMeasure
        // keeps this margin in step when the width changes.
        if (!phone && articlesView != null && articlesView.getVisibility() == VISIBLE) {
            params.leftMargin = articlesView.getLayoutParams().width;
        }
        articleView.setLayoutParams(params);
        addView(articleView);
        return articleView;
    }

    /**
     * Shows the article over the pages, moved to its first page, and marks it in the list.
     */
    public void showArticle(@NonNull Article article, boolean smoothScroll) {
        currentArticle = article;
        showArticleMode();
        String content = article.getContent();
        createArticleView(content).loadContent(reader.getContentPath(), content);

        // First pages are one-based, so page n is index n - 1; an out-of-range page leaves the
        // pager where it is.
        Page page = reader.getMaterial() != null ? reader.getMaterial().getPage(article.getFirstPage() - 1) : null;
        if (page != null) {
            pager.setCurrentPage(page.getIndex(), false);
        }
        if (articlesView != null) {
            articlesView.scrollToItem(article, smoothScroll);
        }

        StatsListener stats = reader.getStatsListener();
        if (stats != null) {
            Map<String, Object> info = new HashMap<>(2);
            info.put("mid", article.getId());
            info.put("title", article.getTitle());
            stats.onOpenArticle(reader, info);
        }
    }

    /**
     * Shows the article list, or hides it.
     */
    public void toggleArticles() {
        if (articlesView != null && articlesView.getVisibility() == VISIBLE) {
            articlesView.setVisibility(GONE);
            // The toolbar stays while an article is still shown, since it belongs to article mode
            // too.
            if (currentArticle == null && articleView == null) {
                articlesToolbar.setVisibility(GONE);
            }
            return;
        }
        showArticleMode();
        if (articlesView == null) {
            // Built once: full width on phones, a third of the width on tablets.
            articlesView = new ArticlesView(getContext(), reader, reader.getConfiguration().usePageNumbersAsArticleSections());
            // getWidth is 0 before the first layout, but onMeasure sets the width to a third on
            // the next pass.
            LayoutParams params = new LayoutParams(phone ? LayoutParams.MATCH_PARENT : getWidth() / 3, LayoutParams.MATCH_PARENT);
            params.topMargin = articlesTopOffset;
            articlesView.setLayoutParams(params);
            addView(articlesView);
        }
        articlesView.setVisibility(VISIBLE);
        // Brought to the front so it covers the article view on phones, where both fill the width.
        articlesView.bringToFront();
        if (currentArticle != null) {
            articlesView.scrollToItem(currentArticle, false);
        }
    }

    /**
     * Leaves the article shown for the pages; with none, shows or hides the list.
     */
    public void clearArticle() {
        // With nothing to clear, the call acts as the list toggle.
        if (currentArticle == null && articleView == null) {
            toggleArticles();
            return;
        }
        currentArticle = null;
        if (articleView != null) {
            removeView(articleView);
            articleView.destroy();
            articleView = null;
        }
        // The toolbar stays while the list is showing, so the list keeps its header.
        if (articlesView == null || articlesView.getVisibility() != VISIBLE) {
            articlesToolbar.setVisibility(GONE);
        }
    }

    /**
     * Steps back one level: slideshow or video, article list, article, rail. False when only the
     * pages are shown.
     */
    public boolean goBack() {
        // Each call undoes one level only; false tells the activity to close the reader.
        if (closeOverlays()) {
            return true;
        }
        if (articlesView != null && articlesView.getVisibility() == VISIBLE) {
            toggleArticles();
            return true;
        }
        if (currentArticle != null || articleView != null) {
            clearArticle();
            return true;
        }
        if (pageLayout.getVisibility() == VISIBLE) {
            setRailVisible(false);
            return true;
        }
        return false;
    }

    /**
     * Releases the page views and any open player.
     */
    public void recycle() {
        // Stops a playing video and detaches any overlay before the web view and the pager are
        // released.
        closeOverlays();
        if (articleView != null) {
            articleView.destroy();
            articleView = null;
        }
        pager.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The list takes a third of the width beside the article on tablets.
        if (!phone && articlesView != null) {
            // For a 1200 px wide measure the list gets 400 px, and a visible article's left margin
            // moves to 400 as well.
            int third = MeasureSpec.getSize(widthMeasureSpec) / 3;
            // Params are changed only when the width differs, so repeated passes do not rewrite
            // them.
            if (articlesView.getLayoutParams().width != third) {
                articlesView.getLayoutParams().width = third;
                if (articleView != null && articlesView.getVisibility() == VISIBLE) {
                    ((LayoutParams) articleView.getLayoutParams()).leftMargin = third;
                }
            }
        }
        // Set before super measures, so children use the new width in this same pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
